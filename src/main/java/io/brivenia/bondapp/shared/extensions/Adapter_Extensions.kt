package io.brivenia.bondapp.shared.extensions

import androidx.recyclerview.widget.RecyclerView

/**
 * Safely get an adapter view type via [RecyclerView.Adapter.getItemViewType].
 * Returns null when the lookup throws.
 */
fun RecyclerView.Adapter<RecyclerView.ViewHolder>.safeGetViewType(position: Int): Int? {
    return try {
        // Catches every Throwable, including an out-of-range position; callers must handle null.
        this.getItemViewType(position)
    } catch (_: Throwable) {
        null
    }
}
