/*
 * Implements DeviceRepository for tests. sendCommand adds each command to received and returns the
 * same reply stream every time. Listening never emits, disconnects succeed at once, and nothing
 * here calls forwardCallback.
 */
package brivenia.io.bondsdk

import brivenia.io.bondcommons.DeviceRepository
import brivenia.io.bondcommons.dataclasses.Bond
import brivenia.io.bondcommons.dataclasses.BondCommand
import brivenia.io.bondcommons.dataclasses.BondResponse
import brivenia.io.bondcommons.enums.TransportType
import io.reactivex.Maybe
import io.reactivex.Observable

/** A transport that records each command and answers it with [reply], and never pushes updates. */
class RecordingTransport(override val type: TransportType, val reply: Observable<BondResponse>) : DeviceRepository {
    val received = mutableListOf<BondCommand>()
    override val repositoryName = type.name
    override var forwardCallback: ((BondResponse, String?) -> Unit)? = null
    /**
     * The command is recorded when sendCommand is called, whether or not anything subscribes to
     * the reply.
     */
    override fun sendCommand(command: BondCommand): Observable<BondResponse> = reply.also { received += command }
    override fun connectAndListen(bond: Bond): Observable<BondResponse> = Observable.never()
    override fun disconnect(bond: Bond): Maybe<Boolean> = Maybe.just(true)
    override fun disconnectAll(): Observable<Boolean> = Observable.just(true)
    override fun disconnectAllNotIn(bonds: List<Bond>) {}
    override fun bondConfigNetwork(bondID: String?) {}
}
