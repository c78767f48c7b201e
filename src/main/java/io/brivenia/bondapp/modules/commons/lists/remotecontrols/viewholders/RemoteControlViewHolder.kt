/*
 * Sets up the common base for remote-control list rows: each holder wraps a row view and binds
 * itself from a cell.
 */
package io.brivenia.bondapp.modules.commons.lists.remotecontrols.viewholders

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteControlCell

abstract class RemoteControlViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    abstract fun setup(remoteControlCell: RemoteControlCell)
}
