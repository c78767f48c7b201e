/*
 * Static footer row that only inflates the warning layout; the adapter binds nothing to it.
 */
package io.brivenia.bondapp.modules.integrations.adapter.viewholders

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import io.brivenia.bondapp.R
import io.brivenia.bondcommons.extensions.inflate

class WarningViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
    parent.inflate(R.layout.item_manage_integration_warning)
)
