package io.brivenia.bondapp.modules.adddevice.addcommons.choosebond

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import io.brivenia.bondapp.modules.commons.lists.devices.dataclasses.BondCellData
import io.brivenia.bondapp.shared.enums.AddDeviceType

/**
 * Adapter to display the list of bonds
 *
 * @property listener the listener used to be notified when a bond is selected
 */
class ChooseBondAdapter(val listener: ChooseBondListener) : RecyclerView.Adapter<ChooseBondViewHolder>() {

    // The selected add device type for [AddChooseBondActivity]
    // When this changes it updates all the views.
    var addDeviceType: AddDeviceType? = null
        set(value) {
            field = value
            // Any type change rebinds every row; there is no per-item diffing.
            notifyDataSetChanged()
        }

    // The bonds to display. When this changes it updates all the views.
    var items: List<BondCellData> = listOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChooseBondViewHolder {
        // The current type is handed to each holder when it is created; binding passes only the
        // cell data.
        return ChooseBondViewHolder(parent, listener, addDeviceType)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ChooseBondViewHolder, position: Int) {
        // position is always below items.size, since getItemCount reports that size.
        holder.setupView(items[position])
    }
}
