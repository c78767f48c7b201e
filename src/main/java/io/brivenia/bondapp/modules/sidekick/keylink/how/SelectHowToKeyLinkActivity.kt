/*
 * Supplies the title, the header, the view model and a single section of selectable rows of key
 * events that the shared add-key-link base activity builds its screen from. Each row's tap is
 * handed to the view model together with this activity, so navigation happens there.
 */
package io.brivenia.bondapp.modules.sidekick.keylink.how

import android.content.Context
import androidx.lifecycle.ViewModelProvider
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.sidekick.keylink.base.AddKeyLinkBaseActivity
import io.brivenia.bondapp.modules.sidekick.keylink.base.AddKeyLinkBaseViewModel
import io.brivenia.bondapp.modules.sidekick.keylink.pokos.KeyLinkData
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.stringResource
import io.brivenia.bondapp.shared.extensions.getText
import brivenia.io.bondcommons.enums.SidekickKeyEvent

class SelectHowToKeyLinkActivity : AddKeyLinkBaseActivity<SidekickKeyEvent>(Screens.SELECT_HOW_TO_KEY_LINK) {

    // region --- Overrides ---
    override fun buildTitle(): String = getString(R.string.how)

    /**
     * The key number is passed along with the string resource, so the header names the key being
     * linked.
     */
    override fun buildHeaderText(key: Int) = getText(R.string.how_you_want_to_trigger_the_key, key)

    override fun buildViewModel(): SelectHowToKeyLinkViewModel {
        // ViewModelProvider keeps one instance per activity across configuration changes, and
        // storing it in baseViewModel makes the base class use that same instance.
        return ViewModelProvider(this).get(SelectHowToKeyLinkViewModel::class.java)
            .also { baseViewModel = it }
    }

    override fun buildItems(state: AddKeyLinkBaseViewModel.State<SidekickKeyEvent>): List<List<CommonListItem>> {
        // All events go into one section; an event whose stringResource is null shows
        // R.string.not_supported instead of failing.
        return listOf(state.items.map { item ->
            CommonListItem.Selectable(
                    getString(item.item.stringResource ?: R.string.not_supported),
                    isSelected = item.isSelected
            ) { viewModel.onItemTapped(item.item, this) }
        })
    }
    // endregion

    companion object {

        /**
         * Passes this class as the target so the shared intent builder carries keyLinkData to this
         * screen.
         */
        fun buildIntent(context: Context, keyLinkData: KeyLinkData) = AddKeyLinkBaseActivity.buildIntent(
            context, keyLinkData,
            SelectHowToKeyLinkActivity::class.java
        )
    }
}
