/*
 * Drives the dashboard screen and reports results to it through MutableLiveData fields. On
 * creation it sends the FCM registration token with the device maker and model to the backend, and
 * it configures Zendesk and messaging whenever remote config emits keys. setup acts on intent
 * extras to open messaging, jump to battery status or look up a dealer business card, and onResume
 * refreshes invites and badges. Every Rx subscription is added to the base class's
 * compositeDisposable and observed on the main thread. The settings badge is derived from the
 * integrations and battery badges, so a change in either recomputes it.
 */
package io.brivenia.bondapp.modules.dashboard

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.batterystatus.BatteryStatusActivity
import io.brivenia.bondapp.modules.homes.receiveinvite.ReceiveInviteActivity
import io.brivenia.bondapp.shared.enums.BadgeStyle
import io.brivenia.bondapp.shared.extensions.shouldShowDashboardWarning
import io.brivenia.bondapp.shared.helpers.BatteryNotificationHelper
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.helpers.DeepLinkHelper
import io.brivenia.bondapp.shared.helpers.FCMHelper
import io.brivenia.bondapp.shared.helpers.IntegrationsHelper
import io.brivenia.bondapp.shared.helpers.MessagingHelper
import io.brivenia.bondapp.shared.helpers.SharedPreferencesHelper
import io.brivenia.bondapp.shared.helpers.ZendeskHelper
import io.brivenia.bondcommons.helpers.remoteconfig.RemoteConfigsHelper
import io.brivenia.bondcommons.pokos.ZendeskKeys
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BusinessCard
import brivenia.io.bondsdk.BondSDK

class DashboardViewModel(app: Application) : BaseViewModel(app) {

    var showMenuLiveData = MutableLiveData<Boolean>()
    var shouldShowSchedulesLiveData = MutableLiveData<Boolean>()
    val settingsBreadcrumbsLiveData = MutableLiveData<BadgeStyle>()
    val manageIntegrationsBreadcrumbsLiveData = MutableLiveData<BadgeStyle>()
    val batteryStatusBreadcrumbsLiveData = MutableLiveData<BadgeStyle>()
    val requestReviewLiveData = MutableLiveData<BusinessCard>()
    /**
     * Stays null until remote config emits keys. setup needs it to start messaging lazily, so a
     * show_messaging extra does nothing if the keys have not arrived yet.
     */
    private var zendeskKeys: ZendeskKeys? = null

    init {
        // The backend call is made only once the token callback fires. A failed send is logged and
        // never shown to the user.
        FCMHelper.fetchRegistrationToken {
            compositeDisposable.add(
                BondSDK
                    .backend
                    .setMobileDeviceInfo(it, Build.MANUFACTURER, Build.MODEL)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        BondLogger.logDebug("FCM registration token sent to the backend")
                    }, {
                        BondLogger.logError("Failure sending FCM registration token to the backend", it)
                    })
            )
        }

        compositeDisposable.add(
            RemoteConfigsHelper
                .zendeskKeysSubject
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ keys ->
                    zendeskKeys = keys
                    // The keys are cached in zendeskKeys as well, so setup can initialize
                    // messaging later if it is still uninitialized.
                    ZendeskHelper.setup(app, keys)
                    MessagingHelper.setup(app, keys)
                }, {
                    BondLogger.logError(it)
                })
        )
    }

    fun setup(intent: Intent, activity: Activity) {
        if (intent.getBooleanExtra("show_messaging", false)) {
            // An initialized helper opens right away. Otherwise messaging is set up with this
            // activity and opened from the completion callback.
            if (MessagingHelper.isInitialize)
                MessagingHelper.showMessaging(activity)
            else {
                zendeskKeys?.let {
                    MessagingHelper.setup(activity, it) {
                        MessagingHelper.showMessaging(activity)
                    }
                }
            }
        }
        // Returns early, so a battery-status intent skips the business card lookup and the
        // notification permission prompt.
        if (intent.getBooleanExtra("show_battery_status", false)) {
            activity.startActivity(BatteryStatusActivity.buildIntent(activity).apply { putExtra("show_battery_status", true) })
            return
        }
        val businessCardEmail = intent.getStringExtra("business_card_email")
        if (!businessCardEmail.isNullOrBlank()) {
            baseLoadingLiveData.value = true
            compositeDisposable.add(
                BondSDK.backend.fetchDealerBusinessCard(businessCardEmail)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ businessCard ->
                        baseLoadingLiveData.value = false
                        // Handing the card to the view triggers its review request.
                        requestReviewLiveData.value = businessCard
                    }, {
                        // Loading is cleared on success, error and empty completion, so the
                        // spinner never sticks. A stream error is reported as an invalid card.
                        baseLoadingLiveData.value = false
                        snackbarErrorLiveData.value = app.getString(R.string.invalid_business_card)
                    }, {
                        // No card means no dealer matched.
                        baseLoadingLiveData.value = false
                        snackbarErrorLiveData.value = app.getString(R.string.dealer_not_found)
                    })
            )
        }
        // Reached only when no battery-status redirect happened.
        if (BatteryNotificationHelper.shouldAskForNotificationPermission(activity))
            BatteryNotificationHelper.askNotificationPermission(activity)
    }

    fun onResume(context: Context) {
        // The counter is zeroed on every resume, before the refresh steps run.
        SharedPreferencesHelper.recordingAttemptCount = 0
        showPendingInviteIfNeeded(context)
        updateBatteryStatusBadge()
        checkIntegrationsState()
    }

    private fun showPendingInviteIfNeeded(context: Context) {
        // A null token means no invite is pending, so nothing is launched.
        val token = DeepLinkHelper.consumePendingInviteToken() ?: return
        context.startActivity(ReceiveInviteActivity.buildIntent(context, token))
    }

    fun menuTapped() {
        showMenuLiveData.value = true
    }

    fun onFabClicked() {
        TODO("Not yet implemented")
    }

    fun onScenePartiallySaved() {
        snackbarErrorLiveData.value = app.getString(R.string.scene_partially_saved)
    }

    fun updateBatteryStatusBadge() {
        if (BondHelper.hasBatteryInfo) {
            // Without battery info the badge keeps its previous value.
            val badgeStyle = if (SharedPreferencesHelper.showBatteryStatusBadge) BadgeStyle.NEW else BadgeStyle.HIDDEN
            // Only an actual change recomputes the settings badge, which avoids re-emitting the
            // same values.
            if (batteryStatusBreadcrumbsLiveData.value != badgeStyle) {
                batteryStatusBreadcrumbsLiveData.value = badgeStyle
                updateSettingsBreadCrumbs()
            }
        }
    }

    private fun checkIntegrationsState() {
        val context = app.applicationContext
        compositeDisposable.add(IntegrationsHelper.getIntegrations(context)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ list ->
                val showBadge = list.any { it.userIntegration.shouldShowDashboardWarning }
                // ERROR if any integration's userIntegration flags a dashboard warning. An empty
                // list gives HIDDEN. On failure the error is only logged and the old badge stays.
                manageIntegrationsBreadcrumbsLiveData.value = if (showBadge) BadgeStyle.ERROR else BadgeStyle.HIDDEN
                updateSettingsBreadCrumbs()
            }, {
                BondLogger.logError(it)
            }))
    }

    private fun updateSettingsBreadCrumbs() {
        // The integrations badge wins unless it is HIDDEN. For example, integrations HIDDEN with
        // battery NEW gives NEW, and integrations ERROR gives ERROR whatever the battery state.
        // While the integrations value is still null it is not HIDDEN, so settings receives null.
        settingsBreadcrumbsLiveData.value = when (manageIntegrationsBreadcrumbsLiveData.value == BadgeStyle.HIDDEN) {
            true -> batteryStatusBreadcrumbsLiveData.value
            false -> manageIntegrationsBreadcrumbsLiveData.value
        }
    }
}
