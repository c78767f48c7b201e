/*
 * Shows the progress of commissioning a fixture. View model LiveData set a title for each state, a
 * timer text and a device banner image. The screen then opens the remote command test screen on
 * success, or the setup error screen on timeout or error. Back presses are ignored until an error
 * screen has been opened. Two flags are saved across recreation so that each navigation runs only
 * once, even when LiveData hands its last value to new observers.
 */
package io.brivenia.bondapp.modules.adddevice.addtransformer.commissioning

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityFixtureCommissioningBinding
import io.brivenia.bondapp.modules.adddevice.addbridgedevice.testremotecommands.BridgeDeviceTestRemoteCommandsActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.setuperror.SetupErrorActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.setuperror.SetupErrorType
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.adjustScrollableViewHeight
import io.brivenia.bondapp.shared.extensions.asImageLoadable
import io.brivenia.bondapp.shared.extensions.bannerImageResource
import io.brivenia.bondapp.shared.extensions.setAndPlayAnimation
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondcommons.helpers.ImageLoader

class FixtureCommissioningActivity : AddDeviceActivity(Screens.FIXTURE_COMMISSIONING) {

    /**
     * Unsynchronized lazy: the binding is first used in onCreate and then from LiveData observers,
     * all on the main thread.
     */
    private val binding: ActivityFixtureCommissioningBinding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityFixtureCommissioningBinding.inflate(layoutInflater)
    }

    companion object {
        private const val STATE_HAS_NAVIGATED_TO_SUCCESS = "has_navigated_to_success"
        private const val STATE_HAS_NAVIGATED_TO_ERROR = "has_navigated_to_error"

        fun buildIntent(context: Context, flowData: DeviceAddFlowData): Intent {
            return buildIntent(context, FixtureCommissioningActivity::class.java, flowData, false)
        }
    }

    private var viewModel: FixtureCommissioningViewModel? = null
    private var hasNavigatedToError = false
    private var hasNavigatedToSuccess = false

    /**
     * This callback starts enabled, so back does nothing. showErrorScreen disables it so that back
     * works normally once the error screen has been shown.
     */
    private val blockBackCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            // Back is ignored while commissioning runs
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // The flags are restored before the observers register. LiveData replays its latest value
        // on observe, so without the restored flags a recreated activity would launch the success
        // or error screen again.
        hasNavigatedToSuccess = savedInstanceState?.getBoolean(STATE_HAS_NAVIGATED_TO_SUCCESS) ?: false
        hasNavigatedToError = savedInstanceState?.getBoolean(STATE_HAS_NAVIGATED_TO_ERROR) ?: false

        onBackPressedDispatcher.addCallback(this, blockBackCallback)
        // After recreation following an error, back stays usable instead of being blocked.
        blockBackCallback.isEnabled = !hasNavigatedToError

        viewModel = getViewModel()
        setupView()
        registerObservers()
        // The view model is set up from the intent only when stateLiveData has no value yet, so a
        // view model that already holds a state is not started over.
        if (viewModel?.stateLiveData?.value == null) {
            viewModel?.setupWithIntent(intent)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(STATE_HAS_NAVIGATED_TO_SUCCESS, hasNavigatedToSuccess)
        outState.putBoolean(STATE_HAS_NAVIGATED_TO_ERROR, hasNavigatedToError)
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        adjustScrollableViewHeight(binding.appBar, binding.scrollView)
        setTitle(getString(R.string.add_a_new_device))
        binding.loadingAnimationView.setAndPlayAnimation("bondCircleLoading")
    }

    override fun registerObservers() {
        super.registerObservers()

        viewModel?.deviceTypeLiveData?.observe(this) { deviceType ->
            binding.deviceImageView.setImageResource(deviceType.bannerImageResource)
        }

        // When the profile has a banner URL, it is loaded into the same image view, with
        // banner_device_placeholder shown in the meantime.
        viewModel?.deviceAssetsProfileLiveData?.observe(this) { profile ->
            profile.images?.banner?.asImageLoadable()?.let { url ->
                ImageLoader.loadImage(binding.deviceImageView, url, R.drawable.banner_device_placeholder)
            }
        }

        // Setup, Identifying and Creating only change the title. Timeout and Error both open the
        // error screen with different error types, and Error also passes its message.
        viewModel?.stateLiveData?.observe(this) { state ->
            when (state) {
                is FixtureCommissioningState.Setup -> {
                    binding.titleTextView.setText(getString(R.string.commission_waiting_identification))
                }
                is FixtureCommissioningState.Identifying -> {
                    binding.titleTextView.setText(getString(R.string.commission_identifying))
                }
                is FixtureCommissioningState.Creating -> {
                    binding.titleTextView.setText(getString(R.string.commission_finishing))
                }
                is FixtureCommissioningState.Success -> {
                    // Navigation handled via successNavigationLiveData
                }
                is FixtureCommissioningState.Timeout -> {
                    showErrorScreen(SetupErrorType.COMMISSION_TIMEOUT)
                }
                is FixtureCommissioningState.Error -> {
                    showErrorScreen(SetupErrorType.COMMISSION_ERROR, state.errorMsg)
                }
            }
        }

        viewModel?.timerTextLiveData?.observe(this) { timerText ->
            binding.timerTextView.setText(timerText)
        }

        // The flag stops a second launch when the observer receives flowData again, for example
        // after recreation.
        viewModel?.successNavigationLiveData?.observe(this) { flowData ->
            if (hasNavigatedToSuccess) return@observe
            hasNavigatedToSuccess = true
            val intent = BridgeDeviceTestRemoteCommandsActivity.buildIntent(this, flowData, true)
            startActivityForResult(intent, 0)
        }
    }

    private fun showErrorScreen(errorType: SetupErrorType, customErrorMessage: String? = null) {
        // Without this guard, a Timeout followed by an Error, or a replayed state, would open a
        // second error screen.
        if (hasNavigatedToError) return
        hasNavigatedToError = true
        blockBackCallback.isEnabled = false

        // The error screen gets this screen's failure identifier and the state's message, which is
        // null for a timeout.
        viewModel?.flowData?.let { flowData ->
            val intent = SetupErrorActivity.buildIntent(
                this,
                flowData,
                errorType,
                false,
                customErrorMessage,
                Screens.FIXTURE_COMMISSIONING_FAILURE
            )
            startActivityForResult(intent, 0)
        }
    }
}
