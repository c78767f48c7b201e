/*
 * Callbacks for a dealer card's extra options. None has a default body, so implementers must
 * supply all three.
 */
package io.brivenia.bondapp.shared.listeners

import brivenia.io.bondcommons.dataclasses.BusinessCard

interface DealerMoreOptionsListener {
    fun shareDealersContact(businessCard: BusinessCard)
    fun deleteDealersCard(businessCard: BusinessCard)
    fun seeDealersQrCode(businessCard: BusinessCard)
}
