/*
 * Builds and keeps current the device dashboard for the active home, publishing rows, loading
 * state, banners and review prompts through LiveData. Each load runs as a chain: loadBonds reads
 * the local database, fetchUserBondsFromBackend replaces the bonds with the backend's list,
 * checkBondsVersions probes each bond, and syncAndObserveBond keeps a live shadow stream per
 * reachable bond. Every step writes into the shared dashboardBonds map and then calls
 * refreshDisplayedBonds, which rebuilds the dashboard items from that map plus cloudDevices. Load
 * subscriptions go into compositeDisposable, so stopLoading or a home change cancels them all,
 * while the active-home observers sit in homesHelperDisposable and survive until onCleared. Tap
 * handlers call stopLoading before opening another screen, so loadBonds must run again to resume
 * syncing.
 */
package io.brivenia.bondapp.modules.dashboard.mydevices

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.adddevice.addbridgepro.chooseinterface.BbpConnectionTypeActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.addtypeselection.AddTypeSelectionActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.firmwareupdate.LocalFirmwareUpdateActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.firmwareupdate.legacy.LegacyFirmwareUpdateActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.setupinfo.SetupInfoActivity
import io.brivenia.bondapp.modules.adddevice.addsbb.devicesetupstart.SBBDeviceSetupStartActivity
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.bridge.settings.BridgeSettingsActivity
import io.brivenia.bondapp.modules.commons.bondwebview.BondWebViewActivity
import io.brivenia.bondapp.modules.commons.lists.devices.dataclasses.BondCellData
import io.brivenia.bondapp.modules.commons.lists.devices.dataclasses.DeviceCellData
import io.brivenia.bondapp.modules.commons.lists.devices.dataclasses.SidekickCellData
import io.brivenia.bondapp.modules.dashboard.DashboardItem
import io.brivenia.bondapp.modules.dashboard.DashboardListener
import io.brivenia.bondapp.modules.integrations.manageintegrations.ManageIntegrationsActivity
import io.brivenia.bondapp.modules.mate.details.MateDetailsActivity
import io.brivenia.bondapp.modules.remote.RemoteMode
import io.brivenia.bondapp.modules.remote.actions.RemoteActionsActivity
import io.brivenia.bondapp.modules.remote.clouddevice.RemoteCloudDeviceActivity
import io.brivenia.bondapp.modules.remote.commands.RemoteCommandsActivity
import io.brivenia.bondapp.modules.sidekick.details.SidekickDetailsActivity
import io.brivenia.bondapp.modules.sidekick.weathersensor.WeatherSensorActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.AddDeviceType
import io.brivenia.bondapp.shared.enums.UpgradableStatus
import io.brivenia.bondapp.shared.exceptions.BondLockedException
import io.brivenia.bondapp.shared.exceptions.BondRequiresUpdateException
import io.brivenia.bondapp.shared.exceptions.BondV1CommunicationException
import io.brivenia.bondapp.shared.extensions.dashboardOnlineStatus
import io.brivenia.bondapp.shared.extensions.shouldShowDashboardWarning
import io.brivenia.bondapp.shared.extensions.supportsSchedule
import io.brivenia.bondapp.shared.helpers.AssetsProfileHelper
import io.brivenia.bondapp.shared.helpers.BatteryNotificationHelper
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.helpers.BondSetupHelper
import io.brivenia.bondapp.shared.helpers.FeatureFlagsHelper
import io.brivenia.bondapp.shared.helpers.HomesHelper
import io.brivenia.bondapp.shared.helpers.IntegrationsHelper
import io.brivenia.bondapp.shared.helpers.MissingReviewsHelper
import io.brivenia.bondapp.shared.helpers.PortalHelper
import io.brivenia.bondapp.shared.helpers.UserReviewHelper
import io.brivenia.bondapp.shared.helpers.ZendeskHelper
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondapp.shared.pokos.WarningNotification
import io.brivenia.bondble.DeviceBleRepository
import io.brivenia.bondcommons.helpers.ImageLoader
import io.brivenia.bondcommons.helpers.remoteconfig.RemoteConfigsHelper
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.Optional
import java.util.concurrent.TimeUnit

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.dataclasses.BondVersion
import brivenia.io.bondcommons.dataclasses.BusinessCard
import brivenia.io.bondcommons.dataclasses.CloudDevice
import brivenia.io.bondcommons.dataclasses.DeviceBondActor
import brivenia.io.bondcommons.dataclasses.DeviceShadow
import brivenia.io.bondcommons.dataclasses.SidekickShadow
import brivenia.io.bondcommons.enums.BondType
import brivenia.io.bondcommons.enums.OnlineStatus
import brivenia.io.bondcommons.enums.SidekickType
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.extensions.retryAfter
import brivenia.io.bondcommons.extensions.toArrayList
import brivenia.io.bondcommons.extensions.toHashMap
import brivenia.io.bondsdk.BondSDK
import brivenia.io.bondwifi.WifiHelper

class MyDevicesViewModel(app: Application) : BaseViewModel(app) {

    /**
     * Starts empty so the first merge in refreshDisplayedBondsLocked has a list to compare
     * against.
     */
    var dashboardItemsLiveData = MutableLiveData<List<DashboardItem>>(emptyList())
    val activeHomeNameLiveData = MutableLiveData<String>()
    /**
     * Full-screen spinner; loadBonds turns it on only for a full refresh or when nothing is cached
     * yet.
     */
    var loadingLiveData = MutableLiveData<Boolean>()
    /**
     * Written with postValue, so checkCurrentWifi may run off the main thread.
     */
    var isOnConfigNetworkLiveData = MutableLiveData<Boolean>()
    var showReviewCardLiveData = MutableLiveData<Boolean>()
    /**
     * Carries the bondID whose setup failed with BondLockedException; the entered PIN comes back
     * through setPinCode.
     */
    val askForPinCodeLiveData = MutableLiveData<String>()
    /**
     * A service-status warning takes precedence; the integrations warning is built only when the
     * service status yields none.
     */
    val warningNotificationLiveData = MutableLiveData<WarningNotification>()
    /**
     * Set to the card still waiting for a review, and reset to null once the user opens the review
     * page.
     */
    val requestBusinessCardReviewLiveData = MutableLiveData<BusinessCard>()
    /**
     * Written only when the computed value differs from the current one.
     */
    val showBatteryNotificationLiveData = MutableLiveData<Boolean>()

    /**
     * Live shadow subscription per bondID from syncAndObserveBond; the previous one is disposed
     * before a new one is stored, and each is also in compositeDisposable.
     */
    private var shadowSubjects = HashMap<String, Disposable>()
    /**
     * Cell state per bondID that every rendering pass reads; checkBondsVersions mutates the cells
     * in place, while updateDashboardBonds and restartForActiveHomeChange replace the whole map.
     */
    private var dashboardBonds = HashMap<String, BondCellData>()
    /**
     * Replaced only when a completed fetch returns a map different from the current one.
     */
    private var cloudDevices = HashMap<String, CloudDevice>()
    /**
     * Reset to true by a full refresh and set false after the prefetch finishes or fails, so
     * images are prefetched at most once per full refresh.
     */
    private var shouldPrefetchImages = true

    /**
     * Receives reloadTabs and updateBatteryStatusBadge when the derived feature flags or battery
     * state change.
     */
    var dashboardListener: DashboardListener? = null

    /**
     * True once the home is known to have no bonds or the backend fetch has ended, successfully or
     * not; lets refreshDisplayedBondsLocked update feature flags even with an empty
     * dashboardBonds.
     */
    var homeContentsResolved = false
        private set
    /**
     * Re-entry guard for refreshDisplayedBonds; a call that arrives while a pass is running only
     * sets needsRefresh.
     */
    @Volatile
    private var isRefreshing = false
    /**
     * Set by a call refused by the guard, so the running pass repeats once it ends.
     */
    @Volatile
    private var needsRefresh = false

    /**
     * Kept apart from compositeDisposable so stopLoading and a home switch, which clear that
     * container, leave the home observers running.
     */
    private val homesHelperDisposable = CompositeDisposable()

    init {
        bindHomesHelper()
    }

    /**
     * The first subscription mirrors the active home's name, giving null when the Optional is
     * empty. The second drops the first emitted ID and ignores empty Optionals, so only a later
     * switch to a present home restarts the dashboard.
     */
    private fun bindHomesHelper() {
        homesHelperDisposable.add(
            HomesHelper.getActiveHomeObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ activeHome ->
                    activeHomeNameLiveData.value = activeHome.orElse(null)?.name
                })
        )
        homesHelperDisposable.add(
            HomesHelper.getActiveHomeIDObservable()
                .skip(1)
                .filter(Optional<String>::isPresent)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { restartForActiveHomeChange() }
        )
    }

    /**
     * Cancels every in-flight load and drops cached cells and cloud devices before reloading.
     * Example: a cached home whose bonds map is empty gives homeContentsResolved = true, so the
     * empty dashboard renders at once; an unknown home (null) gives false and waits for the
     * backend.
     */
    private fun restartForActiveHomeChange() {
        compositeDisposable.clear()
        dashboardBonds = HashMap()
        cloudDevices = HashMap()
        val activeHomeID = HomesHelper.getActiveHomeID()
        val activeHome = activeHomeID?.let(HomesHelper::home)
        // The old items stay in dashboardItemsLiveData until the next pass, which drops any row
        // not rebuilt from the new home's data.
        homeContentsResolved = activeHome?.bonds?.isEmpty() == true
        loadBonds(app)
    }

    override fun onCleared() {
        // Only the home observers are cleared here; the load subscriptions belong to
        // compositeDisposable in the base class.
        homesHelperDisposable.clear()
        super.onCleared()
    }

    /**
     * If a help screen was opened, nothing else runs. Otherwise warnings are refreshed, a
     * business-card review check may be scheduled, and the battery banner flag is computed. The
     * let block yields its last expression: shouldShowBatteryBanner for an Activity, false for any
     * other context.
     */
    fun onFragmentActive(context: Context) {
        val showedAnotherScreen = ZendeskHelper.showHelpIfRequired(context)
        if (showedAnotherScreen) {
            return
        }
        val showPush = context.let {
            refreshWarningMessages()

            if (FeatureFlagsHelper.isBusinessCardAvailable) {
                checkForMissingBusinessCardReview()
            }

            if (context is Activity) {
                // Authorization is logged only for users who turned notifications on at some
                // earlier point.
                if (BatteryNotificationHelper.wereNotificationsActivated(context)) {
                    AnalyticsHelper.logPushNotificationAuthorization(BatteryNotificationHelper.areNotificationsEnabled(
                        context
                    ))
                }

                BatteryNotificationHelper.shouldShowBatteryBanner(context)

            } else {
                false
            }
        }
        if (showBatteryNotificationLiveData.value != showPush){
            showBatteryNotificationLiveData.value = showPush
        }

    }

    /**
     * Disposes everything in compositeDisposable, including per-bond shadow observers, pending
     * fetches and version checks, so the dashboard stops syncing while another screen is shown.
     */
    fun stopLoading() {
        DeviceBleRepository.instance.clearScan()
        loadingLiveData.value = false
        compositeDisposable.clear()
    }

    /**
     * First step of the banner chain: service warning, then integrations warning, then review
     * card; each step runs only if the previous one produced nothing.
     */
    private fun refreshWarningMessages() {
        BondSDK.backend.fetchServiceStatus()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ serviceStatus ->
                val warningNotification = WarningNotification.buildNotificationIfNeeded(serviceStatus)
                if (warningNotification != null) {
                    warningNotificationLiveData.value = warningNotification
                } else {
                    checkIntegrationsState()
                }
            }, { e ->
                BondLogger.logError(e)
            })
            .also(compositeDisposable::add)
    }

    /**
     * Does nothing when Wi-Fi is not connected. On a config network it also logs the bond ID
     * parsed from the SSID, when one parses.
     */
    fun checkCurrentWifi(context: Context) {
        if (WifiHelper.isConnected(context)) {
            val isOnConfigNetwork = WifiHelper.isConfigNetwork(context)
            isOnConfigNetworkLiveData.postValue(isOnConfigNetwork)
            if (isOnConfigNetwork) {
                WifiHelper.parseBondID(WifiHelper.getCurrentSSID())?.let {
                    AnalyticsHelper.logConnectToBondWifi(it)
                }
            }
        }
    }

    /**
     * Runs only when the current SSID yields a bond ID and a current network exists; otherwise the
     * tap has no effect beyond cancelling loads. The process is bound to that Wi-Fi network before
     * talking to the device.
     */
    fun onAddToAccountTapped(activity: Activity) {
        compositeDisposable.clear()
        val currentSSID = WifiHelper.getCurrentSSID()
        val bondID = WifiHelper.parseBondID(currentSSID)

        if (bondID != null) {
            WifiHelper.getCurrentNetwork(this.app)?.let {
                baseLoadingLiveData.value = true
                WifiHelper.forceUseWifiNetwork(app, it)
                prepareDeviceForSetup(bondID, activity)
            }
        }
    }

    fun onAddDeviceTapped(context: Context) {
        baseLoadingLiveData.value = false
        val intent = AddTypeSelectionActivity.buildIntent(context)
        stopLoading()
        context.startActivity(intent)
    }

    /**
     * Example: a non-full reload with 3 bonds already cached sets loading to false, so the list
     * stays visible without a spinner. The mapValuesTo result is discarded; its only effect is
     * setting isLoading on each existing cell in place, which the following refresh then shows.
     */
    fun loadBonds(context: Context, isFullRefresh: Boolean = false) {
        loadingLiveData.value = isFullRefresh || (dashboardBonds.isEmpty() && cloudDevices.isEmpty())

        dashboardBonds.mapValuesTo(LinkedHashMap()) { (_, value) ->
            value.also {
                it.isLoading = true
            }
        }

        if (dashboardBonds.isNotEmpty()) {
            refreshDisplayedBonds()
        }

        // A full refresh also drops firmware, profile, image and technology caches and re-queries
        // warnings before loading.
        if (isFullRefresh) {
            BondHelper.clearCachedFWVersions()
            AssetsProfileHelper.refreshCachedProfiles()
            ImageLoader.clearCachedImages(app)
            PortalHelper.updateCachedDeviceTechnologies(app)
            refreshWarningMessages()
            shouldPrefetchImages = true
        }

        val activeHomeID = HomesHelper.getActiveHomeID().orEmpty()

        // When the database has no shadows for this home, only the cached home's bonds that hold
        // at least one device are used instead.
        Maybe.fromCallable {
            BondSDK.database.fetchAll(activeHomeID)
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ bondShadows ->
                val shadowsToShow = if (bondShadows.isNotEmpty()) {
                    bondShadows
                } else {
                    HomesHelper.home(activeHomeID)
                        ?.bonds
                        ?.values
                        ?.filter { it.devices.isNotEmpty() }
                        .orEmpty()
                }
                bondsLoadedFromDatabase(shadowsToShow)
                // Still runs a pass when no bonds resulted, so flags and the empty state follow
                // homeContentsResolved.
                if (dashboardBonds.isEmpty()) {
                    refreshDisplayedBonds()
                }
                // A non-full reload hides the spinner as soon as cached rows exist; a full refresh
                // keeps it until the backend or version checks finish.
                if (!isFullRefresh && dashboardBonds.isNotEmpty()) {
                    loadingLiveData.value = false
                }
                // The backend fetch runs whether or not the database read succeeded.
                fetchUserBondsFromBackend(isFullRefresh, context)
            }, { e ->
                BondLogger.logError(e)
                fetchUserBondsFromBackend(isFullRefresh, context)
            }).also {
                compositeDisposable.add(it)
            }
    }

    fun deviceTapped(context: Context, device: DeviceShadow) {
        // The screen is chosen from RemoteMode.resolve; both modes receive the same device.
        val intent = when (RemoteMode.resolve(device)) {
            RemoteMode.ACTIONS -> RemoteActionsActivity.buildIntent(context, DeviceBondActor(device))
            RemoteMode.COMMANDS -> RemoteCommandsActivity.buildIntent(context, device.bondId, device.id)
        }
        stopLoading()
        context.startActivity(intent)
    }

    fun cloudDeviceTapped(context: Context, cloudDevice: CloudDevice) {
        val intent = RemoteCloudDeviceActivity.buildIntent(context, cloudDevice.bondID, cloudDevice)
        stopLoading()
        context.startActivity(intent)
    }

    fun onBondClicked(context: Context, bondShadow: BondShadow) {
        val intent = BridgeSettingsActivity.buildIntent(context, bondShadow.bondID)
        stopLoading()
        context.startActivity(intent)
    }

    /**
     * A weather sensor needs the bondID of its first bond shadow; without one the error is
     * reported and the method returns without navigating. A MATE with an accessory bond opens the
     * MATE screen, and every other case opens the generic sidekick details.
     */
    fun onSidekickClicked(context: Context, sidekickShadow: SidekickShadow) {
        val intent = when (sidekickShadow.type) {
            SidekickType.WEATHER_SENSOR -> {
                val bondID = sidekickShadow.bondShadows.firstOrNull()?.bondID
                if (bondID == null) {
                    val exception = LoggerFakeException("Weather sensor bondID is NULL!")
                    BondLogger.reportError(exception.localizedMessage.orEmpty(), exception)
                    return
                }
                WeatherSensorActivity.buildIntent(context, bondID, sidekickShadow.id)
            }
            SidekickType.MATE -> {
                if (sidekickShadow.accessoryBondShadow != null) {
                    MateDetailsActivity.buildIntent(context, sidekickShadow)
                } else {
                    SidekickDetailsActivity.buildIntent(context, sidekickShadow)
                }
            }
            else -> SidekickDetailsActivity.buildIntent(context, sidekickShadow)
        }
        stopLoading()
        context.startActivity(intent)
    }

    fun showWifiSettings(context: Context) {
        stopLoading()
        context.startActivity(Intent(android.provider.Settings.ACTION_WIFI_SETTINGS))
    }

    /**
     * Always hides the card. With canReview false nothing else happens; a positive answer opens a
     * review page (web view for SelectConnect users, Play Store otherwise), and a negative one
     * opens a feedback ticket.
     */
    fun onReviewResponse(enjoys: Boolean, canReview: Boolean, context: Context) {
        showReviewCardLiveData.value = false
        if (canReview) {
            if (enjoys) {
                stopLoading()

                if (UserReviewHelper.isSelectConnectUser) {
                    val userName = BondSDK.backend.userName
                    val userEmail = BondSDK.backend.userEmail
                    val url = UserReviewHelper.getSelectConnectUrl(userName, userEmail)

                    val intent = BondWebViewActivity.buildIntent(context, url, context.getString(R.string.write_a_review))
                    context.startActivity(intent)
                } else {
                    // The store URL is built from this app's package name.
                    val playStoreLink = "http://play.google.com/store/apps/details?id=" + app.packageName
                    val playStoreIntent = Intent(Intent.ACTION_VIEW, Uri.parse(playStoreLink))
                    context.startActivity(playStoreIntent)
                }
            } else {
                ZendeskHelper.createNewTicket(context, isFeedback = true)
            }
        }
    }

    /**
     * After a successful unlock the setup preparation is retried from the start; a failure hides
     * loading and shows the generic error.
     */
    fun setPinCode(bondID: String, pinCode: String, activity: Activity) {
        BondSDK.communication.unlock(bondID, pinCode)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                prepareDeviceForSetup(bondID, activity)
            }, { error ->
                baseLoadingLiveData.value = false
                snackbarErrorLiveData.value = activity.getString(R.string.default_error_message)
                BondLogger.logError(error)
            })
            .also {
                compositeDisposable.add(it)
            }
    }

    fun onServiceNotProvided() {
        MissingReviewsHelper.serviceNotProvided()
    }

    fun onWriteAReviewClicked(businessCard: BusinessCard, activity: Activity) {
        // The review is marked done before the LiveData is cleared, so a later missing-review
        // check does not offer the same card again.
        MissingReviewsHelper.markAsReviewed()
        requestBusinessCardReviewLiveData.value = null
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(businessCard.googleReviewsUrl)
        activity.startActivity(intent)
    }

    fun requestNotificationPermission(activity: Activity) {
        BatteryNotificationHelper.askNotificationPermission(activity)
    }

    /**
     * Stores the dismissal and hides the banner right away.
     */
    fun closeBatteryNotificationBanner() {
        BatteryNotificationHelper.batteryBannerDismissed()
        showBatteryNotificationLiveData.value = false
    }

    /**
     * Waits one second before checking; being in compositeDisposable, a stopLoading within that
     * second cancels the check.
     */
    private fun checkForMissingBusinessCardReview() {
        Single.timer(1000, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                val businessCard = MissingReviewsHelper.checkMissingReviews()
                if (businessCard != null) {
                    requestBusinessCardReviewLiveData.value = businessCard
                }
            }, {
                BondLogger.logError(it)
            })
            .also {
                compositeDisposable.add(it)
            }
    }

    /**
     * Merges database shadows into dashboardBonds with putAll, so cached bonds missing from the
     * list stay. isOnline is carried over, and upgradableStatus is kept only for online bonds.
     * Example: cell A online with UpgradeRequired keeps that status; if offline, it becomes
     * UpToDate. Every resulting cell starts as loading.
     */
    private fun bondsLoadedFromDatabase(bondShadows: List<BondShadow>) {
        // Keep the current online statuses so the reloaded shadows don't override them
        val currentOnlineStatuses = mutableMapOf<String, OnlineStatus?>()

        dashboardBonds.forEach { (bondID, cellData) ->
            currentOnlineStatuses[bondID] = cellData.bondShadow?.onlineStatus
        }

        val bondCellData = bondShadows.map { bondShadow ->
            val isOnline = dashboardBonds[bondShadow.bondID]?.isOnline ?: false
            val upgradableStatus = if (isOnline) {
                dashboardBonds[bondShadow.bondID]?.upgradableStatus ?: UpgradableStatus.UpToDate
            } else {
                UpgradableStatus.UpToDate
            }

            // A missing or null previous status leaves the value read from the database.
            currentOnlineStatuses[bondShadow.bondID]?.also {
                bondShadow.onlineStatus = it
            }

            BondCellData(
                bondID = bondShadow.bondID,
                bondShadow = bondShadow,
                upgradableStatus = upgradableStatus,
                isOnline = isOnline,
                isLoading = true
            )
        }.filter { it.bondID.isNotBlank() }.associateBy { it.bondID }

        dashboardBonds.putAll(bondCellData)


        if (dashboardBonds.isNotEmpty()) {
            refreshDisplayedBonds()
        }
    }

    /**
     * If a pass is already running, a new call only sets needsRefresh and returns. needsRefresh is
     * cleared at the start of each pass, so the recursion at the end repeats only while requests
     * keep arriving during passes. Note that the flag check and the set are separate steps.
     */
    private fun refreshDisplayedBonds() {
        if (isRefreshing) {
            needsRefresh = true
            BondLogger.logDebug("refreshDisplayedBonds skipped - already in progress")
            return
        }
        isRefreshing = true

        try {
            refreshDisplayedBondsLocked()
        } finally {
            isRefreshing = false
        }

        if (needsRefresh) {
            refreshDisplayedBonds()
        }
    }

    /**
     * Remembers the active home at the start and publishes only if it is unchanged at the end, so
     * a pass that overlaps a home switch does not show the old home's rows.
     */
    private fun refreshDisplayedBondsLocked() {
        needsRefresh = false
        val wasActiveHomeID = HomesHelper.getActiveHomeID()

        // With no bonds and the home not yet resolved, the global flags are left alone, so a
        // still-loading dashboard does not hide tabs.
        if (dashboardBonds.isNotEmpty() || homeContentsResolved) {
            var shouldRefreshTabs = false

            // Each global flag is brought in line with whether any bond on the dashboard supports
            // the feature. Example: groupsAvailable true but no bond supports groups sets it
            // false. The tabs reload once if any of the three flags changed.
            val areGroupsAvailable = FeatureFlagsHelper.groupsAvailable
            val isGroupsOnDash = dashboardBonds.values.any { it.bondShadow?.supportsGroups ?: false }
            if (areGroupsAvailable != isGroupsOnDash) {
                FeatureFlagsHelper.groupsAvailable = isGroupsOnDash
                shouldRefreshTabs = true
            }

            val areScenesAvailable = FeatureFlagsHelper.scenesAvailable
            val isScenesOnDash = dashboardBonds.values.any { it.bondShadow?.supportsScenes ?: false }
            if (areScenesAvailable != isScenesOnDash) {
                FeatureFlagsHelper.scenesAvailable = isScenesOnDash
                shouldRefreshTabs = true
            }

            val areSchedulesAvailable = FeatureFlagsHelper.schedulesAvailable
            val isSchedulesOnDash = dashboardBonds.values.any {
                it.bondShadow?.devices?.values?.any { device -> device.supportsSchedule } ?: false
            }
            if (areSchedulesAvailable != isSchedulesOnDash) {
                FeatureFlagsHelper.schedulesAvailable = isSchedulesOnDash
                shouldRefreshTabs = true
            }


            // The badge is updated only when the computed battery state differs from the stored
            // one.
            val oldBatteryInfo = BondHelper.hasBatteryInfo
            val newBatteryInfo = BondHelper.checkForBatteryStatus(dashboardBonds.values.mapNotNull{it.bondShadow})
            if (oldBatteryInfo != newBatteryInfo) {
                BondHelper.hasBatteryInfo = newBatteryInfo
                dashboardListener?.updateBatteryStatusBadge()
            }

            if (shouldRefreshTabs) {
                dashboardListener?.reloadTabs()
            }
        }

        // One device cell per device of each bond, taking online and loading state from the bond's
        // cell; isLoading is compared with true because it may be null.
        val devices = dashboardBonds.mapValues { (_, cellData) ->
            val deviceShadows = cellData.bondShadow?.devices ?: HashMap()
            deviceShadows.mapValues { (_, deviceShadow) ->
                val isSBBDevice = BondType.fromSerial(deviceShadow.bondId)?.isSBB == true
                // Only devices whose serial resolves to an SBB type show the bond's upgrade
                // status; all others show UpToDate.
                val upgradableStatus = if (isSBBDevice) {
                    cellData.upgradableStatus
                } else {
                    null
                } ?: UpgradableStatus.UpToDate

                DeviceCellData.createFromDeviceShadow(
                    deviceShadow = deviceShadow,
                    upgradableStatus = upgradableStatus,
                    isOnline = cellData.isOnline,
                    isLoading = cellData.isLoading == true
                )
            }
        }

        // Flatten devices from all bonds into a single list
        val devicesFlat = mutableListOf<DeviceCellData>()
        devices.values.forEach {
            devicesFlat.addAll(it.values)
        }

        // Cloud devices take online and loading state from their bond's cell; a bond not in
        // dashboardBonds gives offline and not loading.
        val devicesWithCloud = devicesFlat.toMutableList()
        cloudDevices.values.forEach {
            devicesWithCloud.add(
                DeviceCellData.createFromCloudDevice(
                    cloudDevice = it,
                    isOnline = dashboardBonds[it.bondID]?.isOnline ?: false,
                    isLoading = dashboardBonds[it.bondID]?.isLoading == true
                )
            )
        }

        val sidekicks = buildSidekicksCellData()
        // Bluetooth runs only while some sidekick's serial resolves to MATE; otherwise it is
        // stopped on every pass.
        if (sidekicks.any { BondType.fromSerial(it.id) == BondType.MATE }) {
            DeviceBleRepository.instance.startBluetooth(app)
        } else {
            DeviceBleRepository.instance.stopBluetooth()
        }

        // A bond gets its own row only if it is a bridge or transformer or holds more than one
        // device. Example: a single-device bond of another type appears only through its device
        // row.
        val bonds = dashboardBonds.filterValues {
            val bondType = BondType.fromSerial(it.bondID)
            bondType?.isBondBridgeOrTransformer == true || (it.bondShadow?.devices?.size ?: 0) > 1
        }.values

        // Rows are built in the order devices with cloud devices, then sidekicks, then bonds.
        val newDashboardItems = arrayListOf<DashboardItem>().apply {
            addAll(devicesWithCloud.map { DashboardItem.DeviceDashboardItem(it) })
            addAll(sidekicks.map { DashboardItem.SidekickDashboardItem(it) })
            addAll(bonds.map { DashboardItem.BondDashboardItem(it) })
        }

        // Keep the current items that are still present, refresh them in place and append the new ones
        val currentDashboardItems = dashboardItemsLiveData.value?.toArrayList() ?: arrayListOf()
        // Items are matched by toString. Current items with no match are dropped, matched ones
        // keep their position and are refreshed in place, and unmatched new items are appended.
        // Example: current [A, B, C] and new [B, D, A] give [A, B, D].
        val updatedDashboardItems = currentDashboardItems.filter { currentItem ->
            newDashboardItems.find { newItem ->
                currentItem.toString() == newItem.toString()
            } != null
        }.toArrayList()

        updatedDashboardItems.forEach { currentItem ->
            val newItemToRefresh = newDashboardItems.find { newItem ->
                currentItem.toString() == newItem.toString()
            }

            // The retained rows are the same object instances, updated through refreshData.
            newItemToRefresh?.also(currentItem::refreshData)
        }

        newDashboardItems.forEach { item ->
            val currentItem = currentDashboardItems.find { it.toString() == item.toString() }
            if (currentItem == null) {
                updatedDashboardItems.add(item)
            }
        }

        if (wasActiveHomeID == HomesHelper.getActiveHomeID()) {
            dashboardItemsLiveData.value = updatedDashboardItems
        }

        // The review card is re-evaluated after every pass.
        checkIfReviewShouldBePrompted()
    }

    /**
     * Sidekick shards from all bonds are grouped by id, and each sidekick is joined with every
     * bond whose bondID matches one of its shards. Example: sidekick S found on bonds B1 and B2
     * yields one SidekickShadow holding both shadows. It counts as loading if any of those bonds
     * is loading.
     */
    private fun buildSidekicksCellData(): List<SidekickCellData> {
        val shards = dashboardBonds.values
            .flatMap { it.bondShadow?.sidekicks?.values.orEmpty() }
        return shards.groupBy { it.id }.map {
            val bondCells = dashboardBonds.values
                .filter { bond -> it.value.any { shard -> shard.bondId == bond.bondID } }
            val bonds = bondCells.mapNotNull { bond -> bond.bondShadow }
            val sidekickShadow = SidekickShadow(it.key, bonds)
            val isLoading = bondCells.any { bond -> bond.isLoading == true }
            SidekickCellData(sidekickShadow, isLoading, sidekickShadow.dashboardOnlineStatus)
        }
    }

    /**
     * cacheGeneration is read before the fetch; if it changed by the time the home arrives, the
     * Maybe completes empty and no success handler runs, so stale data is neither saved nor shown.
     * The fetch goes through retryAfter with 600 ms and 3.
     */
    private fun fetchUserBondsFromBackend(isFullRefresh: Boolean = false, context: Context) {
        val generationAtStart = HomesHelper.cacheGeneration

        HomesHelper.fetchActiveHome()
            .toObservable()
            .retryAfter(600, TimeUnit.MILLISECONDS, 3)
            .firstOrError()
            .flatMapMaybe { active ->
                if (generationAtStart != HomesHelper.cacheGeneration) {
                    Maybe.empty()
                } else {
                    BondHelper.saveDiffInDB(active.bonds.values.toList(), active.id)
                        .map { list -> active.id to list }
                }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ (activeId, bondShadows) ->
                if (activeId == HomesHelper.getActiveHomeID()) {
                    homeContentsResolved = true
                    updateDashboardBonds(bondShadows)
                    checkBondsVersions(isFullRefresh, context)
                    val bondIDs = bondShadows.map { it.bondID }
                    fetchCloudDevices(bondIDs)
                    prefetchImages()
                }
            }, { e ->
                BondLogger.logError(e)
                // On failure the home still counts as resolved and the versions of the cached
                // bonds are checked anyway.
                homeContentsResolved = true
                checkBondsVersions(isFullRefresh, context)
                snackbarErrorLiveData.value =
                    app.getString(R.string.failed_to_communicate_with_servers)
                loadingLiveData.value = false
            }).also {
                compositeDisposable.add(it)
            }
    }

    private fun prefetchImages() {
        // Skipped after a completed prefetch until the next full refresh resets the flag.
        if (!shouldPrefetchImages) {
            return
        }

        AssetsProfileHelper
            .prefetchAllImages(app.applicationContext)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                BondLogger.logDebug("Finished prefetching image assets")
                shouldPrefetchImages = false
            }, { e ->
                BondLogger.logError(e)
                shouldPrefetchImages = false
            })
            .also {
                compositeDisposable.add(it)
            }
    }

    /**
     * One fetch per bond, merged; a bond whose fetch fails is logged and skipped, so the others
     * still count. The map is swapped and a pass runs only when the collected result differs. An
     * empty bondIDs list completes at once with an empty map, clearing any earlier devices.
     */
    private fun fetchCloudDevices(bondIDs: List<String>) {
        val cached = HashMap<String, CloudDevice>()
        Observable.merge(bondIDs.map {
            BondSDK.backend.fetchCloudDevices(it).toObservable()
                .onErrorResumeNext { e: Throwable ->
                    BondLogger.logError(e)
                    Observable.empty()
                }
        }).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ cached.putAll(it) },
                { BondLogger.logError(it) },
                {
                    if (cloudDevices != cached) {
                        cloudDevices = cached
                        refreshDisplayedBonds()
                    }
                })
            .also { compositeDisposable.add(it) }
    }

    private fun checkIfReviewShouldBePrompted() {
        // Without bonds the card is hidden and no profiles are loaded.
        if (dashboardBonds.isEmpty()) {
            showReviewCardLiveData.value = false
            return
        }

        checkIfShouldShowSelectConnectReview()
    }

    /**
     * Profiles are loaded for every bond with mergeDelayError, so one failure does not cut off the
     * others but still ends in the error handler, which hides the card. Any profile named
     * "SelectConnect Bridge" marks the user as SelectConnect before the prompt check. An empty
     * Maybe leaves the card as it is.
     */
    private fun checkIfShouldShowSelectConnectReview() {
        dashboardBonds.values.map { it.bondID }
            .map { AssetsProfileHelper.getAssetsProfile(it).toObservable() }
            .let { Observable.mergeDelayError(it) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .toList()
            .flatMapMaybe { assetsProfiles ->
                val isSCUser = assetsProfiles
                    .find { it.name == "SelectConnect Bridge" } != null

                UserReviewHelper.isSelectConnectUser = isSCUser
                UserReviewHelper.shouldShowReviewPrompt(app)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                showReviewCardLiveData.value = it
            }, {
                showReviewCardLiveData.value = false
                BondLogger.logError(it)
            })
            .also {
                compositeDisposable.add(it)
            }
    }

    /**
     * The whole map is replaced, so bonds missing from the backend list disappear. isOnline and
     * upgradableStatus carry over as in bondsLoadedFromDatabase, but the shadow's onlineStatus
     * does not.
     */
    private fun updateDashboardBonds(bondShadows: List<BondShadow>) {
        val bonds = bondShadows.associateBy { it.bondID }
            .mapValues { (_, bondShadow) ->
                val isOnline = dashboardBonds[bondShadow.bondID]?.isOnline ?: false
                val upgradableStatus = if (isOnline) {
                    dashboardBonds[bondShadow.bondID]?.upgradableStatus ?: UpgradableStatus.UpToDate
                } else {
                    UpgradableStatus.UpToDate
                }

                BondCellData(
                    bondID = bondShadow.bondID,
                    bondShadow = bondShadow,
                    upgradableStatus = upgradableStatus,
                    isOnline = isOnline,
                    isLoading = true
                )
            }.filter {
                it.key.isNotBlank()
            }

        // The map is replaced before the pass, and the spinner is then hidden.
        dashboardBonds = bonds.toHashMap()
        refreshDisplayedBonds()
        loadingLiveData.value = false
    }

    /**
     * Queries every current cell's version in parallel. On success the same cell object gets the
     * version, isOnline true and then its upgrade status. On failure it is marked offline and not
     * loading, and the error is delayed so the other bonds continue. The final error handler then
     * refreshes to show the offline cells.
     */
    private fun checkBondsVersions(isFullRefresh: Boolean = false, context: Context) {
        Flowable.fromArray(* dashboardBonds.values.toTypedArray())
            .parallel()
            .flatMap({ dashboardBond ->
                BondLogger.logDebug("Checking version for ${dashboardBond.bondID}")

                BondSDK.communication
                    .getVersion(dashboardBond.bondID)
                    .map {
                        dashboardBond.bondShadow?.version = it
                        dashboardBond.isOnline = true
                        dashboardBond.bondShadow
                    }
                    .toFlowable()
                    .flatMap {
                        BondHelper.checkIfNeedsUpdate(it, context)
                            .map { status ->
                                dashboardBond.also { bond -> bond.upgradableStatus = status }
                            }
                            .toFlowable()
                    }
                    .doOnError { e ->
                        BondLogger.logError(e)
                        dashboardBond.isOnline = false
                        dashboardBond.isLoading = false
                        dashboardBond.bondShadow?.onlineStatus = OnlineStatus.OFFLINE
                        dashboardBond.isOnline = false
                    }
            }, true)
            .sequentialDelayError()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ bondCellData ->
                val bondID = bondCellData.bondID

                // The cell is put back under its ID, which restores it if the map was replaced
                // during the check.
                dashboardBonds[bondID] = bondCellData

                bondCellData.bondShadow?.also(this::saveInDatabase)
                refreshDisplayedBonds()
                // A bond that requires an upgrade is not synced; it is marked loaded and shown.
                // Every other bond starts its live sync.
                if (bondCellData.upgradableStatus !is UpgradableStatus.UpgradeRequired) {
                    syncAndObserveBond(bondID, context, isFullRefresh)
                } else {
                    bondCellData.isLoading = false
                    refreshDisplayedBonds()
                }

                loadingLiveData.value = false
            }, { e ->
                BondLogger.logError(e)
                refreshDisplayedBonds()
            }, {
                BondLogger.logDebug("Check versions onComplete!")
            }).also {
                compositeDisposable.add(it)
            }
    }

    /**
     * Disposes any earlier observation of this bond, runs one sync, then streams shadow updates
     * with LATEST backpressure. Each update becomes a fresh online, loaded cell that replaces the
     * map entry and triggers a pass.
     */
    private fun syncAndObserveBond(bondID: String, context: Context, isFullRefresh: Boolean = false) {
        BondLogger.logDebug("Syncing and observing $bondID")

        val pastSubject = shadowSubjects[bondID]
        pastSubject?.dispose()

        val subscription = BondHelper.getAndSyncShadow(bondID, isFullRefresh)
            .toFlowable()
            .doOnError { e ->
                BondLogger.logError("Error syncing $bondID")
                // A sync failure marks the cell offline, not loading and UpToDate before the error
                // reaches the subscriber.
                dashboardBonds[bondID]?.isOnline = false
                dashboardBonds[bondID]?.isLoading = false
                dashboardBonds[bondID]?.upgradableStatus = UpgradableStatus.UpToDate
            }
            .flatMap {
                BondHelper.getAndObserveShadow(bondID, false)
                    .toFlowable(BackpressureStrategy.LATEST)
            }
            .flatMap { bondShadow ->
                BondLogger.logDebug("New bondShadow fromSerial sync ${bondShadow.bondID} (full? $isFullRefresh)")
                BondHelper.checkIfNeedsUpdate(bondShadow, context)
                    .map { status ->
                        BondCellData(
                            bondID = bondShadow.bondID,
                            bondShadow = bondShadow,
                            upgradableStatus = status,
                            isOnline = true,
                            isLoading = false
                        )
                    }
                    .toFlowable()
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ bondCellData ->
                bondCellData.isLoading = false
                dashboardBonds[bondID] = bondCellData
                refreshDisplayedBonds()
                loadingLiveData.value = false
            }, { e ->
                BondLogger.logError(e)
                refreshDisplayedBonds()
                dashboardBonds[bondID]?.isLoading = false
                loadingLiveData.value = false
            })

        // Stored in both places, so it can be disposed for this bond alone or together with all
        // loads.
        shadowSubjects[bondID] = subscription
        compositeDisposable.add(subscription)
    }

    /**
     * Persists a shadow updated by the version check; the result is only logged.
     */
    private fun saveInDatabase(bondShadow: BondShadow) {
        BondSDK
            .database
            .insertOrUpdate(bondShadow)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                BondLogger.logDebug("Saved successfully ${dashboardBonds.size} objects")
            }, {
                BondLogger.logError(it)
            })
            .also {
                compositeDisposable.add(it)
            }
    }

    /**
     * Loading is shown on subscribe and hidden on success, error or dispose. Errors choose the
     * next step: a V1 bond opens the legacy firmware update, an outdated bond opens the local
     * update with the required version, and a locked bond asks for a PIN, which continues in
     * setPinCode.
     */
    private fun prepareDeviceForSetup(bondID: String, activity: Activity) {

        val subscription = BondSetupHelper.prepareBondForSetup(bondID, app)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { baseLoadingLiveData.value = true }
            .doOnDispose { baseLoadingLiveData.value = false }
            .subscribe({ version ->
                baseLoadingLiveData.value = false
                startSetupFlow(bondID, activity, version)
            }, { error ->
                baseLoadingLiveData.value = false
                when (error) {
                    is BondV1CommunicationException -> {
                        activity.startActivityForResult(LegacyFirmwareUpdateActivity.buildIntent(activity, DeviceAddFlowData(bondID), true), 0)
                    }
                    is BondRequiresUpdateException -> {
                        activity.startActivityForResult(LocalFirmwareUpdateActivity.buildIntent(activity, DeviceAddFlowData(bondID), true, error.version), 0)
                    }
                    is BondLockedException -> {
                        askForPinCodeLiveData.value = bondID
                    }
                    else -> {
                        BondLogger.logError(error)
                    }
                }
            })

        compositeDisposable.add(subscription)
    }

    /**
     * The screen is picked from the type derived from bondID. Only SBB uses the version, to attach
     * the brand assets profile named by its branding profile. Other types report an error and show
     * the generic message.
     */
    private fun startSetupFlow(bondID: String, activity: Activity, version: BondVersion) {
        val deviceAddFlow = DeviceAddFlowData(bondID)
        when (AddDeviceType.fromBondID(bondID)) {
            AddDeviceType.BRIDGE, AddDeviceType.TRANSFORMER -> {
                val intent = SetupInfoActivity.buildIntent(activity, deviceAddFlow, true)
                stopLoading()
                activity.startActivityForResult(intent, 0)
            }
            AddDeviceType.BRIDGE_PRO -> {
                val intent = BbpConnectionTypeActivity.buildIntent(activity, deviceAddFlow)
                stopLoading()
                activity.startActivityForResult(intent, 0)
            }
            AddDeviceType.SBB -> {
                deviceAddFlow.embeddedBrandAssetsProfile = RemoteConfigsHelper.getBrandAssetsProfile(version.brandingProfile)
                val intent = SBBDeviceSetupStartActivity.buildIntent(activity, deviceAddFlow)
                stopLoading()
                activity.startActivityForResult(intent, 0)
            }
            else -> {
                val error = LoggerFakeException("Should never get here")
                BondLogger.reportError(error.localizedMessage.orEmpty(), error)
                snackbarErrorLiveData.value = activity.getString(R.string.default_error_message)
            }
        }
    }

    /**
     * Any integration flagged for a dashboard warning shows the manage-integrations banner;
     * otherwise the review card is checked. Errors are only logged.
     */
    private fun checkIntegrationsState() {
        IntegrationsHelper.getCloudIntegrations(app.applicationContext)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                val shouldFixIntegrations = it.any { cloudIntegration ->
                    cloudIntegration.userIntegration.shouldShowDashboardWarning
                }
                if (shouldFixIntegrations) {
                    warningNotificationLiveData.value = WarningNotification.buildManageIntegrationsWarning(app)
                } else {
                    checkIfReviewShouldBePrompted()
                }
            }, {
                BondLogger.logError(it)
            })
            .also {
                compositeDisposable.add(it)
            }
    }

    /**
     * A button with a link opens that URL; without one the manage-integrations screen opens.
     */
    fun onWarningBannerButtonTapped(context: Context, notification: WarningNotification) {
        val link = notification.button?.link
        if (link != null) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
            stopLoading()
            context.startActivity(intent)
        } else {
            showManageIntegrations(context)
        }
    }

    private fun showManageIntegrations(context: Context) {
        val intent = ManageIntegrationsActivity.buildIntent(context)
        stopLoading()
        context.startActivity(intent)
    }
}
