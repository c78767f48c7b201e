/*
 * Derives display data for a user integration: its type and icon and, for Google integrations
 * only, the state of its token refresh. The refresh date is the later of the integration state's
 * creation and last login dates. From that date, a one-year window, a fixed cutoff date and a
 * 14-day notice period give refreshTokenState and daysToExpire. The dashboard warning, the
 * how-to-fix button and the state label all read refreshTokenState, so changing its rules changes
 * all three. fromTechnology builds a display-only integration that has no state.
 */
package io.brivenia.bondapp.shared.extensions

import android.content.Context

import io.brivenia.bondapp.R
import io.brivenia.bondapp.shared.enums.IntegrationRefreshTokenState
import io.brivenia.bondapp.shared.enums.IntegrationType
import io.brivenia.bondcommons.pokos.SupportedDeviceTransmitter

import java.util.Date
import java.util.concurrent.TimeUnit

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.UserIntegration
import brivenia.io.bondcommons.exceptions.LoggerFakeException

import org.joda.time.DateTime
import org.joda.time.Interval

/**
 * Null when id is null; otherwise the lookup is left to IntegrationType.from.
 */
val UserIntegration.type: IntegrationType?
    get() = this.id?.run { IntegrationType.from(this) }

/**
 * Only the three types listed have a drawable; any other type, or a null type, gives no image.
 */
val UserIntegration.image: Int?
    get() = when (type) {
        IntegrationType.ALEXA -> R.drawable.ic_alexa
        IntegrationType.GOOGLE -> R.drawable.ic_google_home
        IntegrationType.SMARTTHINGS -> R.drawable.ic_smartthings
        else -> null
    }

val UserIntegration.refreshTokenState: IntegrationRefreshTokenState
get() {

    // An integration with no state, or an inactive one, is DISABLED before any date is checked.
    integrationState?.takeIf { it.active } ?: return IntegrationRefreshTokenState.DISABLED

    // Only Google tokens expire, so every other active integration is valid.
    if (type != IntegrationType.GOOGLE) {
        return IntegrationRefreshTokenState.IS_VALID
    }

    // A refresh after the fixed cutoff date never expires.
    if (lastTokenRefreshDate?.after(expirationFixedDate) == true) {
        return IntegrationRefreshTokenState.IS_VALID
    }

    // The elvis binds tighter than the comparison, so a missing refresh date becomes
    // Long.MAX_VALUE and never counts as expired. Expired means the refresh time plus one year is
    // already in the past.
    if (lastTokenRefreshDate?.time?.plus(MILISSECONDS_IN_YEAR) ?: Long.MAX_VALUE < Date().time) {
        return IntegrationRefreshTokenState.IS_EXPIRED
    }

    // Soon means the year ends within the next 14 days. A missing date also fails this test and
    // falls through to WILL_EXPIRE_EVENTUALLY.
    if (lastTokenRefreshDate?.time?.plus(MILISSECONDS_IN_YEAR) ?: Long.MAX_VALUE < Date().time + TimeUnit.MILLISECONDS.convert(ADVANCE_NOTICE_DAYS, TimeUnit.DAYS)) {
        return IntegrationRefreshTokenState.WILL_EXPIRE_SOON
    }

    return IntegrationRefreshTokenState.WILL_EXPIRE_EVENTUALLY
}

val UserIntegration.daysToExpire: Int?
get() {
    if (type != IntegrationType.GOOGLE || integrationState?.active != true) {
        return null
    }

    // Tokens refreshed after the fixed expiration date don't expire.
    if (lastTokenRefreshDate?.after(expirationFixedDate) == true) {
        return null
    }

    // Counts whole days from the start of today to the start of the refresh day plus one year. For
    // example, if that end falls ten days after today's start, the result is 10. Gives null when
    // there is no refresh date.
    return lastTokenRefreshDate?.let {
        val now = Date();
        val expire = Date(it.startOfDay.time + MILISSECONDS_IN_YEAR)
        Interval(now.startOfDay.time, expire.time).toDuration().standardDays.toInt()
    }
}

/**
 * A UserIntegration should only show the warning box on the dashboard if it is in an
 * expired / About to expire state.
 */
val UserIntegration.shouldShowDashboardWarning: Boolean
    get() {
        if (integrationState?.active != true) {
            return false
        }
        return when(refreshTokenState) {
            IntegrationRefreshTokenState.IS_EXPIRED,
            IntegrationRefreshTokenState.WILL_EXPIRE_SOON-> true
            else -> false
        }
    }

/**
 * A UserIntegration should show the "How to fix"/"How to enable"/"Details" button based on
 * the current state.
 *
 * @return true based on the state, otherwise false
 */
val UserIntegration.shouldShowHowToFix: Boolean
    get() {
        if (integrationState?.active != true) {
            return false
        }
        // Any state other than IS_VALID and DISABLED shows the button.
        return when(refreshTokenState) {
            IntegrationRefreshTokenState.IS_EXPIRED,
            IntegrationRefreshTokenState.WILL_EXPIRE_SOON,
            IntegrationRefreshTokenState.WILL_EXPIRE_EVENTUALLY-> true
            else -> false
        }
    }

val UserIntegration.articleId: Long?
    get() {
        return if (type == IntegrationType.GOOGLE) {
            GOOGLE_EXPIRATION_ARTICLE
        } else {
            null
        }
    }
/**
 * Null when createdDate is null, even if a last login date exists. When both dates are equal,
 * createdDate is returned.
 */
private val UserIntegration.lastTokenRefreshDate: Date?
    get() = integrationState?.createdDate?.let {
        val lastLoginDate = integrationState?.lastLoginDate
        if (lastLoginDate?.after(it) == true) {
            return lastLoginDate
        } else {
            return it
        }
    }

fun UserIntegration.getStateLabel(context: Context): String {
    return when (refreshTokenState) {
        IntegrationRefreshTokenState.IS_EXPIRED -> context.getString(R.string.expired)
        IntegrationRefreshTokenState.WILL_EXPIRE_SOON,
        IntegrationRefreshTokenState.WILL_EXPIRE_EVENTUALLY -> {
            // A known day count returns the plural label straight from the function. When
            // daysToExpire is null, the error is logged with the current file and line, and the
            // generic label is returned.
            daysToExpire?.let {
                context.resources.getQuantityString(R.plurals.will_expire_in_x_days, it, it)
            }?.let {
                return it
            } ?: run {
                val message = "Could not calculate how many days for refresh token to expire."
                // Frame 0 of a new Throwable is this method, which gives the log its location.
                val element = Throwable().stackTrace[0]
                BondLogger.reportError(message, LoggerFakeException(message), "${element.fileName}:${element.lineNumber}")
                return context.getString(R.string.will_expire)
            }
        }
        IntegrationRefreshTokenState.IS_VALID -> context.getString(R.string.enabled)
        else -> context.getString(R.string.disabled)
    }
}

/**
 * Compatibility builder for a [UserIntegration] based on a given [SupportedDeviceTransmitter]. This is used to
 * generate a resource that can be used by the ui layer for display purposes.
 */
fun UserIntegration.Companion.fromTechnology(technology: SupportedDeviceTransmitter) : UserIntegration? {
    // Null unless the technology has a managed URL and a name, and managed is true. The null
    // integrationState makes refreshTokenState DISABLED.
    return technology.managedURL?.let { managedURL ->
        technology.name?.takeIf { technology.managed }?.let { name ->
            UserIntegration(
                id = technology.trasmitterId,
                name = name,
                description = technology.description,
                imageUrl = managedURL,
                integrationState = null
            )
        }
    }
}

private const val GOOGLE_EXPIRATION_ARTICLE = 360048432572
private const val ADVANCE_NOTICE_DAYS: Long = 14
private const val MILISSECONDS_IN_YEAR: Long = 31540000000
/**
 * Built with Joda at midnight in the default time zone, so the exact cutoff instant depends on the
 * device's zone.
 */
private val expirationFixedDate = DateTime(2020, 8, 27, 0, 0, 0, 0).toDate()
