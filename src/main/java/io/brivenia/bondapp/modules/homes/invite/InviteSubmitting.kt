package io.brivenia.bondapp.modules.homes.invite

import android.app.Application

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.HomeOperation
import io.brivenia.bondapp.shared.extensions.analyticsValue
import io.brivenia.bondapp.shared.helpers.BackendErrorMessages
import io.brivenia.bondapp.shared.helpers.HomesHelper
import io.brivenia.bondapp.shared.pokos.homes.InviteContext
import io.brivenia.bondapp.shared.pokos.homes.InviteResult
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import brivenia.io.bondcommons.BondLogger

/**
 * Creates an invite for the home, showing the loading state while it runs. On failure the error is
 * logged, shown in the snackbar and reported to analytics.
 */
fun BaseViewModel.submitInvite(
    homeID: String,
    context: InviteContext,
    /**
     * Optional step that runs before the invite is created. If it errors, the invite is not created
     * and the error is handled like an invite failure.
     */
    precondition: Completable? = null,
    onSuccess: (InviteResult) -> Unit
) {
    // Loading is switched on before subscribing, and both the success and error handlers switch it
    // off again.
    baseLoadingLiveData.value = true
    val create = HomesHelper.createInvite(homeID, context)
    // With a precondition, create is subscribed only after the precondition completes; an error
    // from the precondition skips create and reaches the error handler.
    val task = precondition?.andThen(create) ?: create
    val disposable = task
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ result: InviteResult? ->
            baseLoadingLiveData.value = false
            AnalyticsHelper.logHomeSuccess(HomeOperation.CREATE_INVITE, context.role.analyticsValue)
            onSuccess(result!!)
        }) { err: Throwable? ->
            BondLogger.logError(err!!)
            baseLoadingLiveData.value = false
            // The snackbar shows msg.shown, while analytics receive msg.english.
            val msg = inviteFailureMessage(app, err)
            snackbarErrorLiveData.value = msg.shown
            AnalyticsHelper.logHomeError(HomeOperation.CREATE_INVITE, err, msg.english)
        }
    // Kept in compositeDisposable so it is disposed along with the view model's other
    // subscriptions.
    compositeDisposable.add(disposable)
}

/**
 * Picks the message for a failed invite: a forbidden or conflict error gets a designed line,
 * every other error falls back to [BackendErrorMessages.message].
 *
 * forbidden → invite_owner_only_error
 * conflict  → invite_transfer_pending_error
 * else      → BackendErrorMessages.message with R.string.invite_create_error
 */
fun inviteFailureMessage(app: Application, error: Throwable): BackendErrorMessages.Message {
    var designed: Int? = null
    // Forbidden is checked before conflict, so an error matching both gets the owner-only message.
    if (HomesHelper.isForbidden(error)) {
        designed = R.string.invite_owner_only_error
    } else if (HomesHelper.isConflict(error)) {
        designed = R.string.invite_transfer_pending_error
    }
    if (designed != null) {
        val designedMessage = BackendErrorMessages.designed(app, designed)
        // If no designed message is returned, fall through to the generic backend message.
        if (designedMessage != null) return designedMessage
    }
    return BackendErrorMessages.message(app, error, R.string.invite_create_error)
}
