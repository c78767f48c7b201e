/*
 * Binds a BulletInstruction item's bullet and instruction text to a numbered instruction row.
 */
package io.brivenia.bondapp.modules.commons.lists.common.viewholders

import android.view.LayoutInflater
import android.view.ViewGroup
import io.brivenia.bondapp.databinding.ItemBulletInstructionBinding
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem

class BulletInstructionViewHolder(val binding: ItemBulletInstructionBinding) :
  CommonBaseViewHolder(binding.root) {

  constructor(parent: ViewGroup) : this(ItemBulletInstructionBinding.inflate(LayoutInflater.from(parent.context), parent, false))

  override fun setup(listItem: CommonListItem) {
    // Any other item type returns early and leaves the views as they were. Unbind clears them
    // between uses.
    val bulletInstruction = (listItem as? CommonListItem.BulletInstruction) ?: return
    binding.stepNumberTextView.text = bulletInstruction.bullet
    binding.instructionTextView.text = bulletInstruction.instructions
  }

  override fun unbind() {
    binding.stepNumberTextView.text = null
    binding.instructionTextView.text = null
  }
}
