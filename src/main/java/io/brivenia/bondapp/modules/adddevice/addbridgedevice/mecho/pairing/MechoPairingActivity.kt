/*
 * Screen in the add-device flow that pairs a motor, with the logic kept in MechoPairingViewModel.
 * onCreate hands the launch intent to the view model, builds the toolbar and layout, then observes
 * the view model's live data. Resume and pause are forwarded so the view model can follow the
 * screen's lifecycle. The banner image comes from the device type or its assets profile, and a
 * discovered motor UID goes back to the view model with this activity. A dialog also lets the user
 * type a numeric UID by hand.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgedevice.mecho.pairing

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityMechoPairingBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.dashboard.DashboardClickListener
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.adjustScrollableViewHeight
import io.brivenia.bondapp.shared.extensions.asImageLoadable
import io.brivenia.bondapp.shared.extensions.bannerImageResource
import io.brivenia.bondapp.shared.extensions.inputField
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondcommons.helpers.ImageLoader

class MechoPairingActivity : AddDeviceActivity(Screens.MECHO_PAIRING),
    DashboardClickListener {

    /**
     * Built without synchronization on first use, which is setContentView in onCreate.
     */
    private val binding: ActivityMechoPairingBinding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityMechoPairingBinding.inflate(layoutInflater)
    }

    /**
     * Assigned in onCreate and always used through ?., so calls before that do nothing.
     */
    var viewModel: MechoPairingViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        viewModel = getViewModel<MechoPairingViewModel>()
        viewModel?.setupWithIntent(intent, this)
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

    override fun registerObservers() {
        super.registerObservers()
        // This observer and the next both set the same image view, so whichever fires later
        // decides the banner. A null device type throws here.
        viewModel?.deviceTypeLiveData?.observe(this){ deviceType ->
            binding.deviceImageView.setImageResource(deviceType!!.bannerImageResource)
        }
        viewModel?.deviceAssetsProfileLiveData?.observe(this) { deviceAssetsProfile ->
            ImageLoader.loadImage(
                binding.deviceImageView,
                deviceAssetsProfile.images?.banner?.asImageLoadable(),
                R.drawable.banner_device_placeholder
            )
        }
        // A null UID posted here throws at uid!!.
        viewModel?.foundMechoUidLiveData?.observe(this){ uid ->
            viewModel?.mechoUidFound(this, uid!!)
        }
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_black)

        adjustScrollableViewHeight(binding.appBar, binding.scrollView)

        binding.manualUidButton.setOnClickListener {
            showManualUidDialog()
        }
    }

    private fun showManualUidDialog() {
        // Closes any open dialog first, so repeated taps leave only one dialog showing.
        dialog?.dismiss()
        // The number keyboard still permits empty or too-long input; toIntOrNull returns null for
        // "" or "3000000000" (above Int.MAX_VALUE).
        dialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .inputField(
                R.string.enter_motor_uid,
                "",
                getString(R.string.motor_uid),
                { value ->
                    // Input that is not a valid number is ignored
                    value?.toIntOrNull()?.let { intVal ->
                        viewModel?.onMotorUidSetManually(this, intVal)
                    }
                },
                inputType = InputType.TYPE_CLASS_NUMBER
            )
            .setTitle(R.string.device_name)
            .show()
    }


    companion object {

        fun buildIntent(
            context: Context,
            flowData: DeviceAddFlowData,
            closeFlowOnBack: Boolean
        ): Intent {
            // The extras keys must match the ones the view model reads from the intent in
            // setupWithIntent.
            return Intent(context, MechoPairingActivity::class.java).apply {
                putExtra(
                    "device_add_flow_data",
                    flowData.toJsonString()
                )
                putExtra("close_flow_on_back", closeFlowOnBack)
            }
        }
    }

}
