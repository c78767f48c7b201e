/*
 * Shows a paged series of setup hint images with a title and description for the current page, and
 * a button that steps through the pages and finally starts setup. onCreate obtains the view model,
 * hands it the intent, builds the view and then registers the observer. Items arrive through
 * setupHintsItemsLiveData into the adapter, and each page change reads its texts from the
 * adapter's item at that position. Back returns to the first page before leaving the screen.
 */
package io.brivenia.bondapp.modules.adddevice.addcommons.setuphints

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayoutMediator
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivitySetupHintsBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceViewModel
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.AnalyticsEventTypes
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.adjustScrollableViewHeight
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondcommons.extensions.gone
import io.brivenia.bondcommons.extensions.visible

class SetupHintsActivity : AddDeviceActivity(Screens.SETUP_HINTS) {

    private val binding: ActivitySetupHintsBinding by lazy(LazyThreadSafetyMode.NONE) {
        ActivitySetupHintsBinding.inflate(layoutInflater)
    }

    private val adapter = SetupHintsAdapter()
    private var viewModel: SetupHintsViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // Reuse the shared add-device view model when one is already attached
        val model: BaseViewModel
        // True when SetupHintsViewModel extends AddDeviceViewModel; only then can an attached
        // addBaseViewModel be reused and a new model be stored as the shared one.
        if (AddDeviceViewModel::class.java.isAssignableFrom(SetupHintsViewModel::class.java)) {
            val existing = addBaseViewModel
            if (existing != null) {
                model = existing as SetupHintsViewModel
            } else {
                model = ViewModelProvider(this)[SetupHintsViewModel::class.java]
                // A new model is stored as both base and add-device model and gets
                // baseSetupWithIntent; a reused model does not get it again.
                baseViewModel = model
                (model as? AddDeviceViewModel)?.let {
                    addBaseViewModel = it
                    addBaseViewModel?.baseSetupWithIntent(intent)
                }
            }
        } else {
            model = ViewModelProvider(this)[SetupHintsViewModel::class.java]
            baseViewModel = model
        }
        viewModel = model as SetupHintsViewModel
        viewModel?.setupWithIntent(intent)
        // Null flow data leaves the analytics name as just the screen description.
        setupView(intent.getStringExtra("device_add_flow_data")?.let { DeviceAddFlowData.fromJsonString(it) })
        registerObservers()
    }

    override fun registerObservers() {
        super.registerObservers()

        viewModel?.setupHintsItemsLiveData?.observe(this) { items ->
            adapter.items = items

            // The dot indicator is hidden for zero or one hint, since there is nothing to page
            // between.
            if (items.size < 2) binding.indicator.gone()
            else binding.indicator.visible()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back from any later page jumps straight to page 0, e.g. from page 3 to 0 rather than 2;
        // only on the first page does it leave the screen.
        if (binding.pager.currentItem != 0) {
            AnalyticsHelper.logBackTapped(AnalyticsEventTypes.BACK_BUTTON)
            binding.pager.currentItem = 0
        } else super.onBackPressed()
    }

    /*******************************************************************************************
     * Private
     *******************************************************************************************/

    private fun setupView(flowData: DeviceAddFlowData?) = with(binding) {
        setSupportActionBar(toolbar)
        showBackButton()
        title = ""
        adjustScrollableViewHeight(appBar, scrollView)
        // Bridge flows append the device type's analytics name, other flows the transmitter id;
        // orEmpty appends nothing when that value is missing.
        analyticsName = (Screens.SETUP_HINTS.description + (if (flowData?.addDeviceType?.isBridge == true) {
            flowData.addDeviceType?.analyticsName
        } else {
            flowData?.supportedDeviceTransmitter?.trasmitterId
        }.orEmpty()))

        pager.adapter = adapter
        // One dot tab is created per pager page.
        TabLayoutMediator(indicator, pager) { tab, _ ->
            tab.setIcon(R.drawable.bg_tab_layout_dot)
        }.attach()

        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                updateTexts(position)
            }
        })
        primaryButton.setOnClickListener {
            AnalyticsHelper.logNextTapped()

            // With 3 hints, taps on pages 0 and 1 advance; the tap on page 2 calls onStartTapped.
            if (pager.currentItem < adapter.itemCount - 1) {
                pager.currentItem += 1
            } else {
                viewModel?.onStartTapped(this@SetupHintsActivity)
            }
        }
    }

    private fun updateTexts(position: Int) = with(binding) {
        // The last page shows Start, every other page Next.
        primaryButton.text = getString(if (position == adapter.itemCount - 1) R.string.start else R.string.next)
        val item = adapter.items[position]
        this@SetupHintsActivity.title = item.title
        toolbarLayout.title = item.title
        bodyTextView.text = item.description
    }

    companion object {
        fun buildIntent(context: Context, flowData: DeviceAddFlowData, showBackAsClose: Boolean = false): Intent {
            return AddDeviceActivity.buildIntent(context, SetupHintsActivity::class.java, flowData, showBackAsClose)
        }
    }
}
