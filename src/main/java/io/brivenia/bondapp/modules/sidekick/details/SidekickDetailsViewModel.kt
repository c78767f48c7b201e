/*
 * Backs the sidekick details screen by turning the launching Intent and the sidekick shadows from
 * BondHelper into one mutable SideKickState, which is published through sidekickStateLiveData.
 * setupWithIntent must run first, because it assigns the lateinit id and state; it posts an
 * initial state, reads the cached shadow once and starts the channel link capability subscription.
 * onResume and refreshData then start a live shadow observation, and each shadow delivered by the
 * cached read, the observation or an unlink goes through onSidekickShadowUpdated, which rebuilds
 * the per-channel and per-key link maps. Unlinking pauses the observation, asks the SDK to remove
 * the link, syncs, checks the result and observes again. Navigation actions dispose the
 * observation and clear the Bluetooth handler before starting the next activity.
 */
package io.brivenia.bondapp.modules.sidekick.details

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.sidekick.channellink.SelectWhatToChannelLinkActivity
import io.brivenia.bondapp.modules.sidekick.keylink.selecttype.SelectTypeToKeyLinkActivity
import io.brivenia.bondapp.modules.sidekick.settings.SidekickSettingsActivity
import io.brivenia.bondapp.shared.enums.ChannelLinkCapabilityState
import io.brivenia.bondapp.shared.helpers.ActorHelper
import io.brivenia.bondapp.shared.helpers.BluetoothHelper
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.helpers.NativePermissionHelper
import io.brivenia.bondapp.shared.pokos.ActorShadow
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondActor
import brivenia.io.bondcommons.dataclasses.SidekickChannelLink
import brivenia.io.bondcommons.dataclasses.SidekickKeyLink
import brivenia.io.bondcommons.dataclasses.SidekickShadow
import brivenia.io.bondcommons.enums.BondType
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.enums.OnlineStatus
import brivenia.io.bondcommons.enums.SidekickKeySetMode
import brivenia.io.bondcommons.enums.SidekickType
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.extensions.toHashMap
import brivenia.io.bondsdk.BondSDK

/**
 * compositeDisposable, baseLoadingLiveData, closeScreenLiveData, snackbarErrorLiveData and app
 * come from BaseViewModel; every subscription made here is added to compositeDisposable.
 */
class SidekickDetailsViewModel(app: Application) : BaseViewModel(app) {

    /**
     * The same SideKickState instance is mutated and posted again on each change, so observers
     * receive one shared reference, not snapshots.
     */
    val sidekickStateLiveData = MutableLiveData<SideKickState>()
    /**
     * Set to true by refreshData and back to false by the first emission or the error of the live
     * observation.
     */
    val isRefreshingLiveData = MutableLiveData<Boolean>()

    /**
     * Assigned only in the success branch of setupWithIntent; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var sidekickID: String
    private lateinit var sideKickState: SideKickState
    /**
     * Derived from the serial; only gates the Bluetooth handler setup in onResume.
     */
    private var isBLE: Boolean = false

    /**
     * Last applied shadow, null until one arrives; supplies the bond ID for adding channel links
     * and the type for settings.
     */
    private var sidekickShadow: SidekickShadow? = null
    /**
     * Used to swap each link's actor for an actor with the same uniqueID.
     */
    private var actorShadows: List<ActorShadow>? = null

    /**
     * Keyed by channel number; stays null until the first shadow and is replaced only when the
     * recomputed map differs.
     */
    private var channelLinks: HashMap<Int, List<ChannelLinkData>>? = null
    private var keyLinks: HashMap<Int, List<KeyLinkData>>? = null

    /**
     * Kept apart from compositeDisposable so that the live observation alone can be stopped on
     * navigation or unlink and restarted later.
     */
    private var observeSidekickShadowSubject: Disposable? = null

    // ------------------------------- INIT -------------------------------

    fun setupWithIntent(intent: Intent?) {
        // A null intent gives a null id through the safe call, so both cases fall into the else
        // branch.
        val sidekickID = intent?.getStringExtra("sidekick_id")

        if (intent != null && sidekickID != null) {

            // SidekickID
            this.sidekickID = sidekickID

            // Mode
            val sidekickModeInt = intent.getIntExtra("sidekick_mode", SidekickKeySetMode.UNKNOWN.value)
            // A missing extra falls back to UNKNOWN's value; a null result from from() is turned
            // into SHADES by getSidekickTypeWithMode.
            val sidekickMode = SidekickKeySetMode.from(sidekickModeInt)

            // Serial
            val deviceType = BondType.fromSerial(this.sidekickID)
            // A serial that BondType cannot resolve counts as not BLE.
            isBLE = deviceType?.isBLE == true

            // ----- Start Building The Screen State ------
            val title = intent.getStringExtra("screen_title")
            // Initial state before any shadow: the title extra, or the id when it is absent, as
            // the name; the other fields keep their defaults.
            this.sideKickState = SideKickState(
                    name = title ?: sidekickID,
                    type = getSidekickTypeWithMode(sidekickMode))
            // Posted at once so the screen has a name and type before the cached read finishes.
            sidekickStateLiveData.value = this.sideKickState

            // Fetch DB
            loadAllFromDB()
            // The live observation is not started here; it begins with onResume through
            // refreshData.
            loadChannelLinkCapability()

        } else {
            // Without an id the screen cannot load anything, so it closes itself and reports the
            // error.
            onCleared()
            closeScreenLiveData.value = true
            // Builds "File.kt:line" from the top stack frame of a new Throwable, which is this
            // method.
            val location = Throwable().stackTrace[0].run { "$fileName:$lineNumber" }
            BondLogger.reportError("SidekickID is null", LoggerFakeException("SidekickID is null"), location)
        }
    }


    /**
     * Runs on every resume, so the observation disposed by a navigation action is restarted when
     * the user returns.
     */
    fun onResume(activity: BaseActivity, nativePermissionHelper: NativePermissionHelper?) {
        // Bluetooth Handler
        if (isBLE && nativePermissionHelper != null) {
            BluetoothHelper.setupBluetoothHandler(activity, nativePermissionHelper)
        }
        // Also re-runs loadChannelLinkCapability on each resume.
        refreshData()
    }

    /**
     * The refreshing flag is cleared by the observation's first emission or its error.
     */
    fun refreshData() {
        // Observe Sidekick Shadow!
        isRefreshingLiveData.value = true
        // Disposes any running observation first, so at most one is tracked in
        // observeSidekickShadowSubject.
        observeSidekickShadow()

        // Load channel link capability
        loadChannelLinkCapability()
    }

    // ------------------------------- CHANNEL LINKS -------------------------------

    fun onUnlinkChannelConfirmed(channel: Int, linkData: ChannelLinkData) {
        // Success means that no bond shadow's entry for this sidekick still lists the removed
        // actor on that channel, compared by toString. For example, if two bonds list actor A on
        // channel 2 and only one of them dropped it, the check fails.
        unlink(
                { sidekickShadower -> BondSDK.communication.removeSidekickShadowChannelLink(sidekickShadower, channel, linkData.channelLink.actor) },
                { sidekickShadow ->
                    sidekickShadow.bondShadows
                            .mapNotNull { bondShadow -> bondShadow.sidekicks[sidekickID]?.channelLinks?.get(channel)?.map { it.actor } }
                            .flatten()
                            .none { actor -> actor.toString() == linkData.channelLink.actor.toString() }
                })
    }

    // ------------------------------- KEY LINKS  -------------------------------

    fun onUnlinkKeyConfirmed(key: Int, linkData: KeyLinkData) {
        // Same flow as channel unlink, but the check compares key links with SidekickKeyLink
        // equality across every bond's entry for this key.
        unlink(
                { sidekickShadower -> BondSDK.communication.removeSidekickShadowKeyLink(sidekickShadower, key, linkData.keyLink) },
                { sidekickShadow ->
                    sidekickShadow.bondShadows
                            .mapNotNull { bondShadow -> bondShadow.sidekicks[sidekickID]?.keyLinks?.get(key) }
                            .flatten()
                            .none { sKeyLink -> sKeyLink == linkData.keyLink }
                })
    }

    // ------------------------------- CONTEXT ACTION  -------------------------------

    fun onAddChannelLinkTapped(activity: Activity, channel: Int) {
        // Stop observing; it is started again when this screen refreshes.
        this.observeSidekickShadowSubject?.dispose()

        // Go to next screen
        val intent = SelectWhatToChannelLinkActivity.buildIntent(activity, sidekickShadow?.bondShadows?.firstOrNull()?.bondID
                ?: return, sidekickID, channel)
        // Reached only when the first bond shadow gave a bond ID; otherwise the ?: return above
        // leaves without navigating.
        BluetoothHelper.clearBluetoothHandler()
        activity.startActivity(intent)
    }

    fun onAddKeyLinkTapped(activity: Activity, key: Int) {
        // Fully qualified, because this KeyLinkData is a different class from the nested
        // KeyLinkData of the same name below.
        val linkData = io.brivenia.bondapp.modules.sidekick.keylink.pokos.KeyLinkData(sidekickID, key)
        // The key link flow starts with the actor type preset to DEVICE.
        linkData.actorType = BondActor.Type.DEVICE
        // Stop observing; it is started again when this screen refreshes.
        this.observeSidekickShadowSubject?.dispose()
        val intent = SelectTypeToKeyLinkActivity.buildIntent(activity, linkData)
        BluetoothHelper.clearBluetoothHandler()
        activity.startActivity(intent)
    }

    fun onSettingsClicked(activity: Activity) {
        // Stop observing; it is started again when this screen refreshes.
        this.observeSidekickShadowSubject?.dispose()
        // The type is null if no shadow has been applied yet.
        val intent = SidekickSettingsActivity.buildIntent(activity, sidekickID, sidekickShadow?.type)
        BluetoothHelper.clearBluetoothHandler()
        // Started for a result with request code 0.
        activity.startActivityForResult(intent, 0)
    }

    // ------------------------------- PRIVATE -------------------------------

    private fun loadChannelLinkCapability() {
        // Subscribed on the io scheduler and delivered on the main thread. Each call adds another
        // subscription next to the earlier ones.
        val disposable = ChannelLinkCapabilityState.observe()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ capability ->
                    if (capability != this.sideKickState.channelLinkCapability) {
                        this.sideKickState.channelLinkCapability = capability
                        this.sidekickStateLiveData.value = this.sideKickState
                    }
                }, {
                    BondLogger.logError("Failed to compute channel link capability", it)
                })
        compositeDisposable.add(disposable)
    }

    /**
     * Reads only the first cached emission; the loader appears only if that read takes longer than
     * 150 ms.
     */
    private fun loadAllFromDB() {
        // Read the cached sidekickShadow.
        // Show the loader only if reading takes longer than 150 ms.
        var loadingDisposable: Disposable? = null

        val disposable = BondHelper.getCachedSidekickShadow(sidekickID)
                .firstElement()
                .doOnSubscribe {
                    // The timer starts when the read is subscribed. For example, a read finishing
                    // after 80 ms disposes the timer before it fires, so no loader is shown; a
                    // read taking 400 ms shows the loader at 150 ms and hides it at 400 ms.
                    val timerDisposable = Observable.timer(150, TimeUnit.MILLISECONDS)
                            .subscribeOn(Schedulers.computation())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe { baseLoadingLiveData.value = true }
                    compositeDisposable.add(timerDisposable)
                    loadingDisposable = timerDisposable
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ sidekick ->
                    onSidekickShadowUpdated(sidekick)

                    // Hide loader
                    loadingDisposable?.dispose()
                    // Cleared even if the timer never fired, which is harmless.
                    baseLoadingLiveData.value = false
                }, {
                    // Hide loader
                    loadingDisposable?.dispose()
                    // On error the loader is hidden with no message and no state change.
                    baseLoadingLiveData.value = false
                })
        compositeDisposable.add(disposable)
    }

    private fun observeSidekickShadow() {
        // Only one observing stream at a time.
        this.observeSidekickShadowSubject?.dispose()

        // This stream can emit many times; each emission clears both loading flags and applies the
        // shadow.
        val disposable = BondHelper.getAndObserveSidekickShadow(sidekickID)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ sidekick ->
                    this.baseLoadingLiveData.value = false
                    this.isRefreshingLiveData.value = false
                    onSidekickShadowUpdated(sidekick)
                }, onError@{ throwable ->
                    this.baseLoadingLiveData.value = false
                    this.isRefreshingLiveData.value = false

                    // On error, show the sidekick as offline
                    sideKickState.onlineStatus = OnlineStatus.OFFLINE
                    sidekickStateLiveData.value = sideKickState

                    // Report!
                    BondLogger.logError(throwable)
                })
        compositeDisposable.add(disposable)
        // Stored so that the next call, a navigation action or an unlink can stop just this
        // stream.
        observeSidekickShadowSubject = disposable
    }

    private fun onSidekickShadowUpdated(sidekick: SidekickShadow) {
        // Save new object
        this.sidekickShadow = sidekick
        // Must be computed before the link maps are refreshed, because those look up actors in
        // this list.
        this.actorShadows = ActorHelper.mapSidekickActorShadows(sidekick)
        // True when the map is empty; showEmpty receives the shadow only if both the channel and
        // the key maps are empty, and null otherwise.
        val hadChannelLinks = sidekick.channelLinks.isEmpty()
        val hadKeyLinks = sidekick.keyLinks.isEmpty()

        // Basics
        this.sideKickState.name = sidekick.name ?: sidekickID
        // A null mode falls back to SHADES.
        this.sideKickState.type = getSidekickTypeWithMode(sidekick.mode)
        this.sideKickState.onlineStatus = sidekick.onlineStatus

        // Channels
        refreshChannelLinks(sidekick)

        // Keys
        refreshKeyLinks(sidekick)

        // May show empty
        this.sideKickState.showEmpty = if (hadChannelLinks && hadKeyLinks) sidekick else null

        // Apply
        this.sideKickState.channelLinks = this.channelLinks ?: hashMapOf()
        // Holds the previous map when nothing changed, or an empty map when no map exists yet.
        this.sideKickState.keyLinks = this.keyLinks ?: hashMapOf()
        // Per-channel supported device types, copied straight from the shadow.
        this.sideKickState.supportedTypesPerChannel = sidekick.deviceTypes
        this.sidekickStateLiveData.value = this.sideKickState
    }

    /**
     * Each link becomes a ChannelLinkData whose actor is the actor shadow's bondActor with the
     * same uniqueID, or the link's own actor if none matches; the map is compared with data class
     * equality.
     */
    private fun refreshChannelLinks(sidekick: SidekickShadow) {

        // Compute new state
        val newChannelLinks = sidekick.channelLinks.mapValues { (_, links) ->
            links.map { link ->
                return@map ChannelLinkData(sidekickID, link, this.actorShadows?.firstOrNull { shadow -> shadow.bondActor.actorID.uniqueID == link.actor.actorID.uniqueID }
                        ?.bondActor ?: link.actor)
            }
        }.toHashMap()

        // Old equals new?
        if (newChannelLinks == this.channelLinks) {
            // The field keeps its old reference, so the state holds the same map object as before.
            BondLogger.logDebug("Same channels, skip screen update")
            return
        }

        // Apply new stuff
        this.channelLinks = newChannelLinks
    }

    /**
     * Same rebuild as for channels, but for key links.
     */
    private fun refreshKeyLinks(sidekick: SidekickShadow) {

        // Create new Key State
        val newKeyLinks = sidekick.keyLinks.mapValues { (_, links) ->
            links.map { link ->
                return@map KeyLinkData(sidekickID, link, this.actorShadows?.firstOrNull() { shadow -> shadow.bondActor.actorID.uniqueID == link.actor.actorID.uniqueID }
                        ?.bondActor ?: link.actor)
            }
        }.toHashMap()

        // Check if the new state is similar
        if (newKeyLinks == this.keyLinks) {
            BondLogger.logDebug("Same keys, skip screen update")
            return
        }

        // Apply new state
        this.keyLinks = newKeyLinks
    }

    /**
     * Runs call on the cached shadow, then takes the last shadow of a full sync, applies it and
     * checks it with isSuccess.
     */
    private fun unlink(call: (SidekickShadow) -> Maybe<Boolean>, isSuccess: (SidekickShadow) -> Boolean) {

        // Show Loader!
        this.baseLoadingLiveData.value = true

        // Stop observing while the link is removed; restarted afterwards.
        this.observeSidekickShadowSubject?.dispose()

        // Load Sidekick shadow
        val disposable = BondHelper.getCachedSidekickShadow(sidekickID)
                .flatMapMaybe { sidekickShadower -> call(sidekickShadower) }
                .flatMapSingle { BondHelper.getAndSyncSidekickShadow(sidekickID).lastOrError() }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ sidekickShadow ->

                    this.baseLoadingLiveData.value = false
                    // Applied even when the check fails, so the screen shows the synced state.
                    this.onSidekickShadowUpdated(sidekickShadow)

                    // A failed check is reported and shown as a snackbar, but it does not go
                    // through the error path.
                    if (!isSuccess(sidekickShadow)){
                        val location = Throwable().stackTrace[0].run { "$fileName:$lineNumber" }
                        BondLogger.reportError("Synced Sidekick doesn't have the new linked devices!", LoggerFakeException("Synced Sidekick doesn't have the new linked devices!"), location)
                        this.snackbarErrorLiveData.value = this.app.getString(R.string.default_error_message)
                    }

                    // Start observing the cached model!
                    this.observeSidekickShadow()

                }, { throwable -> // Error
                    BondLogger.logError(throwable)
                    // The loader is hidden and a generic message is shown; the observation is then
                    // restarted just like on success.
                    this.baseLoadingLiveData.value = false
                    this.snackbarErrorLiveData.value = this.app.getString(R.string.default_error_message)

                    // Start observing the cached model!
                    this.observeSidekickShadow()

                })
        compositeDisposable.add(disposable)
    }

    // ------------------------------- STATE  -------------------------------
    private fun getSidekickTypeWithMode(sidekickMode: SidekickKeySetMode?)
            = sidekickMode?.remoteType ?: SidekickType.SHADES

    /**
     * Data classes, so the map comparisons in the refresh methods compare their fields.
     */
    data class ChannelLinkData(val sidekickID: String, val channelLink: SidekickChannelLink, val actor: BondActor)
    data class KeyLinkData(val sidekickID: String, val keyLink: SidekickKeyLink, val actor: BondActor)

    /**
     * A plain class with mutable fields and no equals, so it is posted again after each mutation.
     */
    class SideKickState(var name: String,
                        var type: SidekickType,
                        var onlineStatus: OnlineStatus? = null,
                        var showEmpty: SidekickShadow? = null,
                        var channelLinks: HashMap<Int, List<ChannelLinkData>>? = null,
                        var keyLinks: HashMap<Int, List<KeyLinkData>>? = null,
                        var supportedTypesPerChannel: HashMap<Int, List<DeviceType>>? = null,
                        var channelLinkCapability: ChannelLinkCapabilityState = ChannelLinkCapabilityState.NO_COMPATIBLE_BOND)
}
