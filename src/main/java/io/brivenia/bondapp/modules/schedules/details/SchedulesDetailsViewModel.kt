/*
 * Backs the screen that creates, edits or removes a schedule for one owner: a device, group, scene
 * or channel. setupWithIntent must run first because it sets the lateinit owner and
 * initialBondSchedule and starts loading the owner's shadow, whose time infos feed the state. The
 * screen's actions work on one mutable SchedulesDetailsState: sub-screens for when, what, repeat
 * and timezone, plus save, remove and back. The location flow chains permission, device location
 * and per-bond grid updates, then ends in refreshData. Each Rx subscription goes into
 * compositeDisposable, which is cleared before another screen is launched.
 */
package io.brivenia.bondapp.modules.schedules.details

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.schedules.repeat.SchedulesRepeatActivity
import io.brivenia.bondapp.modules.schedules.what.SchedulesWhatActivity
import io.brivenia.bondapp.modules.schedules.`when`.SchedulesWhenActivity
import io.brivenia.bondapp.modules.timeandlocation.timezone.TimezoneActivity
import io.brivenia.bondapp.shared.enums.PermissionState.DENIED
import io.brivenia.bondapp.shared.enums.PermissionState.GRANTED
import io.brivenia.bondapp.shared.enums.PermissionState.LOCATION_OFF
import io.brivenia.bondapp.shared.enums.PermissionState.NEVER_ASK_AGAIN
import io.brivenia.bondapp.shared.extensions.isContentSameAs
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.helpers.LocationHelper
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondSchedule
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.dataclasses.GroupShadow
import brivenia.io.bondcommons.dataclasses.SceneShadow
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.extensions.toArrayList
import brivenia.io.bondcommons.extensions.toJsonObject
import brivenia.io.bondsdk.BondSDK
import io.brivenia.bondapp.shared.constants.RequestCodes
import io.brivenia.bondapp.shared.constants.ResultCodes

class SchedulesDetailsViewModel(app: Application) : BaseViewModel(app) {

    /**
     * A single mutable instance; every update changes it in place and republishes the same
     * reference through stateLiveData.
     */
    private var state = SchedulesDetailsState()
    /**
     * Set with value from onResultReceived and with postValue from the shadow update helpers, so
     * observers always get the same state object.
     */
    var stateLiveData = MutableLiveData<SchedulesDetailsState>()
    /**
     * Filled for Device and Channel owners; groupShadow and sceneShadow are filled only for their
     * own owner types.
     */
    private var bondShadow: BondShadow? = null
    private var groupShadow: GroupShadow? = null
    /**
     * Also used as the fallback value of last() when onSaveClicked re-syncs a scene, as
     * groupShadow is for groups.
     */
    private var sceneShadow: SceneShadow? = null
    /**
     * Set only in setupWithIntent; any method below that reads it before setup succeeds throws.
     */
    private lateinit var owner: BondSchedule.Owner
    /**
     * Holds the same object reference as state.bondSchedule at setup time, so onBackPressed sees a
     * change only once state.bondSchedule is replaced, as onResultReceived does.
     */
    private lateinit var initialBondSchedule: BondSchedule

    /**
     * Succeeds only when the sked_owner extra parses to an Owner; a missing extra, bad JSON or a
     * null parse result all fall through to the close-and-report path at the end.
     */
    fun setupWithIntent(intent: Intent?) {

        intent?.getStringExtra("sked_owner")?.let {
            val jsonObject = it.toJsonObject()
            val owner = jsonObject?.let { json -> BondSchedule.Owner.fromJson(json) }
            if (owner != null) {
                this.owner = owner

                // get bond schedule
                val bondSchedule = BondSchedule.fromJsonString(intent.getStringExtra("device_schedule"))
                if (bondSchedule != null) {
                    state.bondSchedule = bondSchedule
                    state.isEditMode = true
                } else {
                    state.isEditMode = false
                }

                // update owner in state
                state.bondSchedule.owner = owner
                initialBondSchedule = state.bondSchedule

                // get bond shadow
                if (owner is BondSchedule.Owner.Device) {
                    loadBondShadowFromDB(
                        owner.bondID,
                        {
                            bondShadow = it
                            bondShadowUpdated(it)
                        },
                        {
                            BondLogger.logError(it)
                        })
                } else if (owner is BondSchedule.Owner.Group) {
                    loadGroupShadowFromDB(
                        owner.groupID,
                        {
                            groupShadow = it
                            groupShadowUpdated(it)
                        },
                        {
                            BondLogger.logError(it)
                        })
                } else if (owner is BondSchedule.Owner.Scene) {
                    loadSceneShadowFromDB(
                        owner.sceneID,
                        {
                            sceneShadow = it
                            sceneShadowUpdated(it)
                        },
                        {
                            BondLogger.logError(it)
                        })
                } else if (owner is BondSchedule.Owner.Channel) {
                    loadBondShadowFromDB(
                        owner.sidekickID,
                        {
                            bondShadow = it
                            bondShadowUpdated(it)
                        },
                        {
                            BondLogger.logError(it)
                        })
                }

                // Returns before the error path below, which is reached only when no owner could
                // be read.
                return
            }
        }

        // Clears subscriptions and closes the screen, since nothing else here can work without an
        // owner.
        onCleared()
        closeScreenLiveData.value = true
        BondLogger.reportError(
            "SchedulesDetails module started without Schedule Owner",
            LoggerFakeException("SchedulesDetails module started without Schedule Owner")
        )
    }

    /**
     * Replaces the whole schedule with the one in the returned device_schedule extra; a null
     * intent or an unparsable extra leaves the state untouched.
     */
    fun onResultReceived(data: Intent?) {
        BondSchedule.fromJsonString(data?.getStringExtra("device_schedule"))?.let { bondSchedule ->
            state.bondSchedule = bondSchedule
            stateLiveData.value = state
        }
    }

    /**
     * Fetches and syncs the owner's shadow in the background and posts its time infos. It never
     * sets the loading flag to true, only back to false on success or error, so it closes a
     * spinner opened by its caller, such as updateBondLocation. Explicit casts are needed because
     * owner is a mutable property, which Kotlin will not smart-cast.
     */
    fun refreshData() {
        val disposable = when (owner) {
            is BondSchedule.Owner.Device -> {
                BondHelper.getAndSyncShadow((owner as BondSchedule.Owner.Device).bondID)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        {
                            bondShadow = it
                            bondShadowUpdated(bondShadow)
                            baseLoadingLiveData.value = false
                        },
                        {
                            BondLogger.logError(it)
                            baseLoadingLiveData.value = false
                        }
                    )
            }

            is BondSchedule.Owner.Group -> {
                BondHelper.getAndSyncGroupShadow((owner as BondSchedule.Owner.Group).groupID)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        {
                            groupShadow = it
                            groupShadowUpdated(groupShadow)
                            baseLoadingLiveData.value = false
                        },
                        {
                            BondLogger.logError(it)
                            baseLoadingLiveData.value = false
                        }
                    )
            }

            is BondSchedule.Owner.Scene -> {
                BondHelper.getAndSyncSceneShadow((owner as BondSchedule.Owner.Scene).sceneID)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        {
                            sceneShadow = it
                            sceneShadowUpdated(sceneShadow)
                            baseLoadingLiveData.value = false
                        },
                        {
                            BondLogger.logError(it)
                            baseLoadingLiveData.value = false
                        }
                    )
            }

            is BondSchedule.Owner.Channel -> {
                BondHelper.getAndSyncShadow((owner as BondSchedule.Owner.Channel).sidekickID)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        {
                            bondShadow = it
                            bondShadowUpdated(bondShadow)
                            baseLoadingLiveData.value = false
                        },
                        {
                            BondLogger.logError(it)
                            baseLoadingLiveData.value = false
                        }
                    )
            }
        }

        // Kept so that clearing compositeDisposable, on navigation or in onCleared, drops the
        // pending refresh.
        compositeDisposable.add(disposable)
    }

    /**
     * Clearing first cancels in-flight shadow or location requests, so their callbacks do not
     * change state while the other screen is in front.
     */
    fun onWhenClicked(activity: Activity) {
        val intent = SchedulesWhenActivity.buildIntent(activity, state.bondSchedule)
        compositeDisposable.clear()
        activity.startActivityForResult(intent, RequestCodes.SELECT_WHEN)
    }

    fun onWhatClicked(activity: Activity) {
        // Unlike the When and Repeat screens, this one also receives the owner.
        val intent = SchedulesWhatActivity.buildIntent(activity, owner, state.bondSchedule)
        compositeDisposable.clear()
        activity.startActivityForResult(intent, RequestCodes.SELECT_WHAT)
    }

    fun onRepeatClicked(activity: Activity) {
        val intent = SchedulesRepeatActivity.buildIntent(activity, state.bondSchedule)
        compositeDisposable.clear()
        activity.startActivityForResult(intent, RequestCodes.SELECT_REPEAT)
    }

    /**
     * Scene owners may save without an action; every other owner needs one, and every owner needs
     * a time. A failed check is only reported, and the screen stays open. Edit mode sends the
     * whole schedule through changeSchedule, while create mode sends its parts to createSchedule.
     */
    fun onSaveClicked(activity: Activity) {
        val action = state.bondSchedule.action
        if (state.bondSchedule.owner !is BondSchedule.Owner.Scene && action == null) {
            BondLogger.reportError(
                "Trying to create schedule without action",
                LoggerFakeException("Trying to create schedule without action")
            )
            return
        }

        val time = state.bondSchedule.time
        if (time == null) {
            BondLogger.reportError(
                "Trying to create schedule without time",
                LoggerFakeException("Trying to create schedule without time")
            )
            return
        }


        val observable = if (state.isEditMode) {
            BondSDK.communication.changeSchedule(state.bondSchedule)
        } else {
            BondSDK.communication.createSchedule(owner, action, state.bondSchedule.argument, time, state.bondSchedule.repeat, null)
        }

        // Stays true until the request and the shadow re-sync after it have both finished.
        baseLoadingLiveData.value = true
        val disposable = observable
            .flatMapCompletable {
                when (owner) {
                    is BondSchedule.Owner.Device -> {
                        BondHelper.getAndSyncShadow((owner as BondSchedule.Owner.Device).bondID)
                            .ignoreElement()
                    }
                    is BondSchedule.Owner.Group -> {
                        BondHelper.getAndSyncGroupShadow((owner as BondSchedule.Owner.Group).groupID)
                            .last(groupShadow)
                            .ignoreElement()
                    }
                    is BondSchedule.Owner.Scene -> {
                        BondHelper.getAndSyncSceneShadow((owner as BondSchedule.Owner.Scene).sceneID)
                            .last(sceneShadow)
                            .ignoreElement()
                    }
                    is BondSchedule.Owner.Channel -> {
                        BondHelper.getAndSyncShadow((owner as BondSchedule.Owner.Channel).sidekickID)
                            .ignoreElement()
                    }
                }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    baseLoadingLiveData.value = false
                    // Create and edit both return SCHEDULE_CREATED to the caller.
                    activity.setResult(ResultCodes.SCHEDULE_CREATED)
                    // Cleared before finishing so no other subscription outlives the screen.
                    compositeDisposable.clear()
                    activity.finish()
                    BondLogger.logDebug("Schedule created/updated")
                },
                {
                    baseLoadingLiveData.value = false
                    snackbarErrorLiveData.value = app.getString(R.string.error_communicating_with_device)
                    BondLogger.logError(it)
                }
            )

        compositeDisposable.add(disposable)
    }

    /**
     * Needs the schedule's id; without one the call is only reported and nothing is sent. On
     * success the screen closes through closeScreenLiveData, without setting a result as
     * onSaveClicked does.
     */
    fun onRemoveClicked() {
        val scheduleID = state.bondSchedule.id
        if (scheduleID == null) {
            BondLogger.reportError(
                "Attempt to remove schedule without scheduleID",
                LoggerFakeException("Attempt to remove schedule without scheduleID")
            )
            return
        }

        baseLoadingLiveData.value = true
        val disposable = BondSDK.communication.deleteSchedule(owner, scheduleID)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    baseLoadingLiveData.value = false
                    closeScreenLiveData.value = true
                },
                {
                    BondLogger.logError(it)
                    baseLoadingLiveData.value = false
                    snackbarErrorLiveData.value = app.getString(R.string.error_communicating_with_device)
                }
            )

        compositeDisposable.add(disposable)
    }

    fun onTimezoneTapped(context: Context) {
        // Device and Channel owners pass one bond ID; Group and Scene owners pass all their
        // bondIDs as an ArrayList.
        val intent = when (owner) {
            is BondSchedule.Owner.Device -> {
                TimezoneActivity.buildIntent(context, (owner as BondSchedule.Owner.Device).bondID)
            }
            is BondSchedule.Owner.Group -> {
                TimezoneActivity.buildIntent(context, (owner as BondSchedule.Owner.Group).bondIDs.toArrayList())
            }
            is BondSchedule.Owner.Channel -> {
                TimezoneActivity.buildIntent(context, (owner as BondSchedule.Owner.Channel).sidekickID)
            }
            is BondSchedule.Owner.Scene -> {
                TimezoneActivity.buildIntent(context, (owner as BondSchedule.Owner.Scene).bondIDs.toArrayList())
            }
        }

        // Subscriptions are cleared only when an intent was actually built and the screen is about
        // to change.
        if (intent != null) {
            compositeDisposable.clear()
            context.startActivity(intent)
        }
    }

    /**
     * Starts the chain: permission, then the last known location, then the current location as a
     * fallback, then a grid location update for each bond, then refreshData.
     */
    fun useCurrentLocationTapped(activity: AppCompatActivity) {
        requestLocationPermission(activity)
    }

    /**
     * Compares the content of the two schedules, not their references: equal closes at once,
     * different asks the screen to warn about pending changes.
     */
    fun onBackPressed() {
        if (initialBondSchedule.isContentSameAs(state.bondSchedule)) {
            closeScreenLiveData.value = true
        } else {
            leaveWithPendingChangesLiveData.value = true
        }
    }

    /**
     * Only GRANTED continues to a location lookup; LOCATION_OFF, DENIED and NEVER_ASK_AGAIN each
     * show their own message, and a stream error is only reported.
     */
    private fun requestLocationPermission(activity: AppCompatActivity) {
        val disposable = LocationHelper.requestLocationPermission(activity)
            .subscribe(
                {
                    when (it) {
                        GRANTED -> requestLastDeviceLocation()
                        LOCATION_OFF -> snackbarErrorLiveData.value = app.getString(R.string.please_enable_location)
                        DENIED, NEVER_ASK_AGAIN -> snackbarErrorLiveData.value = app.getString(R.string.we_need_location_permission_go_to_settings)
                        else -> BondLogger.reportError("Should never get here", LoggerFakeException("Should never get here"))
                    }
                },
                {
                    BondLogger.reportError(it)
                }
            )
        compositeDisposable.add(disposable)
    }

    /**
     * An error here, including the 30-second timeout, falls back to requestCurrentLocation. The
     * loading flag stays true across that fallback.
     */
    private fun requestLastDeviceLocation() {
        baseLoadingLiveData.value = true
        val disposable = LocationHelper.requestLastDeviceLocation(app.applicationContext)
            .subscribeOn(Schedulers.io())
            .timeout(30, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    updateBondLocation(it.latitude, it.longitude)
                },
                { throwable ->
                    BondLogger.logError(throwable)
                    requestCurrentLocation()
                }
            )
        compositeDisposable.add(disposable)
    }

    /**
     * The last fallback: a failure or a 30-second timeout ends the chain with a snackbar and
     * clears the loading flag.
     */
    private fun requestCurrentLocation() {
        baseLoadingLiveData.value = true
        val disposable = LocationHelper.requestCurrentDeviceLocation(app.applicationContext)
            .subscribeOn(Schedulers.io())
            .timeout(30, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    updateBondLocation(it.latitude, it.longitude)
                },
                {
                    BondLogger.logError(it)
                    baseLoadingLiveData.value = false
                    snackbarErrorLiveData.value = app.getString(R.string.failed_to_retrieve_current_location)
                }
            )
        compositeDisposable.add(disposable)
    }

    /**
     * Sends one setGridLocation request for each of the owner's bond IDs and runs them together
     * with mergeDelayError, so one failing bond does not cancel the others. Its error is held back
     * until every request has ended. Each item emitted triggers refreshData, so if each request
     * emits once, a group of three bonds refreshes three times. With no bond IDs the merge
     * completes at once and only the loading flag is cleared.
     */
    private fun updateBondLocation(latitude: Double, longitude: Double) {
        val bondIDs = owner.bondIDs

        val updateLocationRequests = bondIDs.map {
            BondSDK.communication
                .setGridLocation(it, latitude, longitude)
                .toObservable()
        }

        baseLoadingLiveData.value = true
        val disposable = Observable.mergeDelayError(updateLocationRequests)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    refreshData()
                },
                { throwable ->
                    baseLoadingLiveData.value = false
                    BondLogger.logError("Bond is unreachable", throwable)
                    snackbarErrorLiveData.value = app.getString(R.string.bond_unreachable_message)
                },
                {
                    baseLoadingLiveData.value = false
                }
            )
        compositeDisposable.add(disposable)
    }

    /**
     * Always yields a one-element list; a null shadow gives [null], unlike the group and scene
     * versions, which give an empty list. postValue can be called from any thread and delivers on
     * the main thread.
     */
    private fun bondShadowUpdated(bondShadow: BondShadow?) {
        val timeInfos = listOf(bondShadow?.timeInfo)
        state.timeInfoList = timeInfos
        stateLiveData.postValue(state)
    }

    private fun groupShadowUpdated(groupShadow: GroupShadow?) {
        // One time info per member bond shadow, in list order; a null shadow or a null member list
        // gives an empty list.
        val timeInfos = groupShadow?.bondShadows?.map { it.timeInfo } ?: listOf()
        state.timeInfoList = timeInfos
        stateLiveData.postValue(state)
    }

    private fun sceneShadowUpdated(sceneShadow: SceneShadow?) {
        // Same mapping as for groups: one entry per member bond shadow, or an empty list when
        // either is null.
        val timeInfos = sceneShadow?.bondShadows?.map { it.timeInfo } ?: listOf()
        state.timeInfoList = timeInfos
        stateLiveData.postValue(state)
    }
}
