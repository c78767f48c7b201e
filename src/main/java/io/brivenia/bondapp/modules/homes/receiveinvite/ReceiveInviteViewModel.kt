/*
 * Drives the screen where a recipient previews an invite for a token and then accepts or declines
 * it. setup stores the token and calls fetchInvite, which publishes Loading and then Invite,
 * Unavailable or Failed on stateLiveData. Accepting needs the current Invite state, while
 * declining sends only the stored token. Each backend call runs on the io scheduler, delivers its
 * result on the main thread and is added to compositeDisposable. Failed actions go through
 * handleActionError, which may rewrite the error, shows a snackbar, logs analytics and reloads the
 * preview when the error makes it stale.
 */
package io.brivenia.bondapp.modules.homes.receiveinvite

import android.app.Application
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.HomeOperation
import io.brivenia.bondapp.shared.exceptions.HomesError
import io.brivenia.bondapp.shared.extensions.analyticsValue
import io.brivenia.bondapp.shared.extensions.isActionable
import io.brivenia.bondapp.shared.extensions.isOwnershipTransfer
import io.brivenia.bondapp.shared.helpers.BackendErrorMessages
import io.brivenia.bondapp.shared.helpers.HomesHelper
import io.brivenia.bondapp.shared.helpers.englishString
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.HomeRole
import brivenia.io.bondcommons.dataclasses.ReceivedInvite

/**
 * Owns state for the recipient-facing invite flow: previews the invite for a token,
 * and accepts or declines it.
 */
class ReceiveInviteViewModel(app: Application) : BaseViewModel(app) {

    /**
     * Unavailable covers a loaded invite that cannot be acted on, or any HomesError while loading;
     * Failed covers every other loading error.
     */
    sealed class State {
        object Loading : State()
        data class Invite(val invite: ReceivedInvite) : State()
        data class Unavailable(val message: String) : State()
        data class Failed(val message: String) : State()
    }

    /**
     * Starts at Loading, so the view shows progress before setup has run.
     */
    val stateLiveData = MutableLiveData<State>(State.Loading)
    // Emits the home name after accept succeeds.
    val acceptedLiveData = MutableLiveData<String>()
    // Asks the view for a business contact before a Dealer invite is accepted.
    val requestBusinessContactLiveData = MutableLiveData<Boolean>()
    // Emits after the backend confirms a decline.
    val declinedLiveData = MutableLiveData<Boolean>()

    /**
     * Stays empty until setup gets a non-empty token; decline, accept and refresh all send this
     * value.
     */
    private var token: String = ""
    /**
     * Set when accept starts, before the backend answers, so it keeps the role even if the request
     * fails.
     */
    var acceptedRole: HomeRole? = null
        private set

    /**
     * Null whenever the state is not Invite, including during a reload.
     */
    fun getInviteHomeName(): String? = (stateLiveData.value as? State.Invite)?.invite?.homeName

    fun setup(token: String) {
        // An empty token shows Unavailable without changing the stored token or fetching.
        if (token.isEmpty()) {
            stateLiveData.value = State.Unavailable(app.getString(R.string.receive_invite_unavailable))
            return
        }
        // Skip re-fetching the token that is already loaded.
        if (this.token == token) return
        this.token = token
        fetchInvite()
    }

    fun refresh() = fetchInvite()

    fun onAcceptTapped() {
        // Does nothing unless a preview is loaded and actionable.
        val invite = (stateLiveData.value as? State.Invite)?.invite ?: return
        // A Dealer invite only raises the contact request; this method never calls accept for it.
        if (invite.role == HomeRole.DEALER) {
            requestBusinessContactLiveData.value = true
            return
        }
        accept()
    }

    fun onDeclineTapped() {
        // Both callbacks clear the loading flag before doing anything else.
        baseLoadingLiveData.value = true
        compositeDisposable.add(
            HomesHelper.declineInvite(token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    baseLoadingLiveData.value = false
                    declinedLiveData.value = true
                    AnalyticsHelper.logHomeSuccess(HomeOperation.DECLINE_INVITE)
                }, {
                    baseLoadingLiveData.value = false
                    handleActionError(HomeOperation.DECLINE_INVITE, it)
                })
        )
    }

    private fun accept() {
        // Reads the invite again so the home name and role come from the current preview.
        val invite = (stateLiveData.value as? State.Invite)?.invite ?: return
        acceptedRole = invite.role
        // The stored contact is read at accept time and sent for every role, not only Dealer.
        val businessContact = HomesHelper.getStoredBusinessContact()
        baseLoadingLiveData.value = true
        compositeDisposable.add(
            HomesHelper.acceptInvite(token, businessContact)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    baseLoadingLiveData.value = false
                    acceptedLiveData.value = invite.homeName
                    AnalyticsHelper.logHomeSuccess(HomeOperation.ACCEPT_INVITE, invite.role.analyticsValue)
                }, {
                    baseLoadingLiveData.value = false
                    handleActionError(HomeOperation.ACCEPT_INVITE, it)
                })
        )
    }

    private fun handleActionError(operation: HomeOperation, error: Throwable) {
        BondLogger.logError(error)
        // The rewrite happens first so the message, the analytics and the stale check all see the
        // same error.
        val effective = resolveSelfTransfer(operation, error)
        val message = BackendErrorMessages.message(app, effective, R.string.receive_invite_action_error)
        snackbarErrorLiveData.value = message.shown
        AnalyticsHelper.logHomeError(operation, effective, message.english)
        // For example, an accept that fails with InviteExpired shows its snackbar, then
        // fetchInvite sets Loading and loads the preview again.
        if (invalidatesPreview(effective)) fetchInvite()
    }

    // Accepting an ownership transfer that reports AlreadyHomeMember is reported as
    // CannotAcceptOwnTransfer instead.
    private fun resolveSelfTransfer(operation: HomeOperation, error: Throwable): Throwable {
        // Decline errors and errors that arrive after the preview has left Invite pass through
        // unchanged.
        if (operation != HomeOperation.ACCEPT_INVITE) return error
        val invite = (stateLiveData.value as? State.Invite)?.invite ?: return error
        return if (error == HomesError.AlreadyHomeMember && invite.isOwnershipTransfer) HomesError.CannotAcceptOwnTransfer else error
    }

    // Codes that make the preview stale refresh it, so terminal rows are not shown as
    // acceptable invites.
    private fun invalidatesPreview(error: Throwable): Boolean = error is HomesError.InviteNoLongerValid ||
        error == HomesError.InviteNotFound ||
        error == HomesError.InviteExpired ||
        error == HomesError.AlreadyHomeMember ||
        error == HomesError.CannotAcceptOwnTransfer ||
        error is HomesError.UnmappedBackendDetail

    private fun fetchInvite() {
        // Resetting to Loading also makes onAcceptTapped and getInviteHomeName inactive until the
        // result arrives.
        stateLiveData.value = State.Loading
        compositeDisposable.add(
            HomesHelper.fetchReceivedInvite(token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ invite ->
                    stateLiveData.value = if (invite.isActionable) {
                        State.Invite(invite)
                    } else {
                        // A non-actionable invite still counts as a successful load; its status
                        // picks the message shown.
                        val resId = unavailableMessageRes(invite)
                        // A terminal backend row, not a transport failure: the shown
                        // message is a client reason that the backend never returned.
                        AnalyticsHelper.logHomeLocalFailure(
                            HomeOperation.PREVIEW_INVITE,
                            app.englishString(resId),
                            invite.status.analyticsValue
                        )
                        State.Unavailable(app.getString(resId))
                    }
                }, {
                    BondLogger.logError(it)
                    // A HomesError gets its mapped backend message, falling back to the generic
                    // unavailable text; any other error uses the designed load-failed text.
                    val message = if (it is HomesError) {
                        BackendErrorMessages.message(app, it, R.string.receive_invite_unavailable)
                    } else {
                        BackendErrorMessages.designed(app, R.string.receive_invite_load_failed)
                    }
                    stateLiveData.value =
                        if (it is HomesError) State.Unavailable(message.shown) else State.Failed(message.shown)
                    AnalyticsHelper.logHomeError(HomeOperation.PREVIEW_INVITE, it, message.english)
                })
        )
    }

    /**
     * Any status other than these three falls back to the generic unavailable text.
     */
    private fun unavailableMessageRes(invite: ReceivedInvite): Int = when (invite.status) {
        ReceivedInvite.Status.ACCEPTED -> R.string.homes_invite_already_accepted
        ReceivedInvite.Status.DECLINED -> R.string.homes_invite_already_declined
        ReceivedInvite.Status.EXPIRED -> R.string.homes_invite_expired
        else -> R.string.receive_invite_unavailable
    }
}
