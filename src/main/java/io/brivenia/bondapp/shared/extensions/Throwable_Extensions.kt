package io.brivenia.bondapp.shared.extensions

import brivenia.io.bondcommons.enums.BondTwoWayStatus
import brivenia.io.bondcommons.extensions.getBondErrors

/**
 * Returns true if any of this throwable's bond errors reports status code 404,
 * meaning the requested endpoint is not present. Other failures are not
 * treated as an absent endpoint.
 */
fun Throwable.isBondEndpointAbsent(): Boolean =
    this.getBondErrors().any { it.statusCode == 404 }

/**
 * Returns true if any of this throwable's bond errors is the error of one of
 * the [BondTwoWayStatus] entries.
 */
fun Throwable.isTwoWayError(): Boolean =
    this.getBondErrors().any { error -> BondTwoWayStatus.entries.any { it.error == error } }
