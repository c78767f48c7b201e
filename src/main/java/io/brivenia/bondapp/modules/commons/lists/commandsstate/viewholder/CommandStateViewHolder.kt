/*
 * Binds one command state to a row with a text label and a switch, and reports user toggles to a
 * click listener. Each setup call detaches the old switch listener, writes the title and on/off
 * value, then attaches a new listener that reads the cell stored in the holder when the toggle
 * happens.
 */
package io.brivenia.bondapp.modules.commons.lists.commandsstate.viewholder

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

import io.brivenia.bondapp.databinding.ItemCommandsStateBinding
import io.brivenia.bondapp.modules.commons.lists.commandsstate.CommandStateClickListener
import io.brivenia.bondapp.modules.commons.lists.commandsstate.pokos.CommandStateCell

class CommandStateViewHolder constructor(
    val binding: ItemCommandsStateBinding
) : RecyclerView.ViewHolder(binding.root) {
    constructor(parent: ViewGroup) : this(
        ItemCommandsStateBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
    )
    private var commandStateCell: CommandStateCell? = null
    fun setup(next: CommandStateCell?, listener: CommandStateClickListener?) {
        // This is cleared first so that setting isChecked below on a recycled row does not report
        // a toggle for the previous cell.
        binding.stateSwitch.setOnCheckedChangeListener(null)
        binding.stateTextView.text = null
        commandStateCell = next
        binding.stateTextView.text = next?.state?.title
        // When the cell or its state is null, the switch is left unchecked, and later toggles
        // report nothing.
        binding.stateSwitch.isChecked = next?.state?.isOn == true
        binding.stateSwitch.setOnCheckedChangeListener { _, isChecked ->
            commandStateCell?.state?.let {
                listener?.onStateToggled(it, isChecked)
            }
        }
    }
}
