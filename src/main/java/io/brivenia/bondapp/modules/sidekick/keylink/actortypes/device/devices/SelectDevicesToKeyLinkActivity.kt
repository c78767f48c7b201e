/*
 * Builds the screen for picking which devices a key should trigger. buildItems turns the
 * selectable device state into one flat list of per-location sections. Devices are sorted by name,
 * with the id used when there is no name, and then grouped by location. Each section starts with a
 * header, followed by one checkable row per device. Header buttons and row taps are forwarded to
 * SelectDevicesToKeyLinkViewModel, reached through the selectDevicesViewModel cast.
 */
package io.brivenia.bondapp.modules.sidekick.keylink.actortypes.device.devices

import android.content.Context
import android.content.Intent

import androidx.lifecycle.ViewModelProvider

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.sidekick.keylink.base.AddKeyLinkBaseActivity
import io.brivenia.bondapp.modules.sidekick.keylink.base.AddKeyLinkBaseViewModel
import io.brivenia.bondapp.modules.sidekick.keylink.pokos.KeyLinkData
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.deviceType
import io.brivenia.bondapp.shared.extensions.getDeviceIcon
import io.brivenia.bondapp.shared.extensions.iconImageResource
import io.brivenia.bondapp.shared.pokos.ImageSource

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.extensions.sortedNaturalOrderBy

class SelectDevicesToKeyLinkActivity : AddKeyLinkBaseActivity<SelectDeviceData>(Screens.SELECT_DEVICES_TO_KEY_LINK) {

    /**
     * The cast throws ClassCastException if viewModel holds any other view model type.
     */
    val selectDevicesViewModel: SelectDevicesToKeyLinkViewModel
        get() = this.viewModel as SelectDevicesToKeyLinkViewModel

    override fun buildTitle() = getString(R.string.select_devices)
    override fun buildHeaderText(key: Int): CharSequence = getText(R.string.Which_devices_you_want_to_trigger_with_the_key)

    override fun buildViewModel(): SelectDevicesToKeyLinkViewModel {
        val model = ViewModelProvider(this).get(SelectDevicesToKeyLinkViewModel::class.java)
        // The model is also stored in baseViewModel, so that field and the returned value are the
        // same instance.
        this.baseViewModel = model
        return model
    }

    @Suppress("SpellCheckingInspection")
    override fun buildItems(state: AddKeyLinkBaseViewModel.State<SelectDeviceData>): List<List<CommonListItem>> {
        val items = mutableListOf<CommonListItem>()
        // Using the id as a fallback gives unnamed devices a sort key.
        val sortedSelectableItems = state.items.sortedNaturalOrderBy {
            it.item.deviceShadow.name ?: it.item.deviceShadow.id
        }
        // groupBy keeps first-seen key order and item order. Devices A (Kitchen), B (Den), C
        // (Kitchen) give the sections Kitchen [A, C] and Den [B]. A null location forms its own
        // group.
        val locationToSelectableItemsMap =
                sortedSelectableItems.groupBy { it.item.deviceShadow.location }

        locationToSelectableItemsMap.keys.forEach { location ->
            val section = mutableListOf<CommonListItem>()
            val selectableItems = locationToSelectableItemsMap[location]

            // When every device in the section is selected, the button reads "none" and a click
            // passes false. Otherwise it reads "select all" and a click passes true.
            val isSelectAll = selectableItems?.all { it.isSelected } ?: false
            val selectAllString = if (isSelectAll)
                R.string.none
            else
                R.string.select_all

            val isAllAlreadyLinked =
                    selectableItems?.all { it.item.isAlreadyLinked } ?: false

            val locationName = location ?: getString(R.string.not_set)
            // A section whose devices are all already linked gets a plain title with no button.
            if (isAllAlreadyLinked) {
                section.add(CommonListItem.SectionTitle(locationName))
            } else {
                section.add(CommonListItem.SectionTitleButton(
                        title = locationName,
                        buttonText = getString(selectAllString),
                        onButtonClicked = {
                            selectableItems?.let {
                                // Only devices that are not yet linked are passed, so
                                // already-linked devices are never toggled in bulk.
                                selectDevicesViewModel.onSelectAllOrNoneClicked(it.filter { selItm -> !selItm.item.isAlreadyLinked }, !isSelectAll)
                            }
                        }))
            }

            // The keys come from the same map, so this lookup finds a list. The run branch only
            // logs an error report.
            selectableItems?.let {
                section.addAll(it.map { selectableItem ->
                    val selectableObject = selectableItem.item
                    val name = selectableObject.deviceShadow.let { shadow -> shadow.name ?: shadow.id }
                    // The subtitle appears only on already-linked devices.
                    val subtitle = if (selectableObject.isAlreadyLinked)
                        getString(R.string.already_linked)
                    else
                        null
                    val isSelected = selectableItem.isSelected
                    val icon = ImageSource.DrawableResource(selectableObject.deviceShadow.getDeviceIcon())
                    // A tap forwards the underlying SelectDeviceData to the view model.
                    CommonListItem.Checkable(
                            title = name,
                            subtitle = subtitle,
                            isChecked = isSelected,
                            imageSource = icon,
                            clickListener = { selectDevicesViewModel.onItemTapped(selectableItem.item) }
                    )
                })
            } ?: run {
                val message = "Created location '$location' section, but there are no devices in it"
                BondLogger.reportError(message, LoggerFakeException(message))
            }

            items.addAll(section)
        }

        // All sections share one inner list, so the result always has exactly one element.
        return listOf(items)
    }

    companion object {
        /**
         * Delegates to the base builder, naming this activity as the target.
         */
        fun buildIntent(context: Context, keyLinkData: KeyLinkData): Intent {
            return AddKeyLinkBaseActivity.buildIntent(context, keyLinkData, SelectDevicesToKeyLinkActivity::class.java)
        }
    }
}
