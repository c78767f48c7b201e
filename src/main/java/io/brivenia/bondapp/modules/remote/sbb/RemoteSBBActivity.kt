/*
 * Shows the remote-control screen for one device. The activity inflates its view binding, gets a
 * RemoteSBBViewModel from ViewModelProvider and sets up a flexbox RecyclerView of controls. It
 * then observes the view model's LiveData to fill in the control list, banner, brand logo, title,
 * upgrade badge, schedules menu item, error snackbar and timer dialog. Taps on controls and menu
 * items are logged through AnalyticsHelper and passed on to the view model. The view model is set
 * up from the launching intent only after the observers are registered.
 */
package io.brivenia.bondapp.modules.remote.sbb

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityRemoteBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.RemoteControlsAdapter
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.RemoteControlsClickListener
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.RemoteControlsItemDecoration
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteButton
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteButtonSlider
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteColorPicker
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteColorTemperatureSlider
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.BadgeStyle
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.adjustScrollableViewHeight
import io.brivenia.bondapp.shared.extensions.asImageLoadable
import io.brivenia.bondapp.shared.extensions.timerPicker
import io.brivenia.bondapp.shared.extensions.timerViewer
import io.brivenia.bondapp.shared.pokos.HSV
import io.brivenia.bondapp.shared.views.NotificationBadge
import io.brivenia.bondcommons.helpers.ImageLoader
import kotlin.LazyThreadSafetyMode
import brivenia.io.bondcommons.dataclasses.DeviceActionType

class RemoteSBBActivity: BaseActivity(Screens.REMOTE_SBB), RemoteControlsClickListener {
    
    // States
    
    private var schedulesEnabled: Boolean = false
    
    // Snackbar
    
    private var snackbar: Snackbar? = null
    
    // UI
    
    private var upgradeBadge: NotificationBadge? = null
    
    // View model
    
    var viewModel: RemoteSBBViewModel? = null
    
    /**
     * Created lazily without synchronization because it is only read from lifecycle callbacks and
     * LiveData observers on the main thread. The first read, in setContentView, inflates the
     * layout.
     */
    private val binding: ActivityRemoteBinding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityRemoteBinding.inflate(layoutInflater)
    }
    
    // View
    
    private val adapter = RemoteControlsAdapter(this, this)
    
    // Lifecycle
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Must come before setupView, which reads views from the binding and attaches the toolbar.
        setContentView(binding.root)
        
        // View model
        
        this.baseViewModel = ViewModelProvider(this)
            .get(RemoteSBBViewModel::class.java)
        // viewModel is the typed handle every other call goes through. While it is null, each
        // viewModel?. call in this class does nothing, including all the observe calls.
        this.viewModel = baseViewModel as RemoteSBBViewModel
    
        // View setup
    
        setupView()
        // Runs after viewModel is assigned; otherwise none of the observers would be attached.
        registerObservers()
    
        // View model setup
    
        viewModel?.setupWithIntent(intent, this)
    }
    
    override fun onResume() {
        viewModel?.onResume(this)
        
        super.onResume()
    }
    
    override fun onPause() {
        viewModel?.onPause()
        
        super.onPause()
    }
    
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.sbb_remote_menu, menu)
        
        val settings = menu?.findItem(R.id.settings)
        val view = settings?.actionView
        // The badge exists only once the menu is inflated. A status delivered while upgradeBadge
        // is still null is not applied to any badge.
        upgradeBadge = view?.findViewById(R.id.upgradeBadge)
    
        // The settings item uses a custom action view. Its taps come to this listener and never
        // reach onOptionsItemSelected.
        view?.setOnClickListener {
            AnalyticsHelper.logDeviceSettingsTapped()
            viewModel?.openSettings(this)
        }
        
        return super.onCreateOptionsMenu(menu)
    }
    
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when {
            item.itemId == R.id.schedules -> {
                AnalyticsHelper.logDeviceSchedulesTapped()
                viewModel?.onSchedulesTapped(this)
                true
            }
            else ->
                super.onOptionsItemSelected(item)
        }
    }
    
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        val item = menu?.findItem(R.id.schedules)
        // The schedules item is hidden until the observer of schedulesEnabledLiveData sets the
        // flag and calls invalidateOptionsMenu, which runs this method again.
        item?.isVisible = schedulesEnabled
        
        return super.onPrepareOptionsMenu(menu)
    }
    
    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        
        // View tweaks
        
        adjustScrollableViewHeight(binding.appBar, binding.scrollView)
        
        // Views
        
        binding.deviceImageView.setImageResource(R.drawable.banner_device_placeholder)
    
        // Recycler view
    
        binding.recyclerView.adapter = adapter
        // ROW direction lets controls of different widths wrap onto new lines instead of forming a
        // fixed grid.
        val recyclerLayoutManager = FlexboxLayoutManager(this, FlexDirection.ROW)
        binding.recyclerView.layoutManager = recyclerLayoutManager
    
        binding.recyclerView.addItemDecoration(RemoteControlsItemDecoration(this))
    }
    
    override fun registerObservers() {
        super.registerObservers()
        
        viewModel?.remoteControlsLiveData?.observe(this) { remoteControls ->
            // Update recycler
            
            adapter.items = remoteControls ?: emptyList()
            // Height is re-fitted after each list change, because the content height depends on
            // how many controls were bound.
            adjustScrollableViewHeight(binding.appBar, binding.scrollView)
            // Nested scrolling is on only for more than one control. For example, a null list
            // gives size 0 and one control gives 1, so both turn it off; two controls turn it on.
            binding.recyclerView.isNestedScrollingEnabled = ((remoteControls?.size ?: 0) > 1)
        }
    
        viewModel?.assetsProfileLiveData?.observe(this) { assetsProfile ->
            // Device image
        
            ImageLoader.loadImage(
                binding.deviceImageView,
                assetsProfile?.images?.banner?.asImageLoadable(),
                R.drawable.banner_device_placeholder
            )
        
            // Brand image
        
            val brandImage = assetsProfile?.brand?.images?.logoWideImage?.asImageLoadable()
        
            // With no wide logo, the view is set to GONE so it takes no space in the layout.
            if (brandImage != null) {
                binding.brandLogoImageView.visibility = View.VISIBLE
            
                ImageLoader.loadImage(
                    binding.brandLogoImageView, brandImage, null
                )
            
            } else {
                binding.brandLogoImageView.visibility = View.GONE
            }
        }
        
        viewModel?.deviceNameLiveData?.observe(this) { deviceName ->
            binding.toolbarLayout.title = deviceName
        }
        
        // Expects a non-null status, because of the !! inside this observer.
        viewModel?.upgradableStatusLiveData?.observe(this) { upgradeStatus ->
            upgradeBadge?.badgeStyle = BadgeStyle.fromUpgradeStatus(upgradeStatus!!)
        }
        
        viewModel?.schedulesEnabledLiveData?.observe(this) { schedulesEnabled ->
            this.schedulesEnabled = schedulesEnabled!!
            // Makes the system call onPrepareOptionsMenu again so the schedules item picks up the
            // new flag.
            invalidateOptionsMenu()
        }
        
        viewModel?.errorLiveData?.observe(this) { composedError ->
            snackbar?.dismiss()
            // The previous snackbar is dismissed first, so only the latest error is on screen.
            this.snackbar = Snackbar.make(binding.rootView, composedError, Snackbar.LENGTH_LONG)
            snackbar?.show()
        }
        
        // Each emission builds a new dialog. A non-null seconds value opens the read-only timer
        // viewer; null opens the picker for setting a new timer.
        viewModel?.showTimerDialogLiveData?.observe(this) { seconds ->
            MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
                .setTitle(R.string.timer)
                .also { dialogBuilder ->
                    seconds?.let {
                        AnalyticsHelper.logViewTimerDialogOpen()
                        
                        // Prefer timer viewer if we have seconds
                        
                        dialogBuilder.timerViewer(
                            layoutInflater,
                            it.toLong(),
                            null,
                            {
                                AnalyticsHelper.logTimerStopped()
                                // Stopping is sent as a SET_TIMER action with a duration of 0.
                                viewModel?.executeAction(DeviceActionType.SET_TIMER.value, 0, null)
                            }
                        )
                    } ?: run {
                        // Show timer picker otherwise
    
                        AnalyticsHelper.logTimerDialogOpen()
    
                        dialogBuilder.timerPicker(
                            layoutInflater,
                            getString(R.string.timer_picker_description),
                            1,
                            0
                        ) { hours: Int, minutes: Int ->
    
                            val timerTotalSeconds = hours * 3600 + minutes * 60
                            AnalyticsHelper.logTimerSet(timerTotalSeconds)
                            // The chosen time is converted to seconds before it is sent. For
                            // example, 1 hour and 30 minutes gives 3600 + 1800 = 5400.
                            viewModel?.executeAction(DeviceActionType.SET_TIMER.value, timerTotalSeconds, null)
                        }
                    }
                }
                .show()
        }
    }
    
    // Activity result
    
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    
        when {
            // The activity closes only when request code 0 comes back with result code 8252. Every
            // other combination is ignored.
            requestCode == 0 && resultCode == 8252 ->
                finish()
        }
    }
    
    // Click listener
    
    override fun onButtonTapped(remoteButton: RemoteButton) {
        // A null action or argument is logged as an empty string. The button itself is handed to
        // the view model unchanged.
        AnalyticsHelper.logActionButtonTapped(remoteButton.action ?: "", remoteButton.argument ?: "")
        viewModel?.onButtonTapped(remoteButton)
    }
    
    override fun onSliderMoved(remoteButtonSlider: RemoteButtonSlider, value: Int) {
        // Each slider move is logged with the slider's action and the new value, then passed to
        // the view model with the same pair.
        AnalyticsHelper.logActionSliderTapped(remoteButtonSlider.action, value)
        viewModel?.onSliderMoved(remoteButtonSlider, value)
    }
    
    override fun onColorTemperatureSliderMoved(remoteColorTemperatureSlider: RemoteColorTemperatureSlider, value: Int) {
        AnalyticsHelper.logActionSliderTapped(remoteColorTemperatureSlider.action, value)
        viewModel?.onColorTemperatureSliderMoved(remoteColorTemperatureSlider, value)
    }
    
    override fun onColorPickerChanged(remoteColorPicker: RemoteColorPicker, hsv: HSV) {
        AnalyticsHelper.logActionColorPickerTapped(remoteColorPicker.action, hsv)
        // The whole HSV value goes both to the analytics log and to the view model.
        viewModel?.onColorPickerChanged(remoteColorPicker, hsv)
    }
    
    // Builders
    
    companion object {
        /**
         * The intent carries "bond_id" and "device_id" as extras on top of what
         * BaseActivity.buildIntent sets. showBackAsClose defaults to false.
         */
        fun buildIntent(context: Context, bondID: String, deviceID: String, showBackAsClose: Boolean = false): Intent {
            return BaseActivity.buildIntent(context, RemoteSBBActivity::class.java, showBackAsClose).apply {
                putExtra("bond_id", bondID)
                putExtra("device_id", deviceID)
            }
        }
    }
}
