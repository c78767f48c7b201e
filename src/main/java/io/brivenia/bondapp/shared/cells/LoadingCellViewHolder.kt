/*
 * Holds a loading row for a RecyclerView: the secondary constructor inflates the loading layout
 * without attaching it, and nothing is bound.
 */
package io.brivenia.bondapp.shared.cells

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import io.brivenia.bondapp.databinding.ItemLoadingCellBinding

class LoadingCellViewHolder(binding: ItemLoadingCellBinding) : RecyclerView.ViewHolder(binding.root) {
    constructor(parent: ViewGroup) : this(ItemLoadingCellBinding.inflate(LayoutInflater.from(parent.context), parent, false))
}
