/*
 * Feeds a RecyclerView with one card per entry of the deviceTypes map, building each
 * TypeSelectionViewHolder with the shared click listener and binding it to that entry's DeviceType
 * and optional asset profile.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgedevice.typeselection.adapter

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import brivenia.io.bondcommons.dataclasses.DeviceAssetsProfile
import brivenia.io.bondcommons.enums.DeviceType

class TypeSelectionAdapter(val listener: TypeSelectionClickListener): RecyclerView.Adapter<TypeSelectionViewHolder>() {

    var deviceTypes: Map<DeviceType, DeviceAssetsProfile?> = mapOf()
        set(value) {
            field = value
            // Assigning a new map redraws every row at once; nothing compares the old and new
            // entries.
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): TypeSelectionViewHolder {
        return TypeSelectionViewHolder(parent, listener)
    }

    override fun getItemCount() = deviceTypes.size

    override fun onBindViewHolder(holder: TypeSelectionViewHolder, position: Int) {
        // Rows follow the map's iteration order, and a position past the end binds nothing.
        val entry = deviceTypes.entries.elementAtOrNull(position)
        if (entry != null) {
            holder.setupView(entry.key, entry.value)
        }
    }
}
