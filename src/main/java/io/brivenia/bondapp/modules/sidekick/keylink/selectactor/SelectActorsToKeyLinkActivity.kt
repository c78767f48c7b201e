/*
 * Builds the screen for choosing which actors to link to a key. It supplies a title, a header and
 * a view model to the shared key-link base screen, and turns the view model's state into sectioned
 * lists of checkable rows. If the state contains the current channel, it gets its own leading
 * section. The other actors are grouped by section name, and sections made only of devices get a
 * select-all toggle. Row taps and toggle clicks are forwarded to SelectActorsToKeyLinkViewModel.
 */
package io.brivenia.bondapp.modules.sidekick.keylink.selectactor

import android.content.Context
import android.content.Intent

import androidx.lifecycle.ViewModelProvider

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.sidekick.keylink.base.AddKeyLinkBaseActivity
import io.brivenia.bondapp.modules.sidekick.keylink.base.AddKeyLinkBaseViewModel
import io.brivenia.bondapp.modules.sidekick.keylink.pokos.KeyLinkData
import io.brivenia.bondapp.modules.sidekick.keylink.pokos.SelectableActor
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.getIconImage
import io.brivenia.bondapp.shared.extensions.name
import io.brivenia.bondapp.shared.extensions.nameBoldIfNeeded
import io.brivenia.bondapp.shared.extensions.pluralResource
import io.brivenia.bondapp.shared.extensions.getSectionName
import io.brivenia.bondapp.shared.extensions.getText
import io.brivenia.bondapp.shared.pokos.ChannelTechnology

import brivenia.io.bondcommons.dataclasses.ChannelBondActor
import brivenia.io.bondcommons.dataclasses.CurrentChannelBondActor
import brivenia.io.bondcommons.extensions.sortedNaturalOrderBy

class SelectActorsToKeyLinkActivity : AddKeyLinkBaseActivity<SelectableActor>(Screens.SELECT_ACTORS_TO_KEY_LINK) {

    companion object {
        /**
         * Passes this class to the base builder so that the shared key-link data opens this
         * screen.
         */
        fun buildIntent(context: Context, keyLinkData: KeyLinkData): Intent =
            AddKeyLinkBaseActivity.buildIntent(context, keyLinkData, SelectActorsToKeyLinkActivity::class.java)

    }

    /**
     * This cast succeeds because buildViewModel creates a SelectActorsToKeyLinkViewModel.
     */
    private fun getSelectDevicesViewModel() = getViewModel() as SelectActorsToKeyLinkViewModel

    override fun buildTitle(): String {
        // The plural name of the actor type fills the placeholder in the title.
        return getString(R.string.select_x, getString(actorType.pluralResource))
    }

    override fun buildHeaderText(key: Int): CharSequence {
        // The same plural name, in lowercase, is passed together with the key number into the
        // header text.
        return getText(R.string.from_list_below_select_x_you_want_to_be_linked_to_key,
                getString(actorType.pluralResource).lowercase(), key)
    }

    override fun buildViewModel(): SelectActorsToKeyLinkViewModel {
        // The provider is scoped to this activity, so it returns the same instance for this
        // activity. The instance is also stored in baseViewModel for the base class.
        baseViewModel = ViewModelProvider(this).get(SelectActorsToKeyLinkViewModel::class.java)
        return baseViewModel as SelectActorsToKeyLinkViewModel
    }

    override fun buildItems(state: AddKeyLinkBaseViewModel.State<SelectableActor>): List<List<CommonListItem>> {
        val items = mutableListOf<List<CommonListItem>>()
        // Only the first current-channel entry is used. It becomes a single-row section that is
        // placed before all the named sections.
        val currentChannelItem = state.items.firstOrNull { it.item.actor is CurrentChannelBondActor }
        currentChannelItem?.let { channelItem ->
            items += listOf(CommonListItem.Checkable(title = getString(R.string.current_channel), subtitle = getString(R.string.current_channel_subtitle), isChecked = channelItem.isSelected, imageSource = null, clickListener = { getSelectDevicesViewModel().onItemTapped(channelItem.item) }))
        }

        // Items are sorted by name before grouping, so every section keeps its rows in name order.
        // A null section name is a valid key and is shown as "not set".
        val groupedItems = state.items.filter { it.item.actor !is CurrentChannelBondActor }.sortedNaturalOrderBy { it.item.actor.name }.groupBy { it.item.actor.getSectionName(this) }
        // Section order comes from the sorted keys, not from the order in which items were
        // inserted.
        groupedItems.keys.sortedNaturalOrderBy { it }.forEach { sectionName ->
            val commonListItems = mutableListOf<CommonListItem>()
            // The key always comes from this map, so the lookup never misses.
            val itemsToBeListed = groupedItems[sectionName] ?: return@forEach

            // The toggle appears only if some device is still unlinked. For example, three devices
            // with one already linked still get the toggle. If all are selected, the toggle reads
            // "none" and passes false.
            if (itemsToBeListed.all { it.item.actor.isDevice() } && !itemsToBeListed.all { it.item.isAlreadyLinked }) {
                // devices
                val allSelected = itemsToBeListed.all { it.isSelected }
                commonListItems.add(CommonListItem.SectionTitleButton(title = sectionName ?: getString(R.string.not_set), buttonText = getString(if (allSelected) R.string.none else R.string.select_all), onButtonClicked = {
                    getSelectDevicesViewModel().onSelectAllOrNoneClicked(itemsToBeListed, !allSelected)
                }))
            } else {
                commonListItems.add(CommonListItem.SectionTitle(sectionName ?: getString(R.string.not_set)))
            }

            val channelBondActors = itemsToBeListed.map { it.item.actor }.filterIsInstance<ChannelBondActor>()
            // Each pair holds a channel's actor id and its technology name, which may be null.
            val channelType =
                channelBondActors.map { it.actorID.id to ChannelTechnology.from(it.actorID.id, it.channelInfo).technology?.name }
                    .toHashSet()

            commonListItems.addAll(itemsToBeListed.map { actorItem ->
                val isChannel = actorItem.item.actor is ChannelBondActor
                CommonListItem.Checkable(
                        imageSource = if (isChannel) null else actorItem.item.actor.getIconImage(this),
                        subtitle = if (isChannel)
                            if ((actorItem.item.actor as ChannelBondActor).channelInfo.channelID != "0") {
                                // A channel with a real id shows its own technology. With channel
                                // id "0", two distinct non-null technologies give "mixed".
                                // Otherwise the first pair's technology is used.
                                channelType.firstOrNull { it.first == actorItem.item.actor.actorID.id }?.second
                            } else
                                // more than one known technology among the channels is shown as mixed
                                if (channelType.mapNotNull { it.second }.distinct().size > 1)
                                    getString(R.string.mixed)
                                else
                                    channelType.firstOrNull()?.second

                            else if (actorItem.item.isAlreadyLinked)
                                getString(R.string.already_linked)
                            else null,
                        title = actorItem.item.actor.nameBoldIfNeeded ?: getString(R.string.unknown),
                        isChecked = actorItem.isSelected,
                        clickListener = {
                            getSelectDevicesViewModel().onItemTapped(actorItem.item)
                        })
            })

            // Each named section becomes its own inner list, which is added after the
            // current-channel list.
            items.add(commonListItems)
        }
        return items
    }
}
