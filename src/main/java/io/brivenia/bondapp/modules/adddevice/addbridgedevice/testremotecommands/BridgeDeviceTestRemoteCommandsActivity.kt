/*
 * Shows the bridge-device step of the add-device flow where the user tries the remote's commands
 * and sees whether transmitting worked. buildIntent packs the flow data, the back behaviour and an
 * optional pairing mode into the launching intent, and the view model reads them back in onCreate.
 * The view model must be in place before setupView and registerObservers run. After that, every
 * screen change comes from its LiveData: the device image, the remote-control tiles, the title,
 * body and bottom buttons, the transmit result and the exit dialog. Each tile callback logs an
 * analytics event and then hands the same input to the view model.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgedevice.testremotecommands

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityBridgeDeviceTestRemoteRawBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceViewModel
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.RemoteControlsAdapter
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.RemoteControlsClickListener
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.RemoteControlsItemDecoration
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteButton
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteColorPicker
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteMomentaryButton
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteRangeSlider
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteShadeSlider
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteSlider
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteState
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.adjustScrollableViewHeight
import io.brivenia.bondapp.shared.extensions.applyRemoteControlsLayout
import io.brivenia.bondapp.shared.extensions.asImageLoadable
import io.brivenia.bondapp.shared.extensions.buildLightCommandsDialog
import io.brivenia.bondapp.shared.extensions.bannerImageResource
import io.brivenia.bondapp.shared.extensions.isFullyVisibleIn
import io.brivenia.bondapp.shared.extensions.revealInCoordinator
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondapp.shared.pokos.HSV
import io.brivenia.bondcommons.extensions.gone
import io.brivenia.bondcommons.extensions.visible
import io.brivenia.bondcommons.helpers.ImageLoader
import io.brivenia.bondcommons.pokos.PairingMode
import brivenia.io.bondcommons.enums.DeviceType

class BridgeDeviceTestRemoteCommandsActivity : AddDeviceActivity(Screens.BRIDGE_DEVICE_TEST_REMOTE_COMMANDS),
    RemoteControlsClickListener {

    companion object {
        fun buildIntent(
            context: Context,
            flowData: DeviceAddFlowData,
            closeFlowOnBack: Boolean = true,
            mode: PairingMode? = null
        ): Intent {
            return Intent(context, BridgeDeviceTestRemoteCommandsActivity::class.java).also {
                // The flow data travels as a JSON string under "device_add_flow_data", so it is
                // serialized here.
                it.putExtra("device_add_flow_data", flowData.toJsonString())
                // With the default of true, the flag is always written, so the extra is present
                // even when the caller does not pass it.
                it.putExtra("close_flow_on_back", closeFlowOnBack)
                // A null mode leaves the "mode" extra out of the intent entirely.
                mode?.let { mode -> it.putExtra("mode", mode) }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        // Reuse the flow's view model if one exists, otherwise create and set it up
        viewModel = addBaseViewModel?.let { it as BridgeDeviceTestRemoteCommandsViewModel }
            ?: ViewModelProvider(this)[BridgeDeviceTestRemoteCommandsViewModel::class.java].also { model ->
                baseViewModel = model
                (model as? AddDeviceViewModel)?.let { addViewModel ->
                    addBaseViewModel = addViewModel
                    // Base intent setup runs only for a new model. A model that is reused skips it
                    // here but still gets setupWithIntent below.
                    addBaseViewModel?.baseSetupWithIntent(intent)
                }
            }
        // If viewModel is null here, every observer registered later is skipped, because each one
        // is reached through viewModel?.
        viewModel?.setupWithIntent(intent)

        // setupView must come before registerObservers, since the remote-controls observer passes
        // layoutManager, which setupView creates.
        setupView()
        registerObservers()
        addExtraBottomPaddingIfNeeded()
    }

    override fun onResume() {
        super.onResume()
        viewModel?.onResume()
    }

    override fun onPause() {
        // The view model is paused before the superclass, which is the reverse of the order in
        // onResume.
        viewModel?.onPause()
        super.onPause()
    }

    override fun onBackPressed() {
        // super is never called, so back does not finish the activity by itself. Whether to leave
        // or to show the exit dialog is up to the view model.
        viewModel?.onBackTapped(this)
    }

    // region View handling

    private val binding: ActivityBridgeDeviceTestRemoteRawBinding by lazy(LazyThreadSafetyMode.NONE) {
        // This is first read on the main thread by setContentView in onCreate, so lazy
        // initialization without synchronization is enough.
        ActivityBridgeDeviceTestRemoteRawBinding.inflate(layoutInflater)
    }

    private var viewModel: BridgeDeviceTestRemoteCommandsViewModel? = null

    /**
     * The activity is passed twice: once as the context and once as the
     * RemoteControlsClickListener that receives the tile callbacks below.
     */
    private val adapter = RemoteControlsAdapter(this, this, true)

    private var layoutManager: FlexboxLayoutManager? = null

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()

        // Initial title, replaced by the test state's title
        title = getString(R.string.test_your_device)

        // Fit the scroll view's height to the app bar
        adjustScrollableViewHeight(binding.appBar, binding.scrollView)

        // Init recycler view
        binding.recyclerView.adapter = adapter
        // With ROW direction, tiles are laid out left to right and wrap onto new lines.
        layoutManager = FlexboxLayoutManager(this, FlexDirection.ROW)
        binding.recyclerView.layoutManager = layoutManager
        binding.recyclerView.addItemDecoration(RemoteControlsItemDecoration(this))

        // Init bottom buttons
        binding.doneButton.setOnClickListener { viewModel?.onDoneTapped(this) }
        // Both bottom buttons only forward the tap to the view model. Whether they show is set by
        // the device test state observer.
        binding.secondaryBottomButton.setOnClickListener { viewModel?.onSecondaryBottomButtonTapped(this) }
    }

    override fun registerObservers() {
        super.registerObservers()

        viewModel?.deviceTypeLiveData?.observe(this) {
            // A null device type falls back to the GENERIC banner.
            val deviceType = it ?: DeviceType.GENERIC
            binding.deviceImageView.setImageResource(deviceType.bannerImageResource)
        }

        viewModel?.remoteControlsLiveData?.observe(this) {
            val remoteControls = it ?: emptyList()

            // Give shade sliders their minimum height
            remoteControls.filterIsInstance<RemoteShadeSlider>().forEach { shadeSlider ->
                shadeSlider.minHeight = resources.getDimensionPixelSize(R.dimen.shade_slider_min_height)
            }

            // Reserve room for a shade slider if there is one
            binding.recyclerView.layoutParams = (binding.recyclerView.layoutParams as ConstraintLayout.LayoutParams).apply {
                // The value is set to 0 when no shade slider is present, which clears a minimum
                // left from an earlier list. For example, a list with one shade slider and then a
                // list of buttons only goes from the dimen value back to 0.
                matchConstraintMinHeight = if (remoteControls.any { remoteTile -> remoteTile is RemoteShadeSlider }) {
                    resources.getDimensionPixelSize(R.dimen.shade_slider_min_height)
                } else {
                    0
                }
            }

            // Lay out the remote controls
            applyRemoteControlsLayout(binding.recyclerView, binding.scrollView, binding.appBar, layoutManager, adapter, remoteControls)
        }

        viewModel?.deviceAssetsProfileLiveData?.observe(this) {
            // The banner is loaded only when the profile has one. Otherwise the device-type image
            // set above stays in place.
            it.images?.banner?.asImageLoadable()?.let { imageLoadable ->
                ImageLoader.loadImage(binding.deviceImageView, imageLoadable, R.drawable.banner_device_placeholder)
            }
        }

        viewModel?.deviceTestStateLiveData?.observe(this) {
            // The close-versus-back icon follows each new test state.
            showBackAsClose = it.showBackAsClose

            val title = getString(it.titleRes)
            setTitle(title)
            // The title goes to the activity and also to the collapsing toolbar layout, which
            // shows its own title.
            binding.toolbarLayout.title = title

            if (it.bodyRes != null) {
                binding.bodyTextView.visible()
                binding.bodyTextView.text = it.bodyRes.let { bodyRes -> getString(bodyRes) }
            } else {
                binding.bodyTextView.gone()
            }

            // This visibility is set from the state. A successful transmit below can still force
            // the layout visible.
            binding.bottomButtonsLayout.visibility = if (it.showBottomLayout) { View.VISIBLE } else { View.GONE }

            if (it.secondaryButtonTextRes != null) {
                binding.secondaryBottomButton.visible()
                binding.secondaryBottomButton.text = getString(it.secondaryButtonTextRes)
            } else {
                binding.secondaryBottomButton.gone()
            }
        }

        viewModel?.transmitCommandSucceededLiveData?.observe(this) {
            when (it) {
                true -> {
                    binding.bottomButtonsLayout.visible()

                    // Make sure bottom buttons are visible
                    if (!binding.bottomButtonsLayout.isFullyVisibleIn(binding.rootView)) {
                        binding.rootView.revealInCoordinator(binding.bottomButtonsLayout, true)
                    }
                }
                else -> {
                    // A false value and a null value both reach this branch and show the
                    // move-closer message.
                    showMessageInSnackbar(getString(R.string.cannot_communicate_move_closer_message))
                }
            }
        }

        viewModel?.showExitFlowLiveData?.observe(this) {
            // Null and false values are ignored. Only true opens the dialog.
            if (it == true) {
                showExitFlowDialog()
            }
        }
    }

    // endregion

    // region Event Listeners

    override fun onButtonTapped(remoteButton: RemoteButton) {
        // A missing name, action or ID is logged as an empty string, so the analytics call always
        // gets non-null text.
        AnalyticsHelper.logCommandButtonTapped(
            name = remoteButton.name.orEmpty(),
            action = remoteButton.action.orEmpty(),
            id = remoteButton.commandID.orEmpty(),
            argument = remoteButton.argument ?: "",
        )
        viewModel?.onButtonTapped(remoteButton)
    }

    override fun onMomentaryButtonStartTapped(remoteMomentaryButton: RemoteMomentaryButton) {
        AnalyticsHelper.logCommandButtonTapped(
            name = remoteMomentaryButton.name.orEmpty(),
            action = remoteMomentaryButton.directivePush.orEmpty(),
            id = remoteMomentaryButton.commandID.orEmpty(),
            argument = remoteMomentaryButton.argument ?: "",
        )
        viewModel?.onMomentaryButtonStartTapped(remoteMomentaryButton)
    }

    override fun onMomentaryButtonStopTapped(remoteMomentaryButton: RemoteMomentaryButton) {
        AnalyticsHelper.logCommandButtonTapped(
            name = remoteMomentaryButton.name.orEmpty(),
            action = remoteMomentaryButton.directiveRelease,
            id = remoteMomentaryButton.commandID.orEmpty(),
            argument = remoteMomentaryButton.argument ?: "",
        )
        viewModel?.onMomentaryButtonStopTapped(remoteMomentaryButton)
    }

    override fun onShadeSliderMoved(remoteShadeSlider: RemoteShadeSlider, value: Int) {
        AnalyticsHelper.logActionSliderTapped(
            action = remoteShadeSlider.action,
            argument = value
        )
        viewModel?.onShadeSliderMoved(remoteShadeSlider, value)
    }

    override fun onSliderMoved(remoteSlider: RemoteSlider, value: Int) {
        AnalyticsHelper.logActionSliderTapped(
            action = remoteSlider.action,
            argument = value
        )
        viewModel?.onSliderMoved(remoteSlider, value)
    }

    override fun onRangeSliderMoved(remoteRangeSlider: RemoteRangeSlider, values: List<Int>) {
        AnalyticsHelper.logActionSliderTapped(
            action = remoteRangeSlider.action,
            argument = values
        )
        viewModel?.onRangeSliderMoved(remoteRangeSlider, values)
    }

    override fun onColorPickerChanged(remoteColorPicker: RemoteColorPicker, hsv: HSV) {
        AnalyticsHelper.logActionColorPickerTapped(
            action = remoteColorPicker.action,
            argument = hsv,
        )
        viewModel?.onColorPickerChanged(remoteColorPicker, hsv)
    }

    override fun onStateChipButtonTapped(remoteState: RemoteState) {
        // Dismiss the dialog if one is already showing
        dialog?.dismiss()

        // Any open dialog is dismissed first, so only one stays on screen. The builder can return
        // null, and then dialog is left null.
        dialog = (MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .buildLightCommandsDialog(this, this, remoteState)
            ?.show())
    }

    // endregion
}
