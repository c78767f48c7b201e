/*
 * Provides an RxJava Observable stream of BondResponse messages for a given bond ID.
 */
package brivenia.io.bondcommons.listeners

import io.reactivex.Observable
import brivenia.io.bondcommons.dataclasses.BondResponse

interface LocalNetworkListener {
    fun listenForMessages(bondID: String): Observable<BondResponse>
}
