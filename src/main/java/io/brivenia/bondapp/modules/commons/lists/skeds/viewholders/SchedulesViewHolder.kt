/*
 * Binds one schedule row in a list: it casts the generic list item to a schedule entry, fills the
 * title and subtitle from the schedule's time, action and repeat settings, and wires the enable
 * switch and the tap handlers to the item's listener. The item's nullable selection flag sets the
 * mode. Null means normal browsing, with a live switch and long press. True or false means
 * selection mode, with the checkbox shown and the switch hidden. Because setup can run many times
 * on one recycled holder, it disposes the previous switch subscription first, and unbind clears
 * text, listeners and the subscription.
 */
package io.brivenia.bondapp.modules.commons.lists.skeds.viewholders

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.jakewharton.rxbinding3.widget.checkedChanges
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ItemEditModeScheduleBinding
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.CommonBaseViewHolder
import io.brivenia.bondapp.modules.commons.lists.skeds.SchedulesItem
import io.brivenia.bondapp.shared.enums.TimeOption
import io.brivenia.bondapp.shared.extensions.friendlyActionWithArgument
import io.brivenia.bondapp.shared.extensions.localizedDescription
import io.brivenia.bondapp.shared.helpers.ActionsHelper
import io.brivenia.bondapp.shared.pokos.HSV
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.DeviceActionType

class SchedulesViewHolder(val binding: ItemEditModeScheduleBinding) :
    CommonBaseViewHolder(binding.root) {

    private var disposable: Disposable? = null

    constructor(parent: ViewGroup) : this(
        ItemEditModeScheduleBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
    )

    override fun setup(listItem: CommonListItem) {
        // Items of any other type are ignored, which leaves the row's previous content in place.
        val item = listItem as? SchedulesItem.Sked ?: return

        binding.checkboxImageView.visibility = when (item.isSelected) {
            true -> View.VISIBLE
            false -> View.INVISIBLE
            null -> View.GONE
        }

        // Only an explicitly selected row is tinted; unselected rows and rows outside selection
        // mode both get the white background.
        val backgroundColor = ContextCompat.getColor(
            itemView.context,
            if (item.isSelected == true)
                R.color.pale_grey_56
            else
                R.color.white
        )
        binding.baseLayout.setBackgroundColor(backgroundColor)

        val schedule = item.scheduleItem.bondSchedule
        // When no TimeOption matches the mark and offset, the title is set to null and the row
        // shows no title.
        val timeOption = TimeOption.from(
            schedule.time?.mark,
            schedule.time?.secondsFromMark
        )

        binding.titleTextView.text = timeOption?.getLocalizedDescription(
            itemView.context,
            schedule.time?.secondsFromMark
        )

        val action = DeviceActionType.fromString(schedule.action)

        val actionDescription = action?.let {
            val colorFromArgument = HSV.fromArgument(schedule.argument)

            if (colorFromArgument != null) {
                ActionsHelper.getActionWithColorArgument(itemView.context, colorFromArgument.toColor())
            } else {
                action.friendlyActionWithArgument(itemView.context, schedule.argument)
            }
        }

        val repeatsDescription = schedule.repeat.localizedDescription(itemView.context)

        // TextUtils.concat keeps any styling spans in the action text, giving "action, repeats";
        // when the action string is not a known DeviceActionType, only the repeats text is shown.
        binding.subtitleTextView.text = actionDescription?.let {
            TextUtils.concat(it, ", ", repeatsDescription)
        } ?: repeatsDescription

        // The switch state is set before subscribing, so this programmatic change is never
        // reported to the listener.
        binding.toggleSwitch.isChecked = schedule.isEnabled == true

        // Recreate disposable when view is recycled for new cell.
        disposable?.dispose()

        val userInteractionEnabled = item.isSelected == null

        if (userInteractionEnabled) {
            // skipInitialValue drops the state emitted on subscribe. debounce waits for 300 ms
            // with no changes, so flipping on-off-on quickly sends a single call with true.
            // debounce delivers off the main thread, so observeOn moves the listener call back to
            // it.
            disposable = binding.toggleSwitch.checkedChanges()
                .skipInitialValue()
                .debounce(300, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    item.listener.onScheduleSwitch(item.scheduleItem.bondSchedule, it)
                }, {
                    BondLogger.reportError(it)
                })
        }

        binding.toggleSwitch.visibility = if (userInteractionEnabled) View.VISIBLE
        else View.INVISIBLE

        itemView.setOnClickListener {
            item.listener.onScheduleTapped(item.scheduleItem.bondSchedule)
        }

        itemView.setOnLongClickListener {
            // In selection mode the long press returns false, leaving the event unconsumed and
            // sending no long-press callback.
            if (item.isSelected != null) {
                false
            } else {
                item.listener.onScheduleLongPress(item.scheduleItem.bondSchedule)
                true
            }
        }
    }

    override fun unbind() {
        disposable?.dispose()
        disposable = null
        binding.titleTextView.text = null
        binding.subtitleTextView.text = null
        itemView.setOnClickListener(null)
        itemView.setOnLongClickListener(null)
        // The subscription is already disposed at this point, so resetting the switch here reports
        // nothing to any listener.
        binding.toggleSwitch.isChecked = false
    }
}
