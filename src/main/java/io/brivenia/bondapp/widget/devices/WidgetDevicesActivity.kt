/*
 * Configures a home screen widget. It reads the widget id from the launching intent, lists the
 * user's devices and forwards device taps to the view model. When the controls screen reports
 * WIDGET_CREATED, it refreshes the widget and returns RESULT_OK with the id. A missing or invalid
 * id cancels setup.
 */
package io.brivenia.bondapp.widget.devices

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.SimpleItemAnimator
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityWidgetDevicesBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.commons.lists.devices.DashboardItemDecoration
import io.brivenia.bondapp.modules.commons.lists.devices.DashboardListAdapter
import io.brivenia.bondapp.modules.dashboard.DashboardClickListener
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.runAfterAllAnimations
import io.brivenia.bondapp.widget.BondWidgetUpdater
import brivenia.io.bondcommons.dataclasses.CloudDevice
import brivenia.io.bondcommons.dataclasses.DeviceShadow
import io.brivenia.bondapp.shared.constants.ResultCodes
import io.brivenia.bondapp.shared.constants.RequestCodes

class WidgetDevicesActivity: BaseActivity(Screens.WIDGET_DEVICES), DashboardClickListener {

    /**
     * Built on first access, in setContentView, with no locking.
     */
    private val binding: ActivityWidgetDevicesBinding by lazy(
        LazyThreadSafetyMode.NONE
    ) { ActivityWidgetDevicesBinding.inflate(layoutInflater) }

    var viewModel:WidgetDevicesViewModel? = null
    /**
     * Null when the intent has no extras; otherwise the extra, or 0 when it is absent.
     */
    var appWidgetID:Int? = null
    /**
     * Built with this activity as its click listener, so device taps arrive in onDeviceClicked and
     * onCloudDeviceClicked.
     */
    private val adapter: DashboardListAdapter = DashboardListAdapter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        fetchWidgetID()
        // Must be set before setupWithIntent and registerObservers, which reach it through safe
        // calls and would do nothing otherwise.
        viewModel = ViewModelProvider(this).get(WidgetDevicesViewModel::class.java)
        baseViewModel = viewModel
        viewModel?.setupWithIntent(intent)
        setupView()
        registerObservers()
    }

    private fun fetchWidgetID() {
        appWidgetID = intent.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            0
        )
        // INVALID_APPWIDGET_ID is 0, so a missing extra ends here too; RESULT_CANCELED tells the
        // host not to add the widget.
        if ((appWidgetID == null) || (appWidgetID == AppWidgetManager.INVALID_APPWIDGET_ID)) {
            setResult(AppCompatActivity.RESULT_CANCELED, Intent())
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when(requestCode) {
            // The widget controls screen; WIDGET_CREATED signals the widget was made
            RequestCodes.SELECT_COMMANDS -> {
                // Any other result from the controls screen is ignored, and this screen stays
                // open.
                if (resultCode == ResultCodes.WIDGET_CREATED){
                    appWidgetID?.let {
                        val context: Context = applicationContext
                        val appWidgetManager = AppWidgetManager.getInstance(context)
                        // The widget gets its first update before this screen returns, and the OK
                        // result must carry EXTRA_APPWIDGET_ID for the host to accept it.
                        BondWidgetUpdater(context=this, appWidgetManager = appWidgetManager, appWidgetId = it).requestUpdate()
                        val resultValue: Intent = Intent()
                        resultValue.putExtra(
                            AppWidgetManager.EXTRA_APPWIDGET_ID,
                            it
                        )
                        setResult(AppCompatActivity.RESULT_OK, resultValue)
                        finish()
                    }


                }
            }
            else -> {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }


    private fun setupView() {

        setSupportActionBar(binding.toolbar)
        showBackButton()
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_black)
        title = getString(R.string.widget_setup)
        binding.recyclerView.layoutManager = FlexboxLayoutManager(this, FlexDirection.ROW)
        binding.recyclerView.adapter = adapter
        adapter.lightBackground = true
        binding.recyclerView.addItemDecoration(DashboardItemDecoration(this))
        // With change animations off, rows do not cross-fade when an item is rebound with new
        // data.
        val itemAnimator = binding.recyclerView.itemAnimator
        if (itemAnimator is SimpleItemAnimator) {
            itemAnimator.supportsChangeAnimations = false
        }
    }

    override fun registerObservers() {
        super.registerObservers()

        // Signed-in users see the device chooser and others see the signed-out panel; exactly one
        // of the two is visible.
        viewModel?.userSignedInLiveData?.observe(this) {
            binding.chooseDeviceContainer.visibility = if (it) {View.VISIBLE} else {View.GONE}
            binding.userSignerOutContainer.visibility = if (it) {View.GONE} else {View.VISIBLE}
        }

        viewModel?.devicesLiveData?.observe(this) {
            // A null list counts as empty: the empty-state panel shows and the list hides, while
            // the adapter still gets the empty list.
            val items = it ?: listOf()
            // The adapter gets the items through runAfterAllAnimations, while the visibility
            // changes below apply at once.
            binding.recyclerView.runAfterAllAnimations {
                adapter.prepareItemsForDisplay(items, listOf())
            }
            binding.noDevicesContainer.visibility = if (items.isEmpty()) {View.VISIBLE} else {View.GONE}
            binding.recyclerView.visibility = if (items.isEmpty()) {View.GONE} else {View.VISIBLE}
        }

    }

    override fun onDeviceClicked(device: DeviceShadow) {
        viewModel?.onDeviceTapped(this, device)
    }

    override fun onCloudDeviceClicked(cloudDevice: CloudDevice) {
        viewModel?.onCloudDeviceTapped(this, cloudDevice)
    }
}
