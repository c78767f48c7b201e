/*
 * Shows the screen where the user picks which action a sidekick key triggers. It builds the title
 * and header, gets its view model, and turns the view model's state into selectable rows. Each tap
 * goes through handleActionClick, whose callback passes the chosen BondAction to the view model's
 * onItemTapped.
 */
package io.brivenia.bondapp.modules.sidekick.keylink.selectactions

import android.content.Context
import android.content.Intent
import androidx.lifecycle.ViewModelProvider
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.sidekick.keylink.base.AddKeyLinkBaseActivity
import io.brivenia.bondapp.modules.sidekick.keylink.base.AddKeyLinkBaseViewModel
import io.brivenia.bondapp.modules.sidekick.keylink.pokos.KeyLinkData
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.buildActionSubtitle
import io.brivenia.bondapp.shared.extensions.friendlyDeviceActionName
import io.brivenia.bondapp.shared.extensions.getText
import io.brivenia.bondapp.shared.extensions.handleActionClick
import io.brivenia.bondapp.shared.pokos.BondAction

class SelectActionsToKeyLinkActivity : AddKeyLinkBaseActivity<BondAction>(Screens.SELECT_ACTION_TO_LINK) {

    companion object {
        /**
         * Delegates to the base class builder, passing this class so the intent opens this screen
         * with the given KeyLinkData.
         */
        fun buildIntent(context: Context, keyLinkData: KeyLinkData): Intent =
            buildIntent(context, keyLinkData, SelectActionsToKeyLinkActivity::class.java)
    }

    override fun buildTitle(): String = getString(R.string.what)

    override fun buildHeaderText(key: Int): CharSequence {
        return this.getText(R.string.what_you_want_to_happen_when_you_trigger_the_key, key)
    }

    /**
     * The also block stores the same instance in baseViewModel, so the base class and this
     * subclass share one view model.
     */
    override fun buildViewModel() = ViewModelProvider(this)[SelectActionsToKeyLinkViewModel::class.java]
        .also { baseViewModel = it }

    /**
     * Returns a single section with one row per state item, and each row's selection follows that
     * item's isSelected flag.
     */
    override fun buildItems(state: AddKeyLinkBaseViewModel.State<BondAction>): List<List<CommonListItem>> {
        return listOf(
            state.items.map {
                CommonListItem.Selectable(
                    title = it.item.action.friendlyDeviceActionName(this),
                    subtitle = it.buildActionSubtitle(this),
                    isSelected = it.isSelected
                ) { it.item.handleActionClick(this) { action -> viewModel.onItemTapped(action) } }
            }.toList()
        )
    }
}
