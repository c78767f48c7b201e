/*
 * Shows one step of adding this bridge device: a list with a header and two connection types,
 * Ethernet and Wi-Fi. onCreate inflates the layout, gets the view model, builds the list and then
 * passes the launching intent to the view model so that it can read the flow data. Tapping a row
 * logs an analytics event and hands the choice and this activity to the view model, which picks
 * and starts the next screen.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgepro.chooseinterface

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityBbpConnectionTypeBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceViewModel
import io.brivenia.bondapp.modules.commons.lists.common.CommonItemDecoration
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.enums.SetupConnectionType
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import kotlin.LazyThreadSafetyMode

class BbpConnectionTypeActivity : AddDeviceActivity(Screens.BBP_CONNECTION_TYPE) {

    companion object {
        /**
         * Delegates to the shared add-device builder with this class as the target;
         * showBackAsClose defaults to false.
         */
        fun buildIntent(
            context: Context,
            flowData: DeviceAddFlowData,
            showBackAsClose: Boolean = false
        ): Intent = AddDeviceActivity.buildIntent(
            context,
            BbpConnectionTypeActivity::class.java,
            flowData,
            showBackAsClose
        )
    }

    /**
     * The binding is inflated on first use. The unsynchronized lazy is enough here because the
     * shown code only reads it from onCreate and setupView on the main thread.
     */
    private val binding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityBbpConnectionTypeBinding.inflate(layoutInflater)
    }

    private var viewModel: BbpConnectionTypeViewModel? = null

    private val adapter = ConnectionTypeAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(binding.root)

        // Reuse the shared add-device view model when the type is one, otherwise create a new one
        viewModel =
            if (AddDeviceViewModel::class.java.isAssignableFrom(BbpConnectionTypeViewModel::class.java)) {
                // The condition depends only on the class hierarchy, so the same branch runs every
                // time for this class. An existing shared model is reused as it is. Only a newly
                // created model gets the shared intent setup.
                addBaseViewModel?.let { it as BbpConnectionTypeViewModel }
                    ?: ViewModelProvider(this).get(BbpConnectionTypeViewModel::class.java).also { created ->
                        baseViewModel = created
                        (created as? AddDeviceViewModel)?.let {
                            addBaseViewModel = it
                            addBaseViewModel?.baseSetupWithIntent(intent)
                        }
                    }
            } else {
                // In this branch the model is stored only as the base model and never gets the
                // shared intent setup.
                ViewModelProvider(this).get(BbpConnectionTypeViewModel::class.java).also {
                    baseViewModel = it
                }
            }

        setupView()

        // This still runs inside onCreate, after the list is built, so the flow data is loaded
        // before any row can be tapped.
        viewModel?.setupWithIntent(intent)
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        title = getString(R.string.connection_type)
        showBackButton()

        binding.recyclerView.apply {
            adapter = this@BbpConnectionTypeActivity.adapter
            addItemDecoration(
                CommonItemDecoration(this@BbpConnectionTypeActivity)
            )
        }

        // There are two sections: the description header first, then the Ethernet row and the
        // Wi-Fi row in that order.
        adapter.sectionedItems = (
            listOf(
                listOf(
                    CommonListItem.Header(
                        getString(R.string.connection_type_description)
                    )
                ),
                listOf(
                    ConnectionTypeListItem.Type(SetupConnectionType.ETHERNET) {
                        AnalyticsHelper.logSetupViaEthernet()
                        viewModel?.onEthernetSelected(this)
                    },
                    ConnectionTypeListItem.Type(SetupConnectionType.WIFI) {
                        AnalyticsHelper.logSetupViaWifi()
                        viewModel?.onWiFiSelected(this)
                    }
                )
            )
        )
    }
}
