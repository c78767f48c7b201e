/*
 * Keeps the home context for the invite-role screen, read from the launching intent, and runs
 * invite requests for it. setupWithIntent must be called first, because homeID, sharerIsDealer and
 * label start out empty or false and every later call uses them. Results reach the activity only
 * through LiveData: inviteResultLiveData for new invites, pendingShareLiveData for a reopened
 * pending owner transfer, and the base loading and snackbar fields for progress and errors.
 */
package io.brivenia.bondapp.modules.homes.invite.role

import android.app.Application
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.homes.invite.submitInvite
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.HomeOperation
import io.brivenia.bondapp.shared.helpers.BackendErrorMessages
import io.brivenia.bondapp.shared.helpers.HomesHelper
import io.brivenia.bondapp.shared.pokos.homes.InviteContext
import io.brivenia.bondapp.shared.pokos.homes.InviteResult
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlin.Pair
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.HomeMember
import brivenia.io.bondcommons.dataclasses.HomeRole

class InviteRoleViewModel(app: Application) : BaseViewModel(app) {

    val inviteResultLiveData: MutableLiveData<InviteResult> = MutableLiveData()
    /**
     * Starts false and is set in setupWithIntent from whether the home has an active dealer.
     */
    val dealerAssignedLiveData: MutableLiveData<Boolean> = MutableLiveData(false)

    // Delivers the fetched pending owner-transfer invite together with its QR payload, so the activity can
    // open the standard share screen for it.
    val pendingShareLiveData: MutableLiveData<Pair<HomeMember, InviteResult>> = MutableLiveData()

    private var homeID: String = ""
    private var sharerIsDealer: Boolean = false
    private var label: String = ""

    fun setupWithIntent(intent: Intent) {
        homeID = intent.getStringExtra("home_id") ?: ""
        sharerIsDealer = intent.getBooleanExtra("invite_sharer_is_dealer", false)
        label = intent.getStringExtra("invite_label") ?: ""
        dealerAssignedLiveData.value = HomesHelper.hasActiveDealer(homeID)
    }

    // A pending (unaccepted) owner transfer among the home's members, if any
    fun pendingOwnerTransfer(): HomeMember? =
        HomesHelper.home(homeID)?.members?.firstOrNull { it.role == HomeRole.OWNER && it.status == HomeMember.Status.PENDING }

    // Re-open an existing pending invite: load its share details so it can still be shared
    fun fetchInviteShare(invite: HomeMember) {
        // Set true before the request starts and cleared again in both the success and the error
        // callback.
        baseLoadingLiveData.value = true
        // The request runs on the io scheduler, and its callbacks run on the main thread, which
        // setting LiveData.value requires.
        compositeDisposable.add(
            HomesHelper.fetchInviteShare(homeID, invite.id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { result ->
                        baseLoadingLiveData.value = false
                        // A new Pair is made each time, so the activity's identity check counts it
                        // as new even when it holds the same invite.
                        pendingShareLiveData.value = Pair(invite, result)
                    },
                    { error ->
                        BondLogger.logError(error)
                        baseLoadingLiveData.value = false
                        // The shown text goes to the snackbar, and the english text goes to
                        // analytics.
                        val message = BackendErrorMessages.message(app, error, R.string.invite_share_load_error)
                        snackbarErrorLiveData.value = message.shown
                        AnalyticsHelper.logHomeError(HomeOperation.LOAD_INVITE, error, message.english)
                    }
                )
        )
    }

    // MEMBER/DEALER only — Make Owner is routed to the self-role screen by the activity instead.
    fun createInvite(role: HomeRole) {
        // A DEALER request is dropped silently while a dealer is assigned, and nothing is posted
        // to the activity.
        if (role == HomeRole.DEALER && dealerAssignedLiveData.value == true) return
        val context = InviteContext(
            label = label,
            role = role,
            sharerIsDealer = sharerIsDealer,
            dealerInfo = null
        )
        // The callback posts the result; the activity opens the share screen only if a role is
        // still selected.
        submitInvite(homeID = homeID, context = context) { result ->
            inviteResultLiveData.value = result
        }
    }
}
