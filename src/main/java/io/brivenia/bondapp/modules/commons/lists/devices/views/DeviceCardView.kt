/*
 * A card view for one device cell. It shows the device's name and icon, a schedule badge, and
 * exactly one status indicator: the online badge, the upgrade badge or the battery icon. setupWith
 * stores the data, wires the click handler and subscribes to the device's observables on the main
 * thread. Loading, online, upgrade and battery changes all funnel into onStateChanged, which picks
 * the visible indicator using the cached isLoading and batteryLevel. Subscriptions collect in a
 * CompositeDisposable that only unbind empties, so unbind must run before the card is set up
 * again.
 */
package io.brivenia.bondapp.modules.commons.lists.devices.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.google.android.flexbox.FlexboxLayout
import io.brivenia.bondapp.databinding.ItemDeviceBinding
import io.brivenia.bondapp.modules.commons.lists.devices.dataclasses.DeviceCellData
import io.brivenia.bondapp.modules.dashboard.DashboardClickListener
import io.brivenia.bondapp.shared.enums.BadgeStyle
import io.brivenia.bondapp.shared.enums.UpgradableStatus
import io.brivenia.bondapp.shared.extensions.asBatteryLevelIconRes
import io.brivenia.bondapp.shared.extensions.getBatteryLevel
import io.brivenia.bondapp.shared.extensions.getDeviceIcon
import io.brivenia.bondapp.shared.extensions.iconImageResource
import io.brivenia.bondcommons.extensions.gone
import io.brivenia.bondcommons.extensions.visible
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.DeviceShadow
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.enums.OnlineStatus
import java.util.concurrent.TimeUnit

class DeviceCardView : FrameLayout {
    private lateinit var binding: ItemDeviceBinding
    var device: DeviceCellData? = null
        private set

    private var isLoading = false
    private var batteryLevel: Int? = null

    private val compositeDisposable = CompositeDisposable()

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        inflatedXml(context)
    }

    fun flexItemSetup(parentWidth: Int) {
        val params = FlexboxLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )

        // Worked example: parentWidth 1000 and minimumWidth 300 give 3 columns, 100 px left over
        // and 33 px extra each, so the width is 333. If the parent is narrower than the minimum
        // (200 vs 300), columns stays 1 and the negative remainder shrinks the width to 200.
        val idealColumns = maxOf(1, parentWidth / maxOf(1, binding.rootView.minimumWidth))
        val remainingWidth = parentWidth - binding.rootView.minimumWidth * idealColumns
        val extraWidthPerColumn = if (idealColumns > 0) remainingWidth / idealColumns else 0

        params.width = binding.rootView.minimumWidth + extraWidthPerColumn
        binding.rootView.layoutParams.width = binding.rootView.minimumWidth + extraWidthPerColumn

        // No grow but shrink allowed, so the computed width is kept unless the row is too tight.
        params.apply {
            order = 1
            flexGrow = 0.0f
            flexShrink = 1.0f
        }

        layoutParams = params
    }

    /**
     * Nothing here disposes earlier subscriptions, so rebinding without unbind leaves the old
     * streams updating this card.
     */
    fun setupWith(data: DeviceCellData, listener: DashboardClickListener) {
        device = data

        binding.deviceNameTextView.text = device?.name
        setIcon(data.image)

        // The device is read when clicked, and both callbacks fire if both cloudDevice and
        // deviceShadow are present.
        binding.cardView.setOnClickListener {
            device?.cloudDevice?.let(listener::onCloudDeviceClicked)
            device?.deviceShadow?.let(listener::onDeviceClicked)
        }

        // Loading state of an online device is shown only after one second; everything else right away
        device?.isLoadingObservable?.debounce {
            // The selector's observable sets how long each value waits. A true for an online
            // device is dropped if any value follows within the second, so a load shorter than one
            // second never shows.
            if (!it) {
                Observable.just(0L)
            } else if (device?.isOnline == true) {
                Observable.timer(1L, TimeUnit.SECONDS)
            } else {
                Observable.just(0L)
            }
        }?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe({
                // Cached so the other streams' calls to onStateChanged also use the latest loading
                // state.
                isLoading = it
                onStateChanged(device?.isOnline, device?.upgradableStatus)
            }, { BondLogger.logError(it) })
            ?.let {
                compositeDisposable.add(it)
            }

        // The online and upgrade streams pass their new value and read the other one from the
        // device's current properties.
        device?.isOnlineObservable
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe({ onStateChanged(it, device?.upgradableStatus) }, { BondLogger.logError(it) })
            ?.let {
                compositeDisposable.add(it)
            }

        device?.upgradableStatusObservable
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe({ onStateChanged(device?.isOnline, it) }, { BondLogger.logError(it) })
            ?.let {
                compositeDisposable.add(it)
            }

        device?.hasActiveScheduleObservable
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe({ hasActiveSchedule ->
                binding.scheduleBadge.visibility = if (hasActiveSchedule) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }, { BondLogger.logError(it) })
            ?.let {
                compositeDisposable.add(it)
            }

        device?.deviceShadowObservable
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe({ shadow: DeviceShadow? ->
                shadow?.let { setIcon(it.getDeviceIcon()) }
                // onStateChanged reruns only when the level actually changes, including to or from
                // null. A null shadow leaves the icon as it is.
                val updatedBatteryLevel = shadow?.getBatteryLevel()

                if (updatedBatteryLevel != batteryLevel) {
                    batteryLevel = updatedBatteryLevel
                    onStateChanged(device?.isOnline, device?.upgradableStatus)
                }
            }
                , { BondLogger.logError(it) })?.let {
                compositeDisposable.add(it)
            }
    }

    /**
     * Resets every view to blank. clear rather than dispose keeps the container usable for a later
     * setupWith.
     */
    fun unbind() {
        binding.apply {
            deviceIconImageView.setImageDrawable(null)
            batteryIconImageView.setImageDrawable(null)
            scheduleBadge.gone()
            deviceNameTextView.text = null
            cardView.setOnClickListener(null)
            upgradeBadge.gone()
            onlineBadgeView.update(OnlineStatus.OFFLINE, false)
        }

        compositeDisposable.clear()
    }

    private fun inflatedXml(context: Context) {
        val inflater = LayoutInflater.from(context)
        // Attaches the layout as a child of this card. All constructors reach this through the
        // three-argument one, so binding is set before any other method runs.
        binding = ItemDeviceBinding.inflate(inflater, this, true)
    }

    /**
     * A null resource falls back to the generic device type's icon.
     */
    private fun setIcon(iconRes: Int?) {
        binding.deviceIconImageView.setImageResource(
            iconRes ?: DeviceType.GENERIC.iconImageResource
        )
    }

    /**
     * Priority order: loading or not online shows only the online badge; a visible upgrade badge
     * shows alone; then the battery icon; otherwise the online badge. Example: online, not
     * loading, upgrade badge gone and battery 50 give the battery icon.
     */
    private fun onStateChanged(
        isOnline: Boolean?,
        upgradableStatus: UpgradableStatus?
    ) {
        binding.onlineBadgeView.update(
            isOnline == true,
            upgradableStatus ?: UpgradableStatus.UpToDate,
            isLoading
        )

        // Only the style is set here. The visibility check below reads whatever visibility the
        // badge already has.
        upgradableStatus?.let { status ->
            BadgeStyle.fromUpgradeStatus(status)?.let {
                binding.upgradeBadge.badgeStyle = it
            }
        }

        // The image is set even if the icon ends up hidden, so it is current whenever it is shown.
        val batteryIcon = batteryLevel?.asBatteryLevelIconRes()?.also {
            binding.batteryIconImageView.setImageResource(it)
        }

        // A null online status counts as offline.
        if (isLoading || isOnline != true) {
            binding.upgradeBadge.gone()
            binding.batteryIconImageView.gone()
            binding.onlineBadgeView.visible()
            return
        }

        if (binding.upgradeBadge.visibility == View.VISIBLE) {
            binding.batteryIconImageView.gone()
            binding.onlineBadgeView.gone()
            return
        }

        if (batteryIcon != null) {
            binding.batteryIconImageView.visible()
            binding.onlineBadgeView.gone()
            return
        }

        binding.batteryIconImageView.gone()
        binding.onlineBadgeView.visible()
    }
}
