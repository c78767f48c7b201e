package io.brivenia.bondapp.modules.base

import android.app.Activity
import android.app.Application
import android.content.Intent

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.modules.loginflow.login.LoginActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.helpers.DeepLinkHelper
import io.brivenia.bondapp.shared.helpers.FCMHelper
import io.brivenia.bondapp.shared.helpers.HomesHelper
import io.brivenia.bondapp.shared.helpers.MessagingHelper
import io.brivenia.bondapp.shared.helpers.SharedPreferencesHelper
import io.brivenia.bondapp.shared.helpers.WidgetHelper
import io.brivenia.bondapp.shared.livedata.SingleLiveEvent
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.dataclasses.GroupShadow
import brivenia.io.bondcommons.dataclasses.SceneShadow
import brivenia.io.bondsdk.BondSDK

/**
 * BaseViewModel that contains common functionality to reuse across view models
 */
open class BaseViewModel(val app: Application) : AndroidViewModel(app) {

    /**
     * Cleared, not disposed, in onCleared, so it keeps accepting subscriptions after
     * onActivityFinish or closeScreenAndRun have run.
     */
    val compositeDisposable = CompositeDisposable()
    /**
     * Holds only the latest cached-shadow load, shared by the bond, group and scene loaders, so
     * starting one cancels any earlier one.
     */
    var cacheDisposable: Disposable? = null

    val baseLoadingLiveData = MutableLiveData<Boolean>()
    val snackbarErrorLiveData = SingleLiveEvent<String>()
    val snackbarMessageLiveData = MutableLiveData<String>()
    val closeScreenLiveData = MutableLiveData<Boolean>()
    val baseDialogMessageLiveData = MutableLiveData<String>()
    val leaveWithPendingChangesLiveData = MutableLiveData<Boolean>()
    val safetyWarningLiveData = MutableLiveData<Boolean>()

    /**
     * Only call super if children need perform other action regarding the onCleared()
     */
    override fun onCleared() {
        // onCleared can run more than once, from onActivityFinish, closeScreenAndRun and the
        // framework, and repeating clear() and dispose() is harmless.
        compositeDisposable.clear()
        cacheDisposable?.dispose()
        super.onCleared()
    }

    /**
     * Subscribe with an outcome handler on what was sent to the backend.
     *
     * Errors from the subscription get caught and emitted in the onError channel.
     * This method guarantees that the onComplete or onError will always be called on a screen so that we have a
     * definitive result of what happened during the on-going flow.
     *
     * This is intended for flows that belong to a single screen so that at the end of the flow,
     * screens can close themselves by referencing the closeScreenLiveData.
     */
    protected fun Completable.reportingOutcome(report: (Throwable?) -> Unit): Completable {
        // NB: We need to cache the Completable first so that further subscriptions to this method will not restart
        // the actual chain, we set the timeout after so that the report is called regardless of what happens
        val completable = this.cache()

        // This subscription is kept in neither field, so onCleared does not stop it. report runs
        // exactly once on the main thread: on completion, on error, or after 2 minutes with a
        // TimeoutException whose message is HUNG_REQUEST_MARKER.
        completable
            .timeout(OUTCOME_TIMEOUT_MINUTES, TimeUnit.MINUTES, Completable.error(TimeoutException(HUNG_REQUEST_MARKER)))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                report(null)
            }, {
                report(it)
            })

        // Return the cached stream as we dont want timeouts to mess up the subsequent subscriptions
        return completable
    }

    /**
     * Handle the onDestroy lifecycle method from Activities
     */
    open fun onActivityFinish() {
        // Runs the same cleanup the framework runs later, so the work runs a second time when the
        // ViewModel is really cleared.
        onCleared()
    }

    /**
     * Called from other screens to dismiss the warning on the current screen
     */
    open fun onSafetyWarningConfirmed(activity: Activity) {
        // In the base class, confirming has the same effect as dismissing.
        safetyWarningLiveData.value = false
    }

    /**
     * Called from other screens to confirm that the warning has been dismissed
     */
    open fun onSafetyWarningDismissed() {
        safetyWarningLiveData.value = false
    }

    /**
     * Perform the action and call the base class procedures to finish screens
     */
    protected fun <T, R> T.closeScreenAndRun(block: (T) -> R): R {
        // Running work is stopped before the close is flagged, so pending callbacks cannot post to
        // LiveData afterwards. block runs last and receives the receiver as its argument.
        onCleared()
        closeScreenLiveData.value = true
        return block(this)
    }

    /**
     * Load the bond shadow from storage only
     */
    protected fun loadBondShadowFromDB(bondID: String, onDone: (BondShadow) -> Unit, onError: (Throwable) -> Unit) {
        // Cancels any load still running, since the group and scene loaders use the same field.
        cacheDisposable?.dispose()

        // Add a slight delay to avoid a loading state flash if the query is really quick
        var timerDisposable: Disposable? = null
        cacheDisposable = BondHelper.getCachedBondShadow(bondID)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {  // Subscribe to the loading content trigger
                // Loading shows only if the query takes over 150 ms. A faster result disposes the
                // timer before it fires.
                timerDisposable = Observable.timer(150L, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { baseLoadingLiveData.value = true }
                    .also { compositeDisposable.add(it) }

            }.doOnDispose { timerDisposable?.dispose() }
            .subscribe({
                timerDisposable?.dispose()
                onDone(it)
                // onDone runs while loading is still true. The error path turns loading off before
                // calling onError.
                baseLoadingLiveData.value = false
            }, {
                timerDisposable?.dispose()
                baseLoadingLiveData.value = false
                onError(it)
            })

    }

    /**
     * Load the group shadow from storage only
     */
    protected fun loadGroupShadowFromDB(groupID: String, onDone: (GroupShadow) -> Unit, onError: (Throwable) -> Unit) {
        cacheDisposable?.dispose()

        // Add a slight delay to avoid a loading state flash if the query is really quick
        val delayDisposable = Observable.timer(300L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext { baseLoadingLiveData.value = true }
        var timerDisposable: Disposable? = null

        cacheDisposable = BondHelper.getCachedGroupShadow(groupID)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {  // Subscribe to the loading content trigger
                // Starts the 300 ms countdown only when the query is subscribed. It is tracked in
                // compositeDisposable so onCleared stops it.
                timerDisposable = delayDisposable.subscribe().also { compositeDisposable.add(it) }
            }.doOnDispose { timerDisposable?.dispose() }
            .subscribe({
                timerDisposable?.dispose()
                onDone(it)
                baseLoadingLiveData.value = false
            }, {
                timerDisposable?.dispose()
                baseLoadingLiveData.value = false
                onError(it)
            })
    }

    /**
     * Load the scene shadow from storage only
     */
    protected fun loadSceneShadowFromDB(sceneID: String, onDone: (SceneShadow) -> Unit, onError: (Throwable) -> Unit) {
        cacheDisposable?.dispose()

        // Add a slight delay to avoid a loading state flash if the query is really quick
        val delayDisposable = Observable.timer(300L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext { baseLoadingLiveData.value = true }
        var timerDisposable: Disposable? = null

        cacheDisposable = BondHelper.getCachedSceneShadow(sceneID)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {  // Subscribe to the loading content trigger
                // Same 300 ms countdown as the group loader.
                timerDisposable = delayDisposable.subscribe().also { compositeDisposable.add(it) }
            }.doOnDispose { timerDisposable?.dispose() }
            .subscribe({
                timerDisposable?.dispose()
                onDone(it)
                baseLoadingLiveData.value = false
            }, {
                timerDisposable?.dispose()
                baseLoadingLiveData.value = false
                onError(it)
            })
    }

    open fun signOut(activity: Activity) {
        // Prevent multiple clicks
        if (baseLoadingLiveData.value == true) return
        // signOut never resets this, so the guard holds until the login screen takes over.
        baseLoadingLiveData.value = true

        // These are cleared at once, before the async chain, so they are gone however that chain
        // ends.
        BondSDK.backend.signOut()
        HomesHelper.clear()
        DeepLinkHelper.clearPendingInviteToken()
        SharedPreferencesHelper.clearPreferences()
        // Not awaited, and its outcome does not affect the chain below.
        FCMHelper.resetFCMRegistrationToken().subscribe({ }, {
            BondLogger.logError(it)
        })

        // A failed delete is logged and mapped to 0, so disconnecting and messaging logout still
        // run.
        BondSDK.database.deleteAll()
            .subscribeOn(Schedulers.io())
            .doOnSuccess {
                BondLogger.logDebug("Deleted $it Bonds from the DB")
            }
            .doOnError {
                BondLogger.reportError("Error deleting Bonds from the DB", it)
            }
            .onErrorReturnItem(0)
            .flatMap {
                BondSDK.communication.disconnectAll()
            }
            // If the messaging helper is not initialized, just pass this through the chain
            .flatMap {
                if (MessagingHelper.isInitialize) {
                    MessagingHelper.logout()
                } else {
                    Maybe.just(true)
                }
            }.observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // it is the messaging logout result, or true when messaging was never initialized.
                // Only false records a failure reason.
                AnalyticsHelper.logSignOut(it, if (it) null else "messaging_logout_failed")
                BondHelper.clearAll()
                WidgetHelper.updateAllWidgets(app)
                showLoginActivity(activity)
            }, {
                BondLogger.logError(it)
                AnalyticsHelper.logSignOut(false, it.javaClass.simpleName)

                // We still want to logout even if the disconnection didn't work
                BondHelper.clearAll()
                WidgetHelper.updateAllWidgets(app)
                showLoginActivity(activity)
            })
    }

    private fun showLoginActivity(activity: Activity) {
        val intent = LoginActivity.buildIntent(activity)
        // NEW_TASK with CLEAR_TASK removes every activity in the task, so Back cannot return to
        // signed-in screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        activity.startActivity(intent)
    }
}
