/*
 * Shows the error screen for a device-add or change-network flow. onCreate sets the default
 * result, lets an intent extra override the analytics screen, and hands the intent to
 * SetupErrorViewModel. It then observes the view model's state. Each SetupErrorState first sets
 * the banner image, or for commissioning errors a fixed toolbar with red tinting, and then the
 * title and body text. buildIntent writes the extras that onCreate, setupView and
 * setupErrorMessage read back.
 */
package io.brivenia.bondapp.modules.adddevice.addcommons.setuperror

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivitySetupErrorBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.adjustScrollableViewHeight
import io.brivenia.bondapp.shared.extensions.asImageLoadable
import io.brivenia.bondapp.shared.extensions.bannerImageResource
import io.brivenia.bondapp.shared.extensions.bannerResource
import io.brivenia.bondapp.shared.extensions.defaultName
import io.brivenia.bondapp.shared.extensions.setupErrorSubtitle
import io.brivenia.bondapp.shared.extensions.setupErrorTitle
import io.brivenia.bondapp.shared.extensions.setupFlowBannerRes
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondcommons.extensions.gone
import io.brivenia.bondcommons.extensions.visible
import io.brivenia.bondcommons.helpers.ImageLoader
import io.brivenia.bondcommons.pokos.EmbeddedBrandAssetsProfile
import brivenia.io.bondcommons.enums.SidekickType
import io.brivenia.bondapp.shared.constants.ResultCodes

class SetupErrorActivity : BaseActivity(Screens.SETUP_ERROR) {

    /**
     * Inflated on first access, which is the setContentView call in onCreate; it is only touched
     * from the main thread, so no locking is used.
     */
    private val binding: ActivitySetupErrorBinding by lazy(LazyThreadSafetyMode.NONE) {
        ActivitySetupErrorBinding.inflate(layoutInflater)
    }

    /**
     * Null until onCreate assigns it; every call goes through ?. so nothing runs before then.
     */
    private var viewModel: SetupErrorViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        // Set first so that leaving the screen any way reports CLOSE_FLOW to the caller unless a
        // later setResult replaces it.
        setResult(ResultCodes.CLOSE_FLOW)

        // The stored enum name is matched back to a Screens entry; an unknown or missing name
        // leaves the constructor's SETUP_ERROR screen in place.
        intent.getStringExtra(ANALYTICS_SCREEN_KEY)?.let { screenName ->
            screen = Screens.entries.firstOrNull { it.name == screenName }
        }

        AnalyticsHelper.currentScreen = analyticsName

        // The same instance is also handed to BaseActivity through baseViewModel.
        viewModel = ViewModelProvider(this)[SetupErrorViewModel::class.java].also { baseViewModel = it }
        viewModel?.setupWithIntent(intent)

        // LiveData delivers values only once the activity is started, so setupView below always
        // runs before the first state is rendered. setupCommissionError can therefore replace the
        // toolbar chosen there.
        registerObservers()

        setupView()
    }

    fun setupView() {
        val isChangeWifi = intent.getBooleanExtra(IS_CHANGE_WIFI_KEY, false)

        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

        // The title is cleared for normal setup and shows the change-network text only in that
        // flow.
        title = if (isChangeWifi) getString(R.string.change_network) else null

        // Only attaches the toolbar when no action bar exists yet, so the toolbar and height
        // adjustment are applied once.
        if (supportActionBar == null) {
            setSupportActionBar(binding.toolbar)
            showBackButton()

            adjustScrollableViewHeight(
                binding.appBar,
                binding.scrollView,
                !isChangeWifi
            )
        }

        // Logs the tap before delegating to the view model.
        binding.okButton.setOnClickListener {
            AnalyticsHelper.logGotItTapped()
            viewModel?.onOkButtonClicked(this)
        }
    }

    override fun showBackButton() {
        super.showBackButton()
        // Uses a close icon in place of the default up arrow.
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_black)
    }

    override fun registerObservers() {
        super.registerObservers()
        // Commissioning errors skip the per-device banner entirely, but every state still gets its
        // text set afterwards.
        viewModel?.stateLiveData?.observe(this) { state ->
            if(state.errorType.isCommissionError()){
                setupCommissionError()
            }else{
                when (state) {
                    is SetupErrorState.SbbError -> setupSBB(state.brandAssetsProfile)
                    is SetupErrorState.BridgeError -> setupBridge()
                    is SetupErrorState.TransformerError -> setupTransformer()
                    is SetupErrorState.BridgeProError -> setupBridgePro()
                    is SetupErrorState.RemoteError -> setupRemote(state)
                    is SetupErrorState.SidekickError -> setupSidekick(state)
                }
            }

            setupErrorMessage(state)
        }
    }

    /**
     * Hides the collapsing toolbar and registers the fixed one as the action bar, which overrides
     * the toolbar attached in setupView. It then tints the progress bar and error image red and
     * relabels the button Done.
     */
    private fun setupCommissionError() {
        binding.toolbarLayout.gone()
        binding.fixedToolbar.visible()
        setSupportActionBar(binding.fixedToolbar)
        showBackButton()
        adjustScrollableViewHeight(
            binding.appBar,
            binding.scrollView,
            false
        )

        val errorColor = getColor(R.color.red)
        binding.progressBar.progressTintList = ColorStateList.valueOf(errorColor)
        binding.errorImage.imageTintList = ColorStateList.valueOf(errorColor)

        binding.okButton.setText(R.string.done)
    }

    private fun setupBridge() {
        binding.deviceImageView.setImageResource(R.drawable.banner_bridge)
    }

    private fun setupTransformer() {
        binding.deviceImageView.setImageResource(R.drawable.banner_transformer)
    }

    private fun setupBridgePro() {
        binding.deviceImageView.setImageResource(R.drawable.banner_bridge_pro)
    }

    /**
     * Falls back to the placeholder when the profile is null or has no bannerResource.
     */
    private fun setupSBB(brandAssetsProfile: EmbeddedBrandAssetsProfile?) {
        binding.deviceImageView.setImageResource(
            brandAssetsProfile?.bannerResource ?: R.drawable.banner_sbb_placeholder
        )
    }

    private fun setupSidekick(errorState: SetupErrorState.SidekickError) {
        binding.deviceImageView.setImageResource(
            errorState.sidekickType.setupFlowBannerRes
        )
    }

    /**
     * Tries the brand's lifestyle image first. If any link in that chain is null, the loader uses
     * the device type's banner, or the generic remote banner when deviceType is null too.
     */
    private fun setupRemote(errorState: SetupErrorState.RemoteError) {
        ImageLoader.loadImage(
            imageView = binding.deviceImageView,
            imageLoadable = errorState.deviceAssetsProfile?.brand?.images?.brandedLifestyleImage?.asImageLoadable(),
            fallbackImageResource = errorState.deviceType?.bannerImageResource ?: R.drawable.banner_remote_control
        )
    }

    /**
     * The title and body come from errorType alone. isChangeWifi only changes the body for
     * NO_CONNECTION_ERROR and SYNC_ERROR.
     */
    private fun setupErrorMessage(errorState: SetupErrorState) {
        val errorType = errorState.errorType
        val isChangeWifi = errorState.isChangeWifi
        val sidekickType = (errorState as? SetupErrorState.SidekickError)?.sidekickType

        val errorTitle = when (errorType) {
            SetupErrorType.NO_CONNECTION_ERROR -> getString(R.string.setup_error_connection_title)
            SetupErrorType.CHECK_ON_ACCOUNT_WIFI_ERROR -> getString(R.string.setup_error_account_wifi_title)
            SetupErrorType.CHECK_ON_ACCOUNT_ERROR -> getString(R.string.setup_error_account_title)
            SetupErrorType.SYNC_ERROR -> getString(R.string.setup_error_sync_title)
            SetupErrorType.UNKNOWN -> getString(R.string.setup_error_unknown_title)
            // Yields null, and so an empty title, when the state is not a SidekickError.
            SetupErrorType.SIDEKICK_TIMEOUT -> sidekickType?.let { getString(it.setupErrorTitle) }
            SetupErrorType.SIDEKICK_ALREADY_LINKED -> getString(R.string.setup_error_sidekick_already_linked_title)
            SetupErrorType.COMMISSION_TIMEOUT -> getString(R.string.commission_timeout_title)
            SetupErrorType.COMMISSION_ERROR -> getString(R.string.commission_error_title)
        }

        val errorBody = when (errorType) {
            SetupErrorType.NO_CONNECTION_ERROR -> {
                if (isChangeWifi) {
                    getString(R.string.change_wifi_error_connection_description)
                } else {
                    getString(R.string.setup_error_connection_description)
                }
            }
            SetupErrorType.CHECK_ON_ACCOUNT_WIFI_ERROR -> getString(R.string.setup_error_account_wifi_description)
            SetupErrorType.CHECK_ON_ACCOUNT_ERROR -> getString(R.string.setup_error_account_description)
            SetupErrorType.SYNC_ERROR -> {
                if (isChangeWifi) {
                    getString(R.string.change_wifi_error_sync_description)
                } else {
                    getString(R.string.setup_error_sync_description)
                }
            }
            SetupErrorType.UNKNOWN -> getString(R.string.setup_error_unknown_description)
            // Also null for a non-sidekick state, leaving the body empty.
            SetupErrorType.SIDEKICK_TIMEOUT -> sidekickType?.let { getString(it.setupErrorSubtitle) }
            // getSidekickType supplies SHADES when the state is not a SidekickError, so the
            // message always has a device name to insert.
            SetupErrorType.SIDEKICK_ALREADY_LINKED -> getString(R.string.setup_error_sidekick_already_linked_description,
                getString(errorState.getSidekickType().defaultName))
            SetupErrorType.COMMISSION_TIMEOUT -> getString(R.string.commission_timeout_message)
            // Uses the caller's text when buildIntent received one, otherwise the generic message.
            SetupErrorType.COMMISSION_ERROR ->
                intent.getStringExtra(CUSTOM_ERROR_MESSAGE_KEY) ?: getString(R.string.default_error_message)
        }

        binding.titleTextView.text = errorTitle
        binding.bodyTextView.text = errorBody
    }

    /**
     * The when expression returns the state's own sidekickType for a SidekickError and SHADES for
     * any other state.
     */
    private fun SetupErrorState.getSidekickType(): SidekickType {
        return if (this is SetupErrorState.SidekickError)
            return this.sidekickType
        else SidekickType.SHADES
    }

    companion object {
        /**
         * These keys are shared between buildIntent and every reader of the extras, so renaming
         * one breaks the lookup on the other side.
         */
        private const val DEVICE_ADD_FLOW_DATA_KEY = "device_add_flow_data"
        private const val ERROR_KEY = "error"
        private const val IS_CHANGE_WIFI_KEY = "is_change_wifi"
        private const val CUSTOM_ERROR_MESSAGE_KEY = "custom_error_message"
        private const val ANALYTICS_SCREEN_KEY = "analytics_screen"

        fun buildIntent(
            context: Context,
            flowData: DeviceAddFlowData,
            errorType: SetupErrorType,
            isChangeWifi: Boolean,
            customErrorMessage: String? = null,
            analyticsScreen: Screens? = null
        ): Intent {
            // flowData travels as a JSON string, and errorType as an enum, which is Serializable.
            // The two optional extras are written only when non-null, so getStringExtra returns
            // null and the fallbacks in onCreate and setupErrorMessage apply.
            return Intent(context, SetupErrorActivity::class.java).apply {
                putExtra(DEVICE_ADD_FLOW_DATA_KEY, flowData.toJsonString())
                putExtra(ERROR_KEY, errorType)
                putExtra(IS_CHANGE_WIFI_KEY, isChangeWifi)
                customErrorMessage?.let { putExtra(CUSTOM_ERROR_MESSAGE_KEY, it) }
                analyticsScreen?.let { putExtra(ANALYTICS_SCREEN_KEY, it.name) }
            }
        }
    }
}
