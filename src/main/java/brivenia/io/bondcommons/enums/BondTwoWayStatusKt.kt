/*
 * Finds the status whose error equals this throwable under BondResponseException equality; other
 * throwables or no match give null.
 */
@file:JvmName("BondTwoWayStatusKt")

package brivenia.io.bondcommons.enums

import brivenia.io.bondcommons.exceptions.BondResponseException

val Throwable.asTwoWayError: BondTwoWayStatus?
    get() {
        return (this as? BondResponseException ?: return null).let {
            BondTwoWayStatus.values().find {
                it.error == this
            }
        }
    }
