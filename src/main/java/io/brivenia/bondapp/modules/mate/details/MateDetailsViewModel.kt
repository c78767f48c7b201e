/*
 * Backs a screen that shows one Mate device, identified by the "sidekick_id" intent extra, with
 * its channels, key links, channel links and schedules, and that edits them. setupWithIntent must
 * run first: it sets the lateinit sidekickID and mateState, then reads the cached shadow. onResume
 * and refreshData then start a live shadow subscription. Every shadow that arrives, whether
 * cached, observed or re-synced after a write, goes through onSidekickShadowUpdated. That method
 * rebuilds the single shared mateState object and posts it on mateStateLiveData. Writes go through
 * BondSDK.communication, followed by a shadow sync. The live subscription is disposed before
 * leaving for another screen or unlinking, and is recreated afterwards.
 */
package io.brivenia.bondapp.modules.mate.details

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent

import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.adddevice.addbridgedevice.devicetransmitterlist.DeviceTransmitterListActivity
import io.brivenia.bondapp.modules.adddevice.addsidekick.channeltechnologies.ChannelTechnologiesActivity
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.commons.lists.skeds.BondScheduleItem
import io.brivenia.bondapp.modules.schedules.details.SchedulesDetailsActivity
import io.brivenia.bondapp.modules.sidekick.logChannelVisibility
import io.brivenia.bondapp.modules.sidekick.channellink.SelectWhatToChannelLinkActivity
import io.brivenia.bondapp.modules.sidekick.keylink.selecttype.SelectTypeToKeyLinkActivity
import io.brivenia.bondapp.modules.sidekick.settings.SidekickSettingsActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.ChannelLinkCapabilityState
import io.brivenia.bondapp.shared.helpers.ActorHelper
import io.brivenia.bondapp.shared.helpers.BluetoothHelper
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.helpers.NativePermissionHelper
import io.brivenia.bondapp.shared.pokos.ActorShadow
import io.brivenia.bondapp.shared.pokos.ChannelActorShadow
import io.brivenia.bondapp.shared.pokos.ChannelTechnology
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondcommons.pokos.DeviceParameters
import io.brivenia.bondcommons.pokos.SupportedDeviceTransmitter
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondActor
import brivenia.io.bondcommons.dataclasses.BondSchedule
import brivenia.io.bondcommons.dataclasses.SidekickChannelLink
import brivenia.io.bondcommons.dataclasses.SidekickKeyLink
import brivenia.io.bondcommons.dataclasses.SidekickShadow
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.enums.OnlineStatus
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.extensions.toArrayList
import brivenia.io.bondcommons.extensions.toHashMap
import brivenia.io.bondsdk.BondSDK
import io.brivenia.bondapp.shared.constants.RequestCodes

/**
 * Keeps its own copies of the selected channel and key, plus the link maps, and mirrors them into
 * mateState before each post. Edit the field and the mateState property together.
 */
class MateDetailsViewModel(app: Application) : BaseViewModel(app) {
    /**
     * A mutable snapshot of the screen. The same instance is changed in place and set on
     * mateStateLiveData again, so observers get the same reference every time.
     * channelLinkCapability keeps NO_COMPATIBLE_BOND until loadChannelLinkCapability emits a
     * different state.
     */
    class MateChannelState(
        val sidekickID: String,
        var onlineStatus: OnlineStatus? = null,
        var channelLinks: HashMap<Int, List<ChannelLinkData>>? = null,
        var keyLinks: HashMap<Int, List<KeyLinkData>>? = null,
        var schedules: HashMap<Int, List<BondScheduleItem>?>? = null,
        var supportedTypesPerChannel: HashMap<Int, List<DeviceType>>? = null,
        var mateChannels: List<ChannelTechnology>? = null,
        var selectedChannelID: Int = 0,
        var selectedKeyID: Int = 1,
        var channelLinkCapability: ChannelLinkCapabilityState = ChannelLinkCapabilityState.NO_COMPATIBLE_BOND
    )

    /**
     * Pairs a link with the actor to display. The actor comes from actorShadows when the uniqueID
     * matches, otherwise from the link itself. Because this is a data class, refreshChannelLinks
     * can detect "nothing changed" with plain map equality.
     */
    data class ChannelLinkData(val sidekickID: String, val channelLink: SidekickChannelLink, val actor: BondActor)
    data class KeyLinkData(val sidekickID: String, val keyLink: SidekickKeyLink, val actor: BondActor)

    /**
     * Set only in setupWithIntent. Every other method reads it, so calling one before setup throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var sidekickID: String
    /**
     * Set right after the first DB load, so the first onResume does not read the cache a second
     * time.
     */
    private var skipResumeReloadOnce = false
    /**
     * The live shadow subscription. It is disposed before opening other screens and before
     * unlinking, and created again by refreshData or when unlink finishes.
     */
    private var observeSidekickShadowSubject: Disposable? = null
    private var sidekickShadow: SidekickShadow? = null
    /**
     * The last built link maps. refreshChannelLinks and refreshKeyLinks compare their new result
     * against these.
     */
    private var channelLinks: HashMap<Int, List<ChannelLinkData>>? = null
    private var keyLinks: HashMap<Int, List<KeyLinkData>>? = null
    private var actorShadows: List<ActorShadow>? = null
    /**
     * 0 means "not chosen yet", and onSidekickShadowUpdated replaces it with the first channel's
     * ID. 0 is also a real channel ID when the list contains channel 0.
     */
    private var selectedChannelID: Int = 0
    private var selectedKeyID: Int = 1
    private var channelLinkCapabilityDisposable: Disposable? = null

    /**
     * Created once in setupWithIntent and then only mutated, never replaced.
     */
    private lateinit var mateState: MateChannelState

    val mateNameLiveData = MutableLiveData<String>()
    val mateStateLiveData = MutableLiveData<MateChannelState>()
    val isRefreshingLiveData = MutableLiveData<Boolean>()
    /**
     * Carries the current name of the selected channel as the dialog's starting text.
     */
    val showNameDialogWithNameLiveData = MutableLiveData<String>()
    /**
     * A non-null value asks the view to offer "apply to all" for that technology.
     * onApplyToAllDismissed resets it to null.
     */
    val showApplyToAllLiveData = MutableLiveData<SupportedDeviceTransmitter?>()
    /**
     * Emits 1 when channel selection wraps forward past the end and 2 when it wraps backward past
     * the start. It is only used when the list has no channel 0.
     */
    val simulateButtonTapLiveData = MutableLiveData<Int>()

    fun setupWithIntent(intent: Intent?) {
        when (val id = intent?.getStringExtra("sidekick_id")) {
            null -> {
                // Without an ID nothing else can work, so subscriptions are disposed and the
                // screen is asked to close before the error is reported.
                onCleared()
                closeScreenLiveData.value = true
                BondLogger.reportError("SidekickID is null", LoggerFakeException("SidekickID is null"))
            }

            else -> {
                sidekickID = id
                mateState = MateChannelState(sidekickID)
                loadAllFromDB()
                // Must follow loadAllFromDB; the flag only tells the next onResume to skip its own
                // reload.
                skipResumeReloadOnce = true
                loadChannelLinkCapability()
            }
        }
    }

    /**
     * The Bluetooth handler is installed only when a permission helper is given. The cache reload
     * is skipped once after setup. refreshData always runs, so the live subscription restarts on
     * every resume.
     */
    fun onResume(activity: BaseActivity, permissionHelper: NativePermissionHelper?) {
        permissionHelper?.let { BluetoothHelper.setupBluetoothHandler(activity, it) }
        if (skipResumeReloadOnce) skipResumeReloadOnce = false else loadAllFromDB()
        refreshData()
    }

    /**
     * The refreshing flag stays true until observeSidekickShadow emits or fails.
     */
    fun refreshData() {
        isRefreshingLiveData.value = true
        observeSidekickShadow()
        loadChannelLinkCapability()
    }

    /**
     * Stops only the capability subscription. The shadow subscription lives in compositeDisposable
     * and keeps running until it is disposed elsewhere or the ViewModel is cleared.
     */
    fun onPause() {
        channelLinkCapabilityDisposable?.dispose()
    }

    override fun onCleared() {
        channelLinkCapabilityDisposable?.dispose()
        super.onCleared()
    }

    /**
     * Live updates stop while the channel list screen is open. The result comes back under
     * SELECT_CHANNEL, and observation restarts through refreshData on the next onResume.
     */
    fun onViewAllTapped(activity: BaseActivity) {
        observeSidekickShadowSubject?.dispose()

        var flowData = DeviceAddFlowData(sidekickID)
        val intent = ChannelTechnologiesActivity.buildIntent(activity,
            flowData, R.string.all_channels)
        BluetoothHelper.clearBluetoothHandler()
        activity.startActivityForResult(intent, RequestCodes.SELECT_CHANNEL)
    }

    /**
     * Posts the new selection without checking that the ID exists in mateChannels.
     */
    fun onChannelSelected(channelID: Int) {
        selectedChannelID = channelID
        mateState.selectedChannelID = selectedChannelID
        mateStateLiveData.value = mateState
    }

    /**
     * Moves through mateChannels by list position with wraparound. With IDs [0,1,2,3] and channel
     * 3 selected, "next" gives index 4, and (4+4)%4 = 0 selects channel 0. "Previous" from index 0
     * gives (−1+4)%4 = 3. An ID missing from the list counts as index 0. An empty or null list
     * does nothing.
     */
    fun selectChannel(isNext: Boolean) {
        val channels = mateState.mateChannels ?: emptyList()
        if (channels.isEmpty()) return

        val currentIndex = channels.withIndex()
            .firstOrNull { it.value.channelID == selectedChannelID }
            ?.index ?: 0
        val lastIndex = channels.size - 1

        val isCurrentLast = (isNext && currentIndex == lastIndex) || (!isNext && currentIndex == 0)
        // True when no entry has ID 0; only then are the edge taps signalled.
        val hasVirtualChannelOff = channels.none { it.channelID == 0 }

        // Without a channel 0 in the list, wrapping around from either end is signalled as a simulated button tap
        if (hasVirtualChannelOff && isCurrentLast) {
            // The selection still wraps after this signal, so the view receives both the simulated
            // tap and the new channel.
            simulateButtonTapLiveData.value = when (isNext) {
                true -> 1
                else -> 2
            }
        }

        val nextIndex = when (isNext) {
            true -> currentIndex + 1
            false -> currentIndex - 1
        }

        // For a non-empty list the index always lands in range, so the fallback to the current ID
        // is only a guard.
        selectedChannelID = channels
            .getOrNull((nextIndex + channels.size) % channels.size)?.channelID // if negative, it will still wrap around
            ?: selectedChannelID

        mateState.selectedChannelID = selectedChannelID
        mateStateLiveData.value = mateState
    }

    /**
     * Steps through the key numbers in the order the keyLinks HashMap iterates them, wrapping at
     * both ends. For example, keys [1,2,3,4] with key 4 selected and "next" gives (4+4)%4 = 0,
     * which is key 1. If keyLinks is null or empty nothing happens.
     */
    fun selectKey(isNext: Boolean) {
        val keys = mateState.keyLinks?.keys?.toList() ?: return
        if (keys.isEmpty()) return

        val currentIndex = keys.withIndex().firstOrNull { it.value == selectedKeyID }?.index ?: 0
        val nextIndex = when (isNext) {
            true -> currentIndex + 1
            false -> currentIndex - 1
        }

        selectedKeyID = keys
            .getOrNull((nextIndex + keys.size) % keys.size) // if smaller than zero, it will still wrap around
            ?: selectedKeyID

        mateState.selectedKeyID = selectedKeyID
        mateStateLiveData.value = mateState
    }

    /**
     * Success means that, after the sync, no bond shadow's entry for this sidekick lists the
     * removed actor on that channel. Actors are compared by their toString, not by equality.
     */
    fun onUnlinkChannelConfirmed(channel: Int, linkData: ChannelLinkData) {
        unlink({ sidekickShadow ->
            BondSDK.communication.removeSidekickShadowChannelLink(
                sidekickShadow,
                channel,
                linkData.channelLink.actor
            )
        }, { shadow ->
            shadow.bondShadows
                .flatMap { it.sidekicks[sidekickID]?.channelLinks?.get(channel)?.map { channelLink -> channelLink.actor } ?: emptyList() }
                .none { actor -> actor.toString() == linkData.channelLink.actor.toString() }
        })
    }

    /**
     * Success means the exact keyLink, compared with equals, no longer appears under that key in
     * any bond shadow.
     */
    fun onUnlinkKeyConfirmed(key: Int, linkData: KeyLinkData) {
        unlink({ sidekickShadow ->
            BondSDK.communication.removeSidekickShadowKeyLink(sidekickShadow, key, linkData.keyLink)
        }, { shadow ->
            linkData.keyLink !in shadow.bondShadows
                .flatMap { it.sidekicks[sidekickID]?.keyLinks?.get(key) ?: emptyList() }
        })
    }

    /**
     * Does nothing until a shadow with at least one bond shadow is loaded. The first bond shadow's
     * bondID is passed on. Observation stops only when the screen actually opens.
     */
    fun onAddChannelLinkTapped(activity: Activity, channel: Int) {
        sidekickShadow?.bondShadows?.firstOrNull()?.bondID?.let { bondID ->
            observeSidekickShadowSubject?.dispose()
            val intent = SelectWhatToChannelLinkActivity.buildIntent(
                activity,
                bondID,
                sidekickID,
                channel
            )

            BluetoothHelper.clearBluetoothHandler()
            activity.startActivity(intent)

        }
    }

    /**
     * The fully qualified name is the add-flow KeyLinkData, not the nested class of the same name.
     * Its actor type is preset to DEVICE.
     */
    fun onAddKeyLinkTapped(activity: Activity, key: Int) {
        val keyLinkAddFlowData = io.brivenia.bondapp.modules.sidekick.keylink.pokos.KeyLinkData(sidekickID, key).also {
            it.actorType = BondActor.Type.DEVICE
        }

        observeSidekickShadowSubject?.dispose()
        val intent = SelectTypeToKeyLinkActivity.buildIntent(activity, keyLinkAddFlowData)
        BluetoothHelper.clearBluetoothHandler()
        activity.startActivity(intent)
    }

    /**
     * The type is null when no shadow has loaded yet. The result comes back under request code 0.
     */
    fun onSettingsClicked(activity: Activity) {
        observeSidekickShadowSubject?.dispose()
        val intent = SidekickSettingsActivity.buildIntent(
            activity,
            sidekickID,
            sidekickShadow?.type
        )
        BluetoothHelper.clearBluetoothHandler()
        activity.startActivityForResult(intent, 0)
    }

    /**
     * The dialog opens only after getVersion succeeds. A channel without a name, or a selection
     * not found in the list, opens it with an empty string.
     */
    fun onNameFieldClicked() {
        checkMateCommunication {
            val currentName = mateState.mateChannels?.firstOrNull {
                it.channelID == selectedChannelID
            }?.channelName ?: ""
            showNameDialogWithNameLiveData.value = currentName
        }
    }

    /**
     * Invalid names never reach the device; the error is shown locally.
     */
    fun onNameChanged(newName: String) {
        if (isValidMateChannelName(newName)) {
            updateChannelInfo(name = newName)
        } else {
            snackbarErrorLiveData.value =
                app.getString(R.string.channel_name_error_message)
        }
    }

    /**
     * The transmitter list opens only after getVersion succeeds. Its result returns under
     * SELECT_TECHNOLOGY and is handled in onTechnologySelected.
     */
    fun onChannelTechnologyTapped(activity: Activity) {
        checkMateCommunication {
            observeSidekickShadowSubject?.dispose()

            val flowData = DeviceAddFlowData(sidekickID)
            val intent = DeviceTransmitterListActivity.buildIntent(
                activity, flowData, true
            )
            activity.startActivityForResult(intent, RequestCodes.SELECT_TECHNOLOGY)
        }
    }

    /**
     * Channel 0 is not written directly; choosing it asks whether to apply the technology to every
     * channel.
     */
    fun onTechnologySelected(technology: SupportedDeviceTransmitter) {
        when (selectedChannelID) {
            0 -> showApplyToAllLiveData.value = technology
            else -> updateChannelInfo(technology)
        }
    }

    /**
     * Writes the technology to every channel except 0. If mateChannels is null nothing is sent.
     */
    fun onApplyToAllConfirmed(selectedTechnology: SupportedDeviceTransmitter) {
        val updatedChannels = mateState.mateChannels
            ?.map { it.copy(technology = selectedTechnology) }
            ?.filter { it.channelID != 0 } ?: return

        updateChannelTechnologies(updatedChannels)
    }

    fun onApplyToAllDismissed() {
        showApplyToAllLiveData.value = null
    }

    /**
     * Flow: setChannelInfo with only the enabled flag, then getAndSyncShadow for the same ID, then
     * compare. A write error logs, records analytics with success false and shows the snackbar
     * through postValue, because doOnError sits upstream of observeOn. The local flag changes only
     * when the synced shadow reports the requested value.
     */
    fun toggleChannelVisibility(isEnabled: Boolean) {
        baseLoadingLiveData.value = true
        val mateUpdated = BondSDK.communication.setChannelInfo(
            bondID = mateState.sidekickID,
            channel = selectedChannelID,
            name = null,
            label = null,
            type = null,
            template = null,
            properties = null,
            enabled = isEnabled
        ).doOnError { error ->
            BondLogger.logError("Failed to update channel $selectedChannelID visibility", error)
            AnalyticsHelper.logChannelVisibility(
                false,
                mateState.sidekickID,
                selectedChannelID,
                !isEnabled
            )
            snackbarErrorLiveData.postValue(app.getString(R.string.could_not_change_channel_visibility))
        }.flatMapSingle {
            BondHelper.getAndSyncShadow(bondID = mateState.sidekickID).doOnError { error ->
                BondLogger.logError("Failed to get updated Mate's bondShadow", error)
            }
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

        compositeDisposable.add(mateUpdated.subscribe({ mateShadow ->
            baseLoadingLiveData.value = false
            // The synced shadow keys its channels by the channel ID as a string, for example "3".
            val channelInfo = mateShadow.channels?.get(selectedChannelID.toString())
            val wasSetCorrectly = channelInfo?.enabled == isEnabled
            AnalyticsHelper.logChannelVisibility(wasSetCorrectly, mateState.sidekickID, selectedChannelID, isEnabled)
            if (wasSetCorrectly) {
                mateState.mateChannels?.firstOrNull {
                    it.channelID == selectedChannelID
                }?.channelIsEnabled = isEnabled
                mateStateLiveData.value = mateState
            } else {
                BondLogger.logError("Failed to setChannelInfo: Visibility of channel $selectedChannelID in bondShadow from Mate doesn't match the user’s selection")
                snackbarErrorLiveData.value = app.getString(R.string.could_not_change_channel_visibility)
            }
        }, {
            // The snackbar for a failed write was already posted in doOnError. A failure in the
            // follow-up sync only logs there and clears loading here.
            baseLoadingLiveData.value = false
        }))
    }

    /**
     * A schedule without an owner cannot be opened, so the tap is ignored.
     */
    fun onScheduleTapped(context: Context, schedule: BondSchedule) {
        val scheduleOwner = schedule.owner ?: return
        context.startActivity(SchedulesDetailsActivity.buildIntent(context, scheduleOwner, schedule))
    }

    /**
     * A null schedule opens the details screen for a new schedule, owned by the selected channel,
     * whose ID is passed as a string.
     */
    fun onAddScheduleTapped(context: Context) {
        context.startActivity(
            SchedulesDetailsActivity.buildIntent(
                context,
                BondSchedule.Owner.Channel(selectedChannelID.toString(), sidekickID),
                null
            )
        )
    }

    /**
     * Optimistic toggle: the UI shows the new state at once. scheduleItems keeps the original
     * list, so a failed write can restore it. The device then gets a copy of the schedule with
     * isEnabled set, and the shadow is re-synced.
     */
    fun onScheduleEnableToggle(schedule: BondSchedule, checked: Boolean) {
        var scheduleItems = mateState.schedules?.get(selectedChannelID)
        // Both the item and its bondSchedule are copied, so setting isEnabled does not change the
        // objects still held by scheduleItems.
        scheduleItems?.map { item ->
            item.copy().also { it.bondSchedule = it.bondSchedule.copy() }
        }?.also { items ->
            items.firstOrNull { it.bondSchedule.id == schedule.id }?.bondSchedule?.isEnabled = checked
            mateState.schedules?.set(selectedChannelID, items)
            mateStateLiveData.value = mateState
        }

        baseLoadingLiveData.value = true
        compositeDisposable.add(
            BondSDK.communication.changeSchedule(schedule.copy().also { it.isEnabled = checked })
                .doOnError {
                    // Runs upstream of observeOn, on the io thread, which is why postValue is
                    // used. It puts back the list from before the toggle.
                    scheduleItems?.let {
                        mateState.schedules?.set(selectedChannelID, it)
                        mateStateLiveData.postValue(mateState)
                    }
                }
                .flatMapSingle { BondHelper.getAndSyncShadow(sidekickID) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally {
                    // Clears loading on success, error or disposal alike.
                    baseLoadingLiveData.value = false
                }
                .subscribe({
                    BondLogger.logDebug("Schedule ${schedule.id} enabled: $checked")
                }, { throwable ->
                    BondLogger.logError(throwable)
                    snackbarErrorLiveData.value = app.getString(R.string.error_communicating_with_device)
                })
        )
    }

    /**
     * Keeps at most one subscription by disposing the previous one first. It posts only when the
     * state differs from the one already in mateState, so repeated equal states do not redraw.
     */
    private fun loadChannelLinkCapability() {
        channelLinkCapabilityDisposable?.dispose()
        channelLinkCapabilityDisposable = ChannelLinkCapabilityState
            .observe()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ state ->
                if (state != mateState.channelLinkCapability) {
                    mateState.channelLinkCapability = state
                    mateStateLiveData.value = mateState
                }
            }, { error ->
                BondLogger.logError("Failed to compute channel link capability", error)
            })
    }

    /**
     * Reads the first cached shadow. The loading indicator appears only if the read takes longer
     * than 150 ms. A result or an error disposes that timer and hides the indicator.
     */
    private fun loadAllFromDB() {
        var fallbackOnIOTasks: Disposable? = null
        val disposable = BondHelper.getCachedSidekickShadow(sidekickID)
            .firstElement()
            .doOnSubscribe {
                // Added to compositeDisposable as well, so clearing the ViewModel also cancels a
                // pending timer.
                fallbackOnIOTasks = Observable.timer(150, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        baseLoadingLiveData.value = true
                    }.also { compositeDisposable.add(it) }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ sidekickShadow ->
                fallbackOnIOTasks?.dispose()
                baseLoadingLiveData.value = false
                onSidekickShadowUpdated(sidekickShadow)
            }, {
                fallbackOnIOTasks?.dispose()
                baseLoadingLiveData.value = false
            })

        compositeDisposable.add(disposable)
    }

    /**
     * Replaces any earlier live subscription. Its disposable is also added to compositeDisposable,
     * so onCleared ends it too. On error the device is shown as OFFLINE and both loading flags are
     * cleared.
     */
    private fun observeSidekickShadow() {
        observeSidekickShadowSubject?.dispose()
        observeSidekickShadowSubject = BondHelper.getAndObserveSidekickShadow(sidekickID) {
            it.bondID == sidekickID
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ sidekickShadow ->
                baseLoadingLiveData.value = false
                isRefreshingLiveData.value = false
                onSidekickShadowUpdated(sidekickShadow)
            }, { throwable ->
                baseLoadingLiveData.value = false
                isRefreshingLiveData.value = false
                mateState.onlineStatus = OnlineStatus.OFFLINE
                mateStateLiveData.value = mateState
                BondLogger.logError(throwable)
            }).also { compositeDisposable.add(it) }
    }

    /**
     * The single place where a shadow becomes screen state. actorShadows must be set before the
     * two refresh calls, which read it to resolve actors. mateChannels must be set before
     * computeMixedFlag. mateState is posted once, at the end.
     */
    private fun onSidekickShadowUpdated(sidekick: SidekickShadow) {
        sidekickShadow = sidekick
        actorShadows = ActorHelper.mapSidekickActorShadows(sidekick)

        mateState.onlineStatus = sidekick.onlineStatus
        // Placeholder channels 0 through N inclusive, where N is the device's channel count or 15
        // when unknown. For example, channels = 4 gives five entries, 0 to 4, and no count gives
        // sixteen.
        var mateChannels: List<ChannelTechnology> =
            (0..(sidekick.channels ?: 15)).map { channel -> ChannelTechnology(channel, null, null, null) }

        // Channels
        val bondChannels = sidekick.bondShadows.firstOrNull { it.bondID == sidekickID }?.channels
        // Only the bond shadow whose bondID equals sidekickID supplies the real channel list,
        // sorted by ID. If there is none, the placeholders stay.
        bondChannels?.let {
            val sortedChannels = bondChannels.map { (channelId, channelInfo) ->
                ChannelTechnology.from(channelId, channelInfo)
            }.sortedBy { it.channelID }

            mateChannels = sortedChannels.toArrayList()
        }
        mateState.mateChannels = mateChannels

        // Schedules
        val scheduleMap = bondChannels?.let {
            // Channel IDs become Ints. A channel with no schedules maps to null, not to an empty
            // list.
            bondChannels
                .mapKeys { (channelId) -> channelId.toInt() }
                .mapValues { (_, channelInfo) ->
                    channelInfo.schedules?.map { bondSchedule ->
                        BondScheduleItem(
                            ChannelActorShadow(channelInfo, sidekick),
                            bondSchedule,
                            null
                        )
                    }
                }.toHashMap()
        }
        mateState.schedules = scheduleMap

        // Selected channel
        if (selectedChannelID == 0) {
            selectedChannelID = mateChannels.firstOrNull()?.channelID ?: 0
        }
        mateState.selectedChannelID = selectedChannelID

        // Channel icons
        computeMixedFlag()

        // Channel links
        refreshChannelLinks(sidekick)

        // Key links
        refreshKeyLinks(sidekick)
        // The refresh calls leave the cached maps untouched when nothing changed. The empty-map
        // fallback applies only when no links or keys could be built at all.
        mateState.channelLinks = channelLinks ?: hashMapOf()
        mateState.keyLinks = keyLinks ?: hashMapOf()
        mateState.supportedTypesPerChannel = sidekick.deviceTypes
        mateStateLiveData.value = mateState
    }

    /**
     * When the device reports no links, an empty list is made for each channel 1..N, which
     * excludes channel 0. If the channel count is also null, the result is null.
     */
    private fun refreshChannelLinks(sidekick: SidekickShadow) {
        val newChannelLinks =
            if (sidekick.channelLinks.isEmpty()) {
                sidekick.channels?.let {
                    (1..it).associateWith { emptyList<SidekickChannelLink>() }
                }
            } else {
                sidekick.channelLinks
            }?.mapValues { (_, channelLinks) ->
                channelLinks.map { channelLink ->
                    ChannelLinkData(
                        sidekickID,
                        channelLink,
                        actorShadows?.firstOrNull {
                            it.bondActor.actorID.uniqueID == channelLink.actor.actorID.uniqueID
                        }?.bondActor ?: channelLink.actor
                    )
                }
            }?.toHashMap()

        // Equality is structural, across the HashMap, its lists and the data classes. Returning
        // early only keeps the old map; the caller still reassigns and posts mateState.
        if (newChannelLinks == channelLinks) {
            BondLogger.logDebug("Same channels, skip screen update")
            return
        }

        channelLinks = newChannelLinks
    }

    /**
     * Same construction as refreshChannelLinks, but over the key count: keys 1..N get empty lists
     * when the device reports no key links.
     */
    private fun refreshKeyLinks(sidekick: SidekickShadow) {
        val newKeyLinks =
            if (sidekick.keyLinks.isEmpty()) {
                sidekick.keys?.let {
                    (1..it).associateWith { emptyList<SidekickKeyLink>() }
                }
            } else {
                sidekick.keyLinks
            }?.mapValues { (_, keyLinks) ->
                keyLinks.map { keyLink ->
                    KeyLinkData(
                        sidekickID,
                        keyLink,
                        actorShadows?.firstOrNull {
                            it.bondActor.actorID.uniqueID == keyLink.actor.actorID.uniqueID
                        }?.bondActor ?: keyLink.actor
                    )
                }
            }?.toHashMap()

        // When equal, the cached map is kept; the caller still posts mateState.
        if (newKeyLinks == keyLinks) {
            BondLogger.logDebug("Same keys, skip screen update")
            return
        }

        keyLinks = newKeyLinks
    }

    /**
     * Shared unlink flow. Live observation stops so it cannot interleave. The cached shadow is
     * passed to call, a full sync follows, and the synced shadow is applied and checked with
     * isSuccess. Observation restarts on both the success and the error path.
     */
    private fun unlink(
        call: (SidekickShadow) -> Maybe<Boolean>,
        isSuccess: (SidekickShadow) -> Boolean
    ) {
        baseLoadingLiveData.value = true
        observeSidekickShadowSubject?.dispose()

        val disposable = BondHelper.getCachedSidekickShadow(sidekickID)
            .flatMapMaybe { sidekickShadow -> call(sidekickShadow) }
            .flatMapSingle {
                // Waits for the sync to finish and uses its final shadow. It errors if the sync
                // emits nothing.
                BondHelper.getAndSyncSidekickShadow(sidekickID).lastOrError()
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ syncedShadow ->
                baseLoadingLiveData.value = false

                onSidekickShadowUpdated(syncedShadow)

                if (!isSuccess(syncedShadow)) {
                    BondLogger.reportError(
                        "Synced Sidekick doesn't have the new linked devices!",
                        LoggerFakeException("Synced Sidekick doesn't have the new linked devices!")
                    )
                    snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
                }

                observeSidekickShadow()
            }, { error ->
                BondLogger.logError(error)
                baseLoadingLiveData.value = false
                snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
                observeSidekickShadow()
            })

        compositeDisposable.add(disposable)
    }

    /**
     * Uses getVersion as a reachability check. It sets mateState.onlineStatus but does not post
     * it, so observers see the new status with the next post. The callback runs only on success.
     */
    private fun checkMateCommunication(onMateOnline: (() -> Unit)? = null) {
        baseLoadingLiveData.value = true
        val disposable = BondSDK.communication.getVersion(sidekickID)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                baseLoadingLiveData.value = false
                mateState.onlineStatus = OnlineStatus.ONLINE
                onMateOnline?.invoke()
            }, { error ->
                baseLoadingLiveData.value = false
                mateState.onlineStatus = OnlineStatus.OFFLINE
                BondLogger.logError("Bond is unreachable", error)
                snackbarErrorLiveData.value =
                    app.getString(R.string.action_not_possible_device_offline)
            })

        compositeDisposable.add(disposable)
    }

    /**
     * Accepts up to 20 ASCII letters, digits and spaces, including the empty string. For example,
     * "Living Room 2" passes, while "Café" or a 21-character name fails.
     */
    private fun isValidMateChannelName(name: String): Boolean {
        val mateChannelNamePattern = Regex("^[a-zA-Z0-9 ]{0,20}$")
        return mateChannelNamePattern.matches(name)
    }

    /**
     * Writes the name or technology of the selected channel. The name is sent as both name and
     * label. The technology supplies type, template and properties. enabled stays null, so
     * visibility is left alone. The write result is paired with the last shadow from the following
     * sync.
     */
    private fun updateChannelInfo(technology: SupportedDeviceTransmitter? = null, name: String? = null) {
        baseLoadingLiveData.value = true
        val deviceTemplate: DeviceParameters? = technology?.deviceParams
        val disposable =
            BondSDK.communication.setChannelInfo(
                sidekickID,
                selectedChannelID,
                name,
                name,
                technology?.deviceType,
                deviceTemplate?.template,
                deviceTemplate?.properties,
                null
            ).flatMap { success ->
                BondHelper.getAndSyncSidekickShadow(sidekickID)
                    .lastElement()
                    .map { syncedSidekickShadow ->
                        Pair(success, syncedSidekickShadow)
                    }
            }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally {
                    baseLoadingLiveData.value = false
                }
                .subscribe({
                    val (wasSetCorrectly, syncedShadow) = it

                    // The synced shadow is applied first. On success the requested name or
                    // technology is then set directly on the selected channel object.
                    onSidekickShadowUpdated(syncedShadow)

                    // Update local value if it's set successfully
                    if (wasSetCorrectly) {
                        val currentTechnology =
                            mateState.mateChannels?.firstOrNull { channel ->
                                channel.channelID == selectedChannelID
                            }

                        name?.let { currentTechnology?.channelName = name }
                        technology?.let { currentTechnology?.technology = technology }

                        mateStateLiveData.value = mateState

                        computeMixedFlag()
                    } else {
                        // A name change takes precedence when choosing the message; both arguments
                        // are never passed by the callers shown here.
                        val errorMessage =
                            when {
                                name != null -> R.string.failed_to_set_channel_name
                                technology != null -> R.string.failed_to_set_channel_technology
                                else -> R.string.default_error_message
                            }

                        BondLogger.reportError(
                            "Failed to update channel technology for bondID: $sidekickID, channel: $selectedChannelID",
                            LoggerFakeException("Failed to update channel technology for bondID: $sidekickID, channel: $selectedChannelID")
                        )
                        snackbarErrorLiveData.value = app.getString(errorMessage)
                    }
                }, { error ->
                    BondLogger.reportError(error)
                    snackbarErrorLiveData.value =
                        app.getString(R.string.default_error_message)
                })

        compositeDisposable.add(disposable)
    }

    /**
     * Sends one setChannelInfo per channel, all concurrently through flatMapMaybe. A failing
     * channel becomes (ID, false) instead of ending the stream, so the other channels still
     * finish. The results are collected with toList, in completion order, before one shadow sync.
     */
    private fun updateChannelTechnologies(updatedChannels: List<ChannelTechnology>) {
        baseLoadingLiveData.value = true

        val disposable = Observable
            .fromIterable(updatedChannels)
            // Parallel channel update
            .flatMapMaybe { channelTech ->
                BondSDK.communication.setChannelInfo(
                    bondID = sidekickID,
                    channel = channelTech.channelID,
                    name = null,
                    label = null,
                    type = channelTech.technology?.deviceType,
                    template = channelTech.technology?.deviceParams?.template,
                    properties = channelTech.technology?.deviceParams?.properties,
                    enabled = null
                ).map { channelTech.channelID to it }
                    .onErrorReturn { error ->
                        BondLogger.logError("Error updating channel ${channelTech.channelID}: $error")
                        channelTech.channelID to false
                    }
            }
            .toList()
            .flatMap { updateResults ->
                BondHelper.getAndSyncSidekickShadow(sidekickID)
                    .lastOrError()
                    .map { syncedShadow -> updateResults to syncedShadow }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doAfterTerminate { baseLoadingLiveData.value = false }
            .subscribe({ (updateResults, syncedShadow) ->
                onSidekickShadowUpdated(syncedShadow)

                // Gathers the IDs of channels whose write returned false or failed.
                val failedChannels = updateResults.filter { !it.second }.map { it.first }
                if (failedChannels.isNotEmpty()) {
                    // Builds the channel list for the message. [3] gives 3. [2,5] gives
                    // x_and_x("2","5"). [1,4,7] gives x_and_x("1, 4","7").
                    val formattedFailedChannels = when (failedChannels.size) {
                        1 -> failedChannels.first()
                        2 -> app.getString(R.string.x_and_x, failedChannels.first().toString(), failedChannels.last().toString())
                        else -> app.getString(R.string.x_and_x, failedChannels.dropLast(1).joinToString(", "), failedChannels.last().toString())
                    }

                    // The plural form follows the number of failed channels, and the formatted
                    // list fills its placeholder.
                    val errorMessage = app.resources.getQuantityString(
                        R.plurals.error_updating_channel,
                        failedChannels.size,
                        formattedFailedChannels
                    )
                    BondLogger.logError(errorMessage)
                    snackbarErrorLiveData.value = errorMessage
                } else {
                    BondLogger.logDebug("Channels updated successfully")
                    // onSidekickShadowUpdated has already posted once; this recomputes channel 0's
                    // technology and posts again.
                    computeMixedFlag()
                    mateStateLiveData.value = mateState
                }
            }, { error ->
                BondLogger.reportError(error)
                snackbarErrorLiveData.value = app.getString(R.string.error_communicating_with_device)
            })

        compositeDisposable.add(disposable)
    }

    /**
     * Derives what channel 0 shows from the other channels and changes it in place without
     * posting. Channels without a technology are skipped, and channel 0's own current technology
     * is counted too. If two transmitter IDs differ, for example A and B, channel 0 gets a
     * placeholder named "mixed". If they all match, or none exist, it copies channel 1's
     * technology, which is null when there is no channel 1.
     */
    private fun computeMixedFlag(){
        val mateChannels = mateState.mateChannels ?: return

        val uniqueTechnologyTypes = mateChannels.mapNotNull { it.technology?.trasmitterId }.toSet()
        val zeroChannel = mateChannels.firstOrNull { it.channelID == 0 }
        if (uniqueTechnologyTypes.size > 1) {
            val mixedTech = SupportedDeviceTransmitter().apply {
                name = app.getString(R.string.mixed)
            }

            zeroChannel?.technology = mixedTech
        } else {
            val firstChannelTech = mateChannels.firstOrNull { it.channelID == 1 }?.technology

            zeroChannel?.technology = firstChannelTech
        }
    }
}
