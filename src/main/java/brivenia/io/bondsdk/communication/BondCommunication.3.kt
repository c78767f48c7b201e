package brivenia.io.bondsdk.communication

import com.google.gson.JsonObject
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Single
import brivenia.io.bondcommons.CommunicationRepository
import brivenia.io.bondcommons.dataclasses.BondCommand
import brivenia.io.bondcommons.dataclasses.BondVersion
import brivenia.io.bondcommons.dataclasses.DeviceProperties
import brivenia.io.bondcommons.dataclasses.GraberDiscoveryResult
import brivenia.io.bondcommons.dataclasses.GraberSubsystemState
import brivenia.io.bondcommons.dataclasses.VirtualKeyEvent
import brivenia.io.bondcommons.datastructures.TopicTreeNode
import brivenia.io.bondcommons.enums.CommandMethod
import brivenia.io.bondcommons.exceptions.GraberError
import brivenia.io.bondcommons.extensions.asStringOrNull
import brivenia.io.bondsdk.BondSDK

/**
 * Bond communication: each command is sent to all of a Bond's connections
 * and the first response is used.
 */
class BondCommunication : CommunicationRepository {

    /**
     * Sets the display / keypad mode, sent as a PATCH to `"sys/panel"`.
     */
    override fun setKeypadMode(bondID: String, enabled: Boolean): Single<Boolean> {
        val bond = BondSDK.bondFromID(bondID)
        // Sent as a PATCH, so only "keypad_mode" is given in the body.
        val body: Map<String, Any> = hashMapOf("keypad_mode" to enabled)

        return mergeAndGetFirst(
            sendCommandToAll(BondCommand(bond.connectionInfo, "sys/panel", generateMessageID(), CommandMethod.PATCH, body))
        ).map { it.isSuccess }
    }

    // ============================================================
    // MARK: - Device Properties
    // ============================================================

    /** Batch device-properties fetch. */
    override fun getDeviceProperties(bondID: String, deviceID: String): Maybe<DeviceProperties> {
        val bond = BondSDK.bondFromID(bondID)
        // The same topic string is used for the request path and as the TopicTreeNode topic.
        val topic = "devices/$deviceID/properties"
        return mergeAndGetFirst(
            sendCommandToAll(BondCommand(bond.connectionInfo, topic, generateMessageID(), CommandMethod.GET, hashMapOf<String, String>()))
        ).map { resp ->
            val body = resp.body ?: JsonObject()
            // A missing body becomes an empty JsonObject, so a DeviceProperties is always built
            // when a response arrives.
            DeviceProperties(
                TopicTreeNode.create(bondID, topic, body, null, true)
            )
        }.toMaybe()
    }

    // ============================================================
    // MARK: - Graber Provisioning
    // ============================================================
    //
    // Errors from the Graber commands are translated via GraberError.from
    // when a matching GraberError exists; otherwise the original error is
    // passed on.

    override fun getGraberSubsystemState(bondID: String): Single<GraberSubsystemState> {
        val bond = BondSDK.bondFromID(bondID)
        return mergeAndGetFirst(
            sendCommandToAll(
                BondCommand(
                    bond.connectionInfo,
                    "api/graber",
                    generateMessageID(),
                    CommandMethod.GET,
                    hashMapOf<String, String>(),
                )
            )
        ).map { resp ->
            val body = resp.body ?: throw GraberError.Unknown(-1, "Missing response body")
            // Unlike device properties and version, a missing body here is an error, not an empty
            // object.
            GraberSubsystemState(
                TopicTreeNode.create(
                    bondID, "api/graber", body, null, true
                )
            )
        }.onErrorResumeNext { t ->
            val mapped = GraberError.Companion.from(t) ?: t
            // GraberError.from returns null when there is no matching GraberError. In that case
            // the original throwable is emitted unchanged.
            Single.error(mapped)
        }
    }

    override fun setGraberSubsystemEnabled(bondID: String, enabled: Boolean): Completable {
        val bond = BondSDK.bondFromID(bondID)
        val body: Map<String, Any?> = hashMapOf("enabled" to enabled)
        // ignoreElement drops the isSuccess value, so any response completes the Completable,
        // whether it succeeded or not. Only an error signal fails it.
        return mergeAndGetFirst(
            sendCommandToAll(BondCommand(bond.connectionInfo, "api/graber", generateMessageID(), CommandMethod.PATCH, body))
        ).map { it.isSuccess }.ignoreElement().onErrorResumeNext { t ->
            val mapped = GraberError.Companion.from(t) ?: t
            Completable.error(mapped)
        }
    }

    override fun startGraberDiscovery(bondID: String, timeoutSec: Int): Completable {
        val bond = BondSDK.bondFromID(bondID)
        val body: Map<String, Any?> = hashMapOf("timeout_sec" to timeoutSec)
        // Completes on any response, whatever isSuccess is. timeout_sec is sent as given, with no
        // range check.
        return mergeAndGetFirst(
            sendCommandToAll(
                BondCommand(
                    bond.connectionInfo, "api/graber/discover", generateMessageID(), CommandMethod.PATCH, body,
                )
            )
        ).map { it.isSuccess }.ignoreElement().onErrorResumeNext { t ->
            val mapped = GraberError.Companion.from(t) ?: t
            Completable.error(mapped)
        }
    }

    override fun getGraberDiscoveryResults(bondID: String): Single<GraberDiscoveryResult> {
        val bond = BondSDK.bondFromID(bondID)
        // Shared by the request and the TopicTreeNode so both use the same path.
        val topic = "api/graber/discover"
        return mergeAndGetFirst(
            sendCommandToAll(BondCommand(bond.connectionInfo, topic, generateMessageID(), CommandMethod.GET, hashMapOf<String, String>()))
        ).map { resp ->
            val body = resp.body ?: throw GraberError.Unknown(-1, "Missing response body")
            // A missing body fails the Single rather than producing an empty result.
            GraberDiscoveryResult(
                TopicTreeNode.create(
                    bondID, topic, body, null, true
                )
            )
        }.onErrorResumeNext { t ->
            val mapped = GraberError.Companion.from(t) ?: t
            Single.error(mapped)
        }
    }

    override fun adoptGraberDevice(
        bondID: String,
        mac: String,
        name: String?,
        location: String?,
        subtype: String?,
        properties: Map<String, Any>?,
    ): Single<String> {
        val bond = BondSDK.bondFromID(bondID)
        // The MAC is sent without separators, uppercased.
        val macNormalized = normalizedGraberMac(mac)
        // Optional arguments that are null are left out of the body rather than sent as null keys.
        val body: MutableMap<String, Any?> = hashMapOf("mac" to macNormalized)
        if (name != null) body["name"] = name
        if (location != null) body["location"] = location
        if (subtype != null) body["subtype"] = subtype
        if (properties != null) body["properties"] = properties
        return mergeAndGetFirst(
            sendCommandToAll(
                BondCommand(
                    bond.connectionInfo, "api/graber/devices", generateMessageID(), CommandMethod.POST, body,
                )
            )
        ).map { resp ->
            val body = resp.body
            // A missing body, or a missing or non-string "id", is thrown inside map. It therefore
            // passes through the GraberError mapping below like any transport error.
            val id = body?.get("id")?.asStringOrNull()
                ?: throw GraberError.Unknown(-1, "Missing device id in 201 response")
            id
        }.onErrorResumeNext { t ->
            val mapped = GraberError.Companion.from(t) ?: t
            Single.error(mapped)
        }
    }

    override fun identifyGraberMotor(bondID: String, mac: String): Completable {
        val bond = BondSDK.bondFromID(bondID)
        val macNormalized = normalizedGraberMac(mac)
        val body: Map<String, Any?> = hashMapOf("mac" to macNormalized)
        // Same MAC normalization as adoption, so both commands name the device in the same form.
        return mergeAndGetFirst(
            sendCommandToAll(
                BondCommand(
                    bond.connectionInfo, "api/graber/identify", generateMessageID(), CommandMethod.POST, body,
                )
            )
        ).map { it.isSuccess }.ignoreElement().onErrorResumeNext { t ->
            val mapped = GraberError.Companion.from(t) ?: t
            Completable.error(mapped)
        }
    }

    /**
     * Removes ':', '-' and whitespace, then uppercases, so "aa:bb-cc dd" becomes "AABBCCDD". No
     * other characters are removed and the length is not checked.
     */
    private fun normalizedGraberMac(input: String): String =
        input.filter { it != ':' && it != '-' && !it.isWhitespace() }.uppercase()

    // ============================================================
    // MARK: - Virtual Remote Control (VRC)
    // ============================================================

    /** Enable/disable VRC on a device. */
    override fun enableVRC(bondID: String, deviceID: String, enabled: Boolean): Single<Boolean> {
        val bond = BondSDK.bondFromID(bondID)
        val topic = "devices/$deviceID/vrc"
        // Only "enabled" is patched on the device's vrc topic.
        val body: Map<String, Any> = hashMapOf("enabled" to enabled)
        return mergeAndGetFirst(
            sendCommandToAll(BondCommand(bond.connectionInfo, topic, generateMessageID(), CommandMethod.PATCH, body))
        ).map { it.isSuccess }
    }

    /** Push one VRC key event. */
    override fun sendVirtualKeyEvent(
        bondID: String,
        deviceID: String,
        keyEvent: VirtualKeyEvent,
    ): Single<Boolean> {
        val bond = BondSDK.bondFromID(bondID)
        val topic = "devices/$deviceID/vrc/keystream"
        val body: HashMap<String, Any> = hashMapOf(
            "seq" to keyEvent.seq,
            "event" to keyEvent.event,
            "key" to keyEvent.key
        )
        // hold_ms is sent only when holdMS is set, converted with toInt.
        keyEvent.holdMS?.let { body["hold_ms"] = it.toInt() }
        return mergeAndGetFirst(
            sendCommandToAll(BondCommand(bond.connectionInfo, topic, generateMessageID(), CommandMethod.PUT, body))
        ).map { it.isSuccess }
    }

    // ============================================================
    // MARK: - System
    // ============================================================

    /** Request a factory reset. */
    override fun factoryReset(bondID: String): Maybe<Boolean> = reset(bondID, "factory")

    /**
     * Factory reset that keeps the token and network settings.
     */
    override fun factoryKeepTokenNetworkReset(bondID: String): Maybe<Boolean> =
        reset(bondID, "factory_keep_token_network")

    /** Request a rescue reset. */
    override fun rescueReset(bondID: String): Maybe<Boolean> = reset(bondID, "rescue")

    /** Request a setup reset. */
    override fun setupReset(bondID: String): Maybe<Boolean> = reset(bondID, "setup")

    /**
     * All four reset kinds share this PUT to "sys/reset" and differ only in the "type" value. The
     * Single is converted with toMaybe, so the result either emits a value or errors.
     */
    private fun reset(bondID: String, resetType: String): Maybe<Boolean> {
        val bond = BondSDK.bondFromID(bondID)
        val body: Map<String, Any> = hashMapOf("type" to resetType)
        return mergeAndGetFirst(
            sendCommandToAll(BondCommand(bond.connectionInfo, "sys/reset", generateMessageID(), CommandMethod.PUT, body))
        ).map { it.isSuccess }.toMaybe()
    }

    /** Reboot the Bond. */
    override fun reboot(bondID: String): Maybe<Boolean> {
        val bond = BondSDK.bondFromID(bondID)
        // The body is an empty map. The result is isSuccess of the first response.
        return mergeAndGetFirst(
            sendCommandToAll(BondCommand(bond.connectionInfo, "sys/reboot", generateMessageID(), CommandMethod.PUT, hashMapOf<String, String>()))
        ).map { it.isSuccess }.toMaybe()
    }

    /** Read the current version. */
    override fun getVersion(bondID: String): Maybe<BondVersion> {
        val bond = BondSDK.bondFromID(bondID)
        return mergeAndGetFirst(
            sendCommandToAll(
                BondCommand(
                    bond.connectionInfo, "sys/version", generateMessageID(),
                    CommandMethod.GET, hashMapOf<String, String>()
                )
            )
        ).map { resp ->
            val body = resp.body ?: JsonObject()
            // The node is created under the topic "version", not the request path "sys/version". A
            // missing body becomes an empty object.
            BondVersion(
                TopicTreeNode.create(bondID, "version", body, null, true)
            )
        }.toMaybe()
    }

}
