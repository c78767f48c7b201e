/*
 * Lets the footer, device, no-device-found and title rows share one RecyclerView.ViewHolder type
 * with a single bind entry.
 */
package io.brivenia.bondapp.modules.adddevice.addcommons.searchingfordevice.viewholders

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import io.brivenia.bondapp.modules.adddevice.addcommons.searchingfordevice.SearchDeviceClickListener
import io.brivenia.bondapp.modules.adddevice.addcommons.searchingfordevice.SearchDeviceItem

/**
 * Base of the rows of the searching-for-device list; the adapter binds every row through setup.
 */
abstract class SearchDeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Both arguments are nullable, so each row must cope with a missing item or listener itself,
     * as the subclasses do with safe calls.
     */
    abstract fun setup(item: SearchDeviceItem?, listener: SearchDeviceClickListener?)
}
