/*
 * Reads the two-way status a response body carries under "_2way_status", and turns each status
 * other than ACK into a BondResponseException carrying a code and message.
 */
package brivenia.io.bondcommons.enums

import brivenia.io.bondcommons.dataclasses.BondResponse
import brivenia.io.bondcommons.exceptions.BondResponseException

enum class BondTwoWayStatus(val value: String) {
    PEND("pend"),
    SENT("sent"),
    ACK("ack"),
    NACK("nack"),
    TIMEOUT("timeout"),
    FATAL("fatal");

    /**
     * Builds a new exception on every read; ACK alone yields null, and PEND and SENT share code
     * 204.
     */
    val error: BondResponseException?
        get() {
            return when(this) {
                ACK -> null
                PEND, SENT -> {
                    BondResponseException(204, "Pending response from device")
                }
                NACK -> {
                    BondResponseException(400, "Request declined by device")
                }
                TIMEOUT -> {
                    BondResponseException(408, "Communication timeout")
                }
                FATAL -> {
                    BondResponseException(403, "Fatal error")
                }
            }
        }

    companion object {
        fun from(value: String): BondTwoWayStatus? {
            return values().find {
                it.value == value
            }
        }

        /**
         * Returns null when the body or key is absent or the string matches no status.
         */
        fun from(response: BondResponse): BondTwoWayStatus? {
            return response.body
                ?.get("_2way_status")
                ?.asString
                ?.let { from(it) }
        }
    }
}
