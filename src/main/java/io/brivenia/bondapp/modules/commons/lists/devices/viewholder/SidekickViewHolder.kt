/*
 * Shows one sidekick as a dashboard card, with its name (or id), icon, online/loading badge and
 * battery icon. `setup` subscribes to three streams from the cell data: loading, online status and
 * sidekick updates. These subscriptions share `isLoading`, `onlineStatus` and `data`, and each
 * loading or online-status emission goes through `onStateChanged` to decide which indicator is
 * visible. All subscriptions sit in one composite that is cleared on rebind and in `unbind`.
 */
package io.brivenia.bondapp.modules.commons.lists.devices.viewholder

import android.view.LayoutInflater
import android.view.ViewGroup
import io.brivenia.bondapp.databinding.ItemSidekickBinding
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.CommonBaseViewHolder
import io.brivenia.bondapp.modules.commons.lists.devices.dataclasses.SidekickCellData
import io.brivenia.bondapp.modules.commons.lists.devices.pokos.DashboardListCell
import io.brivenia.bondapp.modules.dashboard.DashboardClickListener
import io.brivenia.bondapp.shared.extensions.batteryIcon
import io.brivenia.bondapp.shared.extensions.dashboardIcon
import io.brivenia.bondapp.shared.extensions.setImageSource
import io.brivenia.bondcommons.extensions.invisible
import io.brivenia.bondcommons.extensions.visible
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.enums.OnlineStatus
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import java.util.concurrent.TimeUnit

class SidekickViewHolder constructor(val parent: ViewGroup, val binding: ItemSidekickBinding, val listener: DashboardClickListener) : CommonBaseViewHolder(binding.root) {

    private var data: SidekickCellData? = null
    private var compositeDisposable = CompositeDisposable()
    private var isLoading: Boolean = false
    private var onlineStatus: OnlineStatus = OnlineStatus.UNDEFINED

    constructor(parent: ViewGroup, listener: DashboardClickListener) : this(parent, ItemSidekickBinding.inflate(LayoutInflater.from(parent.context), parent, false), listener)

    init {
        // Spread the leftover row width evenly over the items that fit in the parent
        val itemsAmount = parent.measuredWidth / itemView.minimumWidth
        // Example: a parent 1000 px wide with a 300 px minimum item width gives 3 items and 100 px
        // left over, so each item becomes 333 px wide.
        val margin = parent.measuredWidth - itemView.minimumWidth * itemsAmount
        // A parent narrower than one item gives 0 items, so no extra width is added and nothing is
        // divided by zero.
        val extraMargin = if (itemsAmount > 0) (margin / itemsAmount) else 0
        itemView.layoutParams.width = itemView.minimumWidth + extraMargin
    }

    override fun setup(listItem: CommonListItem) {
        // A wrong item type is logged with this frame's file and line, and the holder keeps its
        // previous content.
        if (listItem !is DashboardListCell.SidekickCell) {
            val whichLine = Throwable().stackTrace[0].run { "$fileName:$lineNumber" }
            BondLogger.reportError("Wrong cell type!", LoggerFakeException("Wrong cell type!"), whichLine)
            return
        }

        this.data = listItem.sidekickCellData
        compositeDisposable.clear()
        binding.cardView.setOnClickListener {
            // The click passes the sidekick captured at bind time, not later values from
            // `sidekickSubject`.
            listener.onSidekickClicked(listItem.sidekickCellData.sidekick)
        }
        binding.nameTextView.text = listItem.sidekickCellData.sidekick.name ?: listItem.sidekickCellData.sidekick.id
        binding.iconImageView.setImageSource(listItem.sidekickCellData.sidekick.dashboardIcon)
        // While online, a loading state is only shown if it lasts longer than a second
        listItem.sidekickCellData.isLoadingObservable.debounce {
            // Each debounce item is held until the Observable returned for it emits, and is
            // dropped if a newer item arrives first. A false value, or true while not online,
            // passes at once. A true value while online waits 1 s, so true followed by false 400
            // ms later never shows loading.
            if (!it) return@debounce Observable.just(0L)
            // `onlineStatus` is whatever the status subscription stored last when the loading
            // value arrives.
            if (onlineStatus.isOnline) {
                return@debounce Observable.timer(1, TimeUnit.SECONDS)
            }
            return@debounce Observable.just(0L)
        }.observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    isLoading = it
                    onStateChanged()
                }, { BondLogger.logError(it) })
                .run { compositeDisposable.add(this) }
        listItem.sidekickCellData.onlineStatusSubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    onlineStatus = it
                    onStateChanged()
                }, { BondLogger.logError(it) })
                .run { compositeDisposable.add(this) }
        // Only the icon and name are refreshed here; the battery icon keeps coming from the
        // sidekick stored in `data` at bind time.
        listItem.sidekickCellData.sidekickSubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    binding.iconImageView.setImageSource(it.dashboardIcon)
                    binding.nameTextView.text = it.name ?: it.id
                }, { BondLogger.logError(it) })
                .run { compositeDisposable.add(this) }
    }

    override fun unbind() {
        compositeDisposable.clear()
        data = null
        isLoading = false
        onlineStatus = OnlineStatus.UNDEFINED
        binding.cardView.setOnClickListener(null)
        binding.iconImageView.setImageDrawable(null)
        binding.nameTextView.text = null
        binding.batteryIcon.setImageDrawable(null)
        binding.batteryIcon.invisible()
        // Repaints with UNDEFINED status and no loading, so the recycled card shows the online
        // badge and no battery icon.
        onStateChanged()
    }

    /**
     * Loading wins over the battery. While online with a battery icon, the icon replaces the
     * online badge, but a loading state brings the badge back and hides the icon.
     */
    private fun onStateChanged() {
        binding.onlineBadgeView.update(onlineStatus, isLoading)
        // The battery icon is shown only when the sidekick is online and has a battery icon;
        // otherwise the online badge is shown.
        if (onlineStatus.isOnline && data?.sidekick?.batteryIcon != null) {
            data?.sidekick?.batteryIcon?.let {
                binding.batteryIcon.setImageResource(it)
            }
            binding.onlineBadgeView.invisible()
            binding.batteryIcon.visible()
        } else {
            binding.batteryIcon.invisible()
            binding.onlineBadgeView.visible()
        }
        // Checked last so that loading overrides the battery branch above.
        if (isLoading) {
            binding.batteryIcon.invisible()
            binding.onlineBadgeView.visible()
        }
    }
}
