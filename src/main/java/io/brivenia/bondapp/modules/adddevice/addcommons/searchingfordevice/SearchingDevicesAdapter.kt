/*
 * Feeds a RecyclerView with device search results. Setting nearbyDevices rebuilds a flat row list
 * (a title, then one no-device row or one row per serial, then a footer) and redraws it. Each
 * row's type code goes from getItemViewType to onCreateViewHolder, which picks the holder class.
 * Binding passes the row and the click listener to holders that implement SearchDeviceViewHolder.
 */
package io.brivenia.bondapp.modules.adddevice.addcommons.searchingfordevice

import android.view.ViewGroup
import androidx.annotation.DrawableRes
import androidx.recyclerview.widget.RecyclerView
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.adddevice.addcommons.searchingfordevice.viewholders.SearchDeviceFooterViewHolder
import io.brivenia.bondapp.modules.adddevice.addcommons.searchingfordevice.viewholders.SearchDeviceNearbyDeviceViewHolder
import io.brivenia.bondapp.modules.adddevice.addcommons.searchingfordevice.viewholders.SearchDeviceNoDeviceFoundViewHolder
import io.brivenia.bondapp.modules.adddevice.addcommons.searchingfordevice.viewholders.SearchDeviceTitleViewHolder
import io.brivenia.bondapp.modules.adddevice.addcommons.searchingfordevice.viewholders.SearchDeviceViewHolder
import brivenia.io.bondcommons.enums.BondType

class SearchingDevicesAdapter(
    val listener: SearchDeviceClickListener?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Empty until nearbyDevices is first assigned; after that it always holds at least the title
     * and footer rows.
     */
    private val listItems = arrayListOf<SearchDeviceItem>()

    /**
     * Every assignment, even of an equal list, rebuilds all rows.
     */
    var nearbyDevices: List<String> = emptyList()
        set(value) {
            field = value
            recalculateListItems()
        }

    /**
     * Example: two serials give four rows (title, two device rows, footer), and an empty list
     * gives three (title, no-device row, footer).
     */
    private fun recalculateListItems() {
        listItems.clear()
        listItems += SearchDeviceItem(
            bondID = null,
            titleRes = R.string.nearby_devices,
            type = SearchDeviceType.TITLE,
            iconRes = null
        )
        if (nearbyDevices.isEmpty()) {
            listItems.add(
                SearchDeviceItem(
                    bondID = null,
                    titleRes = null,
                    type = SearchDeviceType.NO_DEVICE_FOUND,
                    iconRes = null
                )
            )
        } else {
            listItems += nearbyDevices.map {
                // A serial that fromSerial can't map gives a null type, so its row gets no icon.
                val bondType = BondType.fromSerial(it)
                SearchDeviceItem(
                    bondID = it,
                    titleRes = null,
                    type = SearchDeviceType.NEARBY_DEVICE,
                    iconRes = bondType?.let { getIconResource(bondType) }
                )
            }
        }
        listItems += SearchDeviceItem(
            bondID = null,
            titleRes = null,
            type = SearchDeviceType.FOOTER_TEXT,
            iconRes = null
        )
        // The whole list is redrawn, with no per-row change events.
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int {
        // Out-of-range positions give 0, which fromInt doesn't know, so onCreateViewHolder falls
        // back to a title holder.
        return listItems.getOrNull(position)?.type?.value ?: 0
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // TITLE and any unknown code both land in the else branch.
        val type = SearchDeviceType.fromInt(viewType)
        return when (type) {
            SearchDeviceType.NEARBY_DEVICE -> {
                SearchDeviceNearbyDeviceViewHolder(parent)
            }
            SearchDeviceType.NO_DEVICE_FOUND -> {
                SearchDeviceNoDeviceFoundViewHolder(parent)
            }
            SearchDeviceType.FOOTER_TEXT -> {
                SearchDeviceFooterViewHolder(parent)
            }
            else -> {
                SearchDeviceTitleViewHolder(parent)
            }
        }
    }

    override fun getItemCount(): Int {
        return listItems.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = listItems.getOrNull(position)
        // Holders that don't implement SearchDeviceViewHolder are left unbound, and item is null
        // for an out-of-range position.
        if (holder is SearchDeviceViewHolder) {
            holder.setup(item = item, listener = listener)
        }
    }

    /**
     * Maps a bond type to its search icon; both bridge types and all unlisted types share the
     * plain bridge drawable.
     */
    @DrawableRes
    private fun getIconResource(bondType: BondType): Int {
        return when (bondType) {
            BondType.SBB_CEILING_FAN -> {
                R.drawable.ic_search_fan
            }
            BondType.SBB_LIGHTS, BondType.FIREFLY_AURA, BondType.FIREFLY_PIXEL -> {
                R.drawable.ic_search_light
            }
            BondType.SBB_PLUG -> {
                R.drawable.ic_search_plug
            }
            BondType.BRIDGE_SNOWBIRD, BondType.BRIDGE_ZERMATT -> {
                R.drawable.ic_search_bridge
            }
            BondType.BRIDGE_PRO -> {
                R.drawable.ic_search_bridge_pro
            }
            else -> {
                R.drawable.ic_search_bridge
            }
        }
    }
}
