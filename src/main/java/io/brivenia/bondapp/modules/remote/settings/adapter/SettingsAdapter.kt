/*
 * Supplies a list adapter whose view holders come from SettingsItem.getViewHolder, which tries the
 * common item types before the settings rows.
 */
package io.brivenia.bondapp.modules.remote.settings.adapter

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import io.brivenia.bondapp.modules.commons.lists.common.CommonListAdapter

class SettingsAdapter: CommonListAdapter() {

    override fun createViewHolderOrNull(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder? = SettingsItem.getViewHolder(parent, viewType)

}
