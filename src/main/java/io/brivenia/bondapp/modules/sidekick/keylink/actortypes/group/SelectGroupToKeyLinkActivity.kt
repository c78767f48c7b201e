/*
 * Shows the groups a key can be linked to as one list of selectable rows, on top of the shared
 * key-link screen in AddKeyLinkBaseActivity. The base class calls these overrides for the title,
 * the header, the view model and the rows. Each row's tap goes to the view model, which decides
 * what happens next.
 */
package io.brivenia.bondapp.modules.sidekick.keylink.actortypes.group

import android.content.Context
import android.content.Intent
import androidx.lifecycle.ViewModelProvider
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.sidekick.keylink.base.AddKeyLinkBaseActivity
import io.brivenia.bondapp.modules.sidekick.keylink.base.AddKeyLinkBaseViewModel
import io.brivenia.bondapp.modules.sidekick.keylink.pokos.KeyLinkData
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.getIconImage
import io.brivenia.bondapp.shared.extensions.name
import io.brivenia.bondapp.shared.pokos.SelectableItem
import brivenia.io.bondcommons.dataclasses.GroupBondActor

class SelectGroupToKeyLinkActivity : AddKeyLinkBaseActivity<GroupBondActor>(Screens.SELECT_GROUP_TO_KEY_LINK) {

    override fun buildTitle() = getString(R.string.group)

    /**
     * The key argument is ignored, so the header text is the same for every key.
     */
    override fun buildHeaderText(key: Int): CharSequence = getText(R.string.define_which_group_you_want_to_trigger_with_the_key)

    /**
     * Besides returning the model, this stores it in baseViewModel. The cast cannot fail because
     * the provider was asked for this exact class.
     */
    override fun buildViewModel(): SelectGroupToKeyLinkViewModel {
        val model: BaseViewModel = ViewModelProvider(this).get(SelectGroupToKeyLinkViewModel::class.java)
        baseViewModel = model
        return model as SelectGroupToKeyLinkViewModel
    }

    /**
     * All rows go into a single inner list, so the screen shows one section. A group whose name is
     * null gets the generic group label as its title.
     */
    override fun buildItems(state: AddKeyLinkBaseViewModel.State<GroupBondActor>): List<List<CommonListItem>> =
        listOf(state.items.map { groupBondActorItem: SelectableItem<GroupBondActor> ->
            CommonListItem.Selectable(
                title = groupBondActorItem.item.name ?: getString(R.string.group),
                isSelected = groupBondActorItem.isSelected,
                imageSource = groupBondActorItem.item.getIconImage(this),
                isEnabled = groupBondActorItem.isEnabled,
                clickListener = { viewModel.onItemTapped(groupBondActorItem.item) }
            )
        }.toList())

    companion object {
        // Delegates to the base builder and passes this class, so the shared key-link data travels
        // in the intent to this screen.
        fun buildIntent(context: Context, keyLinkData: KeyLinkData): Intent =
            AddKeyLinkBaseActivity.buildIntent(context, keyLinkData, SelectGroupToKeyLinkActivity::class.java)
    }
}
