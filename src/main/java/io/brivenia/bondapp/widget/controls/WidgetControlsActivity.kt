/*
 * Shows a widget's controls as a grid of selectable items and lets the user save a selection. The
 * companion builders put the widget, bond and device IDs into the intent, and the view model reads
 * them in setupWithIntent. The view model publishes the control list and whether saving is allowed
 * through LiveData, and the activity renders both. Item taps go back to the view model through the
 * listener methods. The save menu item follows isSaveEnabled, which is refreshed by invalidating
 * the menu.
 */
package io.brivenia.bondapp.widget.controls

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.lifecycle.ViewModelProvider
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityWidgetControlsBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.widget.controls.list.SelectableControlClickListener
import io.brivenia.bondapp.widget.controls.list.SelectableControlsAdapter
import io.brivenia.bondapp.widget.controls.list.SelectableControlsItemDecoration
import io.brivenia.bondapp.widget.controls.list.pokos.SelectableControl
import kotlin.LazyThreadSafetyMode
import brivenia.io.bondcommons.dataclasses.CloudDevice
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager

class WidgetControlsActivity :
    BaseActivity(Screens.WIDGET_CONTROLS),
    SelectableControlClickListener {

    /**
     * Latest value from saveEnabledLiveData; onPrepareOptionsMenu reads it because the menu is
     * only rebuilt after invalidateOptionsMenu.
     */
    private var isSaveEnabled: Boolean = false
    var viewModel: WidgetControlsViewModel? = null

    /**
     * Inflated on first access, which is setContentView in onCreate; NONE skips locking on access.
     */
    private val binding: ActivityWidgetControlsBinding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityWidgetControlsBinding.inflate(layoutInflater)
    }

    /**
     * The adapter gets this activity as its click listener, so taps on items reach
     * onControlSelected and onControlCleared.
     */
    private var adapter: SelectableControlsAdapter = SelectableControlsAdapter(this)

    companion object {
        // For a local device, is_cloud_device is false and no cloud_device extra is added.
        fun buildIntent(context: Context, widgetID: Int, bondID: String, deviceID: String): Intent {
            return Intent(context, WidgetControlsActivity::class.java).apply {
                putExtra("widget_id", widgetID)
                putExtra("bond_id", bondID)
                putExtra("device_id", deviceID)
                putExtra("is_cloud_device", false)
            }
        }

        // The bond and device IDs are copied out of the CloudDevice, and the object itself is
        // attached under cloud_device.
        fun buildIntentForCloudDevice(context: Context, widgetID: Int, cloudDevice: CloudDevice): Intent {
            return Intent(context, WidgetControlsActivity::class.java).apply {
                putExtra("widget_id", widgetID)
                putExtra("bond_id", cloudDevice.bondID)
                putExtra("device_id", cloudDevice.deviceID)
                putExtra("is_cloud_device", true)
                putExtra("cloud_device", cloudDevice)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        val model = ViewModelProvider(this)[WidgetControlsViewModel::class.java]
        baseViewModel = model
        viewModel = model
        // The view model outlives a rotation, so the intent is applied only on a fresh start, or
        // when the kept model still has no control list, instead of being applied over a list
        // already loaded.
        if (savedInstanceState == null || model.controlsLiveData?.value == null) {
            viewModel?.setupWithIntent(intent)
        }
        setupView()
        registerObservers()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.widget_device_menu, menu)
        // The save icon starts dimmed at alpha 128 of 255 until the first save-enabled value
        // arrives.
        menu?.findItem(R.id.save)
            ?.icon
            ?.apply { alpha = 128 }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.save -> {
                viewModel?.onSaveTapped(this)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // When isSaveEnabled is true, the item is enabled at alpha 255; when it is false, the item
        // is disabled at alpha 128.
        menu?.findItem(R.id.save)?.isEnabled = isSaveEnabled
        menu?.findItem(R.id.save)?.icon?.apply {
            alpha = if (isSaveEnabled) 255 else 128
        }
        return super.onPrepareOptionsMenu(menu)
    }

    /////
    // / SETUP & OBSERVERS
    ///
    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        title = getString(R.string.widget_setup)

        // Items are laid out along rows by the flexbox manager rather than a fixed column count.
        binding.recyclerView.layoutManager = FlexboxLayoutManager(this, FlexDirection.ROW)
        binding.recyclerView.adapter = adapter
        binding.recyclerView.addItemDecoration(SelectableControlsItemDecoration(this))
    }

    override fun registerObservers() {
        super.registerObservers()
        viewModel?.controlsLiveData?.observe(this) { selectableControls ->
            val controls: List<SelectableControl> = selectableControls ?: emptyList()
            adapter.selectableControls = controls
            binding.noCommandsContainer.visibility = if (controls.isEmpty()) View.VISIBLE else View.GONE
            binding.recyclerView.visibility = if (controls.isEmpty()) View.GONE else View.VISIBLE
        }
        viewModel?.saveEnabledLiveData?.observe(this) { isSaveEnabled ->
            this.isSaveEnabled = isSaveEnabled
            // Forces onPrepareOptionsMenu to run again so the save item shows the new flag.
            invalidateOptionsMenu()
        }
    }

    /////
    // / SelectableControlClickListener
    ///
    override fun onControlSelected(control: SelectableControl) {
        viewModel?.onControlSelected(control)
    }

    override fun onControlCleared(control: SelectableControl) {
        viewModel?.onControlCleared(control)
    }
}
