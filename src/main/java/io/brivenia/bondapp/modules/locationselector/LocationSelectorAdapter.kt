/*
 * Lays out one flat list from the map. Position 0 is the Existing header, followed by the existing
 * names, then the Suggested header, then the suggested names, and finally the Other row. For
 * example, with 2 existing and 3 suggested names there are 8 rows: 0 is a header, 1–2 are existing
 * names, 3 is a header, 4–6 are suggested names and 7 is Other. getItemViewType, getItemCount and
 * locationForPosition all rely on this ordering.
 */
package io.brivenia.bondapp.modules.locationselector

import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import io.brivenia.bondapp.R
import java.util.HashMap

class LocationSelectorAdapter(

    private val selectedLiveData: MutableLiveData<String>?,
    val listener: LocationSelectorClickListener?,
    private val lifecycleOwner: LifecycleOwner
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var items = HashMap<LocationType, List<String>>()
        set(value) {
            field = value
            // Redraws every row because the whole map was swapped.
            notifyDataSetChanged()
        }

    override fun getItemViewType(position: Int): Int {
        return when {
            position == 0 -> LocationViewType.HEADER.value
            // The second header sits right after the existing names, at 2 + 1 = 3 in the example.
            position == items[LocationType.EXISTING]?.count()?.plus(1) ->
                LocationViewType.HEADER.value
            position == itemCount - 1 -> LocationViewType.OTHER.value
            else -> LocationViewType.ITEM.value
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (LocationViewType.from(viewType)) {
            LocationViewType.ITEM -> LocationViewHolder(parent, selectedLiveData, lifecycleOwner, listener)
            LocationViewType.HEADER -> LocationHeaderViewHolder(parent)
            LocationViewType.OTHER -> OtherLocationViewHolder(parent, listener)
        }
    }

    override fun getItemCount(): Int {
        // Three fixed rows are added: two headers and Other.
        return (items.values).flatten().size + 3
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is LocationHeaderViewHolder -> {
                // Any header other than the first is treated as Suggested.
                val locationType = if (position == 0) LocationType.EXISTING else LocationType.SUGGESTED
                // An empty title is used when the type has no string resource.
                holder.setup(locationType.titleRes?.let { holder.itemView.context.getString(it) } ?: "")
            }
            is LocationViewHolder -> {
                holder.setup(locationForPosition(position) ?: "")
            }
            is OtherLocationViewHolder -> {
                holder.setup(holder.itemView.context.getString(R.string.other_))
            }
        }
    }

    private fun locationForPosition(position: Int): String? {
        val existingCount = items[LocationType.EXISTING]?.count() ?: 0
        // Suggested is tried first. A negative index yields null there, which falls back to
        // Existing, so position 1 gives existing[0] and position 4 gives suggested[0].
        return items[LocationType.SUGGESTED]?.getOrNull(position - existingCount - 2) ?: items[LocationType.EXISTING]?.getOrNull(position - 1)
    }
}
