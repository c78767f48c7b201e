/*
 * Binds a group cell in the dashboard list. It shows the group name, stacked device-type icons, a
 * schedule badge and an online/loading badge. setup casts the list item, keeps its GroupCellData,
 * wires the card click and paints the static fields. It then subscribes to the group's loading and
 * online-status streams, and each emission repaints both badges on the main thread. unbind
 * disposes the subscriptions and clears the views, so a recycled holder drops the old group's
 * streams and click target.
 */
package io.brivenia.bondapp.modules.commons.lists.devices.viewholder

import android.view.LayoutInflater
import android.view.ViewGroup
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ItemGroupDeviceBinding
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.CommonBaseViewHolder
import io.brivenia.bondapp.modules.commons.lists.devices.pokos.DashboardListCell
import io.brivenia.bondapp.modules.dashboard.DashboardClickListener
import io.brivenia.bondapp.modules.dashboard.groups.GroupCellData
import io.brivenia.bondapp.shared.views.StackedDrawables
import io.brivenia.bondcommons.extensions.gone
import io.brivenia.bondcommons.extensions.visible
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.enums.OnlineStatus
import brivenia.io.bondcommons.exceptions.LoggerFakeException

class GroupDeviceViewHolder constructor(
    val parent: ViewGroup,
    val binding: ItemGroupDeviceBinding,
    val listener: DashboardClickListener
) : CommonBaseViewHolder(binding.root) {

    /**
     * Passing false as the last inflate argument builds the row without attaching it to parent;
     * parent only supplies the layout params.
     */
    constructor(parent: ViewGroup, listener: DashboardClickListener) : this(
        parent,
        // Binding is inflated reflectively through its static inflate method
        ItemGroupDeviceBinding::class.java.getMethod(
            "inflate",
            LayoutInflater::class.java,
            ViewGroup::class.java,
            Boolean::class.java
        ).invoke(null, LayoutInflater.from(parent.context), parent, false) as ItemGroupDeviceBinding,
        listener
    )

    private var compositeDisposable = CompositeDisposable()

    init {
        // Stretch the cell so the columns fill the parent's width
        val columnCount = parent.measuredWidth / itemView.minimumWidth
        val remainingSpace = parent.measuredWidth - columnCount * itemView.minimumWidth
        val spaceAdded = if (columnCount > 0) remainingSpace / columnCount else 0
        itemView.layoutParams.width = itemView.minimumWidth + spaceAdded
    }

    /**
     * Set in setup and nulled in unbind. The click listener reads it at click time, so a click
     * after unbind does nothing.
     */
    private var cellData: GroupCellData? = null
    private var shadowDisposable: Disposable? = null
    private var statusDisposable: Disposable? = null
    private var isLoading = false

    override fun setup(listItem: CommonListItem) {
        // On a wrong item type, reports the location of this method and returns, leaving whatever
        // the previous bind drew.
        val cell = (listItem as? DashboardListCell.GroupDeviceCell) ?: run {
            val element = Throwable().stackTrace[0]
            BondLogger.reportError(
                "Wrong cell type!",
                LoggerFakeException("Wrong cell type!"),
                "${element.fileName}:${element.lineNumber}"
            )
            return
        }
        this.cellData = cell.groupCellData
        compositeDisposable.clear()
        binding.cardView.setOnClickListener {
            // Reads cellData when clicked rather than capturing the shadow now, so the current
            // group is passed.
            cellData?.groupShadow?.let { listener.onGroupClicked(it) }
        }

        binding.nameTextView.text = cellData?.groupShadow?.name ?: itemView.context.getString(R.string.unknown)
        // With no shadow, two GENERIC types are used so a stacked icon is still drawn.
        val types = cellData?.groupShadow?.types ?: listOf(DeviceType.GENERIC, DeviceType.GENERIC)
        binding.deviceTypesImageView.setImageDrawable(
            StackedDrawables.fromDeviceTypes(
                types,
                itemView.context
            )
        )
        // Painted now from the shadow's schedules, and again on every status emission.
        updateScheduleBadge()
        cellData?.let { observeStatusChanges(it) }
    }

    private fun observeStatusChanges(group: GroupCellData) {
        // Disposing first keeps at most one status subscription per holder when setup runs again.
        statusDisposable?.dispose()
        // combineLatest emits only after both sources have emitted once, then on each change of
        // either, pairing the latest loading flag with the latest status.
        statusDisposable = Observable.combineLatest(
            group.isLoadingSubject,
            group.onlineStatusObservable
        ) { loading, status -> loading to status
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ (loading, status) ->
                updateStatusView(status, loading)
                // The schedule badge is recomputed here too, so it follows any change to the
                // shadow's schedules seen at emission time.
                updateScheduleBadge()
            }, {
                // An error ends the stream, and the badges keep their last state.
                BondLogger.logError(it)
            })
    }

    private fun updateStatusView(status: OnlineStatus, isLoading: Boolean) {
        // The badge is shown on the first emission; unbind does not hide it again.
        binding.onlineBadgeView.visible()
        binding.onlineBadgeView.update(status, isLoading)
    }

    private fun updateScheduleBadge() {
        // `== true` treats a null isEnabled as disabled. A null shadow or null schedules gives
        // false, which hides the badge.
        val isScheduled = cellData?.groupShadow?.schedules?.any { it.isEnabled == true } ?: false
        if (isScheduled)
            binding.scheduleBadge.visible()
        else
            binding.scheduleBadge.gone()
    }

    override fun unbind() {
        compositeDisposable.clear()
        shadowDisposable?.dispose()
        shadowDisposable = null
        statusDisposable?.dispose()
        statusDisposable = null
        cellData = null
        isLoading = false
        binding.deviceTypesImageView.setImageDrawable(null)
        binding.nameTextView.text = null
        binding.cardView.setOnClickListener(null)
    }
}
