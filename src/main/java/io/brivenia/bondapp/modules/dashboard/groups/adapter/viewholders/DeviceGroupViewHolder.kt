/*
 * Binds one device group card in the groups dashboard and resizes it so the cards in a row fill
 * the parent's width. setup shows the name, device count, icon and remote buttons, and wires the
 * overflow menu and schedule badge to the item's Listener. It then subscribes to the bond's shadow
 * so that live state updates refresh those same buttons. The buttons live in `controls`, which
 * both showCommands and the shadow subscriber use, so setup must build them before it subscribes.
 * unbind disposes the subscription and clears every view, so the holder can be reused for another
 * item.
 */
package io.brivenia.bondapp.modules.dashboard.groups.adapter.viewholders

import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.widget.PopupMenu
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ItemDeviceGroupBinding
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.CommonBaseViewHolder
import io.brivenia.bondapp.modules.dashboard.groups.adapter.GroupsAdapter
import io.brivenia.bondapp.modules.dashboard.groups.adapter.GroupsItem
import io.brivenia.bondapp.modules.groups.logGroupOverflowMenuTapped
import io.brivenia.bondapp.shared.RemoteHelper
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.extensions.changeTextColor
import io.brivenia.bondapp.shared.extensions.iconImageResource
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondcommons.extensions.gone
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.extensions.retryAfter
import brivenia.io.bondcommons.extensions.toAnyHashMap

class DeviceGroupViewHolder(val parent: ViewGroup, val binding: ItemDeviceGroupBinding) :
	CommonBaseViewHolder(binding.root) {

	/**
	 * Holds the live shadow subscription, which is disposed before every rebind and on unbind.
	 */
	private var disposable: Disposable? = null

	private var item: GroupsItem.Group? = null

	private var popup: PopupMenu? = null

	/**
	 * Holds the buttons now on screen, and shadow updates refresh only these.
	 */
	private var controls: List<GroupsItem.RemoteButton> = emptyList()

	private var remoteButtonsAdapter = GroupsAdapter()

	init {
		binding.recyclerView.adapter = remoteButtonsAdapter
		binding.recyclerView.layoutManager = FlexboxLayoutManager(itemView.context, FlexDirection.ROW)

		// Example: if the parent is 1000 px wide and the minimum card width is 300 px, 3 cards fit
		// with 100 px left over, so each card grows by 33 px to 333 px. If a card is wider than
		// the parent, no card fits in full and no padding is added.
		val itemsPerRow = parent.measuredWidth / itemView.minimumWidth
		val leftoverWidth = parent.measuredWidth - (itemsPerRow * itemView.minimumWidth)
		val padding = if (itemsPerRow > 0) leftoverWidth / itemsPerRow else 0
		itemView.layoutParams.width = itemView.minimumWidth + padding
	}

	constructor(parent: ViewGroup) : this(
		parent,
		ItemDeviceGroupBinding.inflate(LayoutInflater.from(parent.context), parent, false)
	)

	override fun setup(listItem: CommonListItem) {
		disposable?.dispose()
		// Any item that is not a Group leaves `item` null, so the card shows a blank name, a count
		// of 0, the generic icon and no buttons.
		item = listItem as? GroupsItem.Group
		binding.optionsMenu.setOnClickListener {
			item?.let {
				AnalyticsHelper.logGroupOverflowMenuTapped(it.group.id, it.group.bondID)
			}
			showMenuOptions()
		}

		binding.groupNameTextView.text = item?.group?.name
		val devicesCount = item?.group?.deviceIDs?.size ?: 0
		binding.deviceCountTextView.text = itemView.context.resources.getQuantityString(
			R.plurals.x_devices, devicesCount, devicesCount
		)

		// The icon comes from the first device type in the group, and a group with no types shows
		// the generic icon.
		val deviceType = item?.group?.types?.firstOrNull() ?: DeviceType.GENERIC
		binding.deviceIconImageView.setImageResource(deviceType.iconImageResource)

		item?.let(::showCommands) ?: run { remoteButtonsAdapter.sectionedItems = emptyList() }

		binding.scheduleBadge.setOnClickListener {
			item?.listener?.onSchedulesTapped()
		}
		// The badge's click listener is set, but setup always leaves the badge hidden.
		binding.scheduleBadge.gone()

		item?.let(::observeBondShadow)
	}

	override fun unbind() {
		disposable?.dispose()
		disposable = null
		controls = emptyList()
		item = null
		popup?.dismiss()
		popup = null
		// A new adapter is created so that button cells from the previous group are not carried
		// over to the next bind.
		remoteButtonsAdapter = GroupsAdapter()
		binding.recyclerView.adapter = remoteButtonsAdapter

		binding.optionsMenu.setOnClickListener(null)
		binding.groupNameTextView.text = null
		binding.deviceCountTextView.text = null

		binding.scheduleBadge.setImageDrawable(null)
		binding.scheduleBadge.setOnClickListener(null)
		binding.scheduleBadge.gone()

		binding.deviceIconImageView.setImageDrawable(null)
	}

	private fun observeBondShadow(item: GroupsItem.Group) {
		disposable?.dispose()
		// The shadow is fetched and observed on the io scheduler, and updates are delivered on the
		// main thread. retryAfter is applied with a two-second interval, and any error that still
		// reaches the subscriber is only reported.
		disposable = BondHelper
			.getAndObserveShadow(item.group.bondID, true)
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.retryAfter(2L, TimeUnit.SECONDS)
			.subscribe({ shadow ->
				shadow.groups[item.group.id]?.state?.toAnyHashMap()?.let { groupState ->
					controls.forEach {
						it.remoteControlCell.refreshState(groupState)
					}
				}
			}, {
				BondLogger.reportError("Shouldn't get here!", it)
			})
	}

	/**
	 * Adds the commands to the remote buttons
	 */
	private fun showCommands(item: GroupsItem.Group) {
		// Each button shares the item's single remote click listener.
		controls = RemoteHelper.createButtonsFromActions(item.group).map {
			GroupsItem.RemoteButton(
				it, item.remoteClickListener
			)
		}

		// The buttons start from the group's stored state until the first shadow update arrives.
		item.group.state?.toAnyHashMap()?.let {
			controls.forEach { rv -> rv.remoteControlCell.refreshState(it) }
		}

		// All of the buttons go into one section.
		val sectionedItems = listOf(controls)

		remoteButtonsAdapter.sectionedItems = sectionedItems
	}

	/**
	 *  Shows the menu from the menu button
	 */
	private fun showMenuOptions() {
		// Any menu that is already open is dismissed first, so only one popup is shown at a time.
		popup?.dismiss()

		popup = PopupMenu(itemView.context, binding.optionsMenu)
		popup?.inflate(R.menu.group_cell_menu)
		popup?.menu?.findItem(R.id.delete_group_item)?.let {
			it.changeTextColor(Color.RED)
		}
		// Returning true consumes the click, and unknown menu ids return false.
		popup?.setOnMenuItemClickListener { item ->
			when (item.itemId) {
				R.id.delete_group_item -> {
					this.item?.listener?.onDeleteGroupTapped()
					return@setOnMenuItemClickListener true
				}
				R.id.group_add_or_remove_devices_item -> {
					this.item?.listener?.onAddDeviceTapped()
					return@setOnMenuItemClickListener true
				}
				R.id.rename_group_item -> {
					this.item?.listener?.onRenameGroupTapped()
					return@setOnMenuItemClickListener true
				}
				else -> false
			}
		}
		popup?.show()
	}

	/**
	 * Implemented by the owner of each Group item and called from taps on the overflow menu and
	 * the schedule badge.
	 */
	interface Listener {
		fun onAddDeviceTapped()
		fun onRenameGroupTapped()
		fun onDeleteGroupTapped()
		fun onSchedulesTapped()
	}
}
