/*
 * Renders a titled row of checkable chips, one per option, and reports the user's pick through the
 * item's onOptionSelected callback. setup rebuilds all chips on every bind and marks the stored
 * selection. Only after that does it attach a fresh checked-state listener, kept in
 * currentListener. unbind detaches that listener and empties the group. Each chip's tag holds its
 * option index, which is how the listener maps a checked chip back to a position.
 */
package io.brivenia.bondapp.modules.commons.lists.common.viewholders

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ItemChoiceBinding
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem

class ChoiceViewHolder(
    val binding: ItemChoiceBinding,
) : CommonBaseViewHolder(binding.root) {

    constructor(parent: ViewGroup) : this(
        ItemChoiceBinding.inflate(LayoutInflater.from(parent.context), parent, false)
    )

    private var currentListener: ChipGroup.OnCheckedStateChangeListener? = null

    override fun setup(listItem: CommonListItem) {
        // Items of any other type leave the row as it was.
        val item = listItem as? CommonListItem.Choice ?: return

        binding.titleTextView.text = item.title

        // Clear previous listener to avoid recursion
        if (currentListener != null) {
            // The listener is detached before the chips are removed and unchecked, so that
            // clearing them does not report a change to the previous item's callback.
            binding.chipGroup.setOnCheckedStateChangeListener(null)
        }

        // Clear existing chips
        binding.chipGroup.removeAllViews()
        binding.chipGroup.clearCheck()

        // Add chips for each option
        item.options.forEachIndexed { index, option ->
            val chip = Chip(binding.root.context).apply {
                id = ViewCompat.generateViewId()
                text = option
                // The listener reads this tag back as the option's position; for example, the
                // third option carries 2.
                tag = index
                isCheckable = true
                isCheckedIconVisible = false
                // TODO: we should not hard code like this
                // Tap/choice colors should be defined in a so called tokens/palet files
                // like global_tokens.kt or something like that
                chipBackgroundColor = context.getColorStateList(R.color.tap_toggle_background_selector)
                chipStrokeColor = context.getColorStateList(R.color.tap_toggle_stroke_selector)
                setTextColor(context.getColorStateList(R.color.tap_toggle_text_selector))
                // dp values are converted to pixels; at density 2.0 the corner radius becomes 40
                // px and the minimum height 80 px.
                chipStrokeWidth = 1f * resources.displayMetrics.density
                chipCornerRadius = 20f * resources.displayMetrics.density
                chipMinHeight = 40f * resources.displayMetrics.density
                setEnsureMinTouchTargetSize(false)
            }
            binding.chipGroup.addView(chip)

            // Set selected state
            if (item.selectedIndex != null && index == item.selectedIndex) {
                // This runs before the listener is attached, so restoring the stored selection
                // does not call onOptionSelected; a selectedIndex outside the options range checks
                // nothing.
                binding.chipGroup.check(chip.id)
            }
        }

        // Create listener that notifies when user selects an option
        currentListener = ChipGroup.OnCheckedStateChangeListener { group, checkedIds ->
            if (checkedIds.isNotEmpty()) {
                val selectedChip = group.findViewById<Chip>(checkedIds.first())
                val selectedIndex = selectedChip?.tag as? Int
                if (selectedIndex != null) {
                    item.onOptionSelected(selectedIndex)
                }
            }
        }
        binding.chipGroup.setOnCheckedStateChangeListener(currentListener)
    }

    override fun unbind() {
        binding.chipGroup.setOnCheckedStateChangeListener(null)
        currentListener = null
        binding.chipGroup.removeAllViews()
        binding.titleTextView.text = null
    }

}
