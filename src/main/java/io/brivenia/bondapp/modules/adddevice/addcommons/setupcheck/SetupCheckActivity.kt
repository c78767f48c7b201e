/*
 * Shows progress while a new or re-networked device is checked. onCreate gets the view model,
 * attaches observers, then passes it the launch intent. Each published state either updates the
 * body text or hands off to the view model's completion or error handling. The device image can be
 * set by both the brand-assets and the add-device-type observers, so whichever emits last decides
 * it. Both companion builders store flow data as JSON under "device_add_flow_data".
 */
package io.brivenia.bondapp.modules.adddevice.addcommons.setupcheck

import android.content.Context
import android.content.Intent
import android.os.Bundle
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivitySetupCheckBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.AddDeviceType
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.adjustScrollableViewHeight
import io.brivenia.bondapp.shared.extensions.bannerResource
import io.brivenia.bondapp.shared.extensions.setAndPlayAnimation
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import kotlin.LazyThreadSafetyMode

class SetupCheckActivity : AddDeviceActivity(Screens.SETUP_CHECK) {
    /**
     * Inflated on first access in onCreate; NONE skips locking, so the binding must only be
     * touched from one thread.
     */
    private val binding: ActivitySetupCheckBinding by lazy(LazyThreadSafetyMode.NONE) { ActivitySetupCheckBinding.inflate(layoutInflater) }
    /**
     * Every use goes through ?., so any call made before onCreate assigns it does nothing.
     */
    private var viewModel: SetupCheckViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        viewModel = getViewModel<SetupCheckViewModel>()
        // Must follow the assignment above, because registerObservers reads viewModel and would
        // attach nothing while it is null.
        registerObservers()
        viewModel?.setupWithIntent(intent, this)
        setupView()
    }

    private fun setupView() {
        setFullScreen()

        title = getString(R.string.configuring_device)
        setSupportActionBar(binding.toolbar)
        showBackButton()

        // A null intent and a missing extra both give false, so only intents from
        // buildIntentFromChangeNetwork yield true.
        val isChangeWifi = intent?.getBooleanExtra("is_change_wifi", false) ?: false
        adjustScrollableViewHeight(binding.appBar, binding.scrollView, !isChangeWifi)

        binding.wifiAnimationView.setAndPlayAnimation("bondCircleLoading")
    }

    override fun registerObservers() {
        super.registerObservers()

        // A null profile leaves the current image unchanged.
        viewModel?.brandAssetsProfileLiveData?.observe(this) { brandAssets ->
            if (brandAssets != null) {
                binding.deviceImageView.setImageResource(brandAssets.bannerResource)
            }
        }

        viewModel?.addDeviceTypeLiveData?.observe(this) { addDeviceType ->
            val imageResource = when (addDeviceType) {
                AddDeviceType.BRIDGE -> R.drawable.banner_bridge
                AddDeviceType.BRIDGE_PRO -> R.drawable.banner_bridge_pro
                else -> null
            }

            imageResource?.let {
                binding.deviceImageView.setImageResource(it)
            }
        }

        viewModel?.stateLiveData?.observe(this) { setupCheckState ->
            AnalyticsHelper.logSetupCheckStateUpdated(setupCheckState!!)

            // All five SetupCheckState subclasses have a branch; the last two leave screen changes
            // to the view model, passing this activity.
            when (setupCheckState) {
                is SetupCheckState.CheckingConnection -> {
                    binding.bodyTextView.text = getString(R.string.checking_your_connection)
                }

                is SetupCheckState.CheckingOnAccount -> {
                    binding.bodyTextView.text = getString(R.string.waiting_device_come_online, setupCheckState.thingName)
                }

                is SetupCheckState.Syncing -> {
                    binding.bodyTextView.text = getString(
                        R.string.syncing_with_device,
                        setupCheckState.thingName
                    )
                }

                is SetupCheckState.SyncComplete -> {
                    viewModel?.showComplete(this)
                }

                is SetupCheckState.Error -> {
                    viewModel?.showError(this, setupCheckState.errorType)
                }
            }
        }
    }

    // MARK: Companion

    companion object {
        fun buildIntentFromSetupFlow(
            context: Context,
            flowData: DeviceAddFlowData
        ): Intent {
            val intent = Intent(context, SetupCheckActivity::class.java)
            // Uses the same key as the change-network builder, so the view model reads either
            // launch the same way.
            intent.putExtra("device_add_flow_data", flowData.toJsonString())
            return intent
        }

        fun buildIntentFromChangeNetwork(
            context: Context,
            bondID: String,
            deviceName: String?
        ): Intent {
            val intent = Intent(context, SetupCheckActivity::class.java)
            intent.putExtra(
                "device_add_flow_data",
                DeviceAddFlowData(bondID).toJsonString()
            )
            // No device_name extra is added when the name is null.
            deviceName?.let {
                intent.putExtra("device_name", it)
            }
            intent.putExtra("is_change_wifi", true)
            return intent
        }
    }
}
