/*
 * Decodes a datagram's payload as text.
 */
package io.brivenia.bondhttp.bpup

import java.net.DatagramPacket

val DatagramPacket.stringData: String
    get() = String(this.data, 0, this.length)
