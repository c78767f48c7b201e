/*
 * Binds a CommonListItem.Toggle to a row with a title, an optional description and icon, and a
 * switch. setup sets the switch from the item's state and then subscribes to its checked changes.
 * That subscription is kept in disposable so the next setup or unbind can dispose it before the
 * row is reused. Taps and long presses go to the item's listener callbacks.
 */
package io.brivenia.bondapp.modules.commons.lists.common.viewholders

import android.view.LayoutInflater
import android.view.ViewGroup
import io.brivenia.bondapp.databinding.ItemToggleBinding
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.shared.extensions.setImageSource
import io.brivenia.bondcommons.extensions.gone
import io.brivenia.bondcommons.extensions.visible
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import brivenia.io.bondcommons.BondLogger
import com.jakewharton.rxbinding3.widget.checkedChanges
import java.util.concurrent.TimeUnit

class ToggleViewHolder(val binding: ItemToggleBinding) : CommonBaseViewHolder(binding.root) {

    constructor(parent: ViewGroup) : this(ItemToggleBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    /**
     * Holds the live switch subscription. It is null after unbind.
     */
    var disposable: Disposable? = null

    override fun setup(listItem: CommonListItem) {
        // Disposing first stops the previous item's subscription from writing state into the item
        // bound here.
        disposable?.dispose()
        val toggle = (listItem as? CommonListItem.Toggle)
        // Returns true only when a long-tap callback exists, so the press is consumed only in that
        // case.
        itemView.setOnLongClickListener {
            val value = toggle?.listener?.onCellLongTapped
            if (value != null) {
                value.invoke()
                true
            } else {
                false
            }
        }
        with(binding) {
            titleTextView.text = toggle?.title
            itemView.setOnClickListener {
                // The cellListener callback runs only when listener or onCellTapped is null,
                // because invoke returns a non-null Unit.
                toggle?.listener?.onCellTapped?.invoke() ?: toggle?.cellListener?.invoke()
            }
            toggle?.description?.let {
                descriptionTextView.visible()
                descriptionTextView.text = it
            } ?: descriptionTextView.gone()
            toggle?.iconImage?.let {
                iconImageView.visible()
                iconImageView.setImageSource(it)
            } ?: iconImageView.gone()
            // isChecked is set before any subscription exists, and skipInitialValue drops the
            // current value on subscribe, so binding alone reports no change.
            switchView.isChecked = toggle?.state ?: false

            // Debounce emits only after the switch has been still for 300 ms. For example,
            // flipping on then off within 300 ms emits only off. Debounce delivers on another
            // scheduler, so observeOn brings the callback back to the main thread.
            disposable = switchView.checkedChanges()
                .skipInitialValue()
                .debounce(300, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { it ->
                        toggle?.state = it
                        // The item's state is updated before the listener is told, so the listener
                        // sees the new state.
                        toggle?.listener?.onToggleChanged?.invoke(it)
                    },
                    { error ->
                        BondLogger.logError(error)
                    }
                )
        }
    }

    override fun unbind() {
        disposable?.dispose()
        disposable = null
        with(binding) {
            titleTextView.text = null
            descriptionTextView.text = null
            switchView.isChecked = false
            itemView.setOnClickListener { }
        }
    }
}
