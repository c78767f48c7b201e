/*
 * Shows the screen where the user picks which kind of actor a key link should trigger, with a
 * fixed title and header text. The view model's state items are turned into one section of
 * selectable rows. A tap on a row hands that row's actor type back to the view model, which
 * decides what happens next.
 */
package io.brivenia.bondapp.modules.sidekick.keylink.who

import android.content.Context
import android.content.Intent
import androidx.lifecycle.ViewModelProvider
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.sidekick.keylink.base.AddKeyLinkBaseActivity
import io.brivenia.bondapp.modules.sidekick.keylink.base.AddKeyLinkBaseViewModel
import io.brivenia.bondapp.modules.sidekick.keylink.pokos.KeyLinkData
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.titleResource
import brivenia.io.bondcommons.dataclasses.BondActor

class SelectWhoToKeyLinkActivity : AddKeyLinkBaseActivity<BondActor.Type>(Screens.SELECT_WHO_TO_KEY_LINK) {

	override fun buildTitle() = getString(R.string.who)

	override fun buildHeaderText(key: Int): CharSequence = getText(R.string.define_the_option_of_whom_you_want_to_trigger_with_the_key)

	override fun buildViewModel(): SelectWhoToKeyLinkViewModel {
		// The provider-scoped instance is stored in the base field before it is returned, so base
		// code that reads baseViewModel uses the same object, and that object is kept across
		// configuration changes.
		baseViewModel = ViewModelProvider(this).get(SelectWhoToKeyLinkViewModel::class.java)
		return baseViewModel as SelectWhoToKeyLinkViewModel
	}

	/**
	 * All rows go into a single outer list, so the screen has one section. Each row's title comes
	 * from its actor type's titleResource, and its selected and enabled flags are copied from the
	 * state item.
	 */
	override fun buildItems(state: AddKeyLinkBaseViewModel.State<BondActor.Type>): List<List<CommonListItem>> =
		listOf(state.items.map { item ->
			CommonListItem.Selectable(
				title = getString(item.item.titleResource),
				isSelected = item.isSelected,
				isEnabled = item.isEnabled,
				clickListener = { viewModel.onItemTapped(item.item) }
			)
		}.toList())

	companion object {

		// Uses the base helper and passes this class as the target, so the key link data built so
		// far travels to this screen.
		fun buildIntent(context: Context, keyLinkData: KeyLinkData): Intent =
			AddKeyLinkBaseActivity.buildIntent(context, keyLinkData, SelectWhoToKeyLinkActivity::class.java)

	}

}
