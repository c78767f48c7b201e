/*
 * Lets the user pick which type of thing a key will trigger. The shared key-link base activity
 * runs the screen, and this class supplies the title, the header, the view model and the rows
 * built from the view model's state. Each row forwards its tap back to the view model, which
 * updates the state that gets rendered again.
 */
package io.brivenia.bondapp.modules.sidekick.keylink.selecttype

import android.content.Context

import androidx.lifecycle.ViewModelProvider

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.sidekick.keylink.base.AddKeyLinkBaseActivity
import io.brivenia.bondapp.modules.sidekick.keylink.base.AddKeyLinkBaseViewModel
import io.brivenia.bondapp.modules.sidekick.keylink.pokos.KeyLinkData
import io.brivenia.bondapp.modules.sidekick.keylink.pokos.TypeItem
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.getText
import io.brivenia.bondapp.shared.pokos.ImageSource

class SelectTypeToKeyLinkActivity : AddKeyLinkBaseActivity<TypeItem>(Screens.SELECT_TYPE_TO_KEY_LINK) {
    override fun buildTitle(): String {
        return getString(R.string.type_to_link)
    }

    /**
     * The key number is formatted into the header string.
     */
    override fun buildHeaderText(key: Int): CharSequence {
        return this.getText(R.string.define_what_do_you_want_to_trigger_with_the_key, key)

    }

    override fun buildViewModel(): SelectTypeToKeyLinkViewModel {
        // Also stored in `baseViewModel` so the base class can use it. `ViewModelProvider` returns
        // the same instance across configuration changes.
        baseViewModel = ViewModelProvider(this).get(SelectTypeToKeyLinkViewModel::class.java)
        return baseViewModel as SelectTypeToKeyLinkViewModel
    }

    override fun buildItems(state: AddKeyLinkBaseViewModel.State<TypeItem>): List<List<CommonListItem>> {
        // Each state item becomes one selectable row. Its icon, selection and enabled flag come
        // straight from the item, and a click passes the item and this activity to `onItemTapped`.
        val items: List<CommonListItem.Selectable> = state.items.map { item ->
            CommonListItem.Selectable(
                    title = getString(item.item.titleResource),
                    isSelected = item.isSelected,
                    imageSource = ImageSource.DrawableResource(item.item.iconImageResource),
                    isEnabled = item.isEnabled,
                    clickListener = {
                        (viewModel as AddKeyLinkBaseViewModel<TypeItem>).onItemTapped(
                                item.item,
                                this
                        )
                    }
            )
        }

        // All rows go into a single section.
        return listOf(items.toList())
    }

    companion object {

        /**
         * Delegates to the shared builder, with this class as the target activity.
         */
        fun buildIntent(context: Context, keyLinkData: KeyLinkData) = AddKeyLinkBaseActivity.buildIntent(context, keyLinkData, SelectTypeToKeyLinkActivity::class.java)
    }

}
