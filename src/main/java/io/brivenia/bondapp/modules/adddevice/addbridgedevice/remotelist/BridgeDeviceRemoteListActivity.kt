/*
 * Shows the screen in the bridge add-device flow where the user picks a remote from a list or
 * chooses to record a command manually. buildIntent packs the flow data and command as JSON
 * strings, plus the optional remote map and frequency, into intent extras. onCreate gets or reuses
 * the view model, sets up the views and observers, then passes the intent to the view model. The
 * view model's LiveData drives the banner image, the adapter rows and the frequency label, and row
 * taps and recording results go back to the view model.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgedevice.remotelist

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityRemoteListBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceViewModel
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.adjustScrollableViewHeight
import io.brivenia.bondapp.shared.extensions.bannerImageResource
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondcommons.extensions.visible
import java.util.HashMap
import brivenia.io.bondcommons.dataclasses.DeviceCommand
import brivenia.io.bondcommons.dataclasses.OneClickRemote
import brivenia.io.bondcommons.enums.DeviceType
import io.brivenia.bondapp.shared.constants.ResultCodes

class BridgeDeviceRemoteListActivity :
    AddDeviceActivity(Screens.BRIDGE_DEVICE_REMOTE_LIST), RemoteClickListener {

    /**
     * Null until onCreate assigns it, so every later use goes through a safe call.
     */
    private var viewModel: BridgeDeviceRemoteListViewModel? = null
    private val binding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityRemoteListBinding.inflate(layoutInflater)
    }
    /**
     * This activity is passed in as the RemoteClickListener, so row taps come back to
     * onRemoteClicked.
     */
    val adapter = RemoteListAdapter(this)

    companion object {
        fun buildIntent(context: Context, flowData: DeviceAddFlowData,
                        command: DeviceCommand, remotes: HashMap<String, OneClickRemote>?,
                        frequency: Int?) : Intent = Intent(
            context, BridgeDeviceRemoteListActivity::class.java
        ).apply {

            // The remotes and frequency extras are left out when null, so the code that reads this
            // intent must handle missing keys.
            if (remotes != null)
                this.putExtra("one_click_remotes", remotes)

            this.putExtra(
                "device_add_flow_data",
                flowData.toJsonString()
            )

            this.putExtra(
                "device_command",
                command.toJsonString()
            )

            if (frequency != null)
                this.putExtra("frequency", frequency)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Reuse the view model shared by the add-device flow when one already exists
        val model: BaseViewModel
        // If the view model class extends AddDeviceViewModel, an add-flow model that already
        // exists is cast and reused. Otherwise a new one is created, stored as both base and
        // add-flow model, and baseSetupWithIntent runs only on that first creation.
        if (AddDeviceViewModel::class.java.isAssignableFrom(BridgeDeviceRemoteListViewModel::class.java)) {
            if (addBaseViewModel != null) {
                model = addBaseViewModel as BridgeDeviceRemoteListViewModel
            } else {
                model = ViewModelProvider(this).get(BridgeDeviceRemoteListViewModel::class.java)
                baseViewModel = model
                (model as? AddDeviceViewModel)?.let {
                    addBaseViewModel = it
                    addBaseViewModel?.baseSetupWithIntent(intent)
                }
            }
        } else {
            model = ViewModelProvider(this).get(BridgeDeviceRemoteListViewModel::class.java)
            baseViewModel = model
        }
        viewModel = model as BridgeDeviceRemoteListViewModel

        setupView()
        registerObservers()

        viewModel?.setupWithIntent(this.intent)
    }

    /**
     * The empty body swallows the system back press, so this screen cannot be left that way.
     */
    override fun onBackPressed() {
        // Dont back
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only resultCode is checked and requestCode is ignored, so any child activity that
        // returns one of these codes triggers the matching view model call.
        when(resultCode) {
            // Command was recorded
            ResultCodes.COMMAND_RECORDED -> {
                viewModel?.commandRecorded(this)
            }
            // Command recording should be retried
            ResultCodes.RECORD_AGAIN -> {
                viewModel?.recordCommandAgain(this)
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun setupView() {
        setTitle(getString(R.string.select_a_remote))
        setSupportActionBar(binding.toolbar)
        showBackButton()

        adjustScrollableViewHeight(
            binding.appBar,
            binding.scrollView
        )

        binding.let {
            it.recyclerView.layoutManager = LinearLayoutManager(this)
            it.recyclerView.addItemDecoration(RemoteListItemDecoration(this))
            it.recyclerView.adapter = adapter

            it.recordManuallyButton.setOnClickListener {
                AnalyticsHelper.logRecordRemoteManuallyTapped()
                viewModel?.recordManuallyTapped(this)
            }
        }
    }

    override fun registerObservers() {
        super.registerObservers()
        // A null device type falls back to the GENERIC banner image.
        viewModel?.deviceTypeLiveData?.observe(this, { deviceType ->
            binding.deviceImageView.setImageResource((deviceType ?: DeviceType.GENERIC).bannerImageResource)
        })

        // A null list empties the adapter rather than keeping old rows.
        viewModel?.remoteListLiveData?.observe(this, { items ->
            adapter.items = items ?: emptyList()
        })

        // The label stays hidden until the first frequency value arrives, and the value is shown
        // through toString in the formatted string.
        viewModel?.frequencyMHzLiveData?.observe(this, { frequencyMHz ->
            binding.frequencyValueTextView.visible()
            binding.frequencyValueTextView.text = getString(R.string.carrier_frequency_mhz, frequencyMHz.toString())
        })
    }

    override fun onRemoteClicked(remote: OneClickRemoteCell) {
        // A missing FCC ID or description is replaced with a placeholder, so the analytics event
        // always gets text values.
        AnalyticsHelper.logRemoteRowTapped(remote.remote.remoteId,
            remote.remote.fccId?: "no FCC ID",remote.remote.shortDescription?: "no description")
        viewModel?.onRemoteClicked(this, remote)
    }
}
