/*
 * Shows the tips in a RecyclerView, one inflated row per TipItem, with the icon, title and
 * subtitle set from its resource ids. The list is fixed at construction, so the item count is
 * always its size.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgedevice.error

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import io.brivenia.bondapp.databinding.ItemTipBinding

class TipAdapter(private val tips: List<TipItem>) : RecyclerView.Adapter<TipAdapter.TipViewHolder>() {

  class TipViewHolder(val binding: ItemTipBinding) : RecyclerView.ViewHolder(binding.root)

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TipViewHolder {
    /**
     * Passing false leaves attaching the row to the RecyclerView itself.
     */
    val binding = ItemTipBinding.inflate(LayoutInflater.from(parent.context), parent, false)
    return TipViewHolder(binding)
  }

  override fun onBindViewHolder(holder: TipViewHolder, position: Int) {
    val item = tips[position]
    holder.binding.tipIcon.setImageResource(item.iconRes)
    holder.binding.tipTitle.setText(item.titleRes)
    holder.binding.tipSubtitle.setText(item.subtitleRes)
    // Hides the divider only on the last row; with four tips, position 3 gets GONE.
    holder.binding.separator.visibility = if (position == tips.size - 1) View.GONE else View.VISIBLE
  }

  override fun getItemCount(): Int = tips.size
}
