/*
 * Hosts the screen where the user picks one card from a list, either inside the add-device flow or
 * in settings mode. The static builders pack a bond id, flow data or injected port data into the
 * intent. onCreate attaches the view model, lets it read that intent, binds the mode's title,
 * subtitle and diagram, and then starts the observers. A new card list from live data rebuilds
 * every card view. A new selected id re-marks the cards, gates the continue button and swaps the
 * diagram.
 */
package io.brivenia.bondapp.modules.adddevice.addfirefly.configuredeviceports

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.lifecycle.ViewModelProvider
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityConfigureDevicePortsBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceViewModel
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.dpToPx
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondapp.shared.views.SelectionCard
import kotlin.LazyThreadSafetyMode
import io.brivenia.bondapp.shared.constants.ResultCodes

class ConfigureDevicePortsActivity : AddDeviceActivity(Screens.FIREFLY_AURA_CONFIGURE_DEVICE_PORTS) {
    companion object {
        fun buildIntent(context: Context, flowData: DeviceAddFlowData): Intent {
            return AddDeviceActivity.buildIntent(context, ConfigureDevicePortsActivity::class.java, flowData, false).apply {
                // The false flag keeps the continue button's default label in the add flow.
                putExtra("is_settings_mode", false)
            }
        }

        fun buildIntent(context: Context, bondID: String): Intent {
            return Intent(context, ConfigureDevicePortsActivity::class.java).apply {
                putExtra("bond_id", bondID)
                putExtra("is_settings_mode", true)
            }
        }

        /**
         * Settings-mode variant that hands the port data to the view model up front.
         * Values that are null are left out of the intent.
         */
        fun buildIntent(
            context: Context,
            bondID: String,
            advertisedIds: ArrayList<String>?,
            orderMap: HashMap<String, String>?,
            currentSelection: String?,
            firmwareVersion: String?
        ): Intent {
            return Intent(context, ConfigureDevicePortsActivity::class.java).apply {
                putExtra("bond_id", bondID)
                putExtra("is_settings_mode", true)
                // This flag is set even when every payload below is null, so whatever reads the
                // intent must allow for any of them being absent.
                putExtra("configure_ports_injected", true)
                advertisedIds?.let { putStringArrayListExtra("configure_ports_proto_list", it) }
                orderMap?.let { putExtra("configure_ports_order_map", it) }
                currentSelection?.let { putExtra("configure_ports_current_selection", it) }
                firmwareVersion?.let { putExtra("configure_ports_firmware_version", it) }
            }
        }
    }

    private var viewModel: ConfigureDevicePortsViewModel? = null

    /**
     * Inflated on first use without locking; every shown use runs in activity callbacks.
     */
    private val binding by lazy(LazyThreadSafetyMode.NONE) { ActivityConfigureDevicePortsBinding.inflate(layoutInflater) }

    /**
     * Card views keyed by spec id and filled in display order. With duplicate ids, only the last
     * card with that id stays reachable for selection updates.
     */
    private val cardsById: MutableMap<String, SelectionCard> = linkedMapOf()
    /**
     * Holds the latest emitted list so that a selected id can be mapped back to its diagram.
     */
    private var currentCards: List<ConfigureDevicePortsMode.CardSpec> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        // Reuse the shared add-device view model when one exists, otherwise create it.
        viewModel = if (addBaseViewModel != null) {
            addBaseViewModel as ConfigureDevicePortsViewModel
        } else {
            // A freshly created view model is also stored as the base view models and reads the
            // intent's base fields before setupWithIntent runs below.
            ViewModelProvider(this).get(ConfigureDevicePortsViewModel::class.java).also { model ->
                baseViewModel = model
                (model as? AddDeviceViewModel)?.let {
                    addBaseViewModel = it
                    addBaseViewModel?.baseSetupWithIntent(intent)
                }
            }
        }
        setupBaseView()
        viewModel?.setupWithIntent(intent)
        // Mode binding is skipped if the view model has no mode at this point.
        viewModel?.mode?.let { bindMode(it) }
        registerObservers()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A close-flow result from a later screen is passed back and this screen finishes too, so
        // the whole chain unwinds. Other result codes leave this screen open.
        if (resultCode == ResultCodes.CLOSE_FLOW) {
            setResult(resultCode, data)
            finish()
        }
    }

    override fun registerObservers() {
        super.registerObservers()
        viewModel?.cardsLiveData?.observe(this) { cards ->
            currentCards = cards
            rebuildCards(cards)
        }
        viewModel?.selectedCardId?.observe(this) { selectedId ->
            updateSelectionState(selectedId)
        }
        viewModel?.deviceImageLiveData?.observe(this) { imageRes ->
            binding.deviceImageView.setImageResource(imageRes)
        }
    }

    private fun setupBaseView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()

        if (intent.getBooleanExtra("is_settings_mode", false)) {
            // Otherwise the button keeps the label from the layout.
            binding.continueButton.setText(R.string.done)
        }

        binding.continueButton.setOnClickListener {
            viewModel?.onContinueTapped(this)
        }
    }

    private fun bindMode(mode: ConfigureDevicePortsMode) {
        analyticsName = mode.screen.description
        title = getString(mode.titleRes)

        // A null subtitle leaves the view's visibility as the layout sets it.
        mode.subtitleRes?.let {
            binding.subtitleTextView.setText(it)
            binding.subtitleTextView.visibility = View.VISIBLE
        }

        binding.diagramImageView.visibility = if (mode.hasDiagram) View.VISIBLE else View.GONE
    }

    private fun rebuildCards(cards: List<ConfigureDevicePortsMode.CardSpec>) {
        // Old views and map entries are dropped first, so a repeated emission never doubles the
        // list.
        binding.cardContainer.removeAllViews()
        cardsById.clear()
        val gap = (12).dpToPx().toInt()
        cards.forEachIndexed { index, spec ->
            val card = SelectionCard(this)
            val layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                // Only cards after the first get the 12dp gap; three cards get top margins of 0,
                // gap and gap.
                if (index > 0) topMargin = gap
            }
            card.layoutParams = layoutParams
            card.setup(
                spec.title,
                spec.subtitle,
                viewModel?.selectedCardId?.value == spec.id
            ) {
                viewModel?.onCardSelected(spec.id)
            }
            cardsById[spec.id] = card
            binding.cardContainer.addView(card)
        }
    }

    private fun updateSelectionState(selectedId: String?) {
        // A null id disables continue and leaves every card unselected.
        binding.continueButton.isEnabled = selectedId != null
        cardsById.forEach { (id, card) ->
            card.setSelected(id == selectedId, false)
        }
        // Swap the illustration to match the picked card.
        val diagramRes = selectedId
            ?.let { id -> currentCards.firstOrNull { it.id == id } }
            ?.diagramRes
        // If the id matches no spec, or its spec has no diagram, the previous image stays.
        diagramRes?.let { binding.diagramImageView.setImageResource(it) }
    }

}
