/*
 * Android screen in the add-device flow where the user picks a device type to add through a
 * bridge. On creation it gets its view model, reusing the flow's shared one when present, and
 * hands it the launching intent. It then builds the toolbar and a wrapping grid, and observes the
 * supported types to fill the adapter. Taps come back through the click listener, are logged, then
 * passed to the view model. The companion builds the launching intent with the flow data stored as
 * a JSON string extra.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgedevice.typeselection

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.lifecycle.ViewModelProvider

import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager

import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityBridgeDeviceTypeSelectionBinding
import io.brivenia.bondapp.modules.adddevice.addbridgedevice.typeselection.adapter.TypeSelectionAdapter
import io.brivenia.bondapp.modules.adddevice.addbridgedevice.typeselection.adapter.TypeSelectionClickListener
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceViewModel
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData

import kotlin.LazyThreadSafetyMode

import brivenia.io.bondcommons.enums.DeviceType

class BridgeDeviceTypeSelectionActivity : AddDeviceActivity(Screens.BRIDGE_DEVICE_TYPE_SELECTION),
    TypeSelectionClickListener {

    /**
     * Turns off the exit-confirmation flag declared by the base activity for this screen.
     */
    override var shouldShowExitConfirmation = false

    /**
     * NONE skips locking, so the binding must only be touched on the main thread; it is first
     * inflated in onCreate.
     */
    private val binding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityBridgeDeviceTypeSelectionBinding.inflate(layoutInflater)
    }
    /**
     * The activity itself receives taps; the adapter's contents are replaced on each LiveData
     * emission.
     */
    private var adapter = TypeSelectionAdapter(this)
    /**
     * Stays null until onCreate, so the safe calls below do nothing before then.
     */
    private var viewModel: BridgeDeviceTypeSelectionViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        // Reuse the flow's shared view model if one exists, otherwise create and register a new one
        val model: BridgeDeviceTypeSelectionViewModel =
            if (AddDeviceViewModel::class.java.isAssignableFrom(BridgeDeviceTypeSelectionViewModel::class.java)) {
                if (addBaseViewModel != null) {
                    // The shared model must be this exact type, or the cast throws
                    // ClassCastException.
                    addBaseViewModel as BridgeDeviceTypeSelectionViewModel
                } else {
                    val created = ViewModelProvider(this)[BridgeDeviceTypeSelectionViewModel::class.java]
                    baseViewModel = created
                    (created as? AddDeviceViewModel)?.let {
                        addBaseViewModel = it
                        // Only a freshly created model gets base setup here; a reused one skips
                        // it.
                        addBaseViewModel?.baseSetupWithIntent(intent)
                    }
                    created
                }
            } else {
                val created = ViewModelProvider(this)[BridgeDeviceTypeSelectionViewModel::class.java]
                baseViewModel = created
                created
            }
        viewModel = model
        // Runs for both reused and new models, before observers are registered.
        viewModel?.setupWithIntent(intent)
        setupView()
        registerObservers()
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        setTitle(R.string.choose_a_device_type)

        // ROW places type tiles left to right and wraps them onto new lines.
        binding.recyclerView.layoutManager = FlexboxLayoutManager(this, FlexDirection.ROW)
        binding.recyclerView.adapter = adapter
    }

    override fun registerObservers() {
        super.registerObservers()
        viewModel?.supportedTypesLiveData?.observe(this) {
            // A null emission clears the grid rather than keeping stale types.
            adapter.deviceTypes = it ?: emptyMap()
        }
    }

    override fun onDeviceTypeTapped(deviceType: DeviceType) {
        // Logs the tap before the view model acts on the selection.
        AnalyticsHelper.logDeviceTypeTapped(deviceType)
        viewModel?.deviceSelected(this, deviceType)
    }

    companion object {
        fun buildIntent(context: Context, flowData: DeviceAddFlowData): Intent {
            val intent = Intent(context, BridgeDeviceTypeSelectionActivity::class.java)
            // Readers of this extra must use the same key string.
            intent.putExtra("device_add_flow_data", flowData.toJsonString())
            return intent
        }
    }
}
