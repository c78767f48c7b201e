/*
 * Custom FrameLayout that shows one remote-control button with its name as an action label, for
 * placement inside a FlexboxLayout. The caller calls flexItemSetup to give it flex layout params,
 * setup to bind a GroupsItem.RemoteButton, and unbind to release the button and its click listener
 * before the view is reused.
 */
package io.brivenia.bondapp.modules.dashboard.groups.adapter.viewholders

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout

import com.google.android.flexbox.FlexboxLayout

import io.brivenia.bondapp.databinding.ItemGroupRemoteButtonBinding
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteButton
import io.brivenia.bondapp.modules.dashboard.groups.adapter.GroupsItem

class GroupRemoteButtonView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Passing true attaches the inflated layout directly as a child of this FrameLayout.
     */
    private val binding = ItemGroupRemoteButtonBinding.inflate(LayoutInflater.from(context), this, true)

    fun flexItemSetup() {
        // This replaces any existing layout params, so it only takes effect when the parent is a
        // FlexboxLayout; the view keeps its content size, never grows, and may shrink when the
        // line is short.
        layoutParams = FlexboxLayout.LayoutParams(FlexboxLayout.LayoutParams.WRAP_CONTENT, FlexboxLayout.LayoutParams.WRAP_CONTENT).apply {
            order = 1
            flexGrow = 0f
            flexShrink = 1f
        }
    }

    fun setup(buttonItem: GroupsItem.RemoteButton) {
        // If the cell is not a RemoteButton, this returns before touching the views, so earlier
        // text and listener stay as they were.
        val cell = buttonItem.remoteControlCell as? RemoteButton ?: return
        binding.remoteControlButton.setup(cell)
        binding.remoteControlButton.setOnClickListener { buttonItem.listener.onButtonTapped(cell) }
        binding.actionTextView.text = (buttonItem.remoteControlCell as RemoteButton).name
    }

    fun unbind() {
        binding.remoteControlButton.unbind()
        // Removing the listener stops the view from keeping the old item's listener and cell after
        // unbinding.
        binding.remoteControlButton.setOnClickListener(null)
    }
}
