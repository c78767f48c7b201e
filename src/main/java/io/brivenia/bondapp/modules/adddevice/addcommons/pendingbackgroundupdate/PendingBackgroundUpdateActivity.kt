/*
 * Shows the closing screen of a device setup flow and records it in analytics. buildIntent packs
 * the bond ID and the device type's value under two keys, and setupView reads them back under the
 * same keys. onCreate must set the content view and fetch the view model before setupView, because
 * the done button handler and the bindings depend on both. Tapping done logs the tap and hands the
 * activity to the view model, which ends the flow.
 */
package io.brivenia.bondapp.modules.adddevice.addcommons.pendingbackgroundupdate

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import io.brivenia.bondapp.databinding.ActivityPendingBackgroundUpdateBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.AddDeviceType
import io.brivenia.bondapp.shared.enums.Screens

class PendingBackgroundUpdateActivity : BaseActivity(Screens.SETUP_PENDING_BACKGROUND_UPDATE) {
    companion object {
        fun buildIntent(
            context: Context,
            bondID: String,
            addDeviceType: AddDeviceType
        ): Intent {
            return Intent(context, PendingBackgroundUpdateActivity::class.java).apply {
                // These keys must match the ones read in setupView; the device type travels as its
                // value string and is turned back into an enum by AddDeviceType.from.
                putExtra("bond_id", bondID)
                putExtra("device_filter_type", addDeviceType.value)
            }
        }
    }

    private val binding by lazy(LazyThreadSafetyMode.NONE) { ActivityPendingBackgroundUpdateBinding.inflate(layoutInflater) }

    private var viewModel: PendingBackgroundUpdateViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // ViewModelProvider returns the same instance across configuration changes, and the cast
        // below relies on baseViewModel holding that instance.
        baseViewModel = ViewModelProvider(this)[PendingBackgroundUpdateViewModel::class.java]
        viewModel = baseViewModel as PendingBackgroundUpdateViewModel
        setupView()
    }

    private fun setupView() {
        // Lets the layout extend behind the system bars while keeping insets stable.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        binding.doneButton.setOnClickListener {
            AnalyticsHelper.logDoneTapped()
            viewModel?.onDoneClicked(this)
        }

        val deviceTypeString = intent.getStringExtra("device_filter_type")
        // If the extra is absent, or from returns null, BRIDGE is used.
        val deviceType = deviceTypeString?.let {
            AddDeviceType.from(it)
        } ?: AddDeviceType.BRIDGE

        // The setup-complete event is logged on every onCreate, including recreation after
        // rotation, and only when a bond ID extra is present.
        intent?.let {
            val bondID = it.getStringExtra("bond_id")
            bondID?.let { id ->
                AnalyticsHelper.logSetupComplete(id, deviceType)
            }
        }

    }
}
