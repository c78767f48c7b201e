/*
 * Backs a screen that lists, for one user integration, the matching technology integration of each
 * bond, and lets the user switch each one on or off. setupWithIntent must run first. It reads the
 * integration and its url, which is the key into each shadow's technologiesIntegrations map, and
 * it creates the shared State. refreshData loads bonds, keeps only those whose map holds that key
 * and, when the set of bond IDs changes, restarts a merged live observation of those shadows.
 * Toggles, refreshes and observed updates all rebuild the list from bondShadows and repost the
 * same mutable State object.
 */
package io.brivenia.bondapp.modules.integrations.technologyintegrationdetails

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.help.HelpActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.extensions.updateOrAddItem
import io.brivenia.bondapp.shared.helpers.AssetsProfileHelper
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.helpers.BondNetworkHelper
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.dataclasses.TechnologyIntegration
import brivenia.io.bondcommons.dataclasses.UserIntegration
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.extensions.bondErrors
import brivenia.io.bondsdk.BondSDK
import io.brivenia.bondapp.shared.constants.ResultCodes

class TechnologyIntegrationDetailsViewModel(app: Application) : BaseViewModel(app) {

    // region Types

    data class State(
        val integrationName: String? = null,
        var techIntegrations: List<TechnologyIntegration>? = null,
        var refreshing: Boolean = false,
        var showDone: Boolean = false
    )

    // endregion

    // region Properties

    val stateLiveData = MutableLiveData<State>()
    /**
     * Created by setupWithIntent, so any action called before it throws because the property is
     * lateinit. This one instance is changed in place and posted again rather than copied.
     */
    private lateinit var state: State
    /**
     * When true, each finished toggle sets showDone, so the screen can offer doneTapped.
     */
    private var isSetupFlow = false
    /**
     * When true, refreshData first narrows the loaded bonds through their assets profiles for this
     * integration, then filters them by endpoint.
     */
    private var isHiddenInOthers = false
    /**
     * Not added to compositeDisposable, so onCleared and observeBondShadows must dispose it
     * themselves.
     */
    private var observerDisposable: Disposable? = null
    /**
     * Kept so that a refresh still running can be removed when a newer one starts.
     */
    private var refreshDisposable: Disposable? = null
    /**
     * After a refresh, holds only shadows whose technologiesIntegrations contain
     * integrationEndpoint; toggles and observed updates replace entries by bondID.
     */
    private var bondShadows = mutableListOf<BondShadow>()
    /**
     * The integration's url, used both as the lookup key into each shadow's map and as the path
     * opened on the bond's IP.
     */
    private lateinit var integrationEndpoint: String
    private lateinit var integration: UserIntegration

    // endregion

    // region Technology Integration

    private fun getTechIntegrations(): List<TechnologyIntegration> {
        // Gives one entry per shadow that has the endpoint key, in bondShadows order, and skips
        // shadows without it, so an empty bondShadows gives an empty list.
        val technologyIntegrations = mutableListOf<TechnologyIntegration>()
        for (bondShadow in bondShadows) {
            bondShadow.technologiesIntegrations[integrationEndpoint]?.let {
                technologyIntegrations.add(it)
            }
        }
        return technologyIntegrations
    }

    // endregion

    // region Lifecycle events

    override fun onCleared() {
        // Also called directly from setupWithIntent when the intent can't be used, so the observer
        // is stopped there too.
        observerDisposable?.dispose()
        super.onCleared()
    }

    fun setupWithIntent(intent: Intent) {
        // Both a missing extra and a string that fromJsonString turns into null fall through to
        // the closing branch at the end.
        intent.getStringExtra("user_integration")?.let { integrationString ->
            UserIntegration.fromJsonString(integrationString)?.let {
                integration = it
                val url = it.url
                if (url == null) {
                    onCleared()
                    closeScreenLiveData.value = true
                    // stackTrace[0] is the frame where this Throwable is built, so the report
                    // names this file and line.
                    val element = Throwable().stackTrace[0]
                    BondLogger.reportError(
                        "Technology Integration URL is null",
                        LoggerFakeException("Technology Integration URL is null"),
                        element.fileName + ":" + element.lineNumber
                    )
                    return
                }
                integrationEndpoint = url
                isSetupFlow = intent.getBooleanExtra("is_setup_flow", false)
                isHiddenInOthers = intent.getBooleanExtra("is_hidden_in_others", false)
                // refreshing and showDone start false, and techIntegrations stays null until the
                // first refresh succeeds.
                state = State(it.name, null, false, false)
                stateLiveData.postValue(state)
                // Returning here skips the failure path below.
                return
            }
        }
        onCleared()
        closeScreenLiveData.value = true
        val element = Throwable().stackTrace[0]
        BondLogger.reportError(
            "User Integration is null",
            LoggerFakeException("User Integration is null"),
            element.fileName + ":" + element.lineNumber
        )
    }

    // endregion

    // region Actions

    fun refreshData() {
        // This disposes only the previous refresh, so only the newest refresh updates the state.
        refreshDisposable?.let { compositeDisposable.remove(it) }
        // The spinner stays on until the subscriber's success or error branch clears it.
        state.refreshing = true
        stateLiveData.postValue(state)
        // Each list the helper emits is handled on its own, so the success branch may run more
        // than once per refresh.
        val disposable = BondHelper.getCachedAndSyncBondsInParallel()
            .flatMapSingle { bondShadows ->
                if (isHiddenInOthers) {
                    AssetsProfileHelper.getAssetsProfiles(bondShadows).map { assetsProfiles ->
                        AssetsProfileHelper.filterBondBy(integration, bondShadows, assetsProfiles)
                    }
                } else {
                    Single.just(bondShadows)
                }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe({
                state.refreshing = false
                if (bondShadows.isEmpty()) {
                    val element = Throwable().stackTrace[0]
                    BondLogger.reportError(
                        "!! Technology Integration is NOT present in Bonds, but screen accessible !!",
                        LoggerFakeException("!! Technology Integration is NOT present in Bonds, but screen accessible !!"),
                        element.fileName + ":" + element.lineNumber
                    )
                }
                // IDs are taken before bondShadows is replaced and sorted on both sides, so order
                // is ignored. For example, old [B, A] and new [A, B] match and the observer keeps
                // running, while an added or dropped bond restarts it.
                val oldBondsId = bondShadows.map { it.bondID }.sorted()
                // Keeps only bonds that offer this endpoint; if three bonds load and one lacks the
                // key, two remain.
                val filteredShadows = it.filter { bondShadow ->
                    bondShadow.technologiesIntegrations.keys.contains(integrationEndpoint)
                }.toMutableList()
                bondShadows = filteredShadows
                state.techIntegrations = getTechIntegrations()
                stateLiveData.postValue(state)

                val newBondsId = bondShadows.map { bondShadow -> bondShadow.bondID }.sorted()
                if (oldBondsId != newBondsId)
                    // Re-observes only when the bond set changed, so live subscriptions aren't
                    // torn down on every refresh.
                    observeBondShadows()
            }, {
                // On failure the spinner is cleared, but bondShadows and the shown list stay as
                // they were.
                state.refreshing = false
                stateLiveData.postValue(state)
                BondLogger.logError(it)
                snackbarErrorLiveData.postValue(app.getString(R.string.default_error_message))
            })
        refreshDisposable = disposable
        compositeDisposable.add(disposable)
    }

    fun changeIntegration(integration: TechnologyIntegration, isEnabled: Boolean, activity: Activity) {
        // Flips the matching row, found by bondID and name, before the bond has answered.
        state.techIntegrations?.firstOrNull { it.bondID == integration.bondID && it.name == integration.name }?.enabled = isEnabled
        state.techIntegrations = getTechIntegrations()
        stateLiveData.postValue(state)
        // Loading stays visible until the success branch or onErrorChangingIntegration hides it.
        baseLoadingLiveData.postValue(true)
        AnalyticsHelper.logToggleTechnologyIntegrationTapped(integration.bondID)
        val disposable = BondSDK.communication.setIntegrationEnabled(integration.bondID, isEnabled, integrationEndpoint)
            .flatMapSingle {
                // After the command is accepted, the shadow is fetched again, so the check below
                // reads the value the bond reports.
                BondHelper.getAndSyncShadow(integration.bondID)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).doAfterTerminate {
                // Runs after either handler, so in the setup flow Done appears after any toggle
                // attempt, failed ones included, and the list is rebuilt from bondShadows.
                state.showDone = isSetupFlow
                state.techIntegrations = getTechIntegrations()
                stateLiveData.postValue(state)
            }.subscribe({
                // Read before the shadow is stored: the toggle counts only if the fresh shadow
                // reports the requested value. Asking for true while the shadow still says false
                // goes down the error path.
                val alreadySet = it.technologiesIntegrations[integrationEndpoint]?.enabled == isEnabled
                bondShadows.updateOrAddItem(it) { bondShadow -> bondShadow.bondID == it.bondID }
                if (alreadySet) {
                    baseLoadingLiveData.postValue(false)
                    AnalyticsHelper.logChangeTechnologyIntegration(integration.bondID, true)
                } else
                    onErrorChangingIntegration(
                        Throwable(app.getString(R.string.error_changing_integration_enabled)),
                        R.string.error_changing_integration_enabled, isEnabled, integration
                    )
            }, {
                // Enabling that fails with a 400 from the bond reverts the row as usual, then
                // opens the integration's own page on the bond.
                val hasBadRequest = it.bondErrors.any { it.statusCode == 400 }
                onErrorChangingIntegration(it, R.string.could_not_communicate_with_your_bond_message, isEnabled, integration)
                if (isEnabled && hasBadRequest) {
                    openTechIntegrationEndpoint(integration, activity)
                }
            })
        compositeDisposable.add(disposable)
    }

    // endregion

    // region Observe Bond state

    private fun observeBondShadows() {
        // Drops the previous merged stream, so bonds no longer in the list stop updating it.
        observerDisposable?.dispose()
        // One stream per current bond; an empty bondShadows merges into a stream that completes at
        // once.
        val disposable = bondShadows.map { bondShadow ->
            BondHelper.getAndObserveShadow(bondShadow.bondID, true)
        }
        var observable = Observable.merge(disposable)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
        observerDisposable = observable
            .subscribe({ shadow ->
                bondShadows.updateOrAddItem(shadow) { bondShadow -> bondShadow.bondID == shadow.bondID }
                state.techIntegrations = getTechIntegrations()
                stateLiveData.postValue(state)
            }, {
                // An error from any one bond ends the merged stream for all of them, and it
                // restarts only when a later refresh changes the bond set.
                state.refreshing = false
                stateLiveData.postValue(state)
                BondLogger.logError(it)
                snackbarErrorLiveData.postValue(app.getString(R.string.default_error_message))
            })
    }

    // endregion

    // region Errors

    private fun onErrorChangingIntegration(
        error: Throwable,
        errorMsgRes: Int,
        isEnabled: Boolean,
        integration: TechnologyIntegration
    ) {
        // Undoes the flip from changeIntegration by setting the opposite of the requested value on
        // the same row.
        state.techIntegrations?.firstOrNull { it.bondID == integration.bondID && it.name == integration.name }?.enabled = !isEnabled
        AnalyticsHelper.logChangeTechnologyIntegration(integration.bondID, false)
        baseLoadingLiveData.postValue(false)
        BondLogger.logError(error)
        snackbarErrorLiveData.postValue(app.getString(errorMsgRes))
    }

    // endregion

    // region Actions

    fun openTechIntegrationEndpoint(integration: TechnologyIntegration, activity: Activity) {
        // Does nothing when the bond isn't in bondShadows; a missing IP is reported instead.
        bondShadows.firstOrNull { it.bondID == integration.bondID }?.let { bondShadow ->
            BondNetworkHelper.getCurrentIpAddress(bondShadow)?.let { currentIpAddress ->
                val webpage = Uri.parse("http://" + currentIpAddress + "/" + integrationEndpoint)
                // The URL is plain http, the bond's IP, a slash and integrationEndpoint, with no
                // port, and it goes to whatever app handles ACTION_VIEW.
                val intent = Intent(Intent.ACTION_VIEW, webpage)
                activity.startActivity(intent)
            } ?: run {
                val element = Throwable().stackTrace[0]
                BondLogger.reportError(
                    "getCurrentIpAddress is null",
                    LoggerFakeException("getCurrentIpAddress is null"),
                    element.fileName + ":" + element.lineNumber
                )
            }
        }
    }

    fun openIntegrationLeanMore(context: Context) {
        // Opens the general help screen; nothing about this integration is passed to it.
        context.startActivity(HelpActivity.buildIntent(context))
    }

    fun doneTapped(activity: Activity) {
        // Result code telling the caller that the setup was finished here
        activity.setResult(ResultCodes.CLOSE_FLOW)
        // Called after setResult so that the result code reaches the calling activity.
        activity.finish()
    }

    // endregion
}
