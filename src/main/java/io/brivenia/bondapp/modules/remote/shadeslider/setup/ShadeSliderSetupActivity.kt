/*
 * Runs a three-stage shade slider calibration screen whose flow logic lives in
 * ShadeSliderSetupViewModel. buildIntent packs the flow data and a setup-flow flag into the launch
 * intent. onCreate wires the buttons, hands that intent to the view model, then subscribes to its
 * LiveData. setViewState turns each ShadeSliderSetupState into a set of visible and enabled
 * layouts. Back presses, the skip menu item and the close confirmation all end in view model
 * calls, and the confirmation dialog is kept in baseDialog so it can be replaced or dismissed
 * later.
 */
package io.brivenia.bondapp.modules.remote.shadeslider.setup

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityShadeSliderSetupBinding
import io.brivenia.bondapp.modules.base.FlowActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.enums.ShadeSliderSetupState
import io.brivenia.bondapp.shared.extensions.adjustScrollableViewHeight
import io.brivenia.bondapp.shared.extensions.asImageLoadable
import io.brivenia.bondapp.shared.extensions.enableAllChildren
import io.brivenia.bondapp.shared.helpers.IconHelper
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondcommons.extensions.gone
import io.brivenia.bondcommons.extensions.invisible
import io.brivenia.bondcommons.extensions.showCompositionAsync
import io.brivenia.bondcommons.extensions.visible
import io.brivenia.bondcommons.helpers.ImageLoader

class ShadeSliderSetupActivity : FlowActivity(Screens.SHADE_SLIDER_SETUP) {
    private var viewModel: ShadeSliderSetupViewModel? = null
    private val binding: ActivityShadeSliderSetupBinding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityShadeSliderSetupBinding.inflate(layoutInflater)
    }
    /**
     * The false initializer is never read, because the getter reads the intent extra on every
     * access. The value is true only when the activity was started with isSetupFlow set to true.
     */
    override var showBackAsClose: Boolean = false
        get() = intent.getBooleanExtra("is_setup_flow", false)

    companion object {
        fun buildIntent(context: Context, flowData: DeviceAddFlowData, isSetupFlow: Boolean = false): Intent {
            val intent = Intent(context, ShadeSliderSetupActivity::class.java)
            // The flow data travels as a JSON string. The "is_setup_flow" key here must match the
            // key the showBackAsClose getter reads.
            intent.putExtra("device_add_flow_data", flowData.toJsonString())
            intent.putExtra("is_setup_flow", isSetupFlow)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // ViewModelProvider scopes the view model to this activity. The same instance is also
        // stored in baseViewModel for FlowActivity.
        viewModel = ViewModelProvider(this)[ShadeSliderSetupViewModel::class.java]
        baseViewModel = viewModel
        // Listeners are wired before the view model reads the intent, and observers are attached
        // last. Because LiveData delivers its current value when observed, a state set during
        // setupWithIntent still reaches setViewState.
        setupView()
        viewModel?.setupWithIntent(intent)
        registerObservers()
    }

    override fun onBackPressed() {
        // super is not called, so any navigation on back has to come from the view model.
        viewModel?.onBackPressed(this)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.skip_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The skip item is consumed here and only opens the confirmation dialog. Any other item,
        // such as the toolbar back arrow, falls through to super.
        if (item.itemId == R.id.skip) {
            AnalyticsHelper.logSkipShadeSliderSetupTapped()
            showCloseConfirmationDialog()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun showCloseConfirmationDialog() {
        // Dismissing the previous dialog first keeps the skip tap and the LiveData trigger from
        // stacking two dialogs.
        baseDialog?.dismiss()
        baseDialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(R.string.exit_calibration)
            .setMessage(R.string.exit_device_calibration_message)
            .setNegativeButton(R.string.exit) { _, _ ->
                AnalyticsHelper.logExitSetupTapped(true)
                // Only the Exit button calls into the view model. "No" just logs the choice and
                // lets the dialog close.
                viewModel?.onCloseConfirmed(this)
            }
            .setNeutralButton(R.string.no) { _, _ ->
                AnalyticsHelper.logExitSetupTapped(false)
            }
            .show()
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        adjustScrollableViewHeight(binding.appBar, binding.scrollView)
        // Set up click listeners
        binding.continueButton.setOnClickListener {
            viewModel?.onStep1ContinueClicked()
        }
        binding.setManuallyButton.setOnClickListener {
            viewModel?.onSetManuallyClicked(this)
        }
        binding.actionButton.setOnClickListener {
            viewModel?.onActionButtonTapped()
        }
        binding.stopTimerButton.setOnClickListener {
            viewModel?.onStopTimerTapped(this)
        }
    }

    override fun registerObservers() {
        super.registerObservers()
        // Every state change redraws the whole screen, because each branch of setViewState sets
        // every layout it touches.
        viewModel?.sliderSetupStateLiveData?.observe(this) { setupState ->
            setViewState(setupState)
        }
        viewModel?.commandLoadingLiveData?.observe(this) { commandLoading ->
            binding.progressBar.isIndeterminate = commandLoading
        }
        viewModel?.timerValueLiveData?.observe(this) { timerValue ->
            binding.centerTextView.text = String.format("%.1f s", timerValue.toFloat() / 1000)
        }
        viewModel?.deviceAssetsProfileLiveData?.observe(this) { deviceAssetProfile ->
            ImageLoader.loadImage(
                binding.deviceImageView,
                deviceAssetProfile.images?.banner?.asImageLoadable(),
                R.drawable.banner_device_placeholder
            )
        }
        viewModel?.showCloseConfirmationLiveData?.observe(this) { showConfirmation ->
            if (showConfirmation) {
                showCloseConfirmationDialog()
            } else {
                // A false value closes whatever baseDialog holds, including a dialog opened from
                // the skip item.
                baseDialog?.dismiss()
            }
        }
    }

    private fun setViewState(setupState: ShadeSliderSetupState) {
        when (setupState) {
            ShadeSliderSetupState.PREPARE -> {
                binding.instructionsStep1Layout.visible()
                // Hidden step layouts use invisible, while centerTextView uses gone until the
                // OPENING state.
                binding.instructionsStep2Layout.invisible()
                binding.instructionsStep3Layout.invisible()
                binding.centerLottieImageView.apply {
                    visible()
                    showCompositionAsync(IconHelper.fetchLottieIconComposition("close_shades", false))
                }
                binding.actionTextView.apply {
                    visible()
                    setText(R.string.action_close)
                }
                binding.centerTextView.gone()
                binding.buttonsStep1Layout.apply {
                    visible()
                    // Each button group is shown and enabled together, or hidden and disabled
                    // together.
                    enableAllChildren(true)
                }
                binding.buttonsStep3Layout.apply {
                    invisible()
                    enableAllChildren(false)
                }
            }

            // Both button groups are disabled in this state, so the screen offers no button to
            // continue. Leaving this state depends on the view model.
            ShadeSliderSetupState.OPEN_INSTRUCTIONS -> {
                binding.instructionsStep1Layout.invisible()
                binding.instructionsStep2Layout.visible()
                binding.instructionsStep3Layout.invisible()
                binding.centerLottieImageView.apply {
                    visible()
                    showCompositionAsync(IconHelper.fetchLottieIconComposition("open_shades", false))
                }
                binding.actionTextView.apply {
                    visible()
                    setText(R.string.action_open)
                }
                binding.centerTextView.gone()
                binding.buttonsStep1Layout.apply {
                    invisible()
                    enableAllChildren(false)
                }
                binding.buttonsStep3Layout.apply {
                    invisible()
                    enableAllChildren(false)
                }
            }

            ShadeSliderSetupState.OPENING -> {
                binding.instructionsStep1Layout.invisible()
                binding.instructionsStep2Layout.invisible()
                binding.instructionsStep3Layout.visible()
                binding.centerLottieImageView.gone()
                binding.actionTextView.invisible()
                // centerTextView becomes visible only in this state, and it shows the text set by
                // the timer observer.
                binding.centerTextView.visible()
                binding.buttonsStep1Layout.apply {
                    invisible()
                    enableAllChildren(false)
                }
                binding.buttonsStep3Layout.apply {
                    visible()
                    enableAllChildren(true)
                }
            }
        }
    }
}
