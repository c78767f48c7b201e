/*
 * A list cell that shows one device group: its name, device count, stacked type icon, schedule
 * badge, online and loading status, and a row of remote buttons built from the group's actions.
 * setup binds a GroupsItem.Group, draws everything and starts the status subscription.
 * setGroupSubject then receives live GroupShadow updates for that group, writes them into the
 * bound shadow and redraws only the parts that changed. The two disposables are disposed on every
 * rebind and in unbind, which also resets the views and cached lists so a reused cell starts
 * clean.
 */
package io.brivenia.bondapp.modules.dashboard.groups.adapter.viewholders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.PopupMenu
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ItemDeviceGroupRemoteBinding
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.CommonBaseViewHolder
import io.brivenia.bondapp.modules.dashboard.groups.GroupCellData
import io.brivenia.bondapp.modules.dashboard.groups.adapter.GroupsItem
import io.brivenia.bondapp.shared.RemoteHelper
import io.brivenia.bondapp.shared.views.StackedDrawables
import io.brivenia.bondcommons.extensions.visible
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.TimeUnit
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.DeviceGroup
import brivenia.io.bondcommons.dataclasses.GroupShadow
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.enums.OnlineStatus
import brivenia.io.bondcommons.extensions.retryAfter
import brivenia.io.bondcommons.extensions.toAnyHashMap

class DeviceGroupRemoteViewHolder(val parent: ViewGroup, val binding: ItemDeviceGroupRemoteBinding) :
    CommonBaseViewHolder(binding.root) {

    private var item: GroupsItem.Group? = null
    private var shadowDisposable: Disposable? = null
    private var statusDisposable: Disposable? = null

    constructor(parent: ViewGroup) : this(parent, inflateBinding(parent))

    init {
        // widen the cell so that the cells evenly fill the parent's width
        val columns = parent.measuredWidth / itemView.minimumWidth
        val unusedSpace = parent.measuredWidth - (itemView.minimumWidth * columns)
        // If the parent is narrower than one cell, or not yet measured, columns is 0 and the cell
        // keeps its minimum width.
        val columnWidth = if (columns > 0) unusedSpace / columns else 0
        itemView.layoutParams.width = itemView.minimumWidth + columnWidth
    }

    override fun setup(listItem: CommonListItem) {
        // Without this, a reused holder would keep drawing updates from the group it showed
        // before.
        shadowDisposable?.dispose()
        statusDisposable?.dispose()

        // For a non-Group item this is null, and every update falls back to defaults: no name, 0
        // devices, the GENERIC icon, no buttons and no status observer.
        this.item = listItem as? GroupsItem.Group

        updateTitleAndSubtitle()
        updateGroupIcon()
        showCommands()
        updateSkedsIcon()
        // This sorted list of device ID descriptions is the baseline that setGroupSubject compares
        // against to decide whether to redraw the icon. Sorting means a change in order alone does
        // not count.
        currentDevicesList = this.item?.group?.groupShadow?.deviceIDs?.map {
            it.description
        }?.sorted() ?: emptyList()

        item?.let { observeStatusChanges(it.group) }

        binding.cardView.setOnClickListener {
            item?.groupListener?.invoke()
        }
    }

    override fun unbind() {
        // all elements have to be unsubscribed/removed/reset
        shadowDisposable?.dispose()
        shadowDisposable = null
        statusDisposable?.dispose()
        statusDisposable = null

        // The button views are left in flexboxLayout here; the next showCommands call removes
        // them.
        controls = emptyList()
        item = null
        popup?.dismiss()
        popup = null

        currentDevicesList = emptyList()

        binding.groupNameTextView.text = null
        binding.deviceCountTextView.text = null
        binding.scheduleBadge.setOnClickListener(null)
        binding.deviceIconImageView.setImageDrawable(null)
        // showCommands may have hidden the button row, so it is shown again before reuse.
        binding.flexboxLayout.visible()
    }

    // PRIVATE

    private var popup: PopupMenu? = null
    private var currentDevicesList: List<String> = emptyList()
    private var controls: List<GroupsItem.RemoteButton> = emptyList()

    // observers

    fun setGroupSubject(subject: BehaviorSubject<GroupShadow>) {
        shadowDisposable?.dispose()
        // The filter reads item on each emission, so after a rebind only shadows with the new
        // group's id get through. If setup has not run, item is null and every shadow is dropped.
        shadowDisposable = subject.subscribeOn(Schedulers.io())
            .filter { it.id == item?.group?.groupShadow?.id }
            .observeOn(AndroidSchedulers.mainThread())
            .retryAfter(2, TimeUnit.SECONDS)
            .subscribe({ shadow ->
                val nameChanged = item?.group?.groupShadow?.name != shadow.name
                val actionsChanged =
                    item?.group?.groupShadow?.actions?.sorted() != shadow.actions.sorted()
                item?.group?.groupShadow?.updateGroupShadow(shadow)
                val newDevicesList = item?.group?.groupShadow?.deviceIDs?.map {
                    it.description
                }?.sorted()

                // New state is pushed into the existing buttons, so a state change alone does not
                // rebuild them.
                shadow.state?.toAnyHashMap()?.let {
                    controls.forEach { button -> button.remoteControlCell.refreshState(it) }
                }

                val devicesChanged = newDevicesList != currentDevicesList

                BondLogger.logDebug(
                    "[${item?.group?.groupShadow?.id} ${item?.group?.groupShadow?.name}] " +
                            "nameChanged: $nameChanged | devicesChanged: $devicesChanged | " +
                            "devices: ${currentDevicesList.size} -> ${newDevicesList?.size} | " +
                            "actionsChanged: $actionsChanged | " +
                            "onlineStatus: ${item?.group?.groupShadow?.onlineStatus} | " +
                            "isLoading: ${item?.group?.isLoading}"
                )

                updateSkedsIcon()
                updateTitleAndSubtitle()
                // Example: the cached list ["a","b"] and the new list ["a","b","c"] differ, so the
                // cache takes the new list and the stacked icon is redrawn.
                if (devicesChanged) {
                    newDevicesList?.let { currentDevicesList = it }
                    updateGroupIcon()
                }
                // Buttons are rebuilt only when actions change. Rebuilding them every time would
                // throw away the buttons that were just refreshed.
                if (actionsChanged) {
                    showCommands()
                }
            }) { error ->
                BondLogger.reportError("Shouldn't get here!", error)
            }
    }

    // updates

    private fun updateGroupIcon() {
        // A missing shadow or type list still draws a single GENERIC icon.
        val deviceTypes = item?.group?.groupShadow?.types ?: listOf(DeviceType.GENERIC)
        binding.deviceIconImageView.setImageDrawable(
            StackedDrawables.fromDeviceTypes(
                deviceTypes,
                itemView.context
            )
        )
    }

    private fun updateTitleAndSubtitle() {
        binding.groupNameTextView.text = item?.group?.groupShadow?.name
        val devices = item?.group?.groupShadow?.deviceIDs ?: emptyList()
        val devicesCount = devices.size
        binding.deviceCountTextView.text =
            itemView.context.resources.getQuantityString(
                R.plurals.x_devices,
                devicesCount,
                devicesCount
            )
    }

    private fun updateSkedsIcon() {
        val schedules = item?.group?.groupShadow?.schedules
        // The badge uses the on icon if at least one schedule is enabled. A null isEnabled counts
        // as not enabled.
        if (schedules?.isNotEmpty() == true) {
            val drawable = if (schedules.any { it.isEnabled == true })
                R.drawable.ic_schedule_on
            else
                R.drawable.ic_schedule_off
            binding.scheduleBadge.setImageResource(drawable)
        }
        binding.scheduleBadge.visibility = if (schedules.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    private fun observeStatusChanges(group: GroupCellData) {
        statusDisposable?.dispose()
        // combineLatest emits nothing until both sources have emitted once. After that it emits
        // the latest pair each time either source changes.
        statusDisposable = Observable.combineLatest(
            group.isLoadingSubject,
            group.onlineStatusObservable
        ) { isLoading, onlineStatus -> isLoading to onlineStatus }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ (isLoading, onlineStatus) ->
                updateStatusView(onlineStatus, isLoading)
            }, {
                BondLogger.logError(it)
            })
    }

    private fun updateStatusView(onlineStatus: OnlineStatus, isLoading: Boolean) {
        BondLogger.logDebug(
            "[${item?.group?.groupShadow?.id} ${item?.group?.groupShadow?.name}] " +
                    "onlineStatus: $onlineStatus | isLoading: $isLoading"
        )
        binding.onlineBadgeView.update(onlineStatus, isLoading)
        binding.warningBannerLayout.setup(onlineStatus, isLoading)
    }

    private fun showCommands() {
        binding.flexboxLayout.removeAllViews()
        val state = item?.group?.groupShadow?.state?.toAnyHashMap() ?: HashMap()
        // Each button cell gets the current state before it is shown, so it does not first appear
        // with default values.
        controls = item?.let { item ->
            RemoteHelper
                .createButtonsFromActions(item.group.groupShadow as DeviceGroup)
                .map { remote ->
                    GroupsItem.RemoteButton(
                        remote,
                        item.remoteClickListener
                    ).also {
                        it.remoteControlCell.refreshState(state)
                    }
                }
        } ?: listOf()
        // The row is hidden when there are no buttons, so it takes no space.
        binding.flexboxLayout.visibility = if (controls.isNotEmpty()) View.VISIBLE else View.GONE
        controls.forEach {
            // New views are made after removeAllViews, so the views stay in the same order as
            // controls, one for each.
            val view = GroupRemoteButtonView(parent.context)
            view.flexItemSetup()
            binding.flexboxLayout.addView(view)
            view.setup(it)
        }
    }

    // STATIC

    companion object {
        @Throws(IllegalAccessException::class, NoSuchMethodException::class, InvocationTargetException::class)
        private fun inflateBinding(parent: ViewGroup): ItemDeviceGroupRemoteBinding {
            val args = arrayOf(
                LayoutInflater::class.java,
                ViewGroup::class.java,
                Boolean::class.javaPrimitiveType
            )
            // Reflection finds the generated static inflate(LayoutInflater, ViewGroup, boolean)
            // and calls it with a null receiver. Passing false leaves the view unattached, so the
            // list can attach it itself.
            return ItemDeviceGroupRemoteBinding::class.java.getMethod("inflate", *args)
                .invoke(null, LayoutInflater.from(parent.context), parent, false) as ItemDeviceGroupRemoteBinding
        }
    }
}
