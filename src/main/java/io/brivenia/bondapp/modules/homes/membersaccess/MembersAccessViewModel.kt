/*
 * Backs a screen that lists the people with access to one home, split into active members and
 * pending invites, and lets the user revoke access or load an invite's share data. setup must run
 * first: it stores the home ID that every fetch and revoke uses, and seeds the lists from the
 * cached home. onResume, refreshData and a successful revoke all call fetchMembers, whose result
 * is split and sorted by partition into the two LiveData lists. Each backend call runs on the io
 * scheduler, is observed on the main thread and is held in compositeDisposable. Failures go to
 * snackbarErrorLiveData and to analytics.
 */
package io.brivenia.bondapp.modules.homes.membersaccess

import android.app.Application
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.HomeOperation
import io.brivenia.bondapp.shared.extensions.analyticsValue
import io.brivenia.bondapp.shared.extensions.canRevoke
import io.brivenia.bondapp.shared.extensions.isMe
import io.brivenia.bondapp.shared.extensions.sortPriority
import io.brivenia.bondapp.shared.helpers.BackendErrorMessages
import io.brivenia.bondapp.shared.helpers.HomesHelper
import io.brivenia.bondapp.shared.pokos.homes.InviteResult
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlin.math.max
import kotlin.math.roundToInt
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.HomeMember
import brivenia.io.bondcommons.dataclasses.HomeRole
import brivenia.io.bondsdk.BondSDK

class MembersAccessViewModel(app: Application) : BaseViewModel(app) {

    val activeMembersLiveData = MutableLiveData<List<HomeMember>>(emptyList())
    val pendingMembersLiveData = MutableLiveData<List<HomeMember>>(emptyList())
    val isRefreshingLiveData = MutableLiveData<Boolean>()
    /** Emits a member together with the [InviteResult] fetched for it. */
    val inviteShareLiveData = MutableLiveData<Pair<HomeMember, InviteResult>>()

    /**
     * Empty until setup is called, so any fetch made before then queries with an empty ID.
     */
    private var homeID: String = ""

    fun getCurrentUserEmail(): String? = BondSDK.backend.userEmail

    /** True when the signed-in user is a dealer in this home. */
    fun getSharerIsDealer(): Boolean {
        val myEmail = getCurrentUserEmail()
        // Only the active list is checked, so a pending entry never counts, and the result is
        // false until members are loaded or seeded.
        return activeMembersLiveData.value.orEmpty()
            .any { it.isMe(myEmail) && it.role == HomeRole.DEALER }
    }

    /** True when the signed-in user is an Owner in this home. */
    fun getCanManageMembers(): Boolean {
        val myEmail = getCurrentUserEmail()
        val myMember = activeMembersLiveData.value.orEmpty().firstOrNull { it.isMe(myEmail) }
        // Fall back to the role stored on the cached home when the user's own
        // member entry or its role isn't available.
        val role = myMember?.role ?: HomesHelper.home(homeID)?.role
        // Returns false when neither the user's member entry nor the cached home supplies a role.
        return role == HomeRole.OWNER
    }

    /**
     * Call this before onResume so that the first fetchMembers uses this home's ID.
     */
    fun setup(homeID: String) {
        this.homeID = homeID
        // Seed the lists from the cached home's members, if it has any.
        HomesHelper.home(homeID)?.members?.takeIf { it.isNotEmpty() }?.let { partition(it) }
    }

    fun onResume() {
        fetchMembers()
    }

    /** Re-fetches the members of this home. */
    fun refreshData() {
        fetchMembers()
    }

    fun revoke(member: HomeMember) {
        // The operation is used only to label the analytics events: a pending member means
        // withdrawing an invite, and any other status means removing access.
        val op = if (member.status == HomeMember.Status.PENDING) HomeOperation.CANCEL_INVITE else HomeOperation.REVOKE_ACCESS
        baseLoadingLiveData.value = true
        compositeDisposable.add(
            HomesHelper.revokeAccess(homeID, member)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    baseLoadingLiveData.value = false
                    AnalyticsHelper.logHomeSuccess(op, member.role.analyticsValue, member.status.analyticsValue)
                    // Refetching makes the lists drop the revoked member. The refetch reports
                    // progress through isRefreshingLiveData, not baseLoadingLiveData.
                    fetchMembers()
                }, { error ->
                    BondLogger.logError(error)
                    baseLoadingLiveData.value = false
                    // The shown text goes to the snackbar and the english text goes to analytics.
                    val msg = BackendErrorMessages.message(app, error, R.string.members_revoke_error)
                    snackbarErrorLiveData.value = msg.shown
                    AnalyticsHelper.logHomeError(op, error, msg.english)
                })
        )
    }

    /** True when the signed-in user can manage members and this member can be revoked. */
    fun canRevoke(member: HomeMember): Boolean = getCanManageMembers() && member.canRevoke(getCurrentUserEmail())

    /** Remaining validity of a pending invite as a short label (e.g. "40 min",
     *  "6h", "12d"), or null when the invite has no expiry. */
    fun expiresInText(member: HomeMember): String? {
        val expiresAt = member.expiresAt ?: return null
        // Worked examples: 90 s left gives 1.5 min, which rounds to "2 min". 10 s left rounds to
        // 0, and max lifts it to "1 min". 3,590,000 ms left is just under an hour, so it shows "60
        // min" rather than "1h".
        val remainingMs = expiresAt - System.currentTimeMillis()
        if (remainingMs <= 0) return app.getString(R.string.expired)
        val amount = if (remainingMs < 60 * 60_000L) {
            "${max(1, (remainingMs / 60_000.0).roundToInt())} min"
        } else {
            // At 47.4 h, hours is 47 and the label is "47h". At 47.6 h, hours rounds to 48,
            // reaching the day branch, and 48 / 24 gives "2d".
            val hours = (remainingMs / 3_600_000.0).roundToInt()
            if (hours >= 48) "${(hours / 24.0).roundToInt()}d" else "${hours}h"
        }
        return app.getString(R.string.members_expires_in, amount)
    }

    /** Fetches the invite/share payload for a member, then posts it
     *  to [inviteShareLiveData]. */
    fun fetchInviteShare(member: HomeMember) {
        baseLoadingLiveData.value = true
        compositeDisposable.add(
            HomesHelper.fetchInviteShare(homeID, member.id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    baseLoadingLiveData.value = false
                    // The member is paired with the result so that the observer knows whose invite
                    // the payload belongs to.
                    inviteShareLiveData.value = Pair(member, result)
                }, { error ->
                    BondLogger.logError(error)
                    baseLoadingLiveData.value = false
                    val msg = BackendErrorMessages.message(app, error, R.string.invite_share_load_error)
                    snackbarErrorLiveData.value = msg.shown
                    AnalyticsHelper.logHomeError(HomeOperation.LOAD_INVITE, error, msg.english)
                })
        )
    }

    private fun fetchMembers() {
        BondLogger.logDebug("MembersAccess: fetchMembers homeID=$homeID")
        // This flag is separate from baseLoadingLiveData, so the list refresh indicator and the
        // blocking loader never share state.
        isRefreshingLiveData.value = true
        compositeDisposable.add(
            HomesHelper.fetchHomeMembers(homeID)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ members ->
                    BondLogger.logDebug("MembersAccess: fetched ${members.size} members")
                    isRefreshingLiveData.value = false
                    partition(members)
                }, { error ->
                    BondLogger.logError(error)
                    isRefreshingLiveData.value = false
                    // Lost access gets a fixed message. Every other error gets a message derived
                    // from the error, falling back to the generic load error string.
                    val msg = when {
                        // Access to this home has been lost.
                        HomesHelper.isAccessLost(error) -> BackendErrorMessages.designed(app, R.string.members_access_lost_error)
                        else -> BackendErrorMessages.message(app, error, R.string.members_load_error)
                    }
                    snackbarErrorLiveData.value = msg.shown
                    AnalyticsHelper.logHomeError(HomeOperation.LOAD_MEMBERS, error, msg.english)
                })
        )
    }

    /**
     * Active members are every non-pending status, with the current user first (false sorts before
     * true), then ascending role.sortPriority. Pending invites are sorted soonest-expiring first,
     * and invites without expiry go last through Long.MAX_VALUE. Both sorts are stable, so ties
     * keep the backend's order.
     */
    private fun partition(members: List<HomeMember>) {
        val myEmail = getCurrentUserEmail()
        activeMembersLiveData.value = members
            .filter { it.status != HomeMember.Status.PENDING }
            .sortedWith(compareBy({ !it.isMe(myEmail) }, { it.role.sortPriority }))
        pendingMembersLiveData.value = members
            .filter { it.status == HomeMember.Status.PENDING }
            .sortedBy { it.expiresAt ?: Long.MAX_VALUE }
    }
}
