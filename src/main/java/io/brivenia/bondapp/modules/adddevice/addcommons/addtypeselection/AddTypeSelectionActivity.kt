/*
 * Shows the add-a-device type picker. The view model is set up from the launching intent and
 * publishes a list of cards, which the adapter renders. Taps come back through onItemSelected,
 * which logs the choice and routes on the item's support error. Unsupported items show a purchase
 * prompt, items needing a firmware update go to the view model's update path, and all others go to
 * normal selection. A floating scan button collapses while the list scrolls down and expands while
 * it scrolls up.
 */
package io.brivenia.bondapp.modules.adddevice.addcommons.addtypeselection

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityAddTypeSelectionBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.commons.lists.devices.enums.BondSupportError
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import kotlin.LazyThreadSafetyMode

class AddTypeSelectionActivity : AddDeviceActivity(Screens.ADD_TYPE_SELECTION), AddTypeSelectionListener {

    companion object {
        /**
         * Used when there is no flow data. The flags clear any activities above an existing
         * instance and allow starting from a non-activity context.
         */
        fun buildIntent(context: Context, showOnlyBridge: Boolean = false): Intent {
            return Intent(context, AddTypeSelectionActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra("show_only_bridge", showOnlyBridge)
            }
        }

        /**
         * Carries the flow data as a JSON string extra and, unlike the other builder, sets no
         * launch flags.
         */
        fun buildIntent(context: Context, flowData: DeviceAddFlowData, showOnlyBridge: Boolean = false): Intent {
            return Intent(context, AddTypeSelectionActivity::class.java).apply {
                putExtra("device_add_flow_data", flowData.toJsonString())
                putExtra("show_only_bridge", showOnlyBridge)
            }
        }
    }

    private var viewModel: AddTypeSelectionViewModel? = null

    /**
     * Built lazily without synchronization because it is only touched from lifecycle and view
     * callbacks.
     */
    private val binding by lazy(LazyThreadSafetyMode.NONE) { ActivityAddTypeSelectionBinding.inflate(layoutInflater) }
    private val adapter = AddTypeSelectionAdapter(this)
    override var shouldShowExitConfirmation: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        // setupWithIntent runs before registerObservers, so the view model has read the extras
        // before the card list is observed.
        viewModel = getViewModel<AddTypeSelectionViewModel>()
        viewModel?.setupWithIntent(intent, this)

        setupView()
        registerObservers()
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        setAppBarStyle(false)
        setFullScreen()
        setTitle(R.string.add_a_new_device)
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = adapter

        // Compares the new and old vertical offsets. The isExtended checks keep shrink and extend
        // from being called again while the button is already in that state.
        binding.recyclerView.setOnScrollChangeListener { _, _, scrollY, _, oldScrollY ->
            if (scrollY > oldScrollY && binding.scanQrCodeFab.isExtended) {
                binding.scanQrCodeFab.shrink()
            }
            if (scrollY < oldScrollY && !binding.scanQrCodeFab.isExtended) {
                binding.scanQrCodeFab.extend()
            }
        }

        binding.scanQrCodeFab.setOnClickListener {
            AnalyticsHelper.logScanQrCodeTapped()
            viewModel?.onScanQrCodeRequested(this)
        }
    }

    override fun registerObservers() {
        super.registerObservers()

        // A null emission empties the list rather than keeping stale cards.
        viewModel?.addTypeCardsLiveData?.observe(this) { cards ->
            adapter.items = cards ?: emptyList()
        }
    }

    override fun onItemSelected(item: AddTypeCardItem) {
        AnalyticsHelper.logNewDeviceTapped(item.cardItemType.analyticsName)

        // Only NOT_SUPPORTED and FIRMWARE_UPDATE_REQUIRED are intercepted; a null error or any
        // other value falls through to normal selection.
        when (item.error) {
            BondSupportError.NOT_SUPPORTED -> {
                showBuyBridgeProAlert(
                    R.string.buy_bridge_title_add_type_flow, R.string.buy_bridge_message_add_type_flow
                )
            }

            BondSupportError.FIRMWARE_UPDATE_REQUIRED -> {
                viewModel?.onBridgeUpdateRequired(this)
            }

            else -> {
                viewModel?.onItemSelected(item.cardItemType, this)
            }
        }
    }
}
