/*
 * Backs a screen that either sends an owner invite with business contact details or accepts a
 * received invite after saving those details. setupWithIntent must run first: it copies the home
 * id, name, invite token, sharer flag, label and self role from the intent extras into private
 * state, and it publishes the stored business contact for prefilling. createOwnerInvite combines
 * that state into an InviteContext for submitInvite. onReceiveSubmit saves the contact and then
 * accepts the invite by its token. Results reach observers through the three LiveData fields and
 * the base class's loading and snackbar streams.
 */
package io.brivenia.bondapp.modules.homes.businesscontactinfo

import android.app.Application
import android.content.Intent

import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.homes.invite.submitInvite
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.HomeOperation
import io.brivenia.bondapp.shared.extensions.analyticsValue
import io.brivenia.bondapp.shared.helpers.BackendErrorMessages
import io.brivenia.bondapp.shared.helpers.HomesHelper
import io.brivenia.bondapp.shared.pokos.homes.InviteContext
import io.brivenia.bondapp.shared.pokos.homes.InviteResult
import io.brivenia.bondapp.shared.pokos.homes.OwnerSelfRole
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.DealerInfo
import brivenia.io.bondcommons.dataclasses.HomeRole

class BusinessContactInfoViewModel(app: Application) : BaseViewModel(app) {

    /**
     * Set from the submitInvite callback with the outcome of an owner invite.
     */
    val inviteResultLiveData = MutableLiveData<InviteResult>()
    val prefillLiveData = MutableLiveData<DealerInfo>()
    /**
     * Carries the home name once an invite is accepted.
     */
    val acceptedLiveData = MutableLiveData<String>()

    var homeName: String = ""
        private set

    /**
     * Each of these stays at its default ("" or false or null) until setupWithIntent runs, and
     * nothing else writes them.
     */
    private var homeID: String = ""
    private var inviteToken: String = ""
    private var sharerIsDealer = false
    private var label = ""
    private var selfRole: OwnerSelfRole? = null

    fun setupWithIntent(intent: Intent) {
        homeID = intent.getStringExtra("home_id") ?: ""
        homeName = intent.getStringExtra("home_name") ?: ""
        inviteToken = intent.getStringExtra("invite_token") ?: ""
        sharerIsDealer = intent.getBooleanExtra("invite_sharer_is_dealer", false)
        label = intent.getStringExtra("invite_label") ?: ""
        // A missing extra gives null, and a name that valueOf rejects also gives null rather than
        // throwing.
        selfRole = intent.getStringExtra("invite_self_role")
            ?.let { runCatching { OwnerSelfRole.valueOf(it) }.getOrNull() }
        prefillLiveData.value = HomesHelper.getStoredBusinessContact()
    }

    /**
     * Builds the context with HomeRole.OWNER and the label, sharer flag and self role from the
     * intent, so setupWithIntent must already have run.
     */
    fun createOwnerInvite(dealerInfo: DealerInfo) {
        val inviteContext = InviteContext(
            label,
            HomeRole.OWNER,
            sharerIsDealer,
            dealerInfo,
            selfRole
        )
        // The save of the contact is passed to submitInvite as its third argument, and the result
        // comes back through the trailing lambda.
        submitInvite(
            homeID,
            inviteContext,
            HomesHelper.saveBusinessContact(dealerInfo)
        ) { result -> inviteResultLiveData.value = result }
    }

    fun onReceiveSubmit(dealerInfo: DealerInfo) {
        baseLoadingLiveData.value = true
        // The contact is saved first, and the accept call on inviteToken starts only after the
        // save completes. The work runs on the io scheduler and results are delivered on the main
        // thread, where LiveData values may be set directly.
        val disposable = HomesHelper.saveBusinessContact(dealerInfo)
            .andThen(HomesHelper.acceptInvite(inviteToken, dealerInfo))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // Loading is cleared on both paths, so the spinner never stays up after the
                    // chain ends.
                    baseLoadingLiveData.value = false
                    AnalyticsHelper.logHomeSuccess(
                        HomeOperation.ACCEPT_INVITE, HomeRole.DEALER.analyticsValue
                    )
                    acceptedLiveData.value = homeName
                },
                { err ->
                    BondLogger.logError(err)
                    baseLoadingLiveData.value = false
                    // The error text falls back to receive_invite_action_error. The localized text
                    // goes to the snackbar and the English text goes to analytics.
                    val message = BackendErrorMessages.message(app, err, R.string.receive_invite_action_error)
                    snackbarErrorLiveData.value = message.shown
                    AnalyticsHelper.logHomeError(HomeOperation.ACCEPT_INVITE, err, message.english)
                }
            )
        // Kept in compositeDisposable with the view model's other subscriptions.
        compositeDisposable.add(disposable)
    }
}
