/*
 * Lists the subtypes that belong to a device type read from an intent, marks which one is the
 * default and which is selected, and sends the chosen subtype back to the caller as an activity
 * result. setupWithIntent must run first, because it assigns the lateinit deviceType and the
 * subtype fields that buildItems reads. Each tap rewrites the selection flags on the shared item
 * objects and publishes the list again. The save button shows only while the selection differs
 * from the subtype the screen opened with.
 */
package io.brivenia.bondapp.modules.commons.selectsubtype

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.modules.base.BaseViewModel
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.enums.DeviceSubtype
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.exceptions.LoggerFakeException

class SelectSubtypeViewModel(app: Application) : BaseViewModel(app) {

    private lateinit var deviceType: DeviceType

    private var defaultSubtype: DeviceSubtype? = null

    private var initialSelectedSubtype: DeviceSubtype? = null

    private var selectedSubtype: DeviceSubtype? = null

    val itemsLiveData: MutableLiveData<List<SelectableSubtype>> = MutableLiveData()
    val showSaveButtonLiveData: MutableLiveData<Boolean> = MutableLiveData()

    data class SelectableSubtype(
        val subtype: DeviceSubtype,
        val deviceType: DeviceType,
        val isDefault: Boolean,
        var isSelected: Boolean
    )

    fun setupWithIntent(intent: Intent?) {
        // An unrecognised type string falls back to SHADES. Only a missing intent or a missing
        // extra reaches the run branch, which asks the screen to close, reports the error with
        // this frame's file and line, and returns before deviceType is assigned, so buildItems
        // never runs.
        deviceType = (intent?.getStringExtra("device_type")?.let { DeviceType.from(it) ?: DeviceType.SHADES }) ?: run {
            onCleared()
            closeScreenLiveData.value = true
            val element = Throwable().stackTrace[0]
            BondLogger.reportError("Device Type is null", LoggerFakeException("Device Type is null"), "${element.fileName}:${element.lineNumber}")
            return
        }
        // A missing extra leaves the value null, which then matches no item.
        defaultSubtype = intent?.getStringExtra("device_default_subtype")?.let { DeviceSubtype.from(it) }
        initialSelectedSubtype =  intent?.getStringExtra("device_subtype")?.let { DeviceSubtype.from(it) }
        selectedSubtype = initialSelectedSubtype
        buildItems()
    }

    fun onSubtypeClicked(selectableSubtype: SelectableSubtype) {
        val items = itemsLiveData.value ?: listOf()
        // Update isSelected
        items.forEach {
            // Flags are changed in place on the existing objects, so every other item is cleared
            // before the same list is published again.
            it.isSelected = it == selectableSubtype
        }
        selectedSubtype = selectableSubtype.subtype
        // setValue dispatches to observers even though this is the same list instance.
        itemsLiveData.value = items
        checkSaveVisibility()
    }

    fun onSaveButtonTapped(activity: Activity) {
        // If nothing is selected, a null string is put under "device_subtype".
        val data = Intent().apply { putExtra("device_subtype", selectedSubtype?.value)  }
        activity.setResult(Activity.RESULT_OK, data)
        activity.finish()
    }

    private fun checkSaveVisibility() {
        // Example: the screen opens with A and the user taps B, so the result is true; tapping A
        // again gives false.
        showSaveButtonLiveData.value = selectedSubtype != initialSelectedSubtype
    }

    private fun buildItems() {
        val items = ArrayList<SelectableSubtype>()
        // At setup selectedSubtype equals the initial subtype, so only that item starts out
        // selected.
        DeviceSubtype.availableForDeviceType(this.deviceType).forEach { subtype ->
            val isDefaultItem = subtype == defaultSubtype
            val isInitialTyped = isSelected(subtype)
            items.add(SelectableSubtype(subtype, deviceType, isDefaultItem, isInitialTyped))
        }
        itemsLiveData.value = items
        checkSaveVisibility()
    }

    /**
     * Returns false when no subtype is selected.
     */
    private fun isSelected(subtype: DeviceSubtype): Boolean {
        return selectedSubtype?.let {
            it == subtype
        } ?: false
    }
}
