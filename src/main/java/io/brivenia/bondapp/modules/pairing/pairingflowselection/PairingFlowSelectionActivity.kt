/*
 * Shows a screen where the user picks one of several pairing or unpairing flows, each drawn as an
 * image card in a single-section list. onCreate inflates the layout, gets the shared view model,
 * passes it the launch intent, styles the toolbar and then observes the view model's flows. Each
 * emission replaces the title and the whole list. A tapped card is handed back to the view model,
 * which starts the next step.
 */
package io.brivenia.bondapp.modules.pairing.pairingflowselection

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.appbar.AppBarLayout
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityGenericListCollapsableBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceViewModel
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.commons.lists.common.CommonListAdapter
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.pairing.DevicePairingActivity
import io.brivenia.bondapp.modules.pairing.DevicePairingViewModel
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.makeNotScrollable
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondapp.shared.pokos.ImageSource
import io.brivenia.bondcommons.helpers.FitType
import io.brivenia.bondcommons.pokos.PairUnpairFlows
import io.brivenia.bondcommons.pokos.PairingMode

class PairingFlowSelectionActivity : DevicePairingActivity(Screens.PAIRING_FLOW_SELECTION) {

    /**
     * Inflated on first access, which happens in onCreate through setContentView. The also block
     * gives the same binding to the parent's devicePairingBinding from that moment on. NONE skips
     * locking, so the binding must be read from one thread only.
     */
    private val binding: ActivityGenericListCollapsableBinding by lazy(LazyThreadSafetyMode.NONE){
        ActivityGenericListCollapsableBinding.inflate(layoutInflater).also {
            devicePairingBinding = it
        }
    }

    /**
     * Null until buildViewModel runs in onCreate, so the ?. calls below do nothing before then.
     */
    private var viewModel: PairingFlowSelectionViewModel? = null

    private val adapter = CommonListAdapter()

    override var closeFlowOnBack: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // The view model must exist before setupWithIntent and registerObservers. Observers are
        // registered after setup, so the observer receives the flows that setup already stored in
        // the LiveData.
        viewModel = buildViewModel()
        viewModel?.setupWithIntent(intent)
        setupView()
        registerObservers()
    }

    // Reuses an already shared view model when present, otherwise creates one and shares it
    private fun buildViewModel(): PairingFlowSelectionViewModel? {
        val modelClass = PairingFlowSelectionViewModel::class.java
        val model: BaseViewModel
        // The model class is fixed, so this check always gives the same answer. If a pairing model
        // is already held, it is reused; the cast throws ClassCastException if that model is of
        // another type.
        if (DevicePairingViewModel::class.java.isAssignableFrom(modelClass)) {
            val currentViewModel = devicePairingViewModel
            if (currentViewModel != null) {
                model = currentViewModel as PairingFlowSelectionViewModel
            } else {
                val addDeviceActivity = this
                if (AddDeviceViewModel::class.java.isAssignableFrom(modelClass)) {
                    val addDeviceViewModel = addDeviceActivity.addBaseViewModel
                    if (addDeviceViewModel != null) {
                        model = addDeviceViewModel as PairingFlowSelectionViewModel
                    } else {
                        // ViewModelProvider returns the instance kept in this activity's store, so
                        // a recreated activity gets the same model back. It is then recorded in
                        // the parent's fields and set up from the intent.
                        model = ViewModelProvider(addDeviceActivity).get(modelClass)
                        addDeviceActivity.baseViewModel = model
                        (model as? AddDeviceViewModel)?.let {
                            addDeviceActivity.addBaseViewModel = it
                            addDeviceActivity.addBaseViewModel?.baseSetupWithIntent(addDeviceActivity.intent)
                        }
                    }
                } else {
                    model = ViewModelProvider(addDeviceActivity).get(modelClass)
                    addDeviceActivity.baseViewModel = model
                }
                (model as? DevicePairingViewModel)?.let {
                    devicePairingViewModel = it
                    devicePairingViewModel?.setupWithIntent(intent)
                }
            }
        } else {
            model = ViewModelProvider(this).get(modelClass)
            baseViewModel = model
        }
        return model as PairingFlowSelectionViewModel
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        // Placeholder title until the first flows arrive; updateFlows then replaces it with their
        // text.
        title = getString(R.string.how_do_you_want_to_setup_your_shade)

        // Gives the collapsing toolbar a fixed expanded height. If its params are not AppBarLayout
        // params, the layout's own height stays.
        val appBarLayoutParams = (binding.toolbarLayout.layoutParams as? AppBarLayout.LayoutParams)
        if (appBarLayoutParams != null) {
            appBarLayoutParams.height =
                    resources.getDimensionPixelSize(R.dimen.toolbar_expanded_height)
            binding.toolbarLayout.layoutParams = appBarLayoutParams
        }
        binding.appBar.setExpanded(true)
        // Kept expanded and not scrollable, so the enlarged toolbar stays fully shown above the
        // list.
        binding.appBar.makeNotScrollable()

        binding.recyclerView.adapter = adapter
    }

    override fun registerObservers() {
        super.registerObservers()
        viewModel?.pairUnpairFlowsLiveData?.observe(this) {
            updateFlows(it)
        }
    }

    /**
     * Rebuilds the whole list on every emission instead of updating items. An empty flows list
     * gives one empty section.
     */
    private fun updateFlows(pairUnpairFlows: PairUnpairFlows) {
        title = pairUnpairFlows.text

        val items = pairUnpairFlows.flows.map { pairUnpairFlow ->
            val title = pairUnpairFlow.title
            val subtitle = pairUnpairFlow.text
            // Each card's image is loaded from the flow's URL and centered to fit.
            val imageSource = ImageSource.Url(url = pairUnpairFlow.imageUrl, fit = FitType.FIT_CENTER)
            // The trailing tap action forwards the tapped flow and this activity to the view
            // model, which decides the next step.
            CommonListItem.ImageCard(
                title = title,
                imageSource = imageSource,
                false,
                description = subtitle,
                heightToWidth = 0.44,
            ) { viewModel?.onFlowTapped(pairUnpairFlow, this) }
        }
        // All cards go into a single section.
        adapter.sectionedItems = listOf(items)
    }

    companion object {

        fun buildIntent(context: Context,
                        flowData: DeviceAddFlowData,
                        closeFlowOnBack: Boolean,
                        isSetupFlow: Boolean,
                        mode: PairingMode
        ): Intent {

            // Delegates to the parent's prepareIntent, passing the flow data, back behaviour,
            // setup flag and mode, with null for the remaining argument.
            return DevicePairingActivity.prepareIntent(Intent(context, PairingFlowSelectionActivity::class.java),
                flowData = flowData,
                closeFlowOnBack = closeFlowOnBack,
                null,
                isSetupFlow = isSetupFlow,
                mode = mode
            )
        }
    }
}
