package io.brivenia.bondapp.modules.homes.invite.share

import android.app.Application

import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.HomeOperation
import io.brivenia.bondapp.shared.extensions.analyticsValue
import io.brivenia.bondapp.shared.helpers.BackendErrorMessages
import io.brivenia.bondapp.shared.helpers.HomesHelper
import io.brivenia.bondapp.shared.pokos.homes.InviteContext
import io.brivenia.bondapp.shared.pokos.homes.InviteResult
import io.brivenia.bondapp.shared.pokos.homes.OwnerSelfRole
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlin.math.roundToInt

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.HomeMember
import brivenia.io.bondcommons.dataclasses.RoleAfterTransfer

/**
 * Actions on a single outstanding invitation. Revoke cancels it server-side; on failure a
 * snackbar shows the error. Regenerate cancels the old invite and creates a new one with the
 * same context, then hands back the regenerated result so the screen can re-render the card.
 */
class InviteShareViewModel(app: Application) : BaseViewModel(app) {

    val revokedLiveData = MutableLiveData<Boolean>()

    /** The fresh invite to share after regenerate — [invite] is the card's new row. */
    data class Regenerated(val result: InviteResult, val invite: HomeMember)

    val regeneratedLiveData = MutableLiveData<Regenerated>()

    fun revoke(homeID: String, invite: HomeMember) {
        baseLoadingLiveData.value = true

        HomesHelper.cancelInvite(homeID, invite.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // Both branches clear the loading flag set before subscribing.
                    baseLoadingLiveData.value = false
                    revokedLiveData.value = true
                    AnalyticsHelper.logHomeSuccess(
                        HomeOperation.CANCEL_INVITE,
                        invite.role.analyticsValue,
                        invite.status.analyticsValue,
                    )
                },
                {
                    BondLogger.logError(it)
                    baseLoadingLiveData.value = false
                    val msg = BackendErrorMessages.message(
                        app, it, R.string.members_revoke_error,
                    )
                    // The user sees the localized text, while analytics always gets the English
                    // text so reports group alike.
                    snackbarErrorLiveData.value = msg.shown
                    AnalyticsHelper.logHomeError(
                        HomeOperation.CANCEL_INVITE, it, msg.english,
                    )
                },
            )
            .let(compositeDisposable::add)
    }

    /**
     * Cancel the old invite, then mint a replacement with the same context.
     */
    fun regenerate(homeID: String, invite: HomeMember) {
        baseLoadingLiveData.value = true

        // The name falls back to the email, then to an empty string.
        val context = InviteContext(
            label = invite.name ?: invite.email.orEmpty(),
            role = invite.role,
            sharerIsDealer = false,
            dealerInfo = invite.businessContact,
            selfRole = invite.roleAfterTransfer?.toOwnerSelfRole(),
        )

        // Single.defer delays building the create call until the cancel completes. If the cancel
        // fails, no new invite is requested and the error branch runs instead.
        HomesHelper.cancelInvite(homeID, invite.id)
            .andThen(Single.defer { HomesHelper.createInvite(homeID, context) })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result ->
                    baseLoadingLiveData.value = false
                    regeneratedLiveData.value = Regenerated(
                        result,
                        // Re-render the card as a fresh pending invite with the new id,
                        // creation time and expiry.
                        invite.copy(
                            id = result.inviteID ?: invite.id,
                            status = HomeMember.Status.PENDING,
                            joinedAt = System.currentTimeMillis(),
                            expiresAt = result.expiresAt?.takeIf { it > 0 },
                        ),
                    )
                    AnalyticsHelper.logHomeSuccess(
                        HomeOperation.REGENERATE_INVITE, invite.role.analyticsValue,
                    )
                },
                {
                    BondLogger.logError(it)
                    baseLoadingLiveData.value = false
                    val msg = BackendErrorMessages.message(
                        app, it, R.string.invite_share_regenerate_error,
                    )
                    snackbarErrorLiveData.value = msg.shown
                    AnalyticsHelper.logHomeError(
                        HomeOperation.REGENERATE_INVITE, it, msg.english,
                    )
                },
            )
            .let(compositeDisposable::add)
    }

    /** True once the invite's wall-clock expiry has passed. */
    fun isExpired(expiresAtMillis: Long): Boolean =
        expiresAtMillis > 0L && expiresAtMillis <= System.currentTimeMillis()

    /**
     * The expiry label (or an already-expired message), or null for a non-expiring invite.
     * Shows minutes under an hour, rounds to the nearest whole hour below 48 hours and
     * switches to days from there.
     */
    fun expiryText(expiresAtMillis: Long): String? {
        // Zero or negative means the invite never expires.
        if (expiresAtMillis <= 0L) return null
        val remainingMs = expiresAtMillis - System.currentTimeMillis()
        // An expiry that has already passed gets the expired message rather than a negative count.
        if (remainingMs <= 0L) return app.getString(R.string.invite_share_invitation_expired)

        val remaining = when {
            remainingMs < 60 * 60 * 1000L -> {
                // Rounds to the nearest minute with a floor of 1, so 20 s shows "1 minute". For
                // example, 89,999 ms gives 1 and 90,000 ms gives 2.
                val minutes = (remainingMs / 60_000.0).roundToInt().coerceAtLeast(1)
                app.getString(
                    if (minutes == 1) R.string.invite_share_minute else R.string.invite_share_minutes,
                    minutes,
                )
            }
            else -> {
                val hours = (remainingMs / 3_600_000.0).roundToInt()
                // Because hours are rounded first, 47 h 30 m becomes 48 and shows as 2 days. Days
                // round half up, so 60 h gives 3.
                if (hours >= 48) {
                    val days = (hours / 24.0).roundToInt()
                    app.getString(R.string.invite_share_days, days)
                } else {
                    app.getString(R.string.invite_share_hours, hours)
                }
            }
        }
        return app.getString(R.string.invite_share_expiry, remaining)
    }
}

/**
 * The exhaustive when makes a new RoleAfterTransfer value fail to compile until it is mapped.
 */
private fun RoleAfterTransfer.toOwnerSelfRole(): OwnerSelfRole = when (this) {
    RoleAfterTransfer.MEMBER -> OwnerSelfRole.MEMBER
    RoleAfterTransfer.DEALER -> OwnerSelfRole.DEALER
    RoleAfterTransfer.NONE -> OwnerSelfRole.NONE
}
