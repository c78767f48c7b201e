/*
 * Shows a screen listing device actions that can be selected, with a header message, a save button
 * and state supplied by a view model. onCreate inflates the binding, sets up the toolbar, save
 * button and recycler view, registers the state observer and then passes the intent to the view
 * model. Each emitted state rebuilds the whole sectioned list and enables or disables the save
 * button. Row taps call back into the view model, which emits a new state and closes the loop.
 * Subclasses can replace the title, the view model and the row type.
 */
package io.brivenia.bondapp.modules.base.selectactions

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityGenericListCollapsableBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.commons.lists.common.CommonItemDecoration
import io.brivenia.bondapp.modules.commons.lists.common.CommonListAdapter
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.animateListChanges
import io.brivenia.bondapp.shared.extensions.friendlyDeviceActionName
import io.brivenia.bondapp.shared.extensions.handleActionClick
import brivenia.io.bondcommons.extensions.sortedNaturalOrderBy

@SuppressLint("Registered")
open class BaseSelectActionsActivity(
    screen: Screens? = Screens.SELECT_ACTIONS,
) : BaseActivity(screen ?: Screens.SELECT_ACTIONS) {

    /**
     * Created on first access without locking, which happens on the main thread in onCreate's
     * setContentView.
     */
    protected val binding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityGenericListCollapsableBinding.inflate(layoutInflater)
    }

    private var adapter = CommonListAdapter()

    open val titleRes = R.string.select_actions_title

    /**
     * Reading this property also stores the model in baseViewModel, so the base activity sees it
     * only after the first read.
     */
    open val viewModel: BaseSelectActionsViewModel by lazy {
        val model: BaseViewModel = ViewModelProvider(this)[BaseSelectActionsViewModel::class.java]
        baseViewModel = model
        model as BaseSelectActionsViewModel
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        setupView()
        registerObservers()
        // Runs after the observer is registered, so the states it produces go to the list and
        // button.
        viewModel.setupWithIntent(intent)
    }

    override fun registerObservers() {
        with(viewModel) {
            stateLiveData.observe(this@BaseSelectActionsActivity) {
                // The full list is replaced on every state, not patched.
                adapter.sectionedItems = buildActionsList(it)
                binding.bottomButton.isEnabled = it.isSaveEnabled
            }
        }
        // By now the viewModel getter has run, so baseViewModel is set before the base observers
        // are registered.
        super.registerObservers()
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        title = getString(titleRes)
        with(binding.bottomButton) {
            text = getString(R.string.save)
            visibility = View.VISIBLE
            setOnClickListener { viewModel.onSaveClicked(this@BaseSelectActionsActivity) }
        }
        with(binding.recyclerView) {
            adapter = this@BaseSelectActionsActivity.adapter
            animateListChanges(animate = false)
            addItemDecoration(CommonItemDecoration(this@BaseSelectActionsActivity, binding.bottomButton))
        }
    }

    /**
     * Returns two sections: one holding a header with state.message, then the actions ordered by
     * sortedNaturalOrderBy on each action's value.
     */
    private fun buildActionsList(state: BaseSelectActionsViewModel.State): List<List<CommonListItem>> {
        val list = mutableListOf<List<CommonListItem>>()
        list.add(listOf(CommonListItem.Header(state.message)))
        list.add(state.actions.sortedNaturalOrderBy { it.bondAction.action.value }
            .map { checkableAction ->
                val checkedAction = checkableAction.bondAction
                val action = checkedAction.action
                buildItem(
                    action.friendlyDeviceActionName(this),
                    checkableAction.buildSubtitle(this),
                    checkableAction.isSelected
                ) {
                    // A selected row is toggled off straight away, and onActionSelected clears its
                    // argument.
                    if (checkableAction.isSelected) {
                        viewModel.onActionSelected(checkedAction)
                    } else {
                        // unselected actions go through the action's own click handling before being selected
                        checkedAction.handleActionClick(this, viewModel::onActionSelected)
                    }
                }

            }
        )
        return list
    }

    /**
     * Hook for subclasses to build a different row type, defaulting to a Selectable item.
     */
    open fun buildItem(
        title: CharSequence,
        subtitle: CharSequence?,
        isSelected: Boolean,
        clickListener: () -> Unit
    ): CommonListItem =
        CommonListItem.Selectable(
            title = title,
            subtitle = subtitle,
            isSelected = isSelected,
            clickListener = clickListener
        )
}
