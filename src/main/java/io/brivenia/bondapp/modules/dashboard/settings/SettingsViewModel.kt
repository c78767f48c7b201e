/*
 * Backs the dashboard settings screen: it tracks the selected firmware channel and the channels
 * offered, stores a new pick, and opens other screens from a caller-supplied Context. The saved
 * channel lives in SharedPreferencesHelper and is copied into firmwareChannelLiveData at
 * construction. onFirmwareChannelTapped fills availableChannelsLiveData so the view can offer
 * choices, and the view then passes the pick to onFirmwareChannelChanged. Account notifications
 * need a backend fetch first, and their loading and error state flow through the base class
 * LiveData.
 */
package io.brivenia.bondapp.modules.dashboard.settings

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.account.accountinfo.AccountInfoActivity
import io.brivenia.bondapp.modules.account.dealer.mybusinesscard.MyBusinessCardActivity
import io.brivenia.bondapp.modules.account.dealer.mydealersinfo.MyDealersInfoActivity
import io.brivenia.bondapp.modules.accountnotifications.AccountNotificationsActivity
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.batterystatus.BatteryStatusActivity
import io.brivenia.bondapp.modules.dashboard.DashboardListener
import io.brivenia.bondapp.modules.help.HelpActivity
import io.brivenia.bondapp.modules.integrations.manageintegrations.ManageIntegrationsActivity
import io.brivenia.bondapp.modules.opensource.OpenSourceListActivity
import io.brivenia.bondapp.modules.schedules.list.SchedulesListActivity
import io.brivenia.bondapp.modules.usagehistory.UsageHistoryActivity
import io.brivenia.bondapp.shared.helpers.FeatureFlagsHelper
import io.brivenia.bondapp.shared.helpers.LocalFirmwareHelper
import io.brivenia.bondapp.shared.helpers.SharedPreferencesHelper
import io.brivenia.bondcommons.helpers.remoteconfig.RemoteConfigsHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.enums.FirmwareChannel
import brivenia.io.bondsdk.BondSDK

class SettingsViewModel(app: Application): BaseViewModel(app) {

    // region Public Properties
    // ---------------------------------------------
    val availableChannelsLiveData = MutableLiveData<List<FirmwareChannel>>()
    val firmwareChannelLiveData = MutableLiveData<FirmwareChannel>()

    /**
     * Set by the host; while null, a channel change skips the tab reload.
     */
    var dashboardListener: DashboardListener? = null
    // endregion

    // region Initializer
    // ---------------------------------------------
    init {
        // Seeds the current channel so the first change can be compared against the stored one.
        firmwareChannelLiveData.value = SharedPreferencesHelper.firmwareChannel
    }
    // endregion

    // region Fire Actions
    // -----------------------------------------------------------------------------------------

    fun setAlphaTechnologiesEnabled(enabled: Boolean) {
        // Writes straight to the remote config flag; nothing here observes or persists it beyond
        // that helper.
        RemoteConfigsHelper.alphaTechnologiesEnabled = enabled
    }

    fun onFirmwareChannelTapped() {
        // STABLE and BETA are always offered. For qualifying users ALPHA and TRUNK are appended,
        // giving STABLE, BETA, ALPHA, TRUNK in that order.
        val channels = arrayListOf(FirmwareChannel.STABLE, FirmwareChannel.BETA)
        if (FeatureFlagsHelper.isDebugAlphaOrBondUser()) {
            channels.add(FirmwareChannel.ALPHA)
            channels.add(FirmwareChannel.TRUNK)
        }
        availableChannelsLiveData.value = channels
    }

    fun onFirmwareChannelChanged(channel: FirmwareChannel) {
        // Persisting and reloading tabs happen before the comparison, so picking the already
        // active channel still reloads tabs.
        SharedPreferencesHelper.firmwareChannel = channel
        dashboardListener?.reloadTabs()

        // Check channel has changed or not (could have simply select same channel as the active one)
        val activeChannel = firmwareChannelLiveData.value
        // Must be read before the next line overwrites the LiveData, or the comparison would
        // always see equal values. With no prior value this is null, so setup runs whenever the
        // new channel has a non-null branch name.
        val fromChannelBranchName = activeChannel?.branchName
        firmwareChannelLiveData.value = channel

        // Set up local firmware again only if the branch is different
        val didChannelChange = fromChannelBranchName != channel.branchName
        if (didChannelChange) {
            LocalFirmwareHelper.setup(app)
        }
    }

    fun showAccountInfo(context: Context) {
        context.startActivity(AccountInfoActivity.buildIntent(context))
    }

    fun showMyBusinessCard(context: Context) {
        context.startActivity(MyBusinessCardActivity.buildIntent(context))
    }

    fun showMyDealerInfo(context: Context) {
        context.startActivity(MyDealersInfoActivity.buildIntent(context))
    }

    fun showUsageHistory(context: Context) {
        context.startActivity(UsageHistoryActivity.buildIntent(context))
    }

    fun showManageIntegrations(context: Context) {
        context.startActivity(ManageIntegrationsActivity.buildIntent(context))
    }

    fun showDeviceBatteryStatus(context: Context) {
        context.startActivity(BatteryStatusActivity.buildIntent(context))
    }

    fun showAccountNotifications(context: Context) {
        // Shows loading before the request; doFinally clears it after either success or error.
        baseLoadingLiveData.value = true
        val fetchAccountSettingsSingle = BondSDK.backend.fetchUserAccountSettings()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                baseLoadingLiveData.value = false
            }
        // Adding to compositeDisposable ties the request to this view model's lifetime. On success
        // the fetched settings are handed to the notifications screen; on failure the error is
        // logged and a connection message is shown instead.
        compositeDisposable.add(fetchAccountSettingsSingle.subscribe({ userAccountSettings ->
            context.startActivity(AccountNotificationsActivity.buildIntent(context, userAccountSettings))
        }, { throwable ->
            BondLogger.logError(throwable)
            snackbarErrorLiveData.value = app.getString(R.string.internet_connection_error)
        }))
    }

    fun showSchedules(context: Context) {
        context.startActivity(SchedulesListActivity.buildIntent(context))
    }

    fun showHelpCenter(context: Context) {
        context.startActivity(HelpActivity.buildIntent(context))
    }

    fun showPrivacyPolicy(context: Context) {
        // Opens the policy page in whatever app handles ACTION_VIEW for web links, rather than an
        // in-app screen.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/privacy-policy/")))
    }

    fun showOpenSourceLicenses(context: Context) {
        context.startActivity(OpenSourceListActivity.buildIntent(context))
    }
    // endregion
}
