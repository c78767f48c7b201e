/*
 * Runs one step of the add-device flow, where the user moves a device with hold-to-move up and
 * down buttons and then sets or clears a limit. buildIntent packs the limit type and three flags
 * into extras, and setupView reads them back before the observers are registered and before the
 * view model gets the same intent. The view model sends back the limit type with the device
 * subtype, whether reverse is available, and whether clearing is offered. The activity redraws its
 * icon, texts, buttons and options menu from these, and passes taps back as press, release,
 * reverse, set and delete calls.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgedevice.setlimits

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivitySetLimitsBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceViewModel
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.setButtonListener
import io.brivenia.bondapp.shared.helpers.IconHelper
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondcommons.extensions.showComposition
import brivenia.io.bondcommons.dataclasses.DeviceActionType
import brivenia.io.bondcommons.enums.DeviceSubtype

class SetLimitsActivity : AddDeviceActivity(Screens.SET_LIMITS) {

    /**
     * Inflated on first access, which is the setContentView call in onCreate.
     */
    private val binding by lazy(LazyThreadSafetyMode.NONE) { ActivitySetLimitsBinding.inflate(layoutInflater) }
    /**
     * Set only by a setLimitTypeLiveData emission, and the clear-limit dialog reads it, so that
     * emission must come first.
     */
    private lateinit var deviceSubtype: DeviceSubtype
    /**
     * Taken from the intent extra; if the extra is missing or of another type, the current value
     * is kept, which is null on a first create.
     */
    private var setLimitType: SetLimitType? = null

    private lateinit var viewModel: SetLimitsViewModel

    private var isSetupFlow = false

    /**
     * Copy of the view model's flag, kept so that onPrepareOptionsMenu can read it.
     */
    private var showClearLimitOption = false

    /**
     * Defaults to true; the reverse row shows only when this and the view model's availability are
     * both true.
     */
    private var showReverseButton = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        title = ""

        // Reuse the flow's shared view model when present, otherwise create one for this screen
        viewModel = if (AddDeviceViewModel::class.java.isAssignableFrom(SetLimitsViewModel::class.java)) {
            addBaseViewModel ?: let {
                baseViewModel = ViewModelProvider(this).get(SetLimitsViewModel::class.java)
                if (baseViewModel is AddDeviceViewModel) {
                    addBaseViewModel = baseViewModel as AddDeviceViewModel
                    addBaseViewModel?.baseSetupWithIntent(intent)
                }
                baseViewModel
            }
        } else {
            baseViewModel = ViewModelProvider(this).get(SetLimitsViewModel::class.java)
            baseViewModel
        } as SetLimitsViewModel
        // setupView must run before registerObservers, because the reverse observer reads
        // showReverseButton, which setupView fills in.
        setupView()
        registerObservers()
        viewModel.setupWithIntent(intent)
    }

    /**
     * Only the view model is set up again; setupView does not rerun, so setLimitType and the flags
     * keep their values from the first intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        viewModel.setupWithIntent(intent)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.set_limits_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.clear_limit) {
            AnalyticsHelper.logClearLimitTapped()
            // Only the "yes" button calls onDeleteLimitTapped; the neutral cancel button just
            // closes the dialog, which is kept in baseDialog.
            baseDialog = (
                MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
                    .setTitle(setLimitType?.clearLimitTitle(baseContext, deviceSubtype))
                    .setMessage(setLimitType?.clearLimitMessage(baseContext, deviceSubtype))
                    .setNeutralButton(R.string.cancel, null)
                    .setNegativeButton(R.string.yes_im_sure) { dialog, _ ->
                        viewModel.onDeleteLimitTapped()
                        dialog.dismiss()
                    }.show()
            )
            return true
        }
        return super.onOptionsItemSelected((item))
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Runs after invalidateOptionsMenu, so the clear item follows the latest
        // showClearLimitOption.
        menu?.findItem(R.id.clear_limit)?.isVisible = showClearLimitOption
        return super.onPrepareOptionsMenu(menu)
    }

    override fun registerObservers() {
        super.registerObservers()

        // Every emission rewrites the texts and sets the listeners again, replacing the previous
        // ones, and the set-limit tap logs the newest limit type.
        viewModel.setLimitTypeLiveData.observe(this) {
            val (setLimitType, deviceSubtype) = it
            this.deviceSubtype = deviceSubtype
            IconHelper.getInactiveLottieIcon(setLimitType.iconName)?.let { lottieComposition ->
                binding.topLottieAnimationView.showComposition(lottieComposition)
            }
            binding.titleTextView.text = setLimitType.getTitle(baseContext, deviceSubtype)
            binding.descriptionTextView.text =
                setLimitType.getDescription(baseContext, deviceSubtype)
            binding.bottomButton.text =
                setLimitType.getConfirmationText(baseContext, deviceSubtype)
            // Pressing sends RAISE_STEP and releasing calls onButtonReleased, so the device moves
            // only while the button is held.
            binding.upButton.setButtonListener(
                {
                    viewModel.onButtonPressed(DeviceActionType.RAISE_STEP)
                },
                viewModel::onButtonReleased
            )
            binding.downButton.setButtonListener(
                {
                    viewModel.onButtonPressed(DeviceActionType.LOWER_STEP)
                },
                viewModel::onButtonReleased
            )
            binding.reverseButton.setOnClickListener {
                AnalyticsHelper.logReverseDirectionTapped()
                viewModel.onReverseDirectionTapped()
            }
            binding.bottomButton.setOnClickListener {
                // The activity itself is passed to onSetLimitTapped.
                AnalyticsHelper.logSetLimitTapped(setLimitType)
                viewModel.onSetLimitTapped(this)
            }
        }

        viewModel.reverseAvailableLiveData.observe(this) {
            binding.reverseLayout.isVisible = showReverseButton && it
        }

        viewModel.showClearLimitOptionLiveData.observe(this) {
            showClearLimitOption = it
            // Forces onPrepareOptionsMenu to run again so the clear item's visibility is
            // refreshed.
            invalidateOptionsMenu()
        }
    }

    private fun setupView() {
        isSetupFlow = intent.getBooleanExtra("is_setup_flow", false)
        // Honored only in the setup flow: for example, close_flow_on_back true with is_setup_flow
        // false gives false.
        closeFlowOnBack = intent.getBooleanExtra("close_flow_on_back", false) && isSetupFlow
        // API 33 and above use the typed lookup; older versions use the untyped call with a safe
        // cast, which gives null on a type mismatch.
        setLimitType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getSerializableExtra("set_limit_type", SetLimitType::class.java)
        } else {
            intent.getSerializableExtra("set_limit_type") as? SetLimitType
        } ?: setLimitType
        showReverseButton =
            intent.getBooleanExtra("show_reverse_button", true)
        // Stays hidden until reverseAvailableLiveData reports availability.
        binding.reverseLayout.isVisible = false

        setSupportActionBar(binding.toolbar)
        showBackButton()
    }

    companion object {
        /**
         * The extra keys must match those read in setupView, and the defaults here match the
         * defaults used there; the flow data goes in as a JSON string under device_add_flow_data.
         */
        fun buildIntent(
            context: Context,
            flowData: DeviceAddFlowData,
            setLimitType: SetLimitType,
            isSetupFlow: Boolean = false,
            closeFlowOnBack: Boolean = false,
            showReverse: Boolean = true
        ): Intent {
            return Intent(context, SetLimitsActivity::class.java).apply {
                putExtra("device_add_flow_data", flowData.toJsonString())
                putExtra("set_limit_type", setLimitType)
                putExtra("is_setup_flow", isSetupFlow)
                putExtra("close_flow_on_back", closeFlowOnBack)
                putExtra("show_reverse_button", showReverse)
            }
        }
    }

}
