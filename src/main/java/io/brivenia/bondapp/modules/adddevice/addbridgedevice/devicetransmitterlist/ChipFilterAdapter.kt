/*
 * The adapter supplies a one-item filter rail whose single row holds a ChipGroup of device-type
 * chips. updateRawData stores the latest transmitter data and rebinds position 0. Each bind builds
 * the chips once per ViewHolder, then shows or hides the type chips against the device types found
 * in that data. A chip click reports that chip's DeviceType (null for All) through
 * onChipFilterChanged, but only when the chip ends up checked.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgedevice.devicetransmitterlist

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup

import io.brivenia.bondapp.R

import brivenia.io.bondcommons.enums.DeviceType

/**
 * Chip-rail adapter. Keeps a stable roster of five chips
 * (All · Shades · Lights · Ceiling fans · Heaters); chips are shown/hidden
 * based on which device types actually appear in [rawListData].allTechnologies.
 *
 * The All chip is always visible. A type chip is hidden when no
 * SupportedDeviceTransmitter of that type exists in the current data.
 */
class ChipFilterAdapter(
    private val initialChipFilter: () -> DeviceType?,
    private val onChipFilterChanged: (DeviceType?) -> Unit
) : RecyclerView.Adapter<ChipFilterAdapter.ViewHolder>() {

    /**
     * Null until the first updateRawData; while null, bind skips the visibility pass, so the chips
     * keep whatever visibility they had.
     */
    private var rawListData: TransmitterListData? = null

    private data class ChipFilter(
        val id: String,
        @StringRes val titleRes: Int,
        val deviceType: DeviceType?
    )

    companion object {
        /**
         * List order sets the chip order in the group; the entry with a null deviceType is the All
         * chip.
         */
        private val CHIP_FILTERS = listOf(
            ChipFilter("all", R.string.all, null),
            ChipFilter("shades", R.string.shades, DeviceType.SHADES),
            ChipFilter("lights", R.string.lights, DeviceType.LIGHT),
            ChipFilter("ceiling_fans", R.string.ceiling_fans, DeviceType.CEILING_FAN),
            ChipFilter("heaters", R.string.heaters, DeviceType.HEATER)
        )
    }

    /**
     * Item 0 is the only row, so this rebinds the existing holder, which reuses its chips and
     * reruns the visibility pass.
     */
    fun updateRawData(data: TransmitterListData) {
        rawListData = data
        notifyItemChanged(0)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_chip_filter, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(initialChipFilter(), rawListData, onChipFilterChanged)
    }

    /**
     * The whole rail is a single item.
     */
    override fun getItemCount(): Int = 1

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val chipGroup: ChipGroup = itemView.findViewById(R.id.chipGroup)
        /**
         * Keyed by ChipFilter.id; an empty map also marks that the chips have not been built yet.
         */
        private val chipsById = mutableMapOf<String, Chip>()

        fun bind(
            currentSelection: DeviceType?,
            rawData: TransmitterListData?,
            onClick: (DeviceType?) -> Unit
        ) {
            // Build the stable chip roster on first bind. Reused on rebinds.
            if (chipsById.isEmpty()) {
                CHIP_FILTERS.forEach { filterItem ->
                    val chip = LayoutInflater.from(itemView.context)
                        .inflate(R.layout.view_filter_chip, chipGroup, false) as Chip
                    chip.text = itemView.context.getString(filterItem.titleRes)
                    chip.isCheckable = true
                    // The checked state is set only when the chip is created; later binds do not
                    // re-sync it with currentSelection.
                    chip.isChecked = filterItem.deviceType == currentSelection

                    chip.setOnClickListener {
                        // A click that leaves the chip unchecked reports nothing.
                        if (chip.isChecked) onClick(filterItem.deviceType)
                    }

                    chipGroup.addView(chip)
                    chipsById[filterItem.id] = chip
                }
            }

            // Visibility pass — based on the present rawListData's allTechnologies.
            rawData?.let { applyChipVisibility(it) }
        }

        private fun applyChipVisibility(rawData: TransmitterListData) {
            // Example: technologies typed LIGHT, LIGHT and null give {LIGHT}, so only All and
            // Lights stay visible and the rest become GONE.
            val availableTypes = rawData.allTechnologies
                .mapNotNull { it.deviceType }
                .toSet()
            CHIP_FILTERS.forEach { filterItem ->
                val chip = chipsById[filterItem.id] ?: return@forEach
                chip.visibility = when {
                    filterItem.deviceType == null -> View.VISIBLE // All
                    availableTypes.contains(filterItem.deviceType) -> View.VISIBLE
                    else -> View.GONE
                }
            }
        }
    }
}
