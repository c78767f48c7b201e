/*
 * Shows a remote-control screen for one actor, launched through an intent built by buildIntent and
 * set up by the view model from that intent. onCreate sets the content view, gets the view model
 * and hands it the intent, then builds the list views before it starts observing LiveData. The
 * observers push the control list, banner, logo, title, upgrade badge, schedules flag, loading
 * state and timer requests into the views. Each tap on a control is first logged to
 * AnalyticsHelper and then forwarded to the view model. Both timer dialogs send their result as a
 * SET_TIMER action through executeAction.
 */
package io.brivenia.bondapp.modules.remote.actions

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import androidx.lifecycle.ViewModelProvider
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityRemoteBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.RemoteControlsAdapter
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.RemoteControlsClickListener
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.RemoteControlsItemDecoration
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteButton
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteColorPicker
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteShadeSlider
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteSlider
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.BadgeStyle
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.adjustScrollableViewHeight
import io.brivenia.bondapp.shared.extensions.applyRemoteControlsLayout
import io.brivenia.bondapp.shared.extensions.hours
import io.brivenia.bondapp.shared.extensions.minutes
import io.brivenia.bondapp.shared.extensions.setImageSource
import io.brivenia.bondapp.shared.extensions.timerPicker
import io.brivenia.bondapp.shared.extensions.timerViewer
import io.brivenia.bondapp.shared.pokos.HSV
import io.brivenia.bondapp.shared.views.NotificationBadge
import io.brivenia.bondcommons.helpers.ImageLoader
import brivenia.io.bondcommons.dataclasses.BondActor
import brivenia.io.bondcommons.dataclasses.DeviceActionType

class RemoteActionsActivity : BaseActivity(Screens.REMOTE_SBB), RemoteControlsClickListener {
    /**
     * Created lazily with no locking, so it must only be touched on the main thread; the first
     * access in onCreate inflates it.
     */
    private val binding: ActivityRemoteBinding by lazy(LazyThreadSafetyMode.NONE) { ActivityRemoteBinding.inflate(layoutInflater) }
    private val adapter = RemoteControlsAdapter(this, this)
    /**
     * Kept as a field so the same Flexbox manager set in setupView can be passed to
     * applyRemoteControlsLayout whenever the control list changes.
     */
    private var layoutManager: FlexboxLayoutManager? = null
    private var viewModel: RemoteActionsViewModel? = null
    /**
     * Last value from schedulesEnabledLiveData, cached here so onPrepareOptionsMenu can read it
     * when the menu is rebuilt.
     */
    private var schedulesEnabled = false
    /**
     * Stays null until onCreateOptionsMenu runs, so badge updates that arrive earlier are skipped.
     */
    private var upgradeBadge: NotificationBadge? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // The result is stored both here and as baseViewModel, so this activity and BaseActivity
        // work with one shared instance.
        viewModel = ViewModelProvider(this).get(RemoteActionsViewModel::class.java).also {
            baseViewModel = it
        }
        // Must run before the observers are registered, since the view model is set up from the
        // launching intent.
        viewModel?.setupWithIntent(intent)
        setupView()
        registerObservers()
    }

    override fun onResume() {
        super.onResume()
        viewModel?.onResume()
    }

    override fun onPause() {
        // The view model is paused before the base class, which is the reverse of the order used
        // in onResume.
        viewModel?.onPause()
        super.onPause()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.sbb_remote_menu, menu)
        val actionView = menu?.findItem(R.id.settings)?.actionView
        // The settings item uses a custom action view, so its clicks go through the listener below
        // rather than onOptionsItemSelected.
        upgradeBadge = actionView?.findViewById(R.id.upgradeBadge)
        actionView?.setOnClickListener {
            AnalyticsHelper.logDeviceSettingsTapped()
            viewModel?.openSettings(this)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.schedules) {
            AnalyticsHelper.logDeviceSchedulesTapped()
            viewModel?.onSchedulesTapped(this@RemoteActionsActivity)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Reapplied on every menu rebuild, and invalidateOptionsMenu in the schedules observer
        // forces that rebuild.
        menu?.findItem(R.id.schedules)?.setVisible(schedulesEnabled)
        return super.onPrepareOptionsMenu(menu)
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        adjustScrollableViewHeight(binding.appBar, binding.scrollView)

        binding.recyclerView.adapter = adapter
        layoutManager = FlexboxLayoutManager(this, FlexDirection.ROW)
        binding.recyclerView.layoutManager = layoutManager
        binding.recyclerView.addItemDecoration(RemoteControlsItemDecoration(this))
    }

    /**
     * Each observer is tied to this activity's lifecycle, so updates only reach the views while
     * the activity is active.
     */
    override fun registerObservers() {
        super.registerObservers()
        viewModel?.remoteControlsLiveData?.observe(this) {
            // A null list is replaced by an empty one, so the layout is still recomputed and any
            // previous controls are cleared.
            applyRemoteControlsLayout(
                binding.recyclerView,
                binding.scrollView,
                binding.appBar,
                layoutManager,
                adapter,
                it ?: emptyList()
            )
        }
        viewModel?.bannerLiveData?.observe(this) { bannerLabel ->
            binding.deviceImageView.setImageSource(bannerLabel)
        }
        viewModel?.logoLiveData?.observe(this) { logo ->
            logo?.let {
                // With a logo the image view is loaded and shown; with null it is hidden through
                // the run branch.
                ImageLoader.loadImage(
                    binding.brandLogoImageView,
                    it,
                    null
                )
                binding.brandLogoImageView.visibility = View.VISIBLE
            } ?: run {
                binding.brandLogoImageView.visibility = View.GONE
            }
        }
        viewModel?.actorNameLiveData?.observe(this) { actorName ->
            binding.toolbarLayout.title = actorName
        }
        viewModel?.upgradableStatusLiveData?.observe(this) { status ->
            upgradeBadge?.badgeStyle = BadgeStyle.fromUpgradeStatus(status!!)
        }
        viewModel?.schedulesEnabledLiveData?.observe(this) { enabled ->
            schedulesEnabled = enabled
            invalidateOptionsMenu()
        }
        // The emitted value is ignored; every emission shows the base loading dialog.
        viewModel?.nonBlockingLoadingLiveData?.observe(this) {
            showBaseLoading(true)
            // Let touches reach the screen behind the loading dialog
            baseLoading?.window?.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        }
        // A remaining time above zero means a timer is running, so it is shown with edit and stop
        // options; zero or less opens the picker.
        viewModel?.showTimerDialogLiveData?.observe(this) { (remainingTime, isHeaterTimer, maxTimeInSeconds) ->
            if (remainingTime > 0) {
                showExistingTimer(remainingTime, isHeaterTimer, maxTimeInSeconds)
            } else {
                showTimerPicker(isHeaterTimer, maxTimeInSeconds)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results for request code 0 whose result code is one of the two listed values close
        // this screen.
        if (requestCode == 0 && listOf(8252, 7124).contains(resultCode)) {
            finish()
        }
    }

    override fun onButtonTapped(remoteButton: RemoteButton) {
        // A null action or argument is logged as an empty string, so the analytics call always
        // gets two non-null strings.
        AnalyticsHelper.logActionButtonTapped(remoteButton.action ?: "", remoteButton.argument ?: "")
        viewModel?.onButtonTapped(remoteButton)
    }

    override fun onShadeSliderMoved(
        remoteShadeSlider: RemoteShadeSlider,
        value: Int
    ) {
        AnalyticsHelper.logActionsShadeSliderTapped(remoteShadeSlider.action, value)
        viewModel?.onShadeSliderMoved(remoteShadeSlider, value)
    }

    override fun onSliderMoved(
        remoteSlider: RemoteSlider,
        value: Int
    ) {
        AnalyticsHelper.logActionSliderTapped(remoteSlider.action, value)
        viewModel?.onSliderMoved(remoteSlider, value)
    }

    override fun onColorPickerChanged(
        remoteColorPicker: RemoteColorPicker,
        hsv: HSV
    ) {
        AnalyticsHelper.logActionColorPickerTapped(remoteColorPicker.action, hsv)
        viewModel?.onColorPickerChanged(remoteColorPicker, hsv)
    }

    /**
     * Its edit callback opens the picker prefilled with the remaining time it is given, and stop
     * sends SET_TIMER with 0 seconds.
     */
    private fun showExistingTimer(remainingTime: Int, isHeaterTimer: Boolean, maxTimeSeconds: Int?) {
        AnalyticsHelper.logViewTimerDialogOpen()
        MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(R.string.timer)
            .timerViewer(
                layoutInflater, remainingTime, maxTimeSeconds, isHeaterTimer.not(), editTimerCallback = {
                    AnalyticsHelper.logEditTimerTapped()
                    showTimerPicker(isHeaterTimer, maxTimeSeconds, it)
                }, stopTimerCallback = {
                    AnalyticsHelper.logTimerStopped()
                    viewModel?.executeAction(DeviceActionType.SET_TIMER.value, 0, null)
                }
            ).show()
    }

    /**
     * The initial hours and minutes come from remainingTime when editing an existing timer,
     * otherwise from maxTimeSeconds, and otherwise they default to 1 hour and 0 minutes, all split
     * by the hours and minutes extensions.
     */
    private fun showTimerPicker(isHeaterTimer: Boolean, maxTimeSeconds: Int?, remainingTime: Int? = null) {
        AnalyticsHelper.logTimerDialogOpen()
        // Heater timers get a different description text in the picker.
        val subtitleResId = if (isHeaterTimer) R.string.timer_picker_heater_description else R.string.timer_picker_description
        MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(R.string.timer)
            .timerPicker(
                layoutInflater, getString(subtitleResId), remainingTime?.hours ?: (maxTimeSeconds?.hours
                    ?: 1), remainingTime?.minutes ?: (maxTimeSeconds?.minutes ?: 0), null, maxTimeSeconds, callback = { hours, minutes ->
                    val seconds = hours * 60 * 60 + minutes * 60
                    AnalyticsHelper.logTimerSet(seconds)
                    viewModel?.executeAction(DeviceActionType.SET_TIMER.value, seconds, null)
                }
            ).show()
    }

    companion object {
        /**
         * The default for showBackAsClose is false, and this value is passed unchanged to
         * BaseActivity.buildIntent.
         */
        fun buildIntent(
            context: Context,
            actor: BondActor,
            showBackAsClose: Boolean = false
        ): Intent {
            val intent = BaseActivity.buildIntent(context, RemoteActionsActivity::class.java, showBackAsClose)
            // Because putExtra is called with a BondActor, BondActor must be Parcelable or
            // Serializable.
            intent.putExtra("bond_actor", actor)
            return intent
        }
    }
}
