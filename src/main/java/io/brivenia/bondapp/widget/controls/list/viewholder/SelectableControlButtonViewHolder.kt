/*
 * Binds one selectable remote button row. It shows the button's name and look, and turns taps into
 * select or clear requests to the listener. It restyles the row each time the control's selection
 * stream emits. The holder keeps one subscription in disposable, which each setup call replaces,
 * so setup must run on every bind.
 */
package io.brivenia.bondapp.widget.controls.list.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ItemSelectableButtonBinding
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteButton
import io.brivenia.bondapp.shared.enums.RemoteControlState
import io.brivenia.bondapp.widget.controls.list.SelectableControlClickListener
import io.brivenia.bondapp.widget.controls.list.pokos.SelectableControl
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import brivenia.io.bondcommons.BondLogger

class SelectableControlButtonViewHolder(val binding: ItemSelectableButtonBinding,
                                        val listener: SelectableControlClickListener) : RecyclerView.ViewHolder(binding.root)
{
    companion object {
        // Inflates the binding reflectively through its static inflate(LayoutInflater, ViewGroup, boolean)
        private fun inflateBinding(parent: ViewGroup): ItemSelectableButtonBinding {
            val method = ItemSelectableButtonBinding::class.java.getMethod(
                "inflate",
                LayoutInflater::class.java,
                ViewGroup::class.java,
                Boolean::class.javaPrimitiveType
            )
            return method.invoke(
                null,
                LayoutInflater.from(parent.context),
                parent,
                false
            ) as ItemSelectableButtonBinding
        }
    }

    /**
     * Used by adapters: the parent supplies layout params, but attachToRoot is false because
     * RecyclerView attaches item views itself.
     */
    constructor (parent:ViewGroup, listener: SelectableControlClickListener) : this(inflateBinding(parent), listener)

    var disposable: Disposable? = null

    fun setup(selectableControl:SelectableControl?) {

        // Only a RemoteButton fills the row; any other control type, or a null control, leaves the
        // name empty and skips the button setup.
        val remoteButton:RemoteButton? = selectableControl?.control as? RemoteButton

        binding.actionTextView.text = remoteButton?.name

        if (remoteButton != null) {
            binding.remoteControlButton.setup(remoteButton)
        }

        // The holder never changes isSelected itself. A tap on a selected control asks the
        // listener to clear it, and any other tap asks it to select it. With a null control, the
        // tap does nothing.
        binding.remoteControlButton.setOnClickListener {
            selectableControl?.let {
                if (selectableControl.isSelected){
                    listener.onControlCleared(selectableControl)
                } else {
                    listener.onControlSelected(selectableControl)
                }
            }
        }

        // Drops the previous bind's subscription so a recycled holder stops following an old
        // control. The subject replays its current value on subscribe, so the styling is set on
        // the main thread right after binding.
        disposable?.dispose()
        disposable = selectableControl?.isSelectedBehavior
                ?.observeOn(AndroidSchedulers.mainThread())?.subscribe(
                { isSelected ->
                    binding.remoteControlButton.state = if (isSelected) {RemoteControlState.ACTIVE} else {RemoteControlState.INACTIVE}
                    binding.clearCommandImageView.visibility = if (isSelected) { View.VISIBLE } else {View.INVISIBLE}
                    binding.actionTextView.setTextColor(itemView.context.getColor(if (isSelected) {R.color.dark_lime_green} else {R.color.blue_grey}))
                },
                { error ->
                    BondLogger.logError(error)

                }
        )
    }


}
