/*
 * Base for the pairing screens of the add-device flow: it ties a subclass's view binding, its
 * pairing view model and the banner image together, and builds the intent that opens the right
 * pairing screen. A subclass must create its binding through viewBinding before bannerImageView is
 * read, and must call getViewModel before registerObservers runs, or the banner observers are
 * never attached. getViewModel keeps the view models it creates in devicePairingViewModel,
 * addBaseViewModel and baseViewModel. The companion picks the target screen from the pair screen
 * type and packs the flow state into intent extras.
 */
package io.brivenia.bondapp.modules.pairing

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.ImageView

import androidx.lifecycle.ViewModelProvider
import androidx.viewbinding.ViewBinding

import com.google.android.material.appbar.AppBarLayout

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.adddevice.addbridgedevice.testremotecommands.BridgeDeviceTestRemoteCommandsActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceViewModel
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.pairing.pairingactionbuttons.PairingActionButtonsActivity
import io.brivenia.bondapp.modules.pairing.pairingbulletinstructions.PairingBulletInstructionsActivity
import io.brivenia.bondapp.modules.pairing.pairinginstructions.PairingInstructionsActivity
import io.brivenia.bondapp.modules.pairing.pairingscan.PairingScanActivity
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.findViewByIDOrNull
import io.brivenia.bondapp.shared.extensions.asImageLoadable
import io.brivenia.bondapp.shared.extensions.bannerImageResource
import io.brivenia.bondapp.shared.extensions.toJsonString
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondcommons.enums.PairScreenType
import io.brivenia.bondcommons.helpers.ImageLoader
import io.brivenia.bondcommons.pokos.PairScreen
import io.brivenia.bondcommons.pokos.PairUnpairFlow
import io.brivenia.bondcommons.pokos.PairingMode

import kotlin.LazyThreadSafetyMode
import io.brivenia.bondapp.shared.constants.ResultCodes

/**
 * Base Activity for Device Pairing related Activities
 */
open class DevicePairingActivity(screen: Screens) : AddDeviceActivity(screen) {

	lateinit var devicePairingBinding: ViewBinding

	override fun onPostCreate(savedInstanceState: Bundle?) {
		super.onPostCreate(savedInstanceState)
		// The app bar is optional, so layouts without R.id.appBar simply keep their own
		// background.
		val layout = findViewByIDOrNull(R.id.appBar) as AppBarLayout?
		layout?.setBackgroundColor(resources.getColor(R.color.ghost_white_50_over_white, theme))
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		// Finishing motor firmware moves straight on to limits or completion and skips the base
		// handling; if no pairing view model exists yet, the result is dropped.
		if (resultCode == ResultCodes.MOTOR_PAIRING_FW_COMPLETED) {
			devicePairingViewModel?.continueToLimitsOrCompletion(this)
		} else super.onActivityResult(requestCode, resultCode, data)
	}

	/**
	 * NONE means the lazy has no locking, so it must only be read on the main thread. The binding
	 * it returns is also stored in devicePairingBinding, which bannerImageView reads.
	 */
	inline fun <reified T : ViewBinding> viewBinding(noinline bindingInflater: (LayoutInflater) -> T) =
		lazy(LazyThreadSafetyMode.NONE) {
			bindingInflater.invoke(layoutInflater)
			bindingInflater.invoke(layoutInflater).apply {
				devicePairingBinding = this
			}
		}

	/**
	 * Reading this before the binding lazy has run throws, because devicePairingBinding is still
	 * uninitialized. It is null when the layout has no deviceImageView.
	 */
	val bannerImageView by lazy { devicePairingBinding.root.findViewById<ImageView?>(R.id.deviceImageView) }

	var devicePairingViewModel: DevicePairingViewModel? = null

	/**
	 * Pairing types first reuse devicePairingViewModel, then addBaseViewModel, and only then ask
	 * ViewModelProvider. Any other type always comes straight from the provider and is kept only
	 * in baseViewModel.
	 */
	protected inline fun <reified T : BaseViewModel> DevicePairingActivity.getViewModel(): T {
		return if (DevicePairingViewModel::class.java.isAssignableFrom(T::class.java)) {
			if (devicePairingViewModel != null) {
				devicePairingViewModel as T
			} else {
				if (AddDeviceViewModel::class.java.isAssignableFrom(T::class.java)) {
					if (addBaseViewModel != null) {
						addBaseViewModel as T
					} else {
						baseViewModel = ViewModelProvider(this).get(T::class.java).apply {
							if (this is AddDeviceViewModel?) {
								addBaseViewModel = this
								// A fresh add-device view model gets its base setup from the
								// intent once, when it is first created here.
								addBaseViewModel?.baseSetupWithIntent(intent)
							}
						}
						baseViewModel as T
					}
				} else {
					baseViewModel = ViewModelProvider(this).get(T::class.java)
					baseViewModel as T
				}
			}.apply {
				// This runs for cached and new results alike, so setupWithIntent repeats on every
				// call that asks for a pairing view model.
				if (this is DevicePairingViewModel?) {
					devicePairingViewModel = this
					devicePairingViewModel?.setupWithIntent(intent)
				}
			}
		} else {
			baseViewModel = ViewModelProvider(this).get(T::class.java)
			baseViewModel as T
		}
	}

	override fun registerObservers() {
		super.registerObservers()

		// The safe call means these observers attach only if a pairing view model was requested
		// before registerObservers ran.
		devicePairingViewModel?.deviceTypeLiveData?.observe(this) { deviceType ->
			bannerImageView?.setImageResource(deviceType.bannerImageResource)
		}

		// Loading happens only when a banner view and banner image both exist; a failed load shows
		// the placeholder banner.
		devicePairingViewModel?.deviceAssetsProfileLiveData?.observe(this) { deviceAssetsProfile ->
			bannerImageView?.let { imageView ->
				deviceAssetsProfile.images?.banner?.asImageLoadable()?.let { imageLoadable ->
					ImageLoader.loadImage(
						imageView = imageView,
						imageLoadable = imageLoadable,
						fallbackImageResource = R.drawable.banner_device_placeholder
					)
				}
			}
		}
	}

	companion object {
		fun buildIntent(
			context: Context,
			flowData: DeviceAddFlowData,
			closeFlowOnBack: Boolean,
			pairScreen: PairScreen,
			isSetupFlow: Boolean,
			mode: PairingMode = PairingMode.PAIR,
			selectedFlow: PairUnpairFlow? = null
		): Intent {
			// For example, a SCAN screen opens PairingScanActivity with all extras set. Any screen
			// type not listed goes to the bridge remote test screen, which gets only the flow data
			// and the mode.
			return when (pairScreen.screenType) {
				PairScreenType.INSTRUCTIONS -> prepareIntent(
					Intent(context, PairingInstructionsActivity::class.java),
					flowData, closeFlowOnBack, pairScreen, isSetupFlow, mode, selectedFlow
				)
				PairScreenType.ACTION_BUTTONS -> prepareIntent(
					Intent(context, PairingActionButtonsActivity::class.java),
					flowData, closeFlowOnBack, pairScreen, isSetupFlow, mode, selectedFlow
				)
				PairScreenType.BULLET_INSTRUCTIONS -> prepareIntent(
					Intent(context, PairingBulletInstructionsActivity::class.java),
					flowData, closeFlowOnBack, pairScreen, isSetupFlow, mode, selectedFlow
				)
				PairScreenType.SCAN -> prepareIntent(
					Intent(context, PairingScanActivity::class.java),
					flowData, closeFlowOnBack, pairScreen, isSetupFlow, mode, selectedFlow
				)
				else -> BridgeDeviceTestRemoteCommandsActivity.buildIntent(context, flowData, mode.isBidirectional, mode = mode)
			}
		}

		/**
		 * The keys written here must match the ones the target activities read from their intent.
		 */
		fun prepareIntent(
			intent: Intent,
			flowData: DeviceAddFlowData,
			closeFlowOnBack: Boolean,
			pairScreen: PairScreen?,
			isSetupFlow: Boolean,
			mode: PairingMode? = null,
			selectedFlow: PairUnpairFlow? = null,
		): Intent {
			// Flow data and pair screen travel as JSON strings. Mode and selected flow are stored
			// as objects.
			intent.putExtra("device_add_flow_data", flowData.toJsonString())
			intent.putExtra("close_flow_on_back", closeFlowOnBack)

			// A null pair screen, mode or flow leaves its extra out entirely rather than storing
			// null.
			pairScreen?.let {
				intent.putExtra("pair_screen", pairScreen.toJsonString())
			}
			mode?.let {
				intent.putExtra("mode", mode)
			}
			selectedFlow?.let {
				intent.putExtra("selected_flow", selectedFlow)
			}
			intent.putExtra("is_setup_flow", isSetupFlow)
			return intent
		}
	}
}
