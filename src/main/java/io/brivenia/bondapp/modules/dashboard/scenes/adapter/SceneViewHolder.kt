/*
 * Fills one scene row of the dashboard list from a ScenesItem. It sets the name, a subtitle built
 * from either the import source or the device and group counts, the play button, the status views
 * and a nested list of schedules. setup connects both tap handlers to the listener. ScenesAdapter
 * calls unbind before each setup, so a recycled row starts with its texts and nested adapter
 * cleared.
 */
package io.brivenia.bondapp.modules.dashboard.scenes.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ItemSceneBinding
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.CommonBaseViewHolder
import io.brivenia.bondapp.modules.dashboard.scenes.ScenesListener
import io.brivenia.bondapp.shared.extensions.getText
import brivenia.io.bondcommons.enums.OnlineStatus

class SceneViewHolder(val binding: ItemSceneBinding, val listener: ScenesListener) :
    CommonBaseViewHolder(binding.root) {

    constructor(parent: ViewGroup, listener: ScenesListener) : this(
        binding = ItemSceneBinding.inflate(LayoutInflater.from(parent.context), parent, false),
        listener = listener
    )

    override fun setup(listItem: CommonListItem) {
        // For any other item type the method returns here, and the row stays as unbind left it.
        val item = (listItem as? ScenesItem) ?: return

        binding.root.setOnClickListener { listener.onSceneTapped(item) }
        binding.sceneNameTextView.text = item.name

        // An imported scene shows only its source, and the counts are skipped.
        if (item.importedFrom != null) {
            binding.actorsNumberTextView.text =
                this.itemView.context.getText(R.string.from_x_integration, item.importedFrom)
        } else {
            // With 2 devices and 1 group, the two plural strings are joined by the localized
            // "and". With 0 devices and 3 groups, both the device text and the joiner are dropped.
            // When both counts are zero, the subtitle is empty.
            val devicesText = if (item.devicesNumber > 0)
                this.itemView.context.resources.getQuantityString(R.plurals.x_devices, item.devicesNumber, item.devicesNumber)
            else ""

            val groupsEnabled = item.groupsNumber > 0
            val andText = if (groupsEnabled == true && !devicesText.isBlank()) " ${this.itemView.context.getString(R.string.and)} " else ""
            val groupsText = if (groupsEnabled == true) this.itemView.context.resources.getQuantityString(
                R.plurals.x_groups,
                item.groupsNumber,
                item.groupsNumber
            ) else ""
            binding.actorsNumberTextView.text = "$devicesText$andText$groupsText"
        }

        binding.playButton.setup(item.playButton)
        binding.playButton.setOnClickListener { listener.onPlaySceneTapped(item) }

        // A new adapter is built on every setup and reads the schedules of the item captured here.
        binding.schedulesRecyclerView.adapter = object : RecyclerView.Adapter<SceneScheduleViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SceneScheduleViewHolder {
                return SceneScheduleViewHolder(parent)
            }

            override fun getItemCount() = item.schedules.size

            override fun onBindViewHolder(holder: SceneScheduleViewHolder, position: Int) {
                holder.bind(item.schedules[position])
            }
        }

        // This stops the nested list from making its own layout and scroll calls inside the parent
        // row.
        binding.schedulesRecyclerView.suppressLayout(true)
        binding.schedulesRecyclerView.visibility = if (item.schedules.isEmpty()) View.GONE else View.VISIBLE

        // The badge and the warning banner both read the same status and loading flag.
        updateStatusView(item.status, item.isLoading)
    }

    override fun unbind() {
        binding.sceneNameTextView.text = null
        binding.actorsNumberTextView.text = null
        binding.schedulesRecyclerView.adapter = null
    }

    private fun updateStatusView(onlineStatus: OnlineStatus, isLoading: Boolean) {
        binding.onlineBadgeView.update(onlineStatus, isLoading)
        binding.statusWarningBannerView.setup(onlineStatus, isLoading)
    }
}
