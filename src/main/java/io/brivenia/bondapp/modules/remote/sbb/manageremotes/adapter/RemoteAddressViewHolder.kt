/*
 * Binds one row of a remote list in one of three shapes: a plain address, a sidekick showing
 * channel and mode, or a bond sidekick showing name, id and an icon. setup picks the shape by the
 * item's subtype, fills the text and image views, and builds one delete callback for that shape.
 * When a menu button is shown, tapping it opens a popup whose entries call the item's delete,
 * rename or change-location callbacks. The popup is kept in a field so that a new tap or unbind
 * can dismiss the old one, and unbind resets the views before the holder is reused.
 */
package io.brivenia.bondapp.modules.remote.sbb.manageremotes.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.PopupMenu
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ItemRemoteAddressBinding
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.CommonBaseViewHolder
import io.brivenia.bondapp.shared.extensions.changeTextColor
import io.brivenia.bondapp.shared.extensions.toUserFacingString
import io.brivenia.bondcommons.extensions.gone
import io.brivenia.bondcommons.extensions.visible
import java.lang.reflect.InvocationTargetException
import java.util.Locale

class RemoteAddressViewHolder(val binding: ItemRemoteAddressBinding) :
    CommonBaseViewHolder(binding.root) {

    @Throws(
        IllegalAccessException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class
    )
    /**
     * Lets an adapter build the holder straight from its parent; the reflective inflate can throw
     * the declared exceptions to the caller.
     */
    constructor(parent: ViewGroup) : this(parent.inflateBinding())

    /**
     * Holds at most one open popup for this row; each tap replaces it and unbind clears it.
     */
    private var popup: PopupMenu? = null

    override fun setup(listItem: CommonListItem) {
        // Assigned exactly once in each handled branch; the final else returns, so the value is
        // always set before the menu code reads it.
        val deleteClickListener: () -> Unit

        if (listItem is RemoteAddressListItem.AddressItem) {
            deleteClickListener = {
                listItem.onRemoteRemovedListener?.invoke(listItem.address)
            }

            // The address is upper-cased with the default locale before formatting, so "ab:cd" is
            // shown as "AB:CD".
            binding.titleTextView.text = itemView.context.getString(
                R.string.remote_address_cell_text, listItem.address.uppercase(Locale.getDefault())
            )
            // valueTextView is not touched here, so it stays as unbind left it, which is hidden.
            binding.imageView.gone()
        } else if (listItem is RemoteAddressListItem.SidekickItem) {
            deleteClickListener = {
                listItem.onRemoteRemovedListener?.invoke(listItem.sidekick.rawAddress)
            }

            binding.titleTextView.text =
                itemView.context.getString(R.string.sidekick_cell_text, listItem.sidekick.channel)
            binding.valueTextView.text =
                listItem.sidekick.mode.toUserFacingString(itemView.context)
            binding.valueTextView.visible()
            binding.imageView.gone()
        } else if (listItem is RemoteAddressListItem.BondSidekickItem) {
            deleteClickListener = {
                listItem.onRemoveTapped?.invoke(listItem.sidekick)
            }

            // A null name falls back to the id, so the title is never left empty when the id is
            // set.
            binding.titleTextView.text = listItem.sidekick.name ?: listItem.sidekick.id
            // The id goes on a second line only when a name exists and differs from it: name "Den"
            // with id "X1" gives "Den" / "X1", while a null name or a name equal to the id hides
            // the second line.
            if (listItem.sidekick.name != null && listItem.sidekick.name != listItem.sidekick.id) {
                binding.valueTextView.text = listItem.sidekick.id

                binding.valueTextView.visible()
            } else {
                binding.valueTextView.gone()
            }

            binding.imageView.setImageResource(R.drawable.ic_sidekick_outline)

            binding.imageView.visible()
        } else {
            // Any other item type returns here, so no menu button or click listener is set for it.
            return
        }

        // Only AddressItem can hide the button, through its own flag; both sidekick types always
        // show it.
        val showDeleteButton = (listItem is RemoteAddressListItem.AddressItem && listItem.showDeleteButton)
                || listItem is RemoteAddressListItem.SidekickItem
                || listItem is RemoteAddressListItem.BondSidekickItem

        binding.menuImageView.visibility = if (showDeleteButton) View.VISIBLE else View.GONE

        if (showDeleteButton) {
            // The listener captures this bind's item and delete callback, and binding again
            // replaces it.
            binding.menuImageView.setOnClickListener {
                // Dismissing first keeps a second tap from leaving an earlier popup open behind
                // the new one.
                popup?.dismiss()
                popup = PopupMenu(itemView.context, binding.menuImageView)

                val menu: Menu? = popup?.menu

                if (menu != null) {
                    if (listItem is RemoteAddressListItem.BondSidekickItem) {
                        popup?.menuInflater?.inflate(R.menu.menu_bond_sidekick_item, menu)
                        menu.findItem(R.id.removeSidekick)?.changeTextColor(Color.RED)
                    } else {
                        popup?.menuInflater?.inflate(R.menu.menu_remote_address_item, menu)
                    }
                }

                popup?.setOnMenuItemClickListener { item ->
                    when (item.itemId) {
                        // Both remove entries go to the per-type delete callback built above, so
                        // one handler serves every shape.
                        R.id.forget, R.id.removeSidekick -> {
                            deleteClickListener.invoke()

                            true
                        }

                        // Renaming acts only on a BondSidekickItem; for any other item it returns
                        // false, which leaves the click unhandled.
                        R.id.renameSidekick -> {
                            val sidekickItem =
                                (listItem as? RemoteAddressListItem.BondSidekickItem)?.sidekick

                            if (sidekickItem != null) {
                                (listItem as? RemoteAddressListItem.BondSidekickItem)?.onRenameTapped?.invoke(
                                    sidekickItem
                                )

                                return@setOnMenuItemClickListener true
                            }

                            false
                        }

                        // Uses the same pattern as rename: only a BondSidekickItem is acted on,
                        // and any other item returns false.
                        R.id.changeLocationSidekick -> {
                            val sidekickItem =
                                (listItem as? RemoteAddressListItem.BondSidekickItem)?.sidekick

                            if (sidekickItem != null) {
                                (listItem as? RemoteAddressListItem.BondSidekickItem)?.onChangeLocationTapped?.invoke(
                                    sidekickItem
                                )

                                return@setOnMenuItemClickListener true
                            }

                            false
                        }

                        else -> false
                    }
                }

                popup?.show()
            }
        }
    }

    /**
     * Returns every view to its hidden, empty default, so the next setup starts from a known state
     * whatever shape it binds.
     */
    override fun unbind() {
        binding.titleTextView.text = null
        binding.valueTextView.text = null
        binding.valueTextView.gone()
        binding.menuImageView.gone()
        binding.menuImageView.setOnClickListener(null)
        binding.imageView.gone()
        // Closes any open popup so it does not outlive the row it was opened for.
        popup?.dismiss()
        popup = null
    }

    companion object {
        // Calls the generated binding's static inflate(LayoutInflater, ViewGroup, boolean) reflectively
        @Throws(
            IllegalAccessException::class,
            NoSuchMethodException::class,
            InvocationTargetException::class
        )
        /**
         * The static inflate is called with a null receiver and attachToRoot false, so the row is
         * not added to the parent here; the list attaches it later.
         */
        private fun ViewGroup.inflateBinding(): ItemRemoteAddressBinding {
            return ItemRemoteAddressBinding::class.java.getMethod(
                "inflate",
                LayoutInflater::class.java,
                ViewGroup::class.java,
                Boolean::class.java
            ).invoke(
                null,
                LayoutInflater.from(this.context),
                this,
                false
            ) as ItemRemoteAddressBinding
        }
    }
}
