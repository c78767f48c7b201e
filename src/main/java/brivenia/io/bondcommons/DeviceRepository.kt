package brivenia.io.bondcommons

import io.reactivex.Maybe
import io.reactivex.Observable
import brivenia.io.bondcommons.dataclasses.Bond
import brivenia.io.bondcommons.dataclasses.BondCommand
import brivenia.io.bondcommons.dataclasses.BondResponse
import brivenia.io.bondcommons.enums.TransportType

/**
 * Implementations are told apart by type and repositoryName; the login and logout hooks below are
 * optional to override.
 */
interface DeviceRepository {
    /**
     * Connect to the selected bond device and listen for its responses
     */
    fun connectAndListen(bond: Bond): Observable<BondResponse>

    /**
     * Sends the command to its bond device
     */
    fun sendCommand(command: BondCommand): Observable<BondResponse>

    /**
     * Disconnect from the specified bond device
     */
    fun disconnect(bond: Bond): Maybe<Boolean>

    /**
     * Disconnect from all devices
     */
    fun disconnectAll(): Observable<Boolean>

    /**
     * Disconnect from all devices that are not in the list
     */
    fun disconnectAllNotIn(bonds: List<Bond>)

    /**
     * Configures the network of the given bond device
     */
    fun bondConfigNetwork(bondID: String?)

    /**
     * Callback that responses are forwarded to
     */
    var forwardCallback: ((BondResponse, String?) -> (Unit))?

    /**
     * Name of this repository
     */
    val repositoryName:String

    /**
     * Which kind of transport is used
     */
    val type: TransportType

    /**
     * No-op defaults, so only repositories that need the account have to override these.
     */
    fun onUserLogin(accountCode: String?, userID: String?) {}
    fun onUserLogout() {}

    companion object{
        /**
         * Shared limits: ordinary commands get 3 retries and a 3.5-second timeout, while beginning
         * an upgrade gets 6 retries.
         */
        const val SEND_COMMAND_RETRIES = 3L
        const val UPGRADE_BEGIN_RETRIES = 6L
        const val SEND_COMMAND_TIMEOUT_MS = 3500L
    }
}
