package io.brivenia.bondapp.shared.exceptions

import android.content.Context

import io.brivenia.bondapp.R
import io.brivenia.bondapp.shared.helpers.englishString

// Failure modes for Homes operations. Distinguishing them by type lets
// callers branch on the error (e.g. show "no active home" UI vs the
// generic error path).
sealed class HomesError(message: String) : Exception(message) {
    /**
     * Singleton cases have fixed text; the class cases carry data and are matched with `is` below.
     */
    object NoActiveHome : HomesError("No active home selected.")

    // The SDK doesn't yet expose this method.
    class SdkMethodNotAvailable(method: String) : HomesError(
        message = "android-sdk does not yet expose $method.",
    )

    // The account has no homes.
    object AccountHasNoHomes : HomesError(
        message = "Account has no homes. The backend should auto-create " +
            "'My Home' on the first /account call.",
    )

    // The invite is no longer valid; `reason` is the backend's text.
    class InviteNoLongerValid(val reason: String) : HomesError(reason)

    // The invite token doesn't match any known invite.
    object InviteNotFound : HomesError(
        message = "This invitation is no longer available.",
    )

    // The invite existed but has expired.
    object InviteExpired : HomesError(
        message = "This invitation has expired.",
    )

    // The user is already a member of this home.
    object AlreadyHomeMember : HomesError(
        message = "You're already a member of this home.",
    )

    // The user is trying to accept an ownership transfer they started.
    object CannotAcceptOwnTransfer : HomesError(
        message = "You can't accept an ownership transfer you started.",
    )

    // Backend returned a `detail` string not recognised above.
    class UnmappedBackendDetail(val detail: String) : HomesError(detail)

    // The raw backend `detail` text when there is one (i.e. a non-empty
    // `InviteNoLongerValid` reason or `UnmappedBackendDetail`), else null.
    val backendDetail: String?
        get() = when (this) {
            is InviteNoLongerValid -> reason.ifEmpty { null }
            is UnmappedBackendDetail -> detail.ifEmpty { null }
            else -> null
        }

    // The localised UI string for this error, or null when there isn't one
    // and the caller should fall back to the raw [message].
    private val messageRes: Int?
        get() = when (this) {
            // This `when` has no else branch, so a new subclass will not compile until it is
            // mapped here. InviteNoLongerValid shares the not-found string, so its backend reason
            // reaches callers only through backendDetail.
            NoActiveHome -> R.string.homes_error_no_active_home
            InviteNotFound -> R.string.homes_error_invite_not_found
            InviteExpired -> R.string.homes_error_invite_expired
            AlreadyHomeMember -> R.string.homes_error_already_home_member
            CannotAcceptOwnTransfer -> R.string.homes_error_cannot_accept_own_transfer
            is InviteNoLongerValid -> R.string.homes_error_invite_not_found
            is UnmappedBackendDetail -> null
            // These have no string resource, so displayMessage and analyticsMessage fall back to
            // the exception message text itself.
            AccountHasNoHomes, is SdkMethodNotAvailable -> null
        }

    // Localised string surfaced to the UI. Cases that have a string
    // resource use it; the rest fall through to the raw exception message.
    fun displayMessage(context: Context): String =
        messageRes?.let { context.getString(it) } ?: message ?: toString()

    // Same as [displayMessage] but resolves the resource in English.
    fun analyticsMessage(context: Context): String =
        messageRes?.let { context.englishString(it) } ?: message ?: toString()
}
