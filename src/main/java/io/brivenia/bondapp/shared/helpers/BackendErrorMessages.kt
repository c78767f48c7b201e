package io.brivenia.bondapp.shared.helpers

import android.content.Context
import androidx.annotation.StringRes
import io.brivenia.bondapp.R
import io.brivenia.bondapp.shared.exceptions.HomesError
import io.brivenia.bondapp.shared.extensions.backendDetailOrNull
import io.brivenia.bondapp.shared.extensions.backendStatusCode

/**
 * Turns an error into a shown message plus the English string that goes to analytics.
 *
 * Order of precedence, most-specific first:
 *  1. A typed [HomesError], which already carries both strings.
 *  2. A designed (translated) string keyed off the backend detail.
 *  3. The backend's own English detail, shown as-is, when it is a short client error
 *     (see [presentable]).
 *  4. The caller-supplied fallback.
 *
 * Other backend details (5xx, 404, overly long or missing ones) are never presented; they fall back.
 */
object BackendErrorMessages {

    /**
     * A backend detail is presentable only if it's a client error (4xx, excluding 404) and short
     * enough to read. Keeps server errors from ever reaching the UI.
     */
    fun presentable(error: Throwable?): String? {
        if (error == null) return null
        val code = error.backendStatusCode ?: return null
        // Only client errors may surface their detail. 404 is excluded with the server errors, and
        // so is an error without a status code.
        if (code !in 400..499 || code == 404) return null
        val detail = error.backendDetailOrNull ?: return null
        // The limit is inclusive: a 200-character detail is shown and a 201-character one falls
        // back.
        return detail.takeIf { it.length <= MAX_PRESENTABLE_LENGTH }
    }

    data class Message(val shown: String, val english: String)

    private const val MAX_PRESENTABLE_LENGTH = 200

    /**
     * Fixed backend details the app shows as a designed (translated) string rather than verbatim:
     * the dealer membership conflict and the common delete/leave home errors.
     * Keyed on the exact English detail.
     */
    private val designedCopy = mapOf(
        "Home already have a Dealer membership" to R.string.homes_error_dealer_already_assigned,
        "Home still has bonds." to R.string.homes_error_home_has_devices,
        "Cannot delete your only home." to R.string.homes_error_only_home,
        "The owner cannot leave the home; transfer ownership or delete the home instead." to
            R.string.homes_error_owner_cannot_leave,
    )

    /**
     * A designed message: the localized string to show, plus its English rendering for analytics.
     */
    fun designed(context: Context, key: Int): Message =
        Message(context.getString(key), context.englishString(key))

    /** The designed-copy resource for a backend [detail], or null when it isn't a designed case. */
    fun designedCopyFor(detail: String?): Int? = detail?.let { designedCopy[it] }

    /**
     * Resolve [error] to a message. Prefers, in order:
     *  1. a [HomesError]'s own mapped strings,
     *  2. a [designedCopy] entry for the exact backend detail,
     *  3. the backend detail when it's a short client error (see [presentable]),
     *  4. [fallback].
     */
    fun message(context: Context, error: Throwable?, @StringRes fallback: Int): Message {
        // This check runs first, so a HomesError always uses its own strings, even when its
        // backend detail also matches a designed-copy key.
        if (error is HomesError) {
            return Message(error.displayMessage(context), error.analyticsMessage(context))
        }
        // The key must match exactly. A detail that differs in case, spacing or trailing period
        // misses the map and drops to the next rule.
        designedCopyFor(error?.backendDetailOrNull)?.let { return designed(context, it) }
        val backend = presentable(error)
        // The backend detail is already English, so the same string serves as both the shown text
        // and the analytics text.
        if (backend != null) return Message(backend, backend)
        // The fallback also goes through designed, so analytics gets its English rendering, not
        // the localized one.
        return designed(context, fallback)
    }
}
