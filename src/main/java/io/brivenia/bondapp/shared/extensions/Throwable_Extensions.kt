package io.brivenia.bondapp.shared.extensions

import brivenia.io.bondcommons.enums.BondTwoWayStatus
import brivenia.io.bondcommons.extensions.bondErrors

/**
 * Returns true if any of this throwable's bond errors reports status code 404,
 * meaning the requested endpoint is not present. Other failures are not
 * treated as an absent endpoint.
 */
fun Throwable.isBondEndpointAbsent(): Boolean =
    this.bondErrors.any { it.statusCode == 404 }

/**
 * Returns true if any of this throwable's bond errors is the error of one of
 * the [BondTwoWayStatus] entries.
 */
fun Throwable.isTwoWayError(): Boolean =
    this.bondErrors.any { error -> BondTwoWayStatus.entries.any { it.error == error } }
