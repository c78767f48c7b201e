package io.brivenia.bondapp.modules.adddevice.addbridgedevice.graber

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityGraberAdoptionBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceViewModel
import io.brivenia.bondapp.modules.adddevice.addcommons.setupcomplete.SetupCompleteActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.setuperror.SetupErrorActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.setuperror.SetupErrorType
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.adjustScrollableViewHeight
import io.brivenia.bondapp.shared.extensions.asImageLoadable
import io.brivenia.bondapp.shared.extensions.setAndPlayAnimation
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondcommons.helpers.ImageLoader

class GraberAdoptionActivity : AddDeviceActivity(Screens.SETUP_CHECK) {

    // MARK: - View binding
    private val binding by lazy(LazyThreadSafetyMode.NONE) {
        // Unsynchronized lazy, since the binding is only touched from lifecycle callbacks and
        // observers on the main thread.
        ActivityGraberAdoptionBinding.inflate(layoutInflater)
    }

    // MARK: - View model
    private var viewModel: GraberAdoptionViewModel? = null

    // MARK: - Variables
    private var flowData: DeviceAddFlowData? = null

    //region Lifecycle
    //--------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding inflates on first access here, so the content view is set before setupView
        // touches any views.
        setContentView(binding.root)
        // Setup view model
        viewModel = obtainViewModel()
        viewModel?.setupWithIntent(intent)
        setupView()
        registerObservers()
    }

    override fun onResume() {
        super.onResume()
        viewModel?.onResume()
    }

    override fun onPause() {
        super.onPause()
        viewModel?.onPause()
    }

    //endregion

    //region Setup
    //--------------------------------------------

    // Reuses the flow's shared view model when present, otherwise creates and registers a new one
    private fun obtainViewModel(): GraberAdoptionViewModel {
        val model: BaseViewModel
        // When GraberAdoptionViewModel is an AddDeviceViewModel, a model the flow already holds in
        // addBaseViewModel is reused, so this screen shares state with earlier steps instead of
        // creating a fresh model.
        if (AddDeviceViewModel::class.java.isAssignableFrom(GraberAdoptionViewModel::class.java)) {
            val existing = addBaseViewModel
            if (existing != null) {
                model = existing as GraberAdoptionViewModel
            } else {
                model = ViewModelProvider(this).get(GraberAdoptionViewModel::class.java)
                baseViewModel = model
                val addDeviceViewModel = model as? AddDeviceViewModel
                if (addDeviceViewModel != null) {
                    addBaseViewModel = addDeviceViewModel
                    // Base intent setup runs only for a newly created model. A reused model keeps
                    // the setup it already has, and setupWithIntent in onCreate still runs in both
                    // cases.
                    addBaseViewModel?.baseSetupWithIntent(intent)
                }
            }
        } else {
            model = ViewModelProvider(this).get(GraberAdoptionViewModel::class.java)
            baseViewModel = model
        }
        return model as GraberAdoptionViewModel
    }

    private fun setupView() = with(binding) {
        // Setup full screen
        setFullScreen()
        // Setup toolbar as support action bar and hide its title
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        // Device name may come in via the intent.
        // Only use it when non-blank so we fall back to the generic body copy otherwise.
        val deviceName = intent.getStringExtra("device_name")?.takeIf { it.isNotBlank() }
        // Body copy, depending on whether we know the device name
        bodyTextView.text = if (deviceName != null) {
            getString(R.string.graber_adopting_named_shade, deviceName)
        } else {
            getString(R.string.graber_adopting_shade)
        }
        // Adjust scroll view height to the app bar
        adjustScrollableViewHeight(appBar, scrollView)
        // Setup loading animation
        loadingAnimationView.setAndPlayAnimation("bondCircleLoading")
    }

    override fun registerObservers() {
        super.registerObservers()
        // Keep the latest flow data
        viewModel?.flowDataLiveData?.observe(this) { this.flowData = it }
        // Assets profile so we can show the device artwork/banner
        viewModel?.deviceAssetsProfileLiveData?.observe(this) { assetsProfile ->
            ImageLoader.loadImage(
                imageView = binding.deviceImageView,
                imageLoadable = assetsProfile.images?.banner?.asImageLoadable(),
                fallbackImageResource = R.drawable.banner_shades
            )
        }
        // Result of the adoption step, navigate to exactly one terminal screen
        viewModel?.resultLiveData?.observe(this) { result ->
            // Make sure we have flow data to carry forward
            val flowData = this.flowData ?: return@observe
            // This when is used as a value, so every Result must be handled here. A new Result
            // value must be added to one of these branches.
            val intent = when (result) {
                // Success -> setup complete screen
                GraberAdoptionViewModel.Result.ADOPTED -> {
                    SetupCompleteActivity.buildIntent(this, flowData)
                }
                // Device not found / timeout -> error screen
                GraberAdoptionViewModel.Result.DEVICE_NOT_FOUND,
                GraberAdoptionViewModel.Result.TIMEOUT -> {
                    SetupErrorActivity.buildIntent(this, flowData, SetupErrorType.UNKNOWN, false)
                }
            }
            // Since this is a terminal step, close the flow after starting the next screen
            startActivity(intent)
            // The next screen is started first, and only then are this screen and the flow closed.
            finishAndCloseFlow()
        }
    }

    //endregion

    //region Companion
    //--------------------------------------------
    companion object {
        // The intent may include the device name for the named-shade body copy.
        fun buildIntent(
            context: Context,
            flowData: DeviceAddFlowData,
            deviceName: String? = null
        ) = Intent(context, GraberAdoptionActivity::class.java).apply {
            // Flow data travels as a JSON string, not as the object itself.
            putExtra("device_add_flow_data", flowData.toJsonString())
            // A null deviceName stores a null extra. getStringExtra then returns null, and
            // setupView falls back to the generic body copy. The key must match the one read in
            // setupView.
            putExtra("device_name", deviceName)
        }
    }

    //endregion
}
