/*
 * Runs the shade native slider setup screen within a device-add flow. buildIntent packs the flow
 * data, a setup-flow flag and optional screen content into JSON and boolean extras; the view model
 * reads that intent and publishes LiveData. The activity renders that LiveData as the toolbar
 * title, instructions, one remote button, the done button state, a banner image and an exit
 * confirmation dialog. onCreate must build the views, feed the intent to the view model, call its
 * onCreate, and only then register observers. Button, done, skip and back taps all go to the view
 * model, which chooses the next step.
 */
package io.brivenia.bondapp.modules.remote.shadeslider.shadenativeslider

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.brivenia.bondapp.databinding.ActivityShadeNativeSliderSetupBinding
import io.brivenia.bondapp.modules.base.FlowActivity
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.RemoteControlsAdapter
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.RemoteControlsClickListener
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.RemoteControlsItemDecoration
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.enums.RemoteControlCellType
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteButton
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.adjustScrollableViewHeight
import io.brivenia.bondapp.shared.extensions.asImageLoadable
import io.brivenia.bondapp.shared.extensions.toJsonString
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondcommons.helpers.ImageLoader
import io.brivenia.bondcommons.pokos.NativeSliderScreen
import io.brivenia.bondapp.R

class ShadeNativeSliderSetupActivity : FlowActivity(Screens.SHADE_NATIVE_SLIDER_SETUP),
    RemoteControlsClickListener {

    companion object {
        /**
         * The native slider screen extra is added only when non-null, so readers of this intent
         * must allow it to be missing; isSetupFlow is always written and defaults to false.
         */
        fun buildIntent(
            context: Context,
            flowData: DeviceAddFlowData,
            nativeSliderScreen: NativeSliderScreen?,
            isSetupFlow: Boolean = false
        ): Intent {
            return Intent(
                context,
                ShadeNativeSliderSetupActivity::class.java
            ).apply {
                putExtra(
                    "device_add_flow_data", flowData.toJsonString()
                )
                putExtra(
                    "is_setup_flow", isSetupFlow
                )
                if (nativeSliderScreen != null) {
                    putExtra(
                        "native_slider_screen", nativeSliderScreen.toJsonString()
                    )
                }
            }

        }
    }

    /**
     * Assigned in onCreate; every use goes through a safe call, so any callback arriving earlier
     * does nothing.
     */
    private var viewModel: ShadeNativeSliderSetupViewModel? = null

    /**
     * Inflated on first access, which is setContentView in onCreate; NONE skips locking, and the
     * binding is only touched from UI callbacks here.
     */
    private val binding: ActivityShadeNativeSliderSetupBinding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityShadeNativeSliderSetupBinding.inflate(layoutInflater)
    }

    /**
     * This activity is passed both as the context and as the click listener, so taps on list cells
     * arrive in onButtonTapped.
     */
    private var adapter: RemoteControlsAdapter = RemoteControlsAdapter(
        this,
        this,
        false
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // The same instance is stored in the base class field and, cast, in the typed field; the
        // cast holds because the provider was asked for exactly this class.
        this.baseViewModel = ViewModelProvider(this).get(ShadeNativeSliderSetupViewModel::class.java)
        this.viewModel = this.baseViewModel as ShadeNativeSliderSetupViewModel
        setupView()
        // The intent is handed over before the view model's onCreate, and observers attach last;
        // LiveData delivers its latest value to a new observer, so values set during these calls
        // still reach the views.
        this.viewModel?.setupWithIntent(this.intent)
        this.viewModel?.onCreate(this)

        registerObservers()
    }

    override fun onBackPressed() {
        // super is not called, so back never closes the screen directly; the view model decides,
        // for example by posting to showCloseConfirmationLiveData.
        this.viewModel?.onBackPressed(this)
    }

    private fun showCloseConfirmationDialog() {
        // Any earlier dialog is dismissed before the reference is replaced, so at most one is
        // tracked and shown.
        baseDialog?.dismiss()
        baseDialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(R.string.native_slider_setup_exit)
            .setMessage(R.string.native_slider_setup_exit_confirmation)
            .setNegativeButton(R.string.exit) { _, _ ->
                AnalyticsHelper.logExitSetupTapped(
                    true
                )
                // Exit logs true and closes the whole flow; No logs false and only dismisses.
                finishAndCloseFlow()

            }
            .setNeutralButton(R.string.no) { _, _ ->
                AnalyticsHelper.logExitSetupTapped(
                    false
                )
            }
            .show()
    }

    private fun setupView() {
        setSupportActionBar(this.binding.toolbar)
        showBackButton()
        this.adjustScrollableViewHeight(binding.appBar, binding.scrollView)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_black)
        this.binding.recyclerView.adapter = this.adapter
        // A row-direction flexbox lets big buttons wrap instead of scrolling.
        this.binding.recyclerView.layoutManager = FlexboxLayoutManager(
            this, FlexDirection.ROW
        )
        this.binding.recyclerView.addItemDecoration(RemoteControlsItemDecoration(this))
        this.binding.doneButton.setOnClickListener {
            AnalyticsHelper.logDoneTapped()
            this.viewModel?.onFinishButtonTapped(this)
        }
        // Skipping uses a different analytics event but ends in the same view model call as Done.
        this.binding.sliderAlreadySetTextView.setOnClickListener {
            AnalyticsHelper.logSkipShadeSliderSetupTapped()
            this.viewModel?.onFinishButtonTapped(this)
        }
    }

    override fun registerObservers() {
        super.registerObservers()

        // A null title or text leaves the previous toolbar title or instructions in place.
        this.viewModel?.nativeSliderScreenLiveData?.observe(this, {
            nativeSliderScreen: NativeSliderScreen ->
            nativeSliderScreen.title?.let {title ->
                binding.toolbar.title = title
            }
            nativeSliderScreen.text?.let { text ->
                binding.instructionsTextView.text = text
            }
            nativeSliderScreen.actionButtons?.let { buttons ->
                // Only the first button with an action is shown
                for (button in buttons) {
                    // Buttons without an action yield null and are skipped. For buttons [no
                    // action, A, B], the adapter holds only A. If no button has an action, the
                    // adapter items stay unchanged.
                    val remoteButton = button.buttonAction?.let { action ->
                        RemoteButton.fromAction(action, null, RemoteControlCellType.BIG_BUTTON)
                    }
                    remoteButton?.iconName = button.buttonIcon
                    remoteButton?.name = button.buttonLabel
                    if (remoteButton != null) {
                        adapter.items = listOf(remoteButton)
                        break
                    }
                }
            }

        })

        this.viewModel?.doneEnabledLiveData?.observe(this, { doneEnabled: Boolean ->
            binding.doneButton.isEnabled = doneEnabled
        })

        // When images or banner is null, the shades banner drawable is passed as the fallback.
        this.viewModel?.deviceAssetsProfileLiveData?.observe(this, { deviceAssetsProfile ->
            ImageLoader.loadImage(
                this.binding.deviceImageView,
                deviceAssetsProfile.images?.banner?.asImageLoadable(),
                R.drawable.banner_shades
            )
        })

        this.viewModel?.showCloseConfirmationLiveData?.observe(this, { show ->
            if (show) {
                showCloseConfirmationDialog()
            } else {
                // False dismisses whatever dialog baseDialog currently holds, not only the close
                // confirmation.
                this.baseDialog?.dismiss()
            }
        })
    }

    // region ============== REMOTE BUTTONS ============================================================
    override fun onButtonTapped(remoteButton: RemoteButton) {
        // Cells without an action are ignored; a missing argument is logged as an empty string.
        remoteButton.action?.let { action ->
            AnalyticsHelper.logActionButtonTapped(
                action,
                remoteButton.argument ?: ""
            )
            viewModel?.actionButtonTapped(remoteButton)
        }
    }
    // endregion
}
