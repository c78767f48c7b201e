/*
 * Shows one selection card per LED strip color channel and reports taps, continue, change and
 * abort back to the view model, which drives the screen through LiveData. onCreate picks or
 * creates the view model, builds the toolbar and buttons, registers observers, then hands the
 * launch intent to the view model. The channel list observer rebuilds the cards and the selection
 * observer only toggles their highlight. A navigation event then either returns to Configure
 * Device Ports, using the intent extras written by buildIntent, or simply finishes.
 */
package io.brivenia.bondapp.modules.adddevice.addfirefly.ledstripcalibration

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.LinearLayout
import androidx.lifecycle.ViewModelProvider
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityLedStripColorOrderBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceViewModel
import io.brivenia.bondapp.modules.adddevice.addfirefly.configuredeviceports.ConfigureDevicePortsActivity
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.enums.PixelColorChannel
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.dpToPx
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondapp.shared.views.SelectionCard

/**
 * The LED strip wire color screen of the Firefly pixel-mode flow, which leads back to Configure
 * Device Ports.
 *
 * One [SelectionCard] per available channel, in the order the view model provides. Exactly one is
 * highlighted: the view model's selected channel.
 */
class LedStripColorOrderActivity :
    AddDeviceActivity(Screens.FIREFLY_PIXEL_COLOR_ORDER) {

    /**
     * Inflated on first use. Mode NONE skips locking, so this relies on being read only from the
     * main thread.
     */
    private val binding: ActivityLedStripColorOrderBinding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityLedStripColorOrderBinding.inflate(layoutInflater)
    }

    /**
     * Null until onCreate assigns it, which is why every use goes through a safe call.
     */
    private var viewModel: LedStripColorOrderViewModel? = null

    /**
     * Kept in step with the card container by rebuildCards, so selection changes can restyle
     * existing cards without rebuilding them.
     */
    private val cardsByChannel = mutableMapOf<PixelColorChannel, SelectionCard>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        // Reuse the add-device flow's shared view model when there is one, otherwise create it.
        val model: BaseViewModel
        // The type check decides whether the inherited addBaseViewModel may be reused. A new
        // instance is stored in both base fields and given the intent for the shared setup.
        if (AddDeviceViewModel::class.java.isAssignableFrom(LedStripColorOrderViewModel::class.java)) {
            val existing = addBaseViewModel
            if (existing != null) {
                model = existing as LedStripColorOrderViewModel
            } else {
                model = ViewModelProvider(this)[LedStripColorOrderViewModel::class.java]
                baseViewModel = model
                (model as? AddDeviceViewModel)?.let {
                    addBaseViewModel = it
                    addBaseViewModel?.baseSetupWithIntent(intent)
                }
            }
        } else {
            model = ViewModelProvider(this)[LedStripColorOrderViewModel::class.java]
            baseViewModel = model
        }
        viewModel = model as LedStripColorOrderViewModel

        // Views and click listeners exist before the observers can fire; setupWithIntent runs last
        // so the view model reads the extras once observers are attached.
        setupView()
        registerObservers()
        viewModel?.setupWithIntent(intent)
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackAsClose = true
        showBackButton()
        title = getString(R.string.firefly_pixel_color_order_title)

        binding.continueButton.setOnClickListener {
            viewModel?.onContinueTapped()
        }
        binding.changeLedStripButton.setOnClickListener {
            viewModel?.onChangeLedStripTapped()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                viewModel?.onAbortTapped()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Back does not call super; it aborts through the view model, the same as the toolbar home
     * button.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        viewModel?.onAbortTapped()
    }

    override fun registerObservers() {
        super.registerObservers()

        viewModel?.availableChannels?.observe(this) { channels ->
            rebuildCards(channels)
        }

        // Updates highlight state in place, so a tap does not clear and re-add the cards.
        viewModel?.selectedChannel?.observe(this) { selected ->
            cardsByChannel.forEach { (channel, card) ->
                card.setSelected(channel == selected, false)
            }
        }

        viewModel?.navEventLiveData?.observe(this) { event ->
            when (event) {
                // Any other navigation event just closes this screen.
                LedStripColorOrderViewModel.NavEvent.FINISH_TO_CONFIGURE_PORTS -> popToConfigureDevicePorts()
                else -> finish()
            }
        }
    }

    /**
     * Return to [ConfigureDevicePortsActivity], clearing the activities above it.
     *
     * - **Settings mode** (`is_settings_mode`): the page is rebuilt from the bond ID.
     * - **Add-device flow**: the page is rebuilt from the stored [DeviceAddFlowData], or opened
     *   without it when that is missing.
     */
    private fun popToConfigureDevicePorts() {
        val isSettingsMode = intent.getBooleanExtra("is_settings_mode", false)
        val newConfigureIntent = if (isSettingsMode) {
            // With settings mode on and bond_id "abc", the page is rebuilt with buildIntent(this,
            // "abc").
            val bondID = intent.getStringExtra("bond_id") ?: run {
                // Without a bond ID there is nothing to rebuild; just close.
                finish()
                return
            }
            ConfigureDevicePortsActivity.buildIntent(this, bondID)
        } else {
            val flowData = intent.getStringExtra("device_add_flow_data")
                ?.let { DeviceAddFlowData.fromJsonString(it) }
            // Flow data that is missing or fails to parse falls back to a bare intent with no
            // extras.
            flowData?.let { ConfigureDevicePortsActivity.buildIntent(this, it) }
                ?: Intent(this, ConfigureDevicePortsActivity::class.java)
        }
        // CLEAR_TOP removes the activities above an existing Configure Device Ports instance;
        // SINGLE_TOP lets that instance take the new intent instead of being recreated.
        newConfigureIntent.addFlags(
            Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        )
        startActivity(newConfigureIntent)
        finish()
    }

    /** One tappable card per channel, in the given order. */
    private fun rebuildCards(channels: List<PixelColorChannel>) {
        binding.cardContainer.removeAllViews()
        cardsByChannel.clear()

        // Converts 8 dp to pixels, e.g. 16 px on a density-2.0 screen.
        val margin = 8.dpToPx().toInt()

        channels.forEachIndexed { index, channel ->
            val card = SelectionCard(this)

            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                // Only cards after the first get a top margin, so three channels get margins of 0,
                // 8 and 8 dp.
                if (index > 0) topMargin = margin
            }
            card.layoutParams = lp

            // Selection comes from the view model's current value, so a rebuild that follows a
            // selection keeps the highlight.
            card.setup(
                title = getString(channel.titleRes),
                subtitle = null,
                isSelected = viewModel?.selectedChannel?.value == channel,
                trailingImageRes = channel.swatchRes,
                onSelected = { viewModel?.onChannelSelected(channel) }
            )

            cardsByChannel[channel] = card
            binding.cardContainer.addView(card)
        }
    }

    companion object {
        /**
         * The bond_id, is_settings_mode and device_add_flow_data extras are read back by
         * popToConfigureDevicePorts. The protocol and channels extras are not read in this class;
         * they reach the view model through setupWithIntent.
         */
        fun buildIntent(
            context: Context,
            bondID: String,
            proto: String,
            channels: String,
            isSettingsMode: Boolean,
            flowData: DeviceAddFlowData? = null
        ): Intent {
            return Intent(context, LedStripColorOrderActivity::class.java).apply {
                putExtra("bond_id", bondID)
                putExtra("firefly_pixel_protocol", proto)
                putExtra("firefly_pixel_channels", channels)
                putExtra("is_settings_mode", isSettingsMode)
                // Flow data travels as JSON and is parsed back with
                // DeviceAddFlowData.fromJsonString; when it is null the extra is left out
                // entirely.
                flowData?.let { putExtra("device_add_flow_data", it.toJsonString()) }
            }
        }
    }

}
