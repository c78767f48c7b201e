/*
 * Runs the device-test step of the add-device flow, where the user taps a light toggle and a power
 * button to check that the device responds. Taps are logged to analytics and forwarded to the view
 * model. LiveData observers then update the banner image, button states, feedback-button
 * visibility, error snackbars and the disconnect dialog. The view model must be created and
 * assigned to baseViewModel before observers are registered. Observers must be registered before
 * setupWithIntent runs, and startObserving runs on every resume. Both dialogs share the dialog
 * field, so opening one closes whichever is showing.
 */
package io.brivenia.bondapp.modules.adddevice.addpbb.testdevice

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityTestDeviceBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteButton
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.adjustScrollableViewHeight
import io.brivenia.bondcommons.pokos.EmbeddedBrandAssetsProfile
import io.brivenia.bondapp.shared.extensions.bannerResource
import io.brivenia.bondcommons.extensions.invisible
import io.brivenia.bondcommons.extensions.visible
import kotlin.LazyThreadSafetyMode
import brivenia.io.bondcommons.dataclasses.DeviceActionType

class TestDeviceActivity : AddDeviceActivity(Screens.PBB_TEST_DEVICE) {

  /**
   * The binding is inflated on first access, which is setContentView. It is used only on the UI
   * thread, so it needs no locking.
   */
  private val binding by lazy(LazyThreadSafetyMode.NONE) { ActivityTestDeviceBinding.inflate(layoutInflater) }
  /**
   * This is null until onCreate assigns it, and every use goes through a safe call, so any earlier
   * call does nothing.
   */
  private var viewModel: TestDeviceViewModel? = null
  /**
   * Light button config built from the toggle-light action. The icon, feedback string and
   * activated colour are handed to the light button by setup.
   */
  private val lightControl: RemoteButton =
    RemoteButton.fromAction(DeviceActionType.TOGGLE_LIGHT.value).apply {
      iconName = "light_color"
      feedback = "state.light==1"
      activatedColorResource = R.color.marigold
    }

  /**
   * Holding the last snackbar lets a new error dismiss it instead of stacking a second one.
   */
  private var snackbar: Snackbar? = null
  /**
   * Kept apart from dialog so that a false value can close only this alert and leave the no-lights
   * dialog open.
   */
  private var disconnectDialog: AlertDialog? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setFullScreen()

    setContentView(binding.root)

    // Sharing the instance with baseViewModel gives super.registerObservers the same view model.
    // This must happen before registerObservers is called.
    viewModel = ViewModelProvider(this).get(TestDeviceViewModel::class.java)
      .also {
        baseViewModel = it
      }

    setupView()
    registerObservers()

    // Called after the observers exist, so any values posted while the intent is read reach the
    // views.
    viewModel?.setupWithIntent(this.intent)
  }

  override fun onResume() {
    super.onResume()
    viewModel?.startObserving()
  }

  // region Setup

  private fun setupView() {
    setSupportActionBar(binding.toolbar)
    showBackButton()
    title = getString(R.string.test_device_title)
    adjustScrollableViewHeight(binding.appBar, binding.scrollView)

    // Setup must come before a tap, because the click handler reads remoteButton back from the
    // view.
    binding.lightButton.setup(lightControl)

    binding.lightButton.setOnClickListener {
      // If remoteButton is null, the tap is ignored. If only its action is null, analytics is
      // skipped but the tap is still forwarded.
      binding.lightButton.remoteButton?.let {
        it.action?.let { action -> AnalyticsHelper.logToggleTapped(action) }
        viewModel?.onButtonClicked(it)
      }
    }
    binding.noLightsButton.setOnClickListener { showNoLightsDialog() }
    binding.powerButton.setOnClickListener {
      binding.powerButton.remoteButton?.let {
        it.action?.let { action -> AnalyticsHelper.logToggleTapped(action) }
        viewModel?.onButtonClicked(it)
      }
    }
    binding.positiveFeedbackButton.setOnClickListener {
      AnalyticsHelper.logItWorksTapped()
      viewModel?.showNextStep(this)
    }
    binding.getHelpButton.setOnClickListener {
      AnalyticsHelper.logGetHelpTapped()
      viewModel?.getHelpTapped()
    }
  }

  override fun registerObservers() {
    super.registerObservers()

    viewModel?.brandAssetsProfileLiveData?.observe(this) {
      binding.deviceImageView.setImageResource(it.bannerResource)
    }

    viewModel?.deviceStateLiveData?.observe(this) {
      binding.lightButton.refreshState(it)
      binding.powerButton.refreshState(it)
    }

    viewModel?.showFeedbackButtonsStateLiveData?.observe(this) {
      // A null value counts as false. invisible() keeps the layout space, so the content below
      // does not shift.
      if (it == true) {
        binding.feedBackButtonsLayout.visible()
      } else {
        binding.feedBackButtonsLayout.invisible()
      }
    }

    viewModel?.errorLiveData?.observe(this) { msg ->
      snackbar?.dismiss()
      snackbar = Snackbar.make(binding.rootView, msg, Snackbar.LENGTH_LONG)
      snackbar?.show()
    }

    viewModel?.showDisconnectRequiredLiveData?.observe(this) {
      if (it) {
        showDisconnectRequiredAlert()
      } else {
        disconnectDialog?.dismiss()
      }
    }

    viewModel?.shouldShowLightLiveData?.observe(this) {
      // GONE removes both the button and its label from the layout, not just hides them.
      val action = if (it) View.VISIBLE else View.GONE
      binding.lightButton.visibility = action
      binding.textViewLight.visibility = action
    }

    viewModel?.powerButtonLiveData?.observe(this) { powerButton ->
      binding.powerButton.setup(powerButton)
      // Falls back to the generic toggle-power label when the button has no name.
      binding.textViewFan.text = powerButton.name ?: getString(R.string.toggle_power)
      binding.powerButton.visible()
      binding.textViewFan.visible()
    }

    viewModel?.shouldShowNoLightsLiveData?.observe(this) {
      binding.noLightsButton.visibility = if (it) View.VISIBLE else View.GONE
    }
  }

  // endregion

  // region View

  private fun showDisconnectRequiredAlert() {
    // Closes any other open dialog first so that only one is showing.
    dialog?.dismiss()
    disconnectDialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
      .setTitle(R.string.exit_setup)
      .setMessage(R.string.get_help_disconnect_required_message)
      .setPositiveButton(R.string.yes) { dialog, _ ->
        AnalyticsHelper.logExitSetupToZendeskConfirmTapped()
        dialog.dismiss()
        viewModel?.confirmGetHelpTapped(this)
      }
      .setNegativeButton(R.string.no) { dialog, _ ->
        AnalyticsHelper.logExitSetupToZendeskCancelTapped()
        dialog.dismiss()
      }
      .show()
    // Also stored in dialog, so the next call to either show method dismisses it.
    dialog = disconnectDialog
  }

  private fun showNoLightsDialog() {
    dialog?.dismiss()
    // Stored only in dialog, so a false from showDisconnectRequiredLiveData leaves this dialog
    // open.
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

  // endregion

  companion object {
        /**
         * A null brand profile or a null AP-connection flag adds no extra at all, so the receiver
         * sees the key as absent rather than null.
         */
        fun buildIntent(
          context: Context,
          bondID: String,
          brandAssetsProfile: EmbeddedBrandAssetsProfile?,
          requiresAPConnection: Boolean?,
        ): Intent =
        Intent(context, TestDeviceActivity::class.java)
          .apply {
            putExtra("bond_id", bondID)
            brandAssetsProfile?.let { putExtra("embedded_brand_assets_profile", it)  }
            requiresAPConnection?.let { putExtra("requires_ap_connection", it) }
          }
    }
}
