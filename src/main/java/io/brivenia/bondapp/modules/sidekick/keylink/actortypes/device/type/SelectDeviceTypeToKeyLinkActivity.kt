/*
 * Shows the device-type step of the key-link flow as a single list of selectable rows, one per
 * type. It builds its rows from the State items that the view model in the companion file
 * supplies. A tap on a row goes back to that view model through onItemTapped. The screen's title,
 * header text and the intent that opens it are built here, and the shared base activity does the
 * rest.
 */
package io.brivenia.bondapp.modules.sidekick.keylink.actortypes.device.type

import android.content.Context
import android.content.Intent

import androidx.lifecycle.ViewModelProvider

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.sidekick.keylink.base.AddKeyLinkBaseActivity
import io.brivenia.bondapp.modules.sidekick.keylink.base.AddKeyLinkBaseViewModel
import io.brivenia.bondapp.modules.sidekick.keylink.pokos.KeyLinkData
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.iconImageResource
import io.brivenia.bondapp.shared.extensions.titleResource
import io.brivenia.bondapp.shared.pokos.ImageSource

import brivenia.io.bondcommons.enums.DeviceType

class SelectDeviceTypeToKeyLinkActivity : AddKeyLinkBaseActivity<DeviceType>(
    Screens.SELECT_DEVICE_TYPE_TO_KEY_LINK
) {
    companion object {
        /**
         * Passes this class to the base builder so that the intent carries keyLinkData and opens
         * this screen.
         */
        fun buildIntent(context: Context, keyLinkData: KeyLinkData): Intent =
            AddKeyLinkBaseActivity.buildIntent(
                context, keyLinkData, SelectDeviceTypeToKeyLinkActivity::class.java
            )
    }
    
    override fun buildTitle() = getString(R.string.device_type)
    /**
     * The key argument is ignored, so the header text is the same for every key.
     */
    override fun buildHeaderText(key: Int): CharSequence = getText(R.string.define_the_type_of_device_you_want_to_trigger_with_the_key)
    
    override fun buildViewModel(): SelectDeviceTypeToKeyLinkViewModel {
        // ViewModelProvider scoped to this activity gives back the same instance across
        // configuration changes, and the result is also stored in baseViewModel.
        return ViewModelProvider(this).get(SelectDeviceTypeToKeyLinkViewModel::class.java)
            .also { baseViewModel = it }
    }
    
    override fun buildItems(state: AddKeyLinkBaseViewModel.State<DeviceType>): List<List<CommonListItem>> {
        // Wraps all rows in a single inner list, so the screen shows exactly one section.
        return listOf(state.items.map {
            // Each row copies the item's selected and enabled flags, and the item's extensions
            // give its title and icon.
            CommonListItem.Selectable(
                title = getString(it.item.titleResource),
                isSelected = it.isSelected,
                imageSource = ImageSource.DrawableResource(it.item.iconImageResource),
                isEnabled = it.isEnabled,
                clickListener = {
                    viewModel.onItemTapped(it.item)
                }
            )
        })
    }
}
