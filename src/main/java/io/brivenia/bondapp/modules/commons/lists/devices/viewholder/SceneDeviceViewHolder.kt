/*
 * Shows one scene as a dashboard card, with its name, a fixed scene icon, a schedule badge and an
 * online/loading badge. `setup` fills the card from the scene's current values, then subscribes to
 * a combined loading and online-status stream that repaints both badges on the main thread. Only
 * one status subscription exists at a time: it is replaced on each rebind and dropped in `unbind`,
 * which also clears the card so a recycled holder shows nothing stale.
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
import io.brivenia.bondapp.modules.dashboard.scenes.SceneCellData
import io.brivenia.bondcommons.extensions.gone
import io.brivenia.bondcommons.extensions.visible
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.enums.OnlineStatus
import brivenia.io.bondcommons.exceptions.LoggerFakeException

class SceneDeviceViewHolder constructor(val parent: ViewGroup, val binding: ItemGroupDeviceBinding, val listener: DashboardClickListener) : CommonBaseViewHolder(binding.root) {

    private var cellData: SceneCellData? = null
    private var compositeDisposable = CompositeDisposable()
    private var shadowDisposable: Disposable? = null
    private var statusDisposable: Disposable? = null
    private var isLoading: Boolean = false

    constructor(parent: ViewGroup, listener: DashboardClickListener) : this(parent, ItemGroupDeviceBinding.inflate(LayoutInflater.from(parent.context), parent, false), listener)

    init {
        // Spread the leftover row width evenly over the items that fit in the parent
        val itemsAmount = parent.measuredWidth / itemView.minimumWidth
        // Example: a parent 1000 px wide with a 300 px minimum item width fits 3 items, leaving
        // 100 px; each item gets 33 px more, so it is 333 px wide.
        val margin = parent.measuredWidth - itemView.minimumWidth * itemsAmount
        // When the parent is narrower than one item, no item fits, so the extra width is 0 instead
        // of a division by zero.
        val extraMargin = if (itemsAmount > 0) (margin / itemsAmount) else 0
        itemView.layoutParams.width = itemView.minimumWidth + extraMargin
    }

    override fun setup(listItem: CommonListItem) {
        // A wrong item type is reported with the file and line of this frame; the method then
        // returns and leaves the earlier binding on screen.
        if (listItem !is DashboardListCell.SceneDeviceCell) {
            val whichLine = Throwable().stackTrace[0].run { "$fileName:$lineNumber" }
            BondLogger.reportError("Wrong cell type!", LoggerFakeException("Wrong cell type!"), whichLine)
            return
        }
        this.cellData = listItem.sceneCellData

        compositeDisposable.clear()

        binding.cardView.setOnClickListener {
            // The scene is read when the click happens, not when `setup` runs, so a click after
            // `unbind` nulls `cellData` does nothing.
            cellData?.sceneShadow?.let { sceneShadow ->
                listener.onSceneClicked(sceneShadow)
            }
        }

        binding.nameTextView.text = cellData?.sceneShadow?.name ?: itemView.context.getString(R.string.unknown)
        binding.deviceTypesImageView.setImageResource(R.drawable.ic_scene)

        // The badge is drawn from the current schedules now and is redrawn on every status
        // emission.
        updateScheduleBadge()

        // Paints the badge from the snapshot values right away, because the combined stream emits
        // nothing until both sources have emitted.
        cellData?.let { cell ->
            updateStatusView(cell.onlineStatus, cell.isLoading)
            observeStatusChanges(cell)
        }
    }

    private fun observeStatusChanges(scene: SceneCellData) {
        // Drops the previous scene's subscription so a recycled holder is not repainted by the old
        // scene.
        statusDisposable?.dispose()
        // `combineLatest` emits the latest pair whenever either source emits, but only after each
        // source has emitted at least once.
        val sceneStatusObservable = Observable.combineLatest(scene.isLoadingSubject, scene.onlineStatusObservable,
                BiFunction { isLoading: Boolean, onlineStatus: OnlineStatus -> Pair(isLoading, onlineStatus) })
        statusDisposable = sceneStatusObservable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ (isLoading, onlineStatus) ->
                    updateStatusView(onlineStatus, isLoading)
                    updateScheduleBadge()
                }, {
                    BondLogger.logError(it)
                })
    }

    private fun updateStatusView(onlineStatus: OnlineStatus, isLoading: Boolean) {
        binding.onlineBadgeView.visible()
        binding.onlineBadgeView.update(onlineStatus, isLoading)
    }

    private fun updateScheduleBadge() {
        // The badge is hidden when the scene, its schedules or a schedule's `isEnabled` is null;
        // only a schedule whose flag is true shows it.
        val hasEnabledSchedule = cellData?.sceneShadow?.schedules?.any { it.isEnabled ?: false } ?: false
        binding.scheduleBadge.let { badge ->
            if (hasEnabledSchedule) {
                badge.visible()
            } else {
                badge.gone()
            }
        }
    }

    /**
     * Disposes every subscription and resets the card, so no late emission can touch views that
     * now belong to another item.
     */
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
