/*
 * Shows a device's remote controls as a wrapping grid and hands each control interaction to
 * RemoteCommandsViewModel after logging it to analytics. onCreate inflates the layout, gets the
 * view model, wires the views, passes the launching intent to the view model and then subscribes
 * to its LiveData. The observers render the controls, toolbar title, banner and brand images, and
 * store flags that onPrepareOptionsMenu reads after invalidateOptionsMenu. Dialogs share one
 * field, so opening one dismisses the previous one. The error dialog, and the two listed result
 * codes returned to request 0, finish the screen.
 */
package io.brivenia.bondapp.modules.remote.commands

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AlertDialog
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
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteMomentaryButton
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteRangeSlider
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteShadeSlider
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteSlider
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteState
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.adjustScrollableViewHeight
import io.brivenia.bondapp.shared.extensions.applyRemoteControlsLayout
import io.brivenia.bondapp.shared.extensions.buildLightCommandsDialog
import io.brivenia.bondapp.shared.extensions.bannerImageResource
import io.brivenia.bondapp.shared.extensions.setImageResource
import io.brivenia.bondapp.shared.extensions.asImageLoadable
import io.brivenia.bondapp.shared.pokos.HSV
import io.brivenia.bondcommons.helpers.ImageLoader
import brivenia.io.bondcommons.dataclasses.DeviceAssetsProfile
import brivenia.io.bondcommons.enums.DeviceType

class RemoteCommandsActivity : BaseActivity(Screens.REMOTE_RAW_RECORDED), RemoteControlsClickListener {
	companion object {
		/**
		 * Result code checked in onActivityResult together with 8252; either one finishes this
		 * screen.
		 */
		private const val RESULT_ROOM_DELETED = 7124

		/**
		 * The two extras travel in the intent that onCreate hands to the view model through
		 * setupWithIntent.
		 */
		fun buildIntent(context: Context, bondID: String, deviceID: String): Intent {
			val intent = Intent(context, RemoteCommandsActivity::class.java)
			intent.putExtra("bond_id", bondID)
			intent.putExtra("device_id", deviceID)
			return intent
		}
	}

	// region Properties
	private val binding: ActivityRemoteBinding by lazy(LazyThreadSafetyMode.NONE) {ActivityRemoteBinding.inflate(layoutInflater)}
	/**
	 * Created during construction with this activity as both the context and the click listener,
	 * so taps on controls come back to the override methods below.
	 */
	private val adapter = RemoteControlsAdapter(this, this, true)

	/**
	 * Assigned in onCreate; every use goes through ?., so a call made before that does nothing.
	 */
	private var viewModel: RemoteCommandsViewModel? = null

	/**
	 * Cached so the banner logic can choose between the type's banner and the assets profile's
	 * banner, whichever observer fires first.
	 */
	private var deviceType: DeviceType? = null
	private var deviceAssetsProfile: DeviceAssetsProfile? = null
	/**
	 * Both flags are written by observers and read only in onPrepareOptionsMenu, after
	 * invalidateOptionsMenu forces the menu to be prepared again.
	 */
	private var schedulesEnabled = false
	private var virtualRemoveControlEnabled = false
	private var settingsBadgeView: View? = null

	/**
	 * Single slot shared by the error dialog and the state dialog, so a new dialog always
	 * dismisses the previous one first.
	 */
	private var dialog: AlertDialog? = null
	private var layoutManager: FlexboxLayoutManager? = null

	// endregion

	// region Activity LifeCycle
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(binding.root)

		// Also stored in baseViewModel so BaseActivity works with the same instance that the cast
		// below exposes.
		baseViewModel = ViewModelProvider(this).get(RemoteCommandsViewModel::class.java)
		viewModel = baseViewModel as RemoteCommandsViewModel

		// Must run before registerObservers, because the controls observer passes the adapter and
		// the layoutManager created here.
		setupView()

		viewModel?.setupWithIntent(intent)

		registerObservers()
	}

	override fun onCreateOptionsMenu(menu: Menu?): Boolean {
		menuInflater.inflate(R.menu.commands_remote_menu, menu)
		return super.onCreateOptionsMenu(menu)
	}

	/**
	 * The view model is notified before the base class, in both onResume and onPause.
	 */
	override fun onResume() {
		viewModel?.onResume()
		super.onResume()
	}

	override fun onPause() {
		viewModel?.onPause()
		super.onPause()
	}

	/**
	 * Each menu entry logs its tap and then delegates to the view model. Returning true marks the
	 * item as handled, and unknown ids fall through to the base class.
	 */
	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		return when (item.itemId) {
			R.id.virtual_remote_control -> {
				AnalyticsHelper.logVirtualRemoteControlTapped()
				viewModel?.onVirtualRemoteControlTapped(this)
				return true
			}
			R.id.schedules -> {
				AnalyticsHelper.logDeviceSchedulesTapped()
				viewModel?.onSchedulesTapped(this)
				return true
			}
			R.id.settings -> {
				AnalyticsHelper.logDeviceSettingsTapped()
				viewModel?.openSettings(this)
				return true
			}
			else -> super.onOptionsItemSelected(item)
		}
	}

	/**
	 * Hides schedules and the virtual remote until their flags become true; both start false.
	 */
	override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
		menu?.findItem(R.id.schedules)?.isVisible = schedulesEnabled
		menu?.findItem(R.id.virtual_remote_control)?.isVisible = virtualRemoveControlEnabled
		return super.onPrepareOptionsMenu(menu)
	}

	// endregion

	// region Setup
	private fun setupView() {
		setSupportActionBar(binding.toolbar)
		showBackButton()

		adjustScrollableViewHeight(binding.appBar, binding.scrollView)
		binding.recyclerView.adapter = adapter
		// ROW direction places the controls left to right and wraps them onto new lines.
		layoutManager = FlexboxLayoutManager(this, FlexDirection.ROW)

		binding.recyclerView.layoutManager = layoutManager
		binding.recyclerView.addItemDecoration(RemoteControlsItemDecoration(this))

		binding.editCommandsButton.setOnClickListener {
			AnalyticsHelper.logEditCommandsTapped()
			viewModel?.onEditRemoteTapped(this)
		}
	}

	// endregion

	override fun registerObservers() {
		super.registerObservers()

		// A null list becomes an empty list, so the layout helper, which is also given the
		// empty-state view, always receives a list.
		viewModel?.remoteControlsLiveData?.observe(this) { remoteControls ->
			applyRemoteControlsLayout(
				binding.recyclerView,
				binding.scrollView,
				binding.appBar,
				layoutManager,
				adapter,
				remoteControls ?: emptyList(),
				binding.emptyStateView
			)
		}

		viewModel?.deviceNameLiveData?.observe(this) { name ->
			binding.toolbarLayout.title = name
		}

		viewModel?.deviceTypeLiveData?.observe(this) { type ->
			deviceType = type
			// The type banner is used only while no assets profile has arrived; once a profile
			// exists, its observer owns the image.
			if (deviceAssetsProfile == null) {
				binding.deviceImageView.setImageResource(type?.bannerImageResource)
			}
		}

		viewModel?.schedulesEnabledLiveData?.observe(this) { schedulesEnabled ->
			this.schedulesEnabled = schedulesEnabled
			invalidateOptionsMenu()
		}

		viewModel?.virtualRemoteControlEnabledLiveData?.observe(this) { virtualRemoteControlEnabled ->
			virtualRemoveControlEnabled = virtualRemoteControlEnabled
			invalidateOptionsMenu()
		}

		viewModel?.firmwareIsOutdatedLiveData?.observe(this) { outdated ->
			settingsBadgeView?.visibility = if (outdated == true) View.VISIBLE else View.GONE
		}

		// The value is forced non-null, so a null posted here throws instead of showing a dialog.
		viewModel?.closeScreenErrorLiveData?.observe(this) {
			showCloseScreenDialog(it!!)
		}

		viewModel?.deviceAssetsProfileLiveData?.observe(this) { deviceAssetsProfile ->
			this.deviceAssetsProfile = deviceAssetsProfile

			// Fallback order: type banner, then placeholder. With a null deviceType and a profile
			// that has a banner, a failed load shows banner_device_placeholder.
			val fallbackImage = deviceType?.bannerImageResource ?: R.drawable.banner_device_placeholder

			// If the profile has no loadable banner, the current image stays as it is.
			deviceAssetsProfile?.images?.banner?.asImageLoadable()?.run {
				ImageLoader.loadImage(binding.deviceImageView, this, fallbackImage)
			}

			// The logo view is shown only when a wide logo can be loaded, and it is hidden
			// otherwise, including when the profile is null.
			val brandLogo = deviceAssetsProfile?.brand?.images?.logoWideImage?.asImageLoadable()
			if (brandLogo != null) {
				binding.brandLogoImageView.visibility = View.VISIBLE
				ImageLoader.loadImage(binding.brandLogoImageView, brandLogo, null)
			} else {
				binding.brandLogoImageView.visibility = View.GONE
			}
		}
	}

	/**
	 * Not cancelable, so the only way out is OK, which dismisses the dialog and closes the screen.
	 */
	private fun showCloseScreenDialog(message: String) {
		dialog?.dismiss()
		dialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
			.setCancelable(false)
			.setTitle(R.string.oops_error_title)
			.setMessage(message)
			.setPositiveButton(R.string.ok) { dialogInterface, _ ->
				dialogInterface.dismiss()
				finish()
			}
			.show()
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)

		// Only request code 0 is handled. For example, result 7124 or 8252 finishes the activity,
		// while result 7124 with request code 1 is ignored.
		if (requestCode == 0 &&
			listOf(8252, RESULT_ROOM_DELETED).contains(resultCode)
		) {
			finish()
		}
	}

	// region RemoteControlsClickListener
	override fun onButtonTapped(remoteButton: RemoteButton) {
		// Missing fields are logged as empty strings so the analytics call always gets four
		// strings.
		AnalyticsHelper.logCommandButtonTapped(
			remoteButton.name ?: "",
			remoteButton.action ?: "",
			remoteButton.commandID ?: "",
			remoteButton.argument ?: ""
		)
		viewModel?.onButtonTapped(remoteButton)
	}

	/**
	 * Press and release of a momentary button are logged with their push and release directives,
	 * then forwarded separately.
	 */
	override fun onMomentaryButtonStartTapped(remoteMomentaryButton: RemoteMomentaryButton) {
		AnalyticsHelper.logCommandButtonTapped(
			remoteMomentaryButton.name ?: "",
			remoteMomentaryButton.directivePush ?: "",
			remoteMomentaryButton.commandID ?: "",
			remoteMomentaryButton.argument ?: ""
		)
		viewModel?.onMomentaryButtonStartTapped(remoteMomentaryButton)
	}

	override fun onMomentaryButtonStopTapped(remoteMomentaryButton: RemoteMomentaryButton) {
		AnalyticsHelper.logCommandButtonTapped(
			remoteMomentaryButton.name ?: "",
			remoteMomentaryButton.directiveRelease,
			remoteMomentaryButton.commandID ?: "",
			remoteMomentaryButton.argument ?: ""
		)
		viewModel?.onMomentaryButtonStopTapped(remoteMomentaryButton)
	}

	/**
	 * Slider callbacks log the control's action with the new value or values, then forward the
	 * control and the value unchanged to the view model.
	 */
	override fun onShadeSliderMoved(remoteShadeSlider: RemoteShadeSlider, value: Int) {
		val action = remoteShadeSlider.action
		AnalyticsHelper.logActionSliderTapped(action, value)
		viewModel?.onShadeSliderMoved(remoteShadeSlider, value)
	}

	override fun onSliderMoved(remoteSlider: RemoteSlider, value: Int) {
		val action = remoteSlider.action
		AnalyticsHelper.logActionSliderTapped(action, value)
		viewModel?.onSliderMoved(remoteSlider, value)
	}

	override fun onRangeSliderMoved(remoteRangeSlider: RemoteRangeSlider, values: List<Int>) {
		val action = remoteRangeSlider.action
		AnalyticsHelper.logActionSliderTapped(action, values)
		viewModel?.onRangeSliderMoved(remoteRangeSlider, values)
	}

	/**
	 * The HSV colour is logged and forwarded as received.
	 */
	override fun onColorPickerChanged(remoteColorPicker: RemoteColorPicker, hsv: HSV) {
		val action = remoteColorPicker.action
		AnalyticsHelper.logActionColorPickerTapped(action, hsv)
		viewModel?.onColorPickerChanged(remoteColorPicker, hsv)
	}

	/**
	 * Any open dialog is closed first. If buildLightCommandsDialog returns null, nothing is shown
	 * and the field becomes null.
	 */
	override fun onStateChipButtonTapped(remoteState: RemoteState) {
		dialog?.dismiss()
		dialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
			.buildLightCommandsDialog(
				this,
				this, remoteState
			)
			?.show()
	}
	// endregion
}
