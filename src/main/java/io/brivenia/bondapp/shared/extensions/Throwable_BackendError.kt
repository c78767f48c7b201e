package io.brivenia.bondapp.shared.extensions

import brivenia.io.bondcommons.exceptions.BondResponseException
import brivenia.io.bondcommons.extensions.bondErrors

/**
 * Collects this throwable's backend exceptions (the throwable itself if it is a
 * backend exception, plus its bond errors).
 */
private fun Throwable.getBackendErrors(): List<BondResponseException> =
    listOfNotNull(this as? BondResponseException) + this.bondErrors

/**
 * Returns the first status code reported by one of this throwable's backend
 * errors, or null if none exists.
 */
val Throwable.backendStatusCode: Int?
    get() =
    this.getBackendErrors().firstNotNullOfOrNull { it.statusCode }

/**
 * Returns the trimmed detail text of the first backend error of this throwable
 * that provides one, or null if none exists or it is blank.
 */
val Throwable.backendDetailOrNull: String?
    get() =
    this.getBackendErrors()
        .firstNotNullOfOrNull { it.backendDetail }
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
