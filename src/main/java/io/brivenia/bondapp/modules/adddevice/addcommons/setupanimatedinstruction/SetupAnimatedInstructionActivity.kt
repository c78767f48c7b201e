/*
 * Shows an animated setup instruction whose whole content comes from an AnimatedInstructionType
 * that the view model publishes. buildIntent puts the flow data into the intent as JSON and the
 * type by its enum name. onCreate inflates the binding, attaches the view model, wires the buttons
 * and registers the observer before passing the intent to setupWithIntent. Button presses go back
 * to the view model, which chooses where to navigate. A CLOSE_FLOW result from a child screen is
 * handed up to this screen's caller, and this screen then finishes.
 */
package io.brivenia.bondapp.modules.adddevice.addcommons.setupanimatedinstruction

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.lifecycle.ViewModelProvider

import io.brivenia.bondapp.databinding.ActivitySetupAnimatedInstructionBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.shared.enums.AnimatedInstructionType
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.adjustScrollableViewHeight
import io.brivenia.bondapp.shared.extensions.setAndPlayAnimation
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondcommons.extensions.gone
import io.brivenia.bondcommons.extensions.visible

import kotlin.LazyThreadSafetyMode
import io.brivenia.bondapp.shared.constants.ResultCodes

/**
 * This activity shows an animation and text to instruct the user to find the button needed to be
 * pressed for device setup to proceed.
 *
 */
class SetupAnimatedInstructionActivity : AddDeviceActivity(Screens.SETUP_ANIMATED_INSTRUCTION) {

    companion object {
        fun buildIntent(context: Context, flowData: DeviceAddFlowData, type : AnimatedInstructionType): Intent {
            val intent = Intent(context, SetupAnimatedInstructionActivity::class.java)
            // These extra keys must match the ones setupWithIntent reads. The type is sent by name
            // and restored with valueOf, so renaming an enum entry changes what the receiver must
            // look up.
            intent.putExtra("device_add_flow_data", flowData.toJsonString())
            intent.putExtra("animation_screen_type", type.name)
            return intent
        }
    }

    /**
     * Inflated on first access, which is the setContentView call in onCreate.
     */
    private val binding by lazy(LazyThreadSafetyMode.NONE) { ActivitySetupAnimatedInstructionBinding.inflate(layoutInflater) }

    private var viewModel: SetupAnimatedInstructionViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        val model = ViewModelProvider(this).get(SetupAnimatedInstructionViewModel::class.java)
        // The same instance is stored in baseViewModel and in the typed field, so the base class
        // and this screen share one view model.
        baseViewModel = model
        this.viewModel = model
        setupView()
        registerObservers()
        this.viewModel?.setupWithIntent(intent, this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (resultCode) {
            // The view model can start this same activity again with the FIND_CALL_BUTTON type, so
            // one instruction screen can sit on top of another. Each screen passes the code and
            // data to its caller and finishes, so the stack of screens closes in turn.
            ResultCodes.CLOSE_FLOW -> {
                setResult(resultCode, data)
                finish()
            }

            else -> {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    override fun registerObservers() {
        super.registerObservers()
        // Each emitted type sets up the whole screen. A null footer, secondary button or banner
        // resource hides the matching view.
        viewModel?.typeLiveData?.observe(this) { type ->

            title = getString(type.titleRes)
            binding.run {
                setupBanner(type.bannerRes)
                toolbarLayout.title = getString(type.titleRes)
                headerTextView.setText(type.headerTextRes)

                val footerTextRes = type.footerTextRes
                if (footerTextRes != null) {
                    footerTextView.setText(footerTextRes)
                } else {
                    footerTextView.gone()
                }

                primaryButton.setText(type.primaryButtonText)
                type.primaryButtonIcon?.let {
                    primaryButton.setIconResource(it)
                }

                val secondaryButtonRes = type.secondaryButtonText
                if (secondaryButtonRes != null) {
                    secondaryButton.setText(secondaryButtonRes)
                    secondaryButton.visible()
                } else {
                    secondaryButton.gone()
                }

                animationView.setAndPlayAnimation(type.animationName, 0.5f)
            }
        }
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)

        showBackButton()
        setAppBarStyle(isDark = false)

        adjustScrollableViewHeight(binding.appBar, binding.scrollView)

        binding.primaryButton.setOnClickListener {
            viewModel?.onPrimaryButtonClicked(this)
        }

        binding.secondaryButton.setOnClickListener {
            viewModel?.onSecondaryButtonClicked(this)
        }
    }

    /**
     * With a banner resource the image is shown and the overlay is hidden. Without one, the
     * overlay is shown instead of the image.
     */
    private fun setupBanner(bannerRes: Int?) {
        binding.run {
            if (bannerRes != null) {
                deviceImageView.setImageResource(bannerRes)
                deviceImageView.visible()
                overlayView.gone()
            } else {
                deviceImageView.gone()
                overlayView.visible()
            }
        }
    }
}
