/*
 * Receives a request's outcome: a BondResponse on success, or on failure the error along with the
 * transport, topic and command method used.
 */
package brivenia.io.bondcommons.listeners

import brivenia.io.bondcommons.dataclasses.BondResponse
import brivenia.io.bondcommons.enums.CommandMethod
import brivenia.io.bondcommons.enums.ResponseTransport

interface BondRequestListener {
    fun onRequestCompleted(response: BondResponse)
    fun onRequestFailed(error: Throwable, transport: ResponseTransport, topic: String, method: CommandMethod)
}
