/*
 * Shows a list of devices with checkboxes, grouped by location, so the user can pick the devices
 * for a group. onCreate runs in a fixed order: it reuses or creates the view model, builds the
 * view, registers observers and then hands the intent to the view model. After that, the view
 * model publishes device lists through LiveData, and reloadItems rebuilds every section from each
 * list. Taps on rows, section buttons and the continue button are passed back to view-model
 * handlers rather than changing the list here.
 */
package io.brivenia.bondapp.modules.groups.selectdevices

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityGenericListCollapsableBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceViewModel
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.commons.lists.common.CommonItemDecoration
import io.brivenia.bondapp.modules.commons.lists.common.CommonListAdapter
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.animateListChanges
import io.brivenia.bondapp.shared.extensions.iconImageResource
import io.brivenia.bondapp.shared.pokos.ImageSource
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.extensions.sortedNaturalOrderBy

class SelectGroupDevicesActivity : AddDeviceActivity(Screens.SELECT_GROUP_DEVICES) {

    companion object {
        /**
         * The device type is stored by its value under "device_type". The "group_id" extra is
         * written only when an ID is given, so a missing extra means no group ID was passed.
         */
        fun buildIntent(context: Context, deviceType: DeviceType, groupID: String? = null): Intent {
            return Intent(context, SelectGroupDevicesActivity::class.java).apply {
                putExtra("device_type", deviceType.value)
                if (groupID != null) {
                    putExtra("group_id", groupID)
                }
            }
        }
    }

    override var shouldShowExitConfirmation: Boolean = false

    /**
     * Lazy with no locking, so it must only be touched on the main thread. The first access
     * happens in setContentView inside onCreate.
     */
    private val binding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityGenericListCollapsableBinding.inflate(layoutInflater)
    }

    private val adapter = CommonListAdapter()

    /**
     * Built lazily because getString needs the activity's resources. The same list is reused as
     * the first section on every reload.
     */
    private val headerSection by lazy {
        listOf(CommonListItem.Header(getString(R.string.select_group_devices_header)))
    }

    lateinit var viewModel: SelectGroupDevicesViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // Reuse the flow's shared view model if present, otherwise create and register it
        val model: BaseViewModel
        // True only if SelectGroupDevicesViewModel is a subtype of AddDeviceViewModel. In that
        // case a view model the flow already holds is reused instead of creating a new one.
        if (AddDeviceViewModel::class.java.isAssignableFrom(SelectGroupDevicesViewModel::class.java)) {
            val current = addBaseViewModel
            if (current != null) {
                model = current as SelectGroupDevicesViewModel
            } else {
                model = ViewModelProvider(this).get(SelectGroupDevicesViewModel::class.java)
                baseViewModel = model
                (model as? AddDeviceViewModel)?.let {
                    addBaseViewModel = it
                    // The shared flow setup runs only when this activity has just created the
                    // model, not when an existing one is reused.
                    addBaseViewModel?.baseSetupWithIntent(intent)
                }
            }
        } else {
            model = ViewModelProvider(this).get(SelectGroupDevicesViewModel::class.java)
            baseViewModel = model
        }
        viewModel = model as SelectGroupDevicesViewModel
        setupView()
        registerObservers()
        // Observers are registered before the intent is handed over, so any state that
        // setupWithIntent publishes is already observed.
        viewModel.setupWithIntent(intent)
    }

    // region Private Methods

    private fun setupView() {
        closeFlowOnBack = false
        setSupportActionBar(binding.toolbar)
        showBackButton()
        title = getString(R.string.select_devices)
        binding.bottomButton.text = getText(R.string.button_continue)
        binding.bottomButton.setOnClickListener { viewModel.onContinueButtonTapped(this) }
        binding.recyclerView.layoutManager = FlexboxLayoutManager(this, FlexDirection.ROW)
        binding.recyclerView.adapter = adapter
        binding.recyclerView.animateListChanges(false)
        binding.recyclerView.addItemDecoration(
            CommonItemDecoration(this, binding.bottomButton)
        )
        // A null list gives only the header section until the first device list arrives.
        reloadItems(null)
    }

    override fun registerObservers() {
        super.registerObservers()

        viewModel.isEditModeLiveData.observe(this) {
            // Only a true value changes the title; false leaves the title set in setupView.
            if (it) {
                title = getString(R.string.edit_devices)
            }
        }

        viewModel.devicesLiveData.observe(this) {
            reloadItems(it)
        }

        viewModel.showContinueButtonLiveData.observe(this) {
            binding.bottomButton.isVisible = it
        }
    }

    private fun reloadItems(devices: List<SelectGroupDevicesViewModel.CheckableDevice>?) {
        val items = mutableListOf<List<CommonListItem>>()
        items.add(headerSection)

        // Sorting before groupBy orders the sections by the natural order of location names,
        // because groupBy keeps the order in which keys first appear.
        val devicesByLocation = devices
            ?.sortedNaturalOrderBy { it.device.location }
            ?.groupBy { it.device.location }

        // Devices whose location is null are grouped under a null key, which filterNotNull drops,
        // so those devices are never shown.
        devicesByLocation
            ?.keys
            ?.filterNotNull()
            ?.asSequence()
            ?.forEach { locationName ->
                val devicesForLocation = devicesByLocation[locationName]
                    ?.sortedNaturalOrderBy { it.device.name }
                    ?: emptyList()
                // The button reads "select all" if any device in the section is unchecked, and
                // "none" only when all are checked. For example, three devices with one unchecked
                // show "select all".
                val buttonText = if (devicesForLocation.any { !it.isChecked }) {
                    R.string.select_all
                } else {
                    R.string.none
                }
                val sectionItems = mutableListOf<CommonListItem>()
                sectionItems.add(
                    CommonListItem.SectionTitleButton(
                        locationName,
                        getString(buttonText),
                        { viewModel.onSectionButtonTapped(devicesForLocation) }
                    )
                )
                devicesForLocation.forEach { checkableDevice ->
                    sectionItems.add(
                        CommonListItem.Checkable(
                            checkableDevice.device.name ?: checkableDevice.device.id,
                            null,
                            checkableDevice.isChecked,
                            ImageSource.DrawableResource((checkableDevice.device.type ?: DeviceType.GENERIC).iconImageResource)
                        ) {
                            viewModel.onDeviceTapped(checkableDevice)
                        }
                    )
                }
                items.add(sectionItems)
            }

        // Assigning the property replaces all sections at once, including the header.
        adapter.sectionedItems = items
    }

    // endregion
}
