package io.brivenia.bondapp.shared.extensions

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import brivenia.io.bondcommons.dataclasses.IntegrationState

/**
 * Returns the date at which the platform on a specific home was created.
 *
 * When no creation date is set, nothing is returned.
 */
val IntegrationState.createdDate: Date?
    get() {
        return created?.let {
            // SimpleDateFormat reads the six S digits as a millisecond count, so 999999 shifts the
            // time by about 16 minutes. Text not matching the pattern throws ParseException.
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ", Locale.US).apply {
                timeZone = TimeZone.getDefault()
            }.parse(it)
        }
    }

/**
 * Returns the date at which the platform on a specific home logedin the last time.
 *
 * When no last login is set, nothing is returned.
 */
val IntegrationState.lastLoginDate: Date?
    get() {
        return lastLogin?.let {
            // This uses the same pattern and parsing behaviour as createdDate.
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ", Locale.US).apply {
                timeZone = TimeZone.getDefault()
            }.parse(it)
        }
    }
