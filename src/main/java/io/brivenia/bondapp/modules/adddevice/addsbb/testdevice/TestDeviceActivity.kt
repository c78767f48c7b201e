/*
 * Runs the device-test step of the add-device flow. onCreate gets a TestDeviceViewModel, reusing
 * the flow's shared one when it exists, registers observers and then passes the launch intent to
 * it. From then on, the activity mirrors the view model's LiveData into buttons, texts, a snackbar
 * and dialogs, and sends every tap back as a view-model call, most of them logged to
 * AnalyticsHelper first. In firefly mode, the fixed action buttons are hidden and a flexbox list
 * of remote controls takes their place, with this activity as that list's click listener.
 */
package io.brivenia.bondapp.modules.adddevice.addsbb.testdevice

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityTestDeviceBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceViewModel
import io.brivenia.bondapp.modules.base.BaseViewModel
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
import io.brivenia.bondapp.shared.RemoteHelper
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.adjustScrollableViewHeight
import io.brivenia.bondapp.shared.extensions.bannerResource
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondapp.shared.pokos.HSV
import io.brivenia.bondcommons.extensions.invisible
import io.brivenia.bondcommons.extensions.visible
import kotlin.LazyThreadSafetyMode
import brivenia.io.bondcommons.dataclasses.DeviceActionType

class TestDeviceActivity : AddDeviceActivity(Screens.SBB_TEST_DEVICE), RemoteControlsClickListener {

    companion object {

        /**
         * The flow data travels as a JSON string. The AP-connection flag is added only when it is
         * non-null, so a reader can tell "not given" apart from false.
         */
        fun buildIntent(context: Context, flowData: DeviceAddFlowData, requiresAPConnection: Boolean?): Intent {
            val intent = Intent(context, TestDeviceActivity::class.java)
            intent.putExtra("device_add_flow_data", flowData.toJsonString())
            requiresAPConnection?.let {
                intent.putExtra("requires_ap_connection", it)
            }
            return intent
        }
    }

    /**
     * Inflated on first access. NONE skips synchronization, so the binding must only be touched
     * from the UI thread.
     */
    private val binding: ActivityTestDeviceBinding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityTestDeviceBinding.inflate(layoutInflater)
    }
    /**
     * Set once in onCreate. Every use goes through a safe call, so a callback that arrives before
     * then does nothing.
     */
    private var viewModel: TestDeviceViewModel? = null

    /**
     * Kept so that a new error can dismiss the snackbar still showing from the previous one.
     */
    private var snackbar: Snackbar? = null
    /**
     * Held apart from the shared dialog so that a false disconnect-required state can dismiss
     * exactly this alert.
     */
    private var disconnectDialog: AlertDialog? = null
    /**
     * Created eagerly with this activity as both context and listener, but only attached to a
     * RecyclerView in firefly mode.
     */
    private val fireflyAdapter = RemoteControlsAdapter(this, this)

    /**
     * Fixed light toggle used by lightButton outside firefly mode. The feedback expression and
     * activated color are handed to the button through setup.
     */
    private val lightControl = RemoteButton.fromAction(DeviceActionType.TOGGLE_LIGHT.value).apply {
        iconName = "light_color"
        feedback = "state.light==1"
        activatedColorResource = R.color.marigold
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setFullScreen()
        setContentView(binding.root)
        // Reuse the add-device flow's view model when one exists, otherwise create and register it
        val model: BaseViewModel
        // The check compares classes, so its outcome is fixed for this pair of types. If
        // TestDeviceViewModel did not extend AddDeviceViewModel, only baseViewModel would be set
        // and no flow-wide setup would run.
        if (AddDeviceViewModel::class.java.isAssignableFrom(TestDeviceViewModel::class.java)) {
            val addViewModel = addBaseViewModel
            if (addViewModel != null) {
                // The cast requires that the shared add-device view model is a
                // TestDeviceViewModel. Any other subclass would throw here.
                model = addViewModel as TestDeviceViewModel
            } else {
                model = ViewModelProvider(this).get(TestDeviceViewModel::class.java)
                baseViewModel = model
                (model as? AddDeviceViewModel)?.let {
                    addBaseViewModel = it
                    // Only a freshly created model gets the flow-level setup. A reused one keeps
                    // the state it already has.
                    addBaseViewModel?.baseSetupWithIntent(intent)
                }
            }
        } else {
            model = ViewModelProvider(this).get(TestDeviceViewModel::class.java)
            baseViewModel = model
        }
        viewModel = model as TestDeviceViewModel
        setupView()
        registerObservers()
        // Runs after the observers exist. The firefly checks below come after it, so they see
        // whatever state this call sets.
        viewModel?.setupWithIntent(intent)
        if (viewModel?.isFireflyMode() == true) {
            // Falls back to the change-light-mode title when the view model supplies no resource.
            binding.getHelpButton.setText(viewModel?.getNotWorkingButtonTitleRes() ?: R.string.firefly_test_change_light_mode)
            binding.subtitleTextView.setText(R.string.firefly_test_device_subtitle)
            // Hides the fixed light and power controls. setupFireflyRecycler then provides the
            // controls instead.
            binding.actionButtonLayout.visibility = View.GONE
            setupFireflyRecycler()
        }
    }

    override fun onResume() {
        super.onResume()
        // Called on every resume, not just once in onCreate, so observing restarts each time the
        // screen returns to the foreground.
        viewModel?.startObserving()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.test_device_menu, menu)
        if (viewModel?.isFireflyMode() == true) {
            // Firefly mode offers no skip. With a null menu, nothing is inflated or hidden.
            menu?.findItem(R.id.skip)?.setVisible(false)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.skip -> {
                AnalyticsHelper.logSkipTestDeviceTapped()
                viewModel?.onSkipTapped(this)
                true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        title = getString(R.string.test_device_title)
        adjustScrollableViewHeight(binding.appBar, binding.scrollView)

        // Setup must come before the click listener, because the listener reads remoteButton back
        // from the view.
        binding.lightButton.setup(lightControl)
        binding.lightButton.setOnClickListener {
            binding.lightButton.remoteButton?.let { button ->
                button.action?.let { action ->
                    AnalyticsHelper.logToggleTapped(action)
                }
                viewModel?.onButtonClicked(button)
            }
        }
        binding.noLightsButton.setOnClickListener {
            showNoLightsDialog()
        }
        binding.powerButton.setOnClickListener {
            // remoteButton stays null until testDeviceStateLiveData supplies a power button, so
            // taps before that are ignored.
            binding.powerButton.remoteButton?.let { button ->
                button.action?.let { action ->
                    AnalyticsHelper.logToggleTapped(action)
                }
                viewModel?.onButtonClicked(button)
            }
        }
        binding.positiveFeedbackButton.setOnClickListener {
            AnalyticsHelper.logItWorksTapped()
            viewModel?.showNextStep(this)
        }
        binding.getHelpButton.setOnClickListener {
            // Pixel mode is checked first, so a device that is both pixel and firefly takes the
            // pixel-colors path. Only the plain case logs get-help analytics.
            when {
                viewModel?.isFireflyPixelMode() == true -> viewModel?.onPixelColorsDontMatchTapped(this)
                viewModel?.isFireflyMode() == true -> viewModel?.onChangeLightModeTapped(this)
                else -> {
                    AnalyticsHelper.logGetHelpTapped()
                    viewModel?.getHelpTapped()
                }
            }
        }
    }

    override fun registerObservers() {
        super.registerObservers()
        viewModel?.brandAssetsProfileLiveData?.observe(this) { brandAssetsProfile ->
            binding.deviceImageView.setImageResource(brandAssetsProfile.bannerResource)
        }
        // The same state map refreshes both fixed buttons, each from its own control definition.
        viewModel?.deviceStateLiveData?.observe(this) { state: HashMap<String, Any> ->
            binding.lightButton.refreshState(state)
            binding.powerButton.refreshState(state)
        }
        viewModel?.showFeedbackButtonsStateLiveData?.observe(this) { showState ->
            binding.feedBackButtonsLayout.run {
                // Invisible rather than gone keeps the layout space reserved. A null state counts
                // as hidden.
                if (showState == true) this.visible() else this.invisible()
            }
        }
        viewModel?.fireflyRemoteControlsLiveData?.observe(this) { cells ->
            val data = cells ?: emptyList()
            // Sections are used only when the list has no slider. A null list is treated as empty
            // and hides the recycler.
            fireflyAdapter.withSections = !RemoteHelper.hasAnySlider(data)
            fireflyAdapter.items = data
            binding.fireflyActionRecyclerView.visibility =
                if (data.isNotEmpty()) View.VISIBLE else View.GONE
        }
        viewModel?.errorLiveData?.observe(this) { errorMessage ->
            snackbar?.dismiss()
            // The previous snackbar was dismissed just above, so only the latest error is on
            // screen.
            snackbar = Snackbar.make(binding.rootView, errorMessage, Snackbar.LENGTH_LONG)
            snackbar?.show()
        }
        viewModel?.showDisconnectRequiredLiveData?.observe(this) { showState ->
            if (showState) {
                showDisconnectRequiredAlert()
            } else {
                // A false state closes the alert. If it was never shown, the safe call does
                // nothing.
                disconnectDialog?.dismiss()
            }
        }
        viewModel?.testDeviceStateLiveData?.observe(this) { state ->
            binding.run {
                subtitleTextView.text = getString(state.subtitleRes)
                lightButton.visibility = if (state.shouldShowLight) View.VISIBLE else View.GONE
                textViewLight.visibility = if (state.shouldShowLight) View.VISIBLE else View.GONE
                // The power button and its label are set up and shown only when a button is
                // provided. A null value leaves their visibility as it was. The label falls back
                // to the toggle-power string when the button has no name.
                state.powerButton?.let { powerButton ->
                    this.powerButton.setup(powerButton)
                    textViewFan.text = powerButton.name ?: getString(R.string.toggle_power)
                    this.powerButton.visible()
                    textViewFan.visible()
                }
                noLightsButton.visibility = if (state.shouldShowNoLights) View.VISIBLE else View.GONE
                // The hint is shown whenever a resource arrives, and this observer never hides it
                // again.
                state.hintRes?.let {
                    binding.hintTextView.text = getString(it)
                    binding.hintTextView.visible()
                }
                positiveFeedbackButton.text = getString(state.positiveButtonRes)
            }
        }
    }

    private fun showDisconnectRequiredAlert() {
        // Closes whatever dialog is open so that only one alert shows at a time. The new alert is
        // stored both as disconnectDialog and as dialog, so either path can dismiss it.
        dialog?.dismiss()
        disconnectDialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(R.string.exit_setup)
            .setMessage(R.string.get_help_disconnect_required_message)
            .setPositiveButton(R.string.yes) { dialog, _ ->
                AnalyticsHelper.logExitSetupToZendeskConfirmTapped()
                dialog.dismiss()
                // Hands the confirmed exit to the view model, with this activity as the context
                // for whatever it starts.
                viewModel?.confirmGetHelpTapped(this)
            }
            .setNegativeButton(R.string.no) { dialog, _ ->
                AnalyticsHelper.logExitSetupToZendeskCancelTapped()
                dialog.dismiss()
            }
            .show()
        dialog = disconnectDialog
    }

    private fun showNoLightsDialog() {
        dialog?.dismiss()
        // The negative button disables the light through the view model. The neutral button only
        // logs the cancel and closes the dialog.
        dialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(R.string.no_lights_dialog_title)
            .setMessage(R.string.no_lights_dialog_message)
            .setNegativeButton(R.string.yes_disable_light) { dialog, _ ->
                AnalyticsHelper.logDisableLightConfirmTapped()
                dialog.dismiss()
                viewModel?.confirmRemoveLightTapped()
            }
            .setNeutralButton(R.string.no_keep_light) { dialog, _ ->
                AnalyticsHelper.logDisableLightCancelTapped()
                dialog.dismiss()
            }
            .show()
    }

    private fun setupFireflyRecycler() {
        binding.fireflyActionRecyclerView.adapter = fireflyAdapter
        // Row-direction flexbox wraps the remote controls onto new lines as the width fills.
        binding.fireflyActionRecyclerView.layoutManager = FlexboxLayoutManager(this, FlexDirection.ROW)
        binding.fireflyActionRecyclerView.addItemDecoration(RemoteControlsItemDecoration(this))
    }

    override fun onButtonTapped(remoteButton: RemoteButton) {
        // A null action or argument is logged as an empty string, so analytics always receives two
        // strings.
        AnalyticsHelper.logActionButtonTapped(remoteButton.action ?: "", remoteButton.argument ?: "")
        viewModel?.onFireflyButtonTapped(remoteButton)
    }

    override fun onSliderMoved(remoteSlider: RemoteSlider, value: Int) {
        AnalyticsHelper.logActionSliderTapped(remoteSlider.action, value)
        viewModel?.onFireflySliderMoved(remoteSlider, value)
    }

    override fun onShadeSliderMoved(remoteShadeSlider: RemoteShadeSlider, value: Int) {
        AnalyticsHelper.logActionsShadeSliderTapped(remoteShadeSlider.action, value)
        viewModel?.onFireflyShadeSliderMoved(remoteShadeSlider, value)
    }

    override fun onRangeSliderMoved(remoteRangeSlider: RemoteRangeSlider, values: List<Int>) {
        AnalyticsHelper.logActionSliderTapped(remoteRangeSlider.action, values)
        viewModel?.onFireflyRangeSliderMoved(remoteRangeSlider, values)
    }

    override fun onColorPickerChanged(remoteColorPicker: RemoteColorPicker, hsv: HSV) {
        AnalyticsHelper.logActionColorPickerTapped(remoteColorPicker.action, hsv)
        viewModel?.onFireflyColorPickerChanged(remoteColorPicker, hsv)
    }

    override fun onMomentaryButtonStartTapped(remoteMomentaryButton: RemoteMomentaryButton) {
        // A start tap logs the push directive and its argument. A stop tap below logs the release
        // directive with an empty argument.
        AnalyticsHelper.logActionButtonTapped(remoteMomentaryButton.directivePush ?: "", remoteMomentaryButton.argument ?: "")
        viewModel?.onFireflyMomentaryButtonStartTapped(remoteMomentaryButton)
    }

    override fun onMomentaryButtonStopTapped(remoteMomentaryButton: RemoteMomentaryButton) {
        AnalyticsHelper.logActionButtonTapped(remoteMomentaryButton.directiveRelease, "")
        viewModel?.onFireflyMomentaryButtonStopTapped(remoteMomentaryButton)
    }

    /**
     * State-chip taps go straight to the view model without an analytics event.
     */
    override fun onStateChipButtonTapped(remoteState: RemoteState) {
        viewModel?.onFireflyStateChipTapped(remoteState)
    }
}
