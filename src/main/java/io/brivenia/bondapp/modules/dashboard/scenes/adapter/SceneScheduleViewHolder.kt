/*
 * Renders one scene schedule as a row: an on or off icon and one text line that joins the
 * localized time to the localized repeat rule. The scene row creates one of these for each
 * schedule through its nested adapter.
 */
package io.brivenia.bondapp.modules.dashboard.scenes.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ItemSceneScheduleBinding
import io.brivenia.bondapp.shared.enums.TimeOption
import io.brivenia.bondapp.shared.extensions.localizedDescription
import brivenia.io.bondcommons.dataclasses.BondSchedule

class SceneScheduleViewHolder(val binding: ItemSceneScheduleBinding) : RecyclerView.ViewHolder(binding.root) {

    constructor(parent: ViewGroup) : this(
        ItemSceneScheduleBinding.inflate(LayoutInflater.from(parent.context), parent, false)
    )

    fun bind(schedule: BondSchedule) {
        // When TimeOption.from gives null, time stays null and the row shows only the repeat text.
        val time = TimeOption.from(schedule.time?.mark, schedule.time?.secondsFromMark)?.getLocalizedDescription(
            this.itemView.context, schedule.time?.secondsFromMark
        )
        val repeat = schedule.repeat.localizedDescription(this.itemView.context)

        // A null isEnabled counts as disabled and gets the off icon.
        val icon = if (schedule.isEnabled == true) R.drawable.ic_schedule_on else R.drawable.ic_schedule_off
        binding.scheduleIconImageView.setImageResource(icon)
        // A time of "7:00 AM" with a repeat of "Weekdays" becomes "7:00 AM, Weekdays".
        binding.scheduleTextView.text = time?.let { "$it, $repeat" } ?: repeat
    }
}
