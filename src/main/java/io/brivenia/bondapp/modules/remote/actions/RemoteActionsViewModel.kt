/*
 * Drives the remote-control screen for one actor, either a device or a group, taken from the
 * launching intent. While the screen is resumed it subscribes to the actor's shadow. Each changed
 * shadow updates the name, schedule availability, banner and logo, and rebuilds or refreshes the
 * list of control cells. Input on those cells becomes actor actions run on the io scheduler, and
 * each successful action is followed by a state fetch that pushes the new state into the current
 * cells. All subscriptions go into the inherited composite disposable, which onPause and the
 * navigation methods clear, so setupWithIntent must run before onResume.
 */
package io.brivenia.bondapp.modules.remote.actions

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteButton
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteColorPicker
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteControlCell
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteShadeSlider
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteSlider
import io.brivenia.bondapp.modules.groups.settings.GroupSettingsActivity
import io.brivenia.bondapp.modules.remote.settings.DeviceSettingsActivity
import io.brivenia.bondapp.modules.schedules.list.SchedulesListActivity
import io.brivenia.bondapp.shared.RemoteHelper
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.RemoteControlState
import io.brivenia.bondapp.shared.enums.UpgradableStatus
import io.brivenia.bondapp.shared.extensions.asImageLoadable
import io.brivenia.bondapp.shared.extensions.bannerImageResource
import io.brivenia.bondapp.shared.extensions.getParcelable
import io.brivenia.bondapp.shared.extensions.supportsSchedule
import io.brivenia.bondapp.shared.helpers.ActorHelper
import io.brivenia.bondapp.shared.helpers.AssetsProfileHelper
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.helpers.ScheduleActionsHelper
import io.brivenia.bondapp.shared.pokos.ActorShadow
import io.brivenia.bondapp.shared.pokos.HSV
import io.brivenia.bondapp.shared.pokos.ImageSource
import io.brivenia.bondcommons.helpers.ImageLoadable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondActor
import brivenia.io.bondcommons.dataclasses.DeviceActionType
import brivenia.io.bondcommons.dataclasses.DeviceAssetsProfile
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.extensions.asIntOrNull
import brivenia.io.bondcommons.extensions.bondErrorDescriptionOrNull
import brivenia.io.bondcommons.extensions.toAnyHashMap

class RemoteActionsViewModel(app: Application) : BaseViewModel(app) {

    /**
     * Assigned only in setupWithIntent; every action, fetch and observation reads it, so calling
     * them before a successful setup throws for an uninitialized lateinit property.
     */
    private lateinit var actor: BondActor
    /**
     * Stays null until the first shadow emission arrives; it is compared by equality in
     * onActorShadowUpdated to skip repeated emissions.
     */
    private var actorShadow: ActorShadow? = null

    /**
     * Filled only when the assets profile request for a device succeeds, so device settings may
     * receive null if opened earlier.
     */
    private var deviceAssetsProfile: DeviceAssetsProfile? = null
    /**
     * Last state applied to the cells, kept only so identical states are not pushed twice.
     */
    private var deviceState: HashMap<String, Any>? = null

    /**
     * Last control list built from the shadow, compared with each rebuild to decide between
     * replacing the list and refreshing state only.
     */
    private var remoteControls: List<RemoteControlCell> = listOf()
    var remoteControlsLiveData = MutableLiveData<List<RemoteControlCell>>()

    var bannerLiveData = MutableLiveData<ImageSource>()
    var logoLiveData = MutableLiveData<ImageLoadable?>()
    var actorNameLiveData = MutableLiveData<String>()
    var upgradableStatusLiveData = MutableLiveData<UpgradableStatus>()
    var schedulesEnabledLiveData = MutableLiveData<Boolean>()
    /**
     * Carries the current timer value, whether every device type is a heater, and the shadow's
     * default auto-timer, which may be null.
     */
    var showTimerDialogLiveData = MutableLiveData<Triple<Int, Boolean, Int?>>()
    val nonBlockingLoadingLiveData = MutableLiveData<Unit>()

    // region LifeCycle methods
    fun setupWithIntent(intent: Intent?) {
        // When the parcelable is present the actor is stored and a non-blocking loading signal is
        // emitted; otherwise the screen is asked to close and the problem is reported.
        intent?.getParcelable("bond_actor", BondActor::class.java)?.let { actor ->
            this.actor = actor
            this.nonBlockingLoadingLiveData.value = Unit
        } ?: run {
            closeScreenLiveData.value = true
            BondLogger.reportError("actorID is null onCreate!!", LoggerFakeException("actorID is null onCreate!!"))
        }
    }

    fun onResume() {
        // Resubscribes each time the screen returns, because onPause and the navigation methods
        // clear every subscription.
        observeActorShadow()
    }

    fun onPause() {
        // Clearing disposes pending requests, which runs their doOnDispose hooks and resets
        // loading flags.
        compositeDisposable.clear()
    }
    // endregion

    // region Remote Control Actions
    fun onButtonTapped(remoteButton: RemoteButton) {
        // Ignores taps while a request for this button is in flight, so a second tap cannot start
        // a duplicate command.
        if (remoteButton.isLoading) {
            return
        }

        // Choose between action and deactivation action
        val action = when (remoteButton.buttonState) {
            RemoteControlState.ACTIVE -> remoteButton.action
            // An inactive button sends its deactivation action, or its normal action when no
            // deactivation action is set; if the chosen value is null the tap does nothing.
            RemoteControlState.INACTIVE -> remoteButton.deactivatedAction
                ?: remoteButton.action // Just in case the button is missing a deactivation parameter
        } ?: return

        // region Special handling for SetTimer button
        if (action == DeviceActionType.SET_TIMER.value && remoteButton.argument == null) {
            // SetTimer without a preset argument does not send a command; it reads the current
            // state first so the dialog can open with the existing timer value.
            ActorHelper.getActorState(actor)
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.doOnSubscribe { remoteButton.isLoading = true }
                ?.doOnDispose { remoteButton.isLoading = false }
                ?.subscribe(
                    { actorState ->
                        // Grab the current timer state
                        actorState["timer"].asIntOrNull()?.let { timerState ->
                            // Update button loading flag
                            remoteButton.isLoading = false

                            // Show the timer setting dialog
                            val isCentralTimerSupported = actorShadow?.types?.all { it == DeviceType.HEATER } ?: false
                            // Kotlin's all returns true for an empty list, so types of [] gives
                            // true, [HEATER, HEATER] gives true, [HEATER, FAN] gives false, and a
                            // null types list gives false.
                            this.showTimerDialogLiveData.value = Triple(timerState, isCentralTimerSupported, this.actorShadow?.properties?.defaultAutoTimerS)
                        } ?: run {
                            // This button/device shouldn't show up if device does not support set timer or
                            // the timer state is broken.. report it to the dev team
                            remoteButton.isLoading = false
                            BondLogger.reportError("Null timer state on a device that supports SetTimer", LoggerFakeException("Null timer state on a device that supports SetTimer"))
                            // The user sees only the generic message; the specific cause goes to
                            // the error report above.
                            this.snackbarErrorLiveData.value = app.applicationContext.getString(R.string.default_error_message)
                        }

                    },
                    { error ->
                        remoteButton.isLoading = false
                        BondLogger.logError(error)
                        this.showErrorDescription(error)
                    }
                )?.let { queryTimerPreStateDisposable ->
                    this.compositeDisposable.add(queryTimerPreStateDisposable)
                }

            return
        }

        // Any other action, or SetTimer with an argument already set, is sent directly with the
        // button as the cell whose loading flag is toggled.
        this.executeAction(action, remoteButton.argument, remoteButton)
    }

    /**
     * States changes:
     * Loading <-> Stable
     *
     * @param action Target action
     * @param argument additional action parameters
     * */
    fun executeAction(
        action: String,
        argument: Any?,
        remoteControlCell: RemoteControlCell?,
        errorCallback: () -> Unit = { Unit }
    ) {
        // Loading is shown on the given cell when there is one, or screen-wide when the caller
        // passes null.
        fun setLoading(loading: Boolean) {
            if (remoteControlCell != null) {
                remoteControlCell.isLoading = loading
            } else {
                this.baseLoadingLiveData.value = loading
            }
        }

        // doOnDispose also clears loading when the subscription is dropped by onPause or
        // navigation before a result arrives.
        ActorHelper.executeActorAction(this.actor, action, argument)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { setLoading(true) }
            .doOnDispose { setLoading(false) }
            .subscribe(
                { result ->
                    setLoading(false)
                    BondLogger.logDebug(result.toString())
                    AnalyticsHelper.logCommandEvent(true)

                    // Refresh the device state after the command
                    this.fetchActorState()
                },
                { error ->
                    setLoading(false)
                    BondLogger.logError(error)
                    AnalyticsHelper.logCommandEvent(false)

                    this.showErrorDescription(error)
                    // Runs after the message is shown, letting callers roll back values they
                    // changed before sending.
                    errorCallback()
                }
            )?.also { disposable ->
                this.compositeDisposable.add(disposable)
            }
    }

    fun onShadeSliderMoved(remoteShadeSlider: RemoteShadeSlider, value: Int) {
        val action = remoteShadeSlider.action
        // Captured before sending so the error callback can restore it if the command fails.
        val previousValue = remoteShadeSlider.sliderState.value
        this.executeAction(action, value, remoteShadeSlider) {
            remoteShadeSlider.sliderState.value = previousValue
        }
    }

    fun onSliderMoved(remoteSlider: RemoteSlider, value: Int) {
        val action = remoteSlider.action
        val previousButtonState = remoteSlider.buttonState
        // Both the button state and the value are captured because the error callback restores
        // both together.
        val previousValue = remoteSlider.value
        this.executeAction(action, value, remoteSlider) {
            remoteSlider.buttonState = previousButtonState
            remoteSlider.value = previousValue
        }
    }

    fun onColorPickerChanged(remoteColorPicker: RemoteColorPicker, hsv: HSV) {
        val action = remoteColorPicker.action
        val previousValue = remoteColorPicker.value
        // Only hue and saturation are sent; the HSV value component is not part of the argument
        // map.
        this.executeAction(action, hashMapOf(
            "h" to hsv.h,
            "s" to hsv.s
        ), remoteColorPicker) {
            remoteColorPicker.value = previousValue
        }
    }

    // endregion

    // region Open Activities
    fun openSettings(activity: Activity) {
        // Decided from the shadow, not the stored actor, so tapping before the first shadow
        // emission falls through to the error report.
        val actorType = this.actorShadow?.bondActor?.type
        when (actorType) {
            BondActor.Type.DEVICE -> {
                // Takes the first bond ID; first() throws if the list is empty.
                val deviceID = this.actor.bondIDs.first()
                val assetsProfile = this.deviceAssetsProfile
                // Subscriptions are cleared before navigating away; onResume restores observation
                // when this screen comes back.
                compositeDisposable.clear()
                activity.startActivityForResult(DeviceSettingsActivity.buildIntent(activity, deviceID, this.actor.actorID.id, assetsProfile), 0)
            }
            BondActor.Type.GROUP -> {
                compositeDisposable.clear()
                activity.startActivityForResult(GroupSettingsActivity.buildIntent(activity, this.actor.actorID.id), 0)
            }
            else -> {
                BondLogger.reportError("Unsupported actor type", LoggerFakeException("Unsupported actor type"))
            }
        }
    }

    fun onSchedulesTapped(context: Context) {
        val actorShadow = this.actorShadow
        // The check is skipped when no shadow has loaded, and the schedules screen then opens with
        // a null owner.
        actorShadow?.let {
            // Validate if any actions supports scheduling
            val scheduleActions = ScheduleActionsHelper.prepareScheduleActionsForDevice(it.types, it.actions)
            // Shows a dialog instead of navigating when none of the actor's actions can be
            // scheduled.
            if (scheduleActions.isEmpty()) {
                baseDialogMessageLiveData.value = app.getString(R.string.no_supported_actions_for_schedule)
                return
            }
        }

        val intent = SchedulesListActivity.buildIntent(context, actorShadow?.scheduleOwner)
        this.compositeDisposable.clear()
        context.startActivity(intent)
    }

    // endregion

    // region Data fetching
    private fun refreshControls() {
        val actorShadow = this.actorShadow ?: return
        val updatedControls = RemoteHelper.buildActorRemote(actorShadow, app.applicationContext)
        // Equal control lists keep the current cells and only apply the shadow's state to them; a
        // null state becomes an empty map.
        if (remoteControls == updatedControls) {
            refreshDeviceState(actorShadow.state?.toAnyHashMap() ?: hashMapOf())
        } else {
            // A changed layout replaces the cached list and publishes it; in this branch
            // deviceState is left unchanged.
            remoteControls = updatedControls

            remoteControlsLiveData.value = updatedControls
        }
    }

    private fun refreshDeviceState(newState: HashMap<String, Any>) {
        // Relies on HashMap equality, so a fetch that returns the same keys and values causes no
        // cell refresh.
        if (deviceState == newState) {
            return
        }

        deviceState = newState
        // Works on the list already published; if none has been published yet, the state is stored
        // but no cell is touched.
        remoteControlsLiveData.value?.forEach { remoteControlCell ->
            remoteControlCell.refreshState(newState)
        }
    }

    // endregion

    // region Data observation
    private fun observeActorShadow() {
        ActorHelper.getAndObserveActorShadow(this.actor, false)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // Screen-wide loading is turned off on every emission and on failure.
                    baseLoadingLiveData.value = false
                    onActorShadowUpdated(it)
                },
                { error ->
                    baseLoadingLiveData.value = false
                    BondLogger.logError(error)
                    showErrorDescription(error)
                })
            .also { disposable ->
                compositeDisposable.add(disposable)
            }
    }

    private fun fetchActorState() {
        // Called after each successful action; a null state converts to an empty map, which
        // differs from any non-empty stored state and so still triggers a refresh.
        ActorHelper.getActorState(this.actor)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .map { stateUpdate -> stateUpdate.toAnyHashMap() ?: hashMapOf() }
            .subscribe(
                { stateUpdate -> this.refreshDeviceState(stateUpdate) },
                { error ->
                    BondLogger.logError(error)
                    showErrorDescription(error)
                }
            )
            .also { disposable ->
                this.compositeDisposable.addAll(disposable)
            }
    }

    private fun onActorShadowUpdated(actorShadow: ActorShadow) {
        // Ignore unchanged actor shadow
        if (actorShadow == this.actorShadow) {
            // Unchanged shadows stop here, so repeated emissions do not rebuild controls or
            // restart the update and assets requests below.
            return
        }

        this.actorShadow = actorShadow

        actorNameLiveData.value = actorShadow.name

        schedulesEnabledLiveData.value = actorShadow.supportsSchedule

        refreshControls()

        // Groups get a banner from the first device type, or GENERIC, and no logo; the update
        // check and assets profile are for devices only.
        if (!actor.isDevice()) {
            // Group listener
            val deviceType = actorShadow.types?.firstOrNull() ?: DeviceType.GENERIC

            bannerLiveData.value = ImageSource.DrawableResource(deviceType.bannerImageResource)

            // No logo for groups
            logoLiveData.value = null

            return
        }

        // Find the actual device for the actor
        val bondShadow = actorShadow.bondShadows.first()

        // Grab the device type for banner resource
        val deviceType = actorShadow.types?.firstOrNull() ?: DeviceType.GENERIC

        // Show the default banner until the assets profile is loaded
        bannerLiveData.value = ImageSource.DrawableResource(deviceType.bannerImageResource)

        // Check if this device needs update
        BondHelper.checkIfNeedsUpdate(bondShadow, app.applicationContext)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { upgradableStatus ->
                    upgradableStatusLiveData.value = upgradableStatus
                },
                { error -> BondLogger.logError(error) }
            ).also { compositeDisposable.add(it) }


        // Fetch the asset profile
        val brandingProfile = actorShadow.properties?.brandingProfile
        // Failure here is only logged; the default banner set above stays and the logo is not
        // changed.
        AssetsProfileHelper.getDeviceAssetsProfile(brandingProfile, bondShadow.bondID, deviceType)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { assetsProfile ->
                    deviceAssetsProfile = assetsProfile

                    // Grab banner image from assets
                    val bannerImageLoadable = assetsProfile.images?.banner?.asImageLoadable()
                    val defaultDrawable = deviceType.bannerImageResource
                    // The loadable may be null; the device type's drawable is passed alongside it
                    // as the fallback.
                    bannerLiveData.value = ImageSource.Loadable(bannerImageLoadable, defaultDrawable)

                    // Assign brand logo
                    val brandLogo = assetsProfile.brand?.images?.logoWideImage?.asImageLoadable()
                    logoLiveData.value = brandLogo
                },
                { error -> BondLogger.logError("Failed to load assets profile.", error) }
            )
            .also { compositeDisposable.add(it) }

    }

    private fun showErrorDescription(error: Throwable) {
        // Falls back to a generic communication error when the throwable carries no readable
        // description.
        val errorMessage: String = error.bondErrorDescriptionOrNull ?: app.applicationContext.getString(R.string.error_communicating_with_device)
        snackbarErrorLiveData.value = errorMessage
    }

    // endregion

}
