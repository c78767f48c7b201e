/*
 * Displays a panel of remote buttons so the user can try a remote while adding a device. onCreate
 * gets a view model, reusing the shared add-device model when there is one, and passes it the
 * launching intent. It then builds the view and subscribes to the view model's LiveData. Each
 * button tap from the adapter is logged to analytics and forwarded to the view model, and
 * momentary buttons send separate start and stop events.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgedevice.testremotepanel

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityBridgeDeviceTestRemotePanelBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceViewModel
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.RemoteControlsAdapter
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.RemoteControlsClickListener
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.RemoteControlsItemDecoration
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteButton
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteMomentaryButton
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.adjustScrollableViewHeight
import io.brivenia.bondapp.shared.extensions.bannerImageResource
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import brivenia.io.bondcommons.dataclasses.OneClickRemote
import brivenia.io.bondcommons.enums.DeviceType

class BridgeDeviceTestRemotePanelActivity :
    AddDeviceActivity(Screens.BRIDGE_DEVICE_TEST_REMOTE_PANEL), RemoteControlsClickListener {

    companion object {

        /**
         * The flow data travels as a JSON string, while the remote goes in as an extra object, so
         * OneClickRemote must match one of Intent's putExtra overloads. These keys are the
         * contract with the intent's readers, so renaming one here means renaming it on the
         * reading side too.
         */
        fun buildIntent(
            context: Context,
            flowData: DeviceAddFlowData,
            oneClickDeviceID: String,
            remote: OneClickRemote
        ) =
            Intent(context, BridgeDeviceTestRemotePanelActivity::class.java).apply {
                putExtra("device_add_flow_data", flowData.toJsonString())
                putExtra("one_click_device_id", oneClickDeviceID)
                putExtra("one_click_remote", remote)
            }
    }

    /**
     * No synchronization is used, which is sound only because the binding is first touched on the
     * main thread in onCreate, after super.onCreate.
     */
    private val binding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityBridgeDeviceTestRemotePanelBinding.inflate(layoutInflater)
    }
    /**
     * The activity acts as both context and click listener, so adapter taps return through the
     * three override methods at the bottom.
     */
    private val adapter = RemoteControlsAdapter(this, this)

    private var viewModel: BridgeDeviceTestRemotePanelViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        // Reuse the shared add-device view model if present, otherwise create and register it
        val model: BaseViewModel
        // This is a class-level check, so its result is fixed for this view model type. Only a
        // freshly created model gets baseSetupWithIntent. A reused shared model skips that step
        // and keeps its existing state.
        if (AddDeviceViewModel::class.java.isAssignableFrom(BridgeDeviceTestRemotePanelViewModel::class.java)) {
            val existingModel = addBaseViewModel
            if (existingModel != null) {
                model = existingModel as BridgeDeviceTestRemotePanelViewModel
            } else {
                model = ViewModelProvider(this).get(BridgeDeviceTestRemotePanelViewModel::class.java)
                baseViewModel = model
                (model as? AddDeviceViewModel)?.let {
                    addBaseViewModel = it
                    addBaseViewModel?.baseSetupWithIntent(intent)
                }
            }
        } else {
            model = ViewModelProvider(this).get(BridgeDeviceTestRemotePanelViewModel::class.java)
            baseViewModel = model
        }
        // setupWithIntent runs on both paths, so a reused model still receives this screen's
        // intent.
        viewModel = model as BridgeDeviceTestRemotePanelViewModel
        viewModel?.setupWithIntent(intent)

        setupView()
        registerObservers()
    }

    /**
     * The view model is notified before the superclass handles the pause.
     */
    override fun onPause() {
        viewModel?.onPause()
        super.onPause()
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        title = getString(R.string.test_the_remote)
        // The height is adjusted again whenever the controls list changes, because the number of
        // buttons changes the scroll content.
        adjustScrollableViewHeight(binding.appBar, binding.scrollView)

        binding.recyclerView.adapter = adapter
        // A row-direction flexbox wraps the buttons onto new lines instead of using a fixed grid.
        binding.recyclerView.layoutManager = FlexboxLayoutManager(this, FlexDirection.ROW)
        binding.recyclerView.addItemDecoration(RemoteControlsItemDecoration(this))

        binding.useThisRemoteButton.setOnClickListener {
            AnalyticsHelper.logThisIsMyRemoteTapped()
            viewModel?.onUseThisRemoteTapped(this)
        }
        binding.testOtherRemoteButton.setOnClickListener {
            AnalyticsHelper.logTestAnotherRemoteTapped()
            // Finishing returns to the previous screen so that another remote can be chosen.
            finish()
        }
    }

    override fun registerObservers() {
        super.registerObservers()

        // The remote's name replaces the generic "test the remote" title once it arrives.
        viewModel?.remoteNameLiveData?.observe(this) { remoteName ->
            title = remoteName
        }

        // A null device type falls back to the GENERIC banner image.
        viewModel?.deviceTypeLiveData?.observe(this) { deviceType ->
            binding.deviceImageView.setImageResource((deviceType
                ?: DeviceType.GENERIC).bannerImageResource)
        }

        viewModel?.remoteControlsLiveData?.observe(this) { remoteControls ->
            adapter.items = remoteControls ?: emptyList()
            adjustScrollableViewHeight(binding.appBar, binding.scrollView)
        }
    }

    // ---------------------------------------------------------------------------------------------
    // REMOTE CONTROLS ACTIONS
    // ---------------------------------------------------------------------------------------------

    override fun onButtonTapped(remoteButton: RemoteButton) {
        // Placeholder text keeps a missing button name or argument from breaking the analytics
        // call.
        AnalyticsHelper.logPanelButtonTapped(remoteButton.name ?: "Button name error",
            remoteButton.argument ?: "")
        viewModel?.onButtonTapped(remoteButton)
    }

    override fun onMomentaryButtonStartTapped(remoteMomentaryButton: RemoteMomentaryButton) {
        // A press-and-hold logs twice: the push directive here and the release directive on stop.
        AnalyticsHelper.logPanelButtonTapped(remoteMomentaryButton.name
            ?: "Momentary Button name error", remoteMomentaryButton.directivePush ?: "")
        viewModel?.onMomentaryButtonStartTapped(remoteMomentaryButton)
    }

    override fun onMomentaryButtonStopTapped(remoteMomentaryButton: RemoteMomentaryButton) {
        AnalyticsHelper.logPanelButtonTapped(remoteMomentaryButton.name
            ?: "Momentary Button name error", remoteMomentaryButton.directiveRelease)
        viewModel?.onMomentaryButtonStopTapped(remoteMomentaryButton)
    }
}
