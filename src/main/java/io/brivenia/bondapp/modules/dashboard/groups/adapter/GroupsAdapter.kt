/*
 * Supplies the group list to a RecyclerView. Generic binding runs in CommonListAdapter and view
 * holders come from the GroupsItem factory. After that binding, each group row holder also
 * receives the shared BehaviorSubject of GroupShadow.
 */
package io.brivenia.bondapp.modules.dashboard.groups.adapter

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import io.brivenia.bondapp.modules.commons.lists.common.CommonListAdapter
import io.brivenia.bondapp.modules.dashboard.groups.adapter.viewholders.DeviceGroupRemoteViewHolder
import io.reactivex.subjects.BehaviorSubject

import brivenia.io.bondcommons.dataclasses.GroupShadow

class GroupsAdapter(
    private val groupsSubject: BehaviorSubject<GroupShadow>

) : CommonListAdapter() {

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        // The cast yields null for headers, buttons and common rows, so only
        // DeviceGroupRemoteViewHolder instances get the subject.
        val deviceHolder = holder as? DeviceGroupRemoteViewHolder
        deviceHolder?.setGroupSubject(groupsSubject)
    }

    override fun createViewHolderOrNull(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder? {
        // A null result means neither the common types nor the group view types matched the
        // viewType.
        return GroupsItem.getViewHolder(parent, viewType)
    }
}
