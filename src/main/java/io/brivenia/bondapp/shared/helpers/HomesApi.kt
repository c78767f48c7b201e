/*
 * Implements HomesApiContract by forwarding home, member and invite calls to the SDK backend,
 * business contacts to its local database and owner codes to its device communication layer.
 * Invite creation and lookup turn the raw response into an InviteResult, with a share link built
 * from the token and an expiry converted to milliseconds. Previewing and accepting an invite pass
 * backend rejections through mapInviteError so callers get HomesError cases. The other methods
 * return the SDK results as they are, except that updateHome and setOwnerCode drop the emitted
 * value.
 */
package io.brivenia.bondapp.shared.helpers

import com.google.gson.JsonObject
import io.brivenia.bondapp.shared.pokos.homes.InviteContext
import io.brivenia.bondapp.shared.pokos.homes.InviteResult
import io.reactivex.Completable
import io.reactivex.Single
import brivenia.io.bondcommons.dataclasses.AcceptResult
import brivenia.io.bondcommons.dataclasses.DealerInfo
import brivenia.io.bondcommons.dataclasses.Home
import brivenia.io.bondcommons.dataclasses.ReceivedInvite
import brivenia.io.bondcommons.extensions.asLongOrNull
import brivenia.io.bondcommons.extensions.asStringOrNull
import brivenia.io.bondsdk.BondSDK
import io.brivenia.bondapp.shared.exceptions.HomesError
import io.brivenia.bondapp.shared.pokos.homes.OwnerSelfRole
import brivenia.io.bondcommons.dataclasses.RoleAfterTransfer
import brivenia.io.bondcommons.exceptions.BondResponseException

internal class HomesApi : HomesApiContract {
    override fun fetchHomes(): Single<List<Home>> {
        return BondSDK.backend.fetchHomes()
    }

    override fun fetchHome(homeID: String): Single<Home> {
        return BondSDK.backend.fetchHome(homeID)
    }

    override fun createHome(name: String, address: String?, googlePlacesData: JsonObject?): Single<Home> {
        return BondSDK.backend.createHome(name, address, googlePlacesData)
    }

    override fun updateHome(homeID: String, name: String?, address: String?, googlePlacesData: JsonObject?): Completable {
        // ignoreElement discards the updated home, so callers learn only whether the update
        // completed or failed.
        return BondSDK.backend.updateHome(homeID, name, address, googlePlacesData).ignoreElement()
    }

    override fun deleteHome(homeID: String): Completable {
        return BondSDK.backend.deleteHome(homeID)
    }

    override fun removeMember(homeID: String, userID: String): Completable {
        return BondSDK.backend.removeHomeMember(homeID, userID)
    }

    override fun cancelInvite(homeID: String, inviteID: String): Completable {
        return BondSDK.backend.cancelHomeInvite(homeID, inviteID)
    }

    override fun createInvite(homeID: String, context: InviteContext): Single<InviteResult> {
        return BondSDK.backend
                .createHomeInvite(homeID, context.role, context.label,
                        context.selfRole?.toRoleAfterTransfer(), context.dealerInfo?.toBusinessContactInformation())
                .map { response ->
                    val token = response["token"]?.asStringOrNull().orEmpty()
                    // The link is built even when the response has no token, which gives a link
                    // with an empty token; fetchInviteShare returns an empty link in that case
                    // instead.
                    val url = "https://invite.example/i/$token"
                    val expiresAtSeconds = response["expires_at"]?.asLongOrNull()
                    // expires_at is in seconds, so 1700000000 becomes 1700000000000 ms; when there
                    // is no field or asLongOrNull yields null, expiresAt is 0.
                    val expiresAtMillis = if (expiresAtSeconds != null) expiresAtSeconds * 1000 else 0L
                    InviteResult(
                            token = token,
                            shareUrl = url,
                            qrPayload = url,
                            expiresAt = expiresAtMillis,
                            inviteID = response["id"]?.asStringOrNull()
                    )
                }
    }

    override fun fetchInviteShare(homeID: String, inviteID: String): Single<InviteResult> {
        return BondSDK.backend
                .fetchHomeInvite(homeID, inviteID)
                .map { response ->
                    val token = response["token"]?.asStringOrNull().orEmpty()
                    val url = if (token.isEmpty()) "" else "https://invite.example/i/$token"
                    val expiresAtSeconds = response["expires_at"]?.asLongOrNull()
                    val expiresAtMillis = if (expiresAtSeconds != null) expiresAtSeconds * 1000 else 0L
                    InviteResult(
                            token = token,
                            shareUrl = url,
                            qrPayload = url,
                            expiresAt = expiresAtMillis,
                            inviteID = inviteID
                    )
                }
    }

    override fun fetchReceivedInvite(token: String): Single<ReceivedInvite> {
        // Only this call and acceptInvite translate errors with mapInviteError; declineInvite and
        // the other methods pass backend errors through unchanged.
        return BondSDK.backend.previewInvite(token).onErrorResumeNext { Single.error(mapInviteError(it)) }
    }

    override fun acceptInvite(token: String, businessContact: DealerInfo?): Single<AcceptResult> {
        return BondSDK.backend.acceptInvite(token, businessContact).onErrorResumeNext { Single.error(mapInviteError(it)) }
    }

    override fun getStoredBusinessContact(): DealerInfo? {
        return BondSDK.database.getBusinessContact()
    }

    override fun saveBusinessContact(contact: DealerInfo): Completable {
        return BondSDK.database.saveBusinessContact(contact)
    }

    override fun clearStoredBusinessContact(): Completable {
        return BondSDK.database.deleteBusinessContact()
    }

    override fun declineInvite(token: String): Completable {
        return BondSDK.backend.declineInvite(token)
    }

    override fun setOwnerCode(bondID: String, ownerCode: String?): Completable {
        // This goes through the device communication layer rather than the backend, and a null
        // ownerCode is passed on as it is.
        return BondSDK.communication.setOwnerCode(bondID, ownerCode).ignoreElement()
    }
}

// Maps invite-related backend rejections (404, and 400/409/410 by their reason text)
// onto HomesError. Every other error is returned unchanged.
fun mapInviteError(error: Throwable): Throwable {
    if (error is BondResponseException) {
        if (error.statusCode == 404) {
            // Any 404 becomes InviteNotFound, whatever its reason text.
            return HomesError.InviteNotFound
        }
        if (error.statusCode in listOf(400, 409, 410)) {
            // The reason must match exactly. An unknown reason with these codes becomes
            // UnmappedBackendDetail carrying that reason, and an empty reason becomes
            // InviteNoLongerValid with empty text.
            return when (error.reason) {
                "You are already a member of this home." -> HomesError.AlreadyHomeMember
                "Invite has expired." -> HomesError.InviteExpired
                "Invite is no longer acceptable." ->
                    HomesError.InviteNoLongerValid(error.reason)
                "" -> HomesError.InviteNoLongerValid("")
                else -> HomesError.UnmappedBackendDetail(error.reason)
            }
        }
    }
    // Other status codes, and errors that are not BondResponseException, reach this line
    // unchanged.
    return error
}

// Maps the owner's own role ([OwnerSelfRole]) onto the matching [RoleAfterTransfer].
internal fun OwnerSelfRole.toRoleAfterTransfer(): RoleAfterTransfer = when (this) {
    // The when has no else branch, so adding an OwnerSelfRole constant fails compilation until it
    // is mapped here.
    OwnerSelfRole.MEMBER -> RoleAfterTransfer.MEMBER
    OwnerSelfRole.DEALER -> RoleAfterTransfer.DEALER
    OwnerSelfRole.NONE -> RoleAfterTransfer.NONE
}
