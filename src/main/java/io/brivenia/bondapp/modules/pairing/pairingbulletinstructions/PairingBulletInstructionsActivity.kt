/*
 * Shows one pairing step as a list with a header and bulleted instructions, plus a question and
 * one or two answer buttons. In onCreate the layout is inflated first, then the view model is
 * fetched and given the launching intent, and only then are the views and observers wired. Each
 * emitted screen rebuilds the list and the button labels, and button taps are passed to the view
 * model. A RESTART_RECORDING result that carries flow data replaces that data in both the activity
 * and the view model.
 */
package io.brivenia.bondapp.modules.pairing.pairingbulletinstructions

import android.content.Intent
import android.os.Bundle
import android.view.View

import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityPairingBulletInstructionsBinding
import io.brivenia.bondapp.modules.commons.lists.common.CommonListAdapter
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.pairing.DevicePairingActivity
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondcommons.pokos.PairScreen

import kotlin.LazyThreadSafetyMode
import io.brivenia.bondapp.shared.constants.ResultCodes

class PairingBulletInstructionsActivity :
    DevicePairingActivity(Screens.PAIRING_BULLET_INSTRUCTIONS) {

    private var viewModel: PairingBulletInstructionsViewModel? = null

    /**
     * The first access, from setContentView in onCreate, also stores the binding in
     * devicePairingBinding so the base class can use the same views.
     */
    private val binding: ActivityPairingBulletInstructionsBinding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityPairingBulletInstructionsBinding.inflate(layoutInflater).also {
            devicePairingBinding = it
        }
    }

    private val adapter = CommonListAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        // The view model must be set before setupView and registerObservers run; both reach it
        // through the nullable field, so they would silently do nothing without it.
        viewModel = (getViewModel<PairingBulletInstructionsViewModel>())
        viewModel?.setupWithIntent(intent, this)

        setupView()
        registerObservers()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only RESTART_RECORDING results with data are handled; a missing extra or JSON that
        // fromJsonString can't parse leaves the flow data unchanged, and super is called either
        // way.
        if (resultCode == ResultCodes.RESTART_RECORDING && data != null) {
            data.getStringExtra("device_add_flow_data")?.let { json ->
                DeviceAddFlowData.fromJsonString(json)?.let { flowData ->
                    setFlowData(flowData)
                    viewModel?.onRestartRecording(flowData)
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun registerObservers() {
        super.registerObservers()

        viewModel?.pairScreenLiveData?.observe(this) { screen ->
            adapter.sectionedItems = buildItems(screen!!)

            binding.apply {
                questionTextView.text = screen.question
                positiveButton.text = screen.positiveAnswer
                helpButton.text = screen.negativeAnswer
                // The help button is shown only when the screen has a negative answer.
                helpButton.visibility =
                    if (screen.negativeAnswer != null) View.VISIBLE else View.GONE
            }
        }
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        addExtraBottomPaddingIfNeeded(R.id.buttonsLayout)

        binding.toolbar.title = getString(R.string.prepare_to_set_up)
        binding.recyclerView.adapter = adapter

        binding.positiveButton.setOnClickListener {
            viewModel?.onStepCompletedTapped(this)
        }

        binding.helpButton.setOnClickListener {
            viewModel?.onHelpTapped(this)
        }
    }

    /**
     * Returns a single section. A null text gives an empty header, and null bulletInstructions
     * gives only the header, so two bullets yield three items.
     */
    private fun buildItems(pairScreen: PairScreen): List<List<CommonListItem>> {
        val list = mutableListOf<CommonListItem>()

        list.add(CommonListItem.Header(pairScreen.text ?: ""))

        pairScreen.bulletInstructions?.forEach {
            list.add(CommonListItem.BulletInstruction(it.bullet, it.instructions))
        }
        return listOf(list)
    }
}
