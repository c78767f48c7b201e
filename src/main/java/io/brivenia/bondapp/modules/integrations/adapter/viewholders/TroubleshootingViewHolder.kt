/*
 * Footer row that inflates the troubleshooting layout. setup, which the adapter calls on every
 * bind, makes a tap on the whole row call onTroubleshootingClicked.
 */
package io.brivenia.bondapp.modules.integrations.adapter.viewholders

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.integrations.adapter.ManageIntegrationsClickListener
import io.brivenia.bondcommons.extensions.inflate

class TroubleshootingViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
    parent.inflate(R.layout.item_manage_integration_troubleshooting)
) {
    fun setup(listener: ManageIntegrationsClickListener) {
        itemView.setOnClickListener {
            listener.onTroubleshootingClicked()
        }
    }
}
