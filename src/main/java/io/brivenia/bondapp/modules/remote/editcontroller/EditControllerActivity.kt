/*
 * Shows one controller's editable properties as a list and saves the user's changes. onCreate
 * builds the view, links the shared view model, registers observers and only then passes the
 * launch intent to the view model, which loads the properties. Each map the view model emits
 * rebuilds the whole list. Each cell change is logged and sent back to the view model, which emits
 * the map again. The Save button asks the view model to write the map to the bridge.
 */
package io.brivenia.bondapp.modules.remote.editcontroller

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityGenericListBottomButtonBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.commons.lists.common.CommonItemDecoration
import io.brivenia.bondapp.modules.commons.lists.common.CommonListAdapter
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.helpers.ControllerPropertiesHelper
import brivenia.io.bondcommons.dataclasses.DeviceProperties
import kotlin.LazyThreadSafetyMode

class EditControllerActivity : BaseActivity(Screens.EDIT_CONTROLLER) {

    /**
     * Created on first use, which is setContentView in onCreate; NONE skips locking because only
     * the main thread touches it.
     */
    private val binding by lazy(LazyThreadSafetyMode.NONE) { ActivityGenericListBottomButtonBinding.inflate(layoutInflater) }
    private var viewModel: EditControllerViewModel? = null
    private var adapter = CommonListAdapter()

    /**
     * Lifecycle
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        viewModel = ViewModelProvider(this).get(EditControllerViewModel::class.java)
        // Sets the base class's view model before registerObservers runs, since that call starts
        // with the base class's own observers.
        baseViewModel = viewModel
        setupView()
        registerObservers()
        // Runs last so the view and all observers already exist when loading starts or the screen
        // is told to close.
        viewModel?.setupWithIntent(intent)
    }

    override fun registerObservers() {
        super.registerObservers()
        viewModel?.let { viewModel ->
            viewModel.controllerPropertiesLiveData.observe(this, Observer { list ->
                prepareList(list)
            })
        }
    }

    /**
     * Setup View
     */
    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        title = getString(R.string.edit_controller)
        binding.bottomButton.text = getString(R.string.save)
        binding.bottomButton.visibility = View.VISIBLE
        showBackButton()

        binding.recyclerView.adapter = adapter
        binding.recyclerView.addItemDecoration( CommonItemDecoration(this))

        binding.bottomButton.setOnClickListener {
            AnalyticsHelper.logSaveTapped()
            viewModel?.onSaveButtonTapped(this)
        }
    }

    /**
     * List Management
     */
    private fun prepareList(properties: Map<DeviceProperties.Keys,Any>) {
        // Each emission rebuilds the whole list: a header section, then one section of property
        // cells.
        val list: MutableList<List<CommonListItem>> = mutableListOf()
        list.add(listOf(CommonListItem.Header(getString(R.string.edit_controller_header))))
        // The callback runs on every cell change; the view model stores the value and emits the
        // map again, so this method runs again.
        list.add(ControllerPropertiesHelper.createPropertiesCells(properties, this) { itemKey, newValue ->
            // On Analytics
            AnalyticsHelper.logFeatureToggleChanged(itemKey.key, newValue)
            viewModel?.onPropertyChanged(itemKey,newValue)
        })
        // Assigning replaces every section at once, with no per-item diffing here.
        adapter.sectionedItems = list
    }

    /**
     * Companion
     */
    companion object {
        /**
         * The extra keys must match those read in setupWithIntent; if either extra is missing, the
         * screen reports an error and closes.
         */
        fun buildIntent(context: Context, bondID: String, deviceID: String) : Intent {
            return Intent(context, EditControllerActivity::class.java).also { intent ->
                intent.putExtra("bond_id", bondID)
                intent.putExtra("device_id", deviceID)
            }
        }
    }

}
