/*
 * Reads a schedule and its owner from the launching Intent, loads the data describing what that
 * owner can do, and publishes the actions the schedule may run, with the current one marked.
 * setupWithIntent must run first: it assigns bondSchedule and owner, then an async callback fills
 * bondShadow, groupShadow or channelActions and calls updateAvailableActions, which reads them.
 * Any missing or unloadable data clears the view model, sets closeScreenLiveData and reports an
 * error. Picking an action writes it and its argument into the held schedule, sets the activity
 * result to the schedule JSON and rebuilds the list so the mark moves.
 */
package io.brivenia.bondapp.modules.schedules.what

import android.app.Activity
import android.app.Application
import android.content.Intent

import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.helpers.MateChannelActions
import io.brivenia.bondapp.shared.helpers.MateChannelActionsHelper
import io.brivenia.bondapp.shared.helpers.ScheduleActionsHelper
import io.brivenia.bondapp.shared.pokos.HSV
import io.brivenia.bondcommons.helpers.remoteconfig.RemoteConfigsHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondSchedule
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.dataclasses.DeviceActionType
import brivenia.io.bondcommons.dataclasses.DeviceProperties
import brivenia.io.bondcommons.dataclasses.GroupShadow
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.extensions.toJsonObject

class SchedulesWhatViewModel(app: Application) : BaseViewModel(app) {

    /**
     * Replaced wholesale on each updateAvailableActions run, holding one entry per action the
     * owner supports.
     */
    var selectableActionsLiveData = MutableLiveData<List<SelectableScheduleAction>>()

    /**
     * Assigned in setupWithIntent before any load starts, so the later callbacks can read it.
     */
    private lateinit var bondSchedule: BondSchedule

    private lateinit var owner: BondSchedule.Owner
    /**
     * Only the field that matches the owner kind is ever set; the other two stay null.
     */
    private var channelActions: MateChannelActions? = null
    private var bondShadow: BondShadow? = null
    private var groupShadow: GroupShadow? = null

    fun setupWithIntent(intent: Intent?) {
        // A null Intent or a missing extra is passed on as null, and a null schedule closes the
        // screen.
        val schedule_ = BondSchedule.fromJsonString(intent?.getStringExtra("device_schedule"))

        if (schedule_ == null) {
            handleInitializeWithoutData()
            return
        }
        bondSchedule = schedule_

        val ownerString = intent?.getStringExtra("sked_owner")
        if (ownerString == null) {
            handleMissingOwner()
            return
        }

        // The owner extra is JSON text, so an absent string, unparseable JSON or an unknown owner
        // shape each end in handleMissingOwner.
        val json = ownerString.toJsonObject()
        if (json == null) {
            handleMissingOwner()
            return
        }

        val skedOwner = BondSchedule.Owner.fromJson(json)
        if (skedOwner == null) {
            handleMissingOwner()
            return
        }

        owner = skedOwner

        // Each branch fills exactly one source field and then calls updateAvailableActions, which
        // relies on that field being set for the same owner kind.
        if (owner is BondSchedule.Owner.Device) {
            loadBondShadowFromDB((owner as BondSchedule.Owner.Device).bondID, { shadow ->
                bondShadow = shadow
                updateAvailableActions()
            }, {
                // Load failure follows the same close-and-report steps as
                // handleInitializeWithoutData, but reports the load error with its own message.
                this.onCleared()
                closeScreenLiveData.value = true
                BondLogger.reportError("SchedulesWhat module started without bondShadow", it)
            })
        } else if (owner is BondSchedule.Owner.Group) {
            loadGroupShadowFromDB((owner as BondSchedule.Owner.Group).groupID, { shadow ->
                groupShadow = shadow
                updateAvailableActions()
            }, {
                this.onCleared()
                closeScreenLiveData.value = true
                BondLogger.reportError("SchedulesWhat module started without groupShadow", it)
            })
        } else if (owner is BondSchedule.Owner.Scene) {
            // Scene owners close at once without loading anything.
            handleInitializeWithoutData(
                Throwable("Scenes schedules cannot have an action")
            )
        } else if (owner is BondSchedule.Owner.Channel) {
            loadChannelActions(owner as BondSchedule.Owner.Channel)
        }
    }

    /**
     * With no error it logs a fixed message; with an error it reports that Throwable instead.
     */
    private fun handleInitializeWithoutData(error: Throwable? = null) {
        this.onCleared()
        closeScreenLiveData.value = true
        if (error == null) {
            BondLogger.logError("Initialize SchedulesWhatViewModel without deviceScheduleViewData")
        } else {
            BondLogger.reportError(error)
        }
    }

    // Closes the screen and reports the missing owner together with the reporting location
    private fun handleMissingOwner() {
        this.onCleared()
        closeScreenLiveData.value = true
        // A freshly created Throwable has this method as its top frame, so the file and line sent
        // with the report point here.
        val element = Throwable().stackTrace[0]
        BondLogger.reportError(
            "SchedulesWhat module started without bondID",
            LoggerFakeException("SchedulesWhat module started without bondID"),
            "${element.fileName}:${element.lineNumber}"
        )
    }

    /**
     * The cached sidekick shadow is fetched first and its result feeds the channel action lookup
     * for this channel number.
     */
    private fun loadChannelActions(owner: BondSchedule.Owner.Channel) {
        val getSidekickShadow = BondHelper.getCachedSidekickShadow(owner.sidekickID)
        val load = getSidekickShadow
            .flatMap { MateChannelActionsHelper.getActionsForChannel(owner.channelNumber, it) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                channelActions = it
                updateAvailableActions()
            }, {
                this.onCleared()
                closeScreenLiveData.value = true

                // Report the wrong state
                BondLogger.reportError("SchedulesWhat module started without channel actions", it)
            })
        // Added to compositeDisposable, so the subscription is tied to the view model's lifetime.
        compositeDisposable.add(load)
    }

    private fun updateAvailableActions() {
        // Copies the lateinit field into a local for use in the mapping lambda below.
        val bondSchedule = bondSchedule

        // Every branch below either assigns all three values or returns after closing the screen.
        var actions: List<String>
        var types: List<DeviceType>
        var deviceProps: DeviceProperties?

        if (owner is BondSchedule.Owner.Device) {
            val deviceShadow = bondShadow?.devices?.get((owner as BondSchedule.Owner.Device).deviceID)
            if (deviceShadow == null) {
                this.onCleared()
                closeScreenLiveData.value = true
                // This screen should always have a shadow loaded from DB
                BondLogger.reportError(
                    Throwable("DeviceShadow not found on SchedulesWhatViewModel")
                )
                return
            }
            actions = deviceShadow.actions
            // A null device type becomes an empty list rather than a list holding null.
            types = if (deviceShadow.type == null) emptyList() else listOf(deviceShadow.type!!)
            deviceProps = deviceShadow.properties
        } else if (owner is BondSchedule.Owner.Group) {
            if (groupShadow == null) {
                this.onCleared()
                closeScreenLiveData.value = true
                // This screen should always have a shadow loaded from DB
                BondLogger.reportError(
                    Throwable("GroupShadow not found on SchedulesWhatViewModel")
                )
                return
            }
            actions = groupShadow!!.actions
            types = groupShadow!!.types ?: emptyList()
            deviceProps = groupShadow!!.properties
        } else if (owner is BondSchedule.Owner.Scene) {
            this.onCleared()
            closeScreenLiveData.value = true
            // Scenes can't have actions
            BondLogger.reportError(
                Throwable("Scenes schedules cannot have an action")
            )
            return
        } else if (owner is BondSchedule.Owner.Channel) {
            if (channelActions == null) {
                this.onCleared()
                closeScreenLiveData.value = true
                // Report the wrong state
                BondLogger.reportError(Throwable("Channel actions not resolved on SchedulesWhatViewModel"))
                return
            }
            actions = channelActions!!.actions
            types = channelActions!!.types
            deviceProps = channelActions!!.properties
        } else {
            // Reached only when owner is none of the four kinds checked above.
            throw NoWhenBranchMatchedException()
        }

        // A schedule with no action gives null, so no entry ends up selected.
        val action = bondSchedule.action?.let { DeviceActionType.fromString(it) }

        selectableActionsLiveData.value = ScheduleActionsHelper.prepareScheduleActionsForDevice(
            types, actions
        ).map { availableAction ->
            val isSelected = action == availableAction
            // Only the selected entry keeps the schedule's stored argument. For example, if the
            // schedule holds action X with argument 3, the X entry gets isSelected true and
            // argument 3, and every other entry gets false and null.
            val arguments = if (isSelected) bondSchedule.argument else null

            return@map SelectableScheduleAction(
                action = availableAction,
                possibleArguments = ScheduleActionsHelper.getPossibleArgumentsForAction(availableAction, deviceProps),
                pickerType = RemoteConfigsHelper.availableScheduleActions.firstOrNull {
                    it.action == availableAction
                }?.pickerType ?: ScheduleActionsHelper.intrinsicPickerType(availableAction),
                argument = arguments,
                isSelected = isSelected
            )
        }
    }

    fun onColorActionSelected(
        selectableScheduleAction: SelectableScheduleAction,
        hsv: HSV,
        activity: Activity
    ) {
        // The colour is stored as a map with keys h, s and v, then goes through the same path as
        // any other selection.
        selectableScheduleAction.argument =
            hashMapOf("h" to hsv.h, "s" to hsv.s, "v" to hsv.v)
        this.onActionSelected(
            selectableScheduleAction, activity
        )
    }

    fun onActionSelected(selectableScheduleAction: SelectableScheduleAction, activity: Activity) {
        // Changes the held schedule, so the rebuild below marks the newly chosen action and keeps
        // its argument.
        this.bondSchedule.action = selectableScheduleAction.action.value
        this.bondSchedule.argument = selectableScheduleAction.argument

        val intent = Intent()
        intent.putExtra("device_schedule", bondSchedule.toJsonString())
        // Only sets the result; the activity is not finished here.
        activity.setResult(Activity.RESULT_OK, intent)

        this.updateAvailableActions()
    }
}
