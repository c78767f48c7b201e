/*
 * Provides a reusable list screen for a key-link flow: subclasses supply the view model, title,
 * header text and list sections, and this base wires them into a collapsable list layout with a
 * bottom continue button. onCreate reads the KeyLinkData from the launch intent, builds the view
 * model, sets up views and observers, and only then hands the intent to the view model. Each state
 * the view model emits rebuilds the whole list and shows or hides the button, and button taps go
 * back to the view model.
 */
package io.brivenia.bondapp.modules.sidekick.keylink.base

import android.content.Context
import android.content.Intent
import android.os.Bundle
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityGenericListCollapsableBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.commons.lists.common.CommonItemDecoration
import io.brivenia.bondapp.modules.commons.lists.common.CommonListAdapter
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.sidekick.keylink.pokos.KeyLinkData
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.getParcelable
import io.brivenia.bondapp.shared.extensions.animateListChanges
import io.brivenia.bondcommons.extensions.visible
import io.brivenia.bondcommons.extensions.gone
import brivenia.io.bondcommons.dataclasses.BondActor
import io.brivenia.bondapp.shared.constants.ResultCodes

abstract class AddKeyLinkBaseActivity<T : Any>(
    screen: Screens
) : BaseActivity(screen) {

    companion object {
        /**
         * Stores the data under "key_link_data", the same key onCreate reads, so the two must
         * change together.
         */
        fun <T, K : AddKeyLinkBaseActivity<T>> buildIntent(
            context: Context,
            keyLinkData: KeyLinkData,
            activityClass: Class<K>
        ): Intent {
            return Intent(context, activityClass).apply {
                putExtra("key_link_data", keyLinkData)
            }
        }
    }

    //<editor-fold desc="Views">
    private val binding: ActivityGenericListCollapsableBinding by lazy(LazyThreadSafetyMode.NONE) { ActivityGenericListCollapsableBinding.inflate(layoutInflater) }

    /**
     * Its sections are replaced as a whole on every state update rather than edited in place.
     */
    private var adapter: CommonListAdapter = CommonListAdapter()
    //</editor-fold>

    //<editor-fold desc="Models">
    open lateinit var viewModel: AddKeyLinkBaseViewModel<T>

    /**
     * DEVICE stays in effect when the intent carries no KeyLinkData or its actorType is null.
     */
    var actorType: BondActor.Type = BondActor.Type.DEVICE
    //</editor-fold>

    //<editor-fold desc="Activity handling">
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Result code 676 is handed on to the caller and this screen closes
        if (resultCode == ResultCodes.CLOSE_FLOW) {
            // Passing the same code and data back lets the launching screen react to it as well.
            setResult(resultCode, data)
            finish()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }
    //</editor-fold>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        intent?.getParcelable("key_link_data", KeyLinkData::class.java)?.actorType?.let {
            actorType = it
        }

        // Runs after actorType is set, so a subclass may read it here; it must precede setupView
        // and registerObservers, which touch the lateinit viewModel and would throw before
        // assignment.
        viewModel = buildViewModel()

        setupView()
        registerObservers()
        // Called last so the observer is already registered when the view model starts producing
        // state.
        viewModel.setupWithIntent(intent)
    }

    //<editor-fold desc="UI methods">
    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        setTitle(buildTitle())

        binding.bottomButton.run {
            contentDescription = "Continue Button"
            text = getText(R.string.button_continue)
            setOnClickListener {
                viewModel.onContinueButtonTapped(this@AddKeyLinkBaseActivity)
            }
        }

        binding.recyclerView.adapter = adapter
        binding.recyclerView.animateListChanges(false)
        binding.recyclerView.addItemDecoration(
            CommonItemDecoration(
                this,
                binding.bottomButton
            )
        )
    }

    override fun registerObservers() {
        super.registerObservers()

        viewModel.stateLiveData.observe(this) { state ->
            reloadItems(state)
            binding.bottomButton.run { if (state.showContinueButton) visible() else gone() }
        }
    }
    //</editor-fold>

    //<editor-fold desc="Data handling">
    private fun reloadItems(state: AddKeyLinkBaseViewModel.State<T>) {
        // The title is rebuilt on every state, so buildTitle can depend on the current view model
        // state.
        setTitle(buildTitle())
        // The header is always the first section, built from state.key; if buildItems returns two
        // sections, the adapter gets three.
        adapter.sectionedItems = listOf(buildHeader(state.key)) + buildItems(state)
    }

    private fun buildHeader(key: Int): List<CommonListItem> {
        return listOf(
            CommonListItem.Header(buildHeaderText(key))
        )
    }

    abstract fun buildViewModel(): AddKeyLinkBaseViewModel<T>

    abstract fun buildTitle(): String

    abstract fun buildHeaderText(key: Int): CharSequence

    /**
     * Each inner list is one section shown below the header.
     */
    abstract fun buildItems(state: AddKeyLinkBaseViewModel.State<T>): List<List<CommonListItem>>
    //</editor-fold>
}
