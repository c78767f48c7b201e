/*
 * Builds the bond card holder from an ItemBondBinding, handing its views to BaseBondViewHolder and
 * routing taps to DashboardClickListener.onBondClicked. The secondary constructor inflates the
 * binding by reflection. The init block then widens the card so whole cards fill the parent's
 * measured width.
 */
package io.brivenia.bondapp.modules.commons.lists.devices.viewholder

import android.view.LayoutInflater
import android.view.ViewGroup

import io.brivenia.bondapp.databinding.ItemBondBinding
import io.brivenia.bondapp.modules.dashboard.DashboardClickListener

import java.lang.reflect.InvocationTargetException

class BondViewHolder(
    val parent: ViewGroup,
    val binding: ItemBondBinding,
    val listener: DashboardClickListener
) : BaseBondViewHolder(
    binding.root,
    binding.constraintLayout,
    binding.cardView,
    binding.deviceIconImageView,
    binding.bridgeLocationTextView,
    binding.bridgeNameTextView,
    binding.loadingView,
    binding.connectedImageView,
    binding.upgradeBadge,
    { listener.onBondClicked(it) }) {

    @Throws(IllegalAccessException::class, NoSuchMethodException::class, InvocationTargetException::class)
    constructor(parent: ViewGroup, listener: DashboardClickListener)
            : this(parent, inflateBinding(parent), listener)

    companion object {
        private fun inflateBinding(parent: ViewGroup): ItemBondBinding {
            // Looks up the binding's static inflate(LayoutInflater, ViewGroup, boolean); a missing
            // method or failing call surfaces as the exceptions the constructor declares.
            val inflateMethod = ItemBondBinding::class.java.getMethod(
                "inflate",
                *arrayOf(
                    LayoutInflater::class.java,
                    ViewGroup::class.java,
                    java.lang.Boolean.TYPE
                )
            )
            // The receiver is null because the method is static; false inflates against the parent
            // without attaching to it.
            return inflateMethod.invoke(
                null,
                *arrayOf<Any>(LayoutInflater.from(parent.context), parent, false)
            ) as ItemBondBinding
        }
    }

    init {
        // Spreads leftover width evenly. For a 1000 px parent and a 300 px minimum: 3 cards per
        // row, 100 px left, 33 px extra each, so each card is 333 px. A parent narrower than the
        // minimum, or not yet measured, gives 0 per row and keeps the minimum width.
        val itemsPerRow = parent.measuredWidth / itemView.minimumWidth
        val remainingWidth = parent.measuredWidth - (itemView.minimumWidth * itemsPerRow)
        val desiredCardWidth =
            if (itemsPerRow > 0) remainingWidth / itemsPerRow else 0
        val layoutParams = itemView.layoutParams
        layoutParams.width = itemView.minimumWidth + desiredCardWidth
    }
}
