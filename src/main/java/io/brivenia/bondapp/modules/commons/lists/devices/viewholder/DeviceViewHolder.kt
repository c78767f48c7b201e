/*
 * Binds a dashboard device cell to its card view and keeps it live while the cell is shown. setup
 * checks the item type, stores its DeviceCellData, wires the card click and subscribes on the main
 * thread to the device's loading, online, upgrade, schedule and shadow streams. Every subscription
 * goes into one CompositeDisposable, which is cleared at the start of setup and in unbind, so a
 * recycled holder stops reacting to its previous device. Loading, online and upgrade changes all
 * end in onStateChanged, which also reads the isLoading field set by the loading stream.
 */
package io.brivenia.bondapp.modules.commons.lists.devices.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import io.brivenia.bondapp.databinding.ItemDeviceBinding
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.CommonBaseViewHolder
import io.brivenia.bondapp.modules.commons.lists.devices.dataclasses.DeviceCellData
import io.brivenia.bondapp.modules.commons.lists.devices.pokos.DashboardListCell
import io.brivenia.bondapp.modules.dashboard.DashboardClickListener
import io.brivenia.bondapp.shared.enums.BadgeStyle
import io.brivenia.bondapp.shared.enums.UpgradableStatus
import io.brivenia.bondapp.shared.extensions.getDeviceIcon
import io.brivenia.bondapp.shared.extensions.iconImageResource
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import java.util.concurrent.TimeUnit

class DeviceViewHolder(val parent: ViewGroup, val binding: ItemDeviceBinding, val listener: DashboardClickListener) : CommonBaseViewHolder(binding.root) {

  /**
   * Inflates the binding by reflectively calling its static inflate(LayoutInflater, ViewGroup,
   * Boolean) with attachToParent false, leaving attachment to the list.
   */
  constructor(parent: ViewGroup, listener: DashboardClickListener) : this(
      parent,
      ItemDeviceBinding::class.java.getMethod(
          "inflate",
          LayoutInflater::class.java,
          ViewGroup::class.java,
          Boolean::class.java
      ).invoke(null, LayoutInflater.from(parent.context), parent, false) as ItemDeviceBinding,
      listener
  )

  private var device: DeviceCellData? = null

  private var compositeDisposable = CompositeDisposable()

  private var isLoading = false

  init {
    // Widen the cell so that the cells fitting in one row share the parent's leftover width
    val extraSpace = parent.measuredWidth / itemView.minimumWidth
    // Example: parent 1000 px and minimum 300 px give 3 cells per row and 100 px left over, so
    // each cell gains 33 px and becomes 333 px wide.
    val view3pxSpace = parent.measuredWidth - itemView.minimumWidth * extraSpace
    // When the parent is narrower than one cell, extraSpace is 0 and this guard avoids dividing by
    // zero.
    val viewExtraSpace = if (extraSpace > 0) view3pxSpace / extraSpace else 0
    itemView.layoutParams.width = itemView.minimumWidth + viewExtraSpace
  }

  override fun setup(listItem: CommonListItem) {
    if (listItem !is DashboardListCell.DeviceCell) {
      // Frame 0 is this setup call, so its file and line tag where the wrong item arrived.
      val caller = Throwable().stackTrace[0]
      BondLogger.reportError("Wrong cell type!", LoggerFakeException("Wrong cell type!"), "${caller.fileName}:${caller.lineNumber}")
      return
    }

    device = listItem.deviceCellData

    // Drops the streams of any previously bound device before subscribing to the new one.
    compositeDisposable.clear()

    // When a device has both a cloud device and a shadow, one tap fires both callbacks, cloud
    // first.
    binding.cardView.setOnClickListener {
      device?.let {
        it.cloudDevice?.let {
          listener.onCloudDeviceClicked(it)
        }
      }

      device?.let {
        it.deviceShadow?.let {
          listener.onDeviceClicked(it)
        }
      }
    }

    binding.deviceNameTextView.text = device?.name

    setIcon(device?.image)

    // A true value for an online device waits one second and is dropped if a false arrives first,
    // so short loads never show; false values and offline devices pass at once.
    device?.isLoadingObservable?.debounce({
      if (it) {
        if (device?.isOnline == true) {
          Observable.timer(1, TimeUnit.SECONDS)
        } else
          Observable.just(0L)
      } else {
        Observable.just(0L)
      }
    })?.observeOn(AndroidSchedulers.mainThread())?.subscribe({
      // Set before onStateChanged, which reads this field rather than taking it as an argument.
      isLoading = it
      onStateChanged(device?.isOnline, device?.upgradableStatus)
    }, {
      BondLogger.logError(it)
    })?.let { compositeDisposable.add(it) }

    device?.isOnlineObservable?.observeOn(AndroidSchedulers.mainThread())?.subscribe({
      onStateChanged(it, device?.upgradableStatus)
    }, {
      BondLogger.logError(it)
    })?.let { compositeDisposable.add(it) }

    device?.upgradableStatusObservable?.observeOn(AndroidSchedulers.mainThread())?.subscribe({
      onStateChanged(device?.isOnline, it)
    }, {
      BondLogger.logError(it)
    })?.let { compositeDisposable.add(it) }

    device?.hasActiveScheduleObservable?.observeOn(AndroidSchedulers.mainThread())?.subscribe({
      binding.scheduleBadge.visibility = if (it) View.VISIBLE else View.GONE
    }, {
      BondLogger.logError(it)
    })?.let { compositeDisposable.add(it) }

    device?.deviceShadowObservable?.observeOn(AndroidSchedulers.mainThread())?.subscribe({
      // Null shadow emissions leave the current icon unchanged.
      it?.let {
        val icon = it.getDeviceIcon()
        setIcon(icon)
      }
    }, {
      BondLogger.logError(it)
    })?.let { compositeDisposable.add(it) }
  }

  private fun setIcon(icon: Int?) {
    // A missing icon falls back to the generic device type's image.
    binding.deviceIconImageView.setImageResource(icon ?: DeviceType.GENERIC.iconImageResource)
  }

  override fun unbind() {
    compositeDisposable.clear()
    device = null
    isLoading = false
    binding.cardView.setOnClickListener(null)
    binding.deviceIconImageView.setImageDrawable(null)
    binding.deviceNameTextView.text = null
    binding.scheduleBadge.visibility = View.GONE
    // Runs after isLoading is reset, so the online badge shows offline, up to date and not
    // loading; the upgrade badge is left as it was.
    onStateChanged(null, null)
  }

  private fun onStateChanged(isOnline: Boolean?, upgradableStatus: UpgradableStatus?) {
    // Unknown online state counts as offline and unknown upgrade status as up to date.
    binding.onlineBadgeView.update(isOnline == true, upgradableStatus ?: UpgradableStatus.UpToDate, isLoading)
    upgradableStatus?.let {
      BadgeStyle.fromUpgradeStatus(upgradableStatus)?.let {
        binding.upgradeBadge.badgeStyle = it
        // The online badge is only re-shown or hidden when the status maps to a badge style; it
        // hides while the upgrade badge is visible or online state is unknown.
        binding.onlineBadgeView.setVisibility(
            if (binding.upgradeBadge.getVisibility() == View.VISIBLE || isOnline == null)
              View.GONE
            else
              View.VISIBLE)
      }
    }
  }
}
