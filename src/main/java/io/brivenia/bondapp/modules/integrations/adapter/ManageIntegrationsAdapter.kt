/*
 * Shows one row per UserIntegration followed by two fixed footer rows, a troubleshooting row and
 * then a warning row. getItemViewType decides the row kind from the position alone.
 * onCreateViewHolder turns that kind into a holder, and onBindViewHolder passes integration rows
 * their item and the shared listener. Assigning items redraws the whole list.
 */
package io.brivenia.bondapp.modules.integrations.adapter

import android.annotation.SuppressLint
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import io.brivenia.bondapp.modules.integrations.adapter.viewholders.ManageIntegrationViewHolder
import io.brivenia.bondapp.modules.integrations.adapter.viewholders.TroubleshootingViewHolder
import io.brivenia.bondapp.modules.integrations.adapter.viewholders.WarningViewHolder

import brivenia.io.bondcommons.dataclasses.UserIntegration

class ManageIntegrationsAdapter(
    val listener: ManageIntegrationsClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val integrationViewType = 0
    private val troubleshootingViewType = 1
    private val warningViewType = 2

    var items: List<UserIntegration> = listOf()
        @SuppressLint("NotifyDataSetChanged")
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getItemViewType(position: Int): Int {
        return when {
            // With 3 items, positions 0–2 are integrations, position 3 is troubleshooting and
            // position 4 is the warning.
            position in items.indices -> integrationViewType
            position == items.size -> troubleshootingViewType
            else -> warningViewType
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            integrationViewType -> ManageIntegrationViewHolder(parent)
            troubleshootingViewType -> TroubleshootingViewHolder(parent)
            else -> WarningViewHolder(parent)
        }
    }

    /**
     * The count is always items.size + 2, so an empty list still shows both footer rows.
     */
    override fun getItemCount() = items.size + /* troubleshooting/warning */ 1 + /* warning/troubleshooting */ 1

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Warning holders match no branch here, so nothing is bound to them.
        when (holder) {
            is ManageIntegrationViewHolder -> holder.setup(items.getOrNull(position), listener)
            is TroubleshootingViewHolder -> holder.setup(listener)
        }
    }
}
