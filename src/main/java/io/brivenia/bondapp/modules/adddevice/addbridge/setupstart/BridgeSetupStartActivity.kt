/*
 * Shows the first step of adding a bridge-type device. It hands the launching intent to
 * BridgeSetupStartViewModel, then rebuilds its title, image, text and animation whenever the view
 * model publishes an AddDeviceType. The next and help buttons log an analytics event, then
 * delegate to the view model, which opens the search screen or a help article. onCreate must set
 * the view model before setupView and registerObservers, since both reach it through a nullable
 * field.
 */
package io.brivenia.bondapp.modules.adddevice.addbridge.setupstart

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.view.isVisible
import io.brivenia.bondapp.databinding.ActivityBridgeSetupStartBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.AddDeviceType
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.adjustScrollableViewHeight
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData

class BridgeSetupStartActivity : AddDeviceActivity(Screens.BRIDGE_SETUP_START) {

    companion object {
        fun buildIntent(
            context: Context,
            addFlowData: DeviceAddFlowData,
            showBackAsClose: Boolean = false
        ): Intent = AddDeviceActivity.buildIntent(
            context,
            BridgeSetupStartActivity::class.java,
            addFlowData,
            showBackAsClose
        )
    }

    private var viewModel: BridgeSetupStartViewModel? = null

    override var shouldShowExitConfirmation = false

    private val binding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityBridgeSetupStartBinding.inflate(layoutInflater)
    }

    //region Overridden methods

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(binding.root)
        viewModel = getViewModel<BridgeSetupStartViewModel>()
        viewModel?.setupWithIntent(intent)
        setupView()
        registerObservers()
    }

    override fun registerObservers() {
        super.registerObservers()
        // The device type is already set by setupWithIntent before this observer exists, but
        // LiveData sends its latest value to a new observer once the activity is started, so the
        // UI still gets it.
        viewModel?.addDeviceTypeLiveData?.observe(this) { setupDeviceTypeUI(it) }
    }

    //endregion

    //region Private class methods

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()

        adjustScrollableViewHeight(binding.appBar, binding.scrollView)
        binding.nextButton.setOnClickListener {
            AnalyticsHelper.logContinueTapped()
            viewModel?.startNextStep(this)
        }
        binding.helpButton.setOnClickListener {
            AnalyticsHelper.logNotFlashingTapped()
            viewModel?.onHelpRequested(this)
        }
    }

    private fun setupDeviceTypeUI(deviceType: AddDeviceType) {
        setTitle(getString(deviceType.setupTitleRes))
        binding.deviceImageView.setImageResource(deviceType.setupBannerImage)
        binding.bodyTextView.setText(deviceType.setupMessageRes)
        // Only one of the two Lottie views is left visible: TRANSFORMER uses the transformer view
        // and every other type uses the bridge view.
        val animationView = if (deviceType == AddDeviceType.TRANSFORMER) {
            binding.transformerLottieView.isVisible = true
            binding.bridgeLottieView.isVisible = false
            binding.transformerLottieView
        } else {
            binding.bridgeLottieView.isVisible = true
            binding.transformerLottieView.isVisible = false
            binding.bridgeLottieView
        }
        // When the type has no animation, the chosen view keeps whatever animation it already had.
        deviceType.setupLottieAnimation?.let { animationView.setAnimation(it) }
    }

    //endregion
}
