/*
 * Stores a bond's ID with network or Bluetooth connection info, and converts it to and from a flat
 * JSON string. fromJsonString always goes through the secondary constructor, so a parsed bond
 * always holds Network info. toJsonString writes ip and port only for Network info.
 */
package brivenia.io.bondcommons.dataclasses

import com.google.gson.JsonObject
import brivenia.io.bondcommons.extensions.asStringOrNull
import brivenia.io.bondcommons.extensions.toJsonObject

data class Bond(
    val id: String,
    var connectionInfo: BondConnectionInfo
) {
    companion object {
        // the bond's local HTTP port; a setting, so runs and tests can point it at a stand-in
        val DEFAULT_PORT get() = System.getProperty("DEFAULT_PORT", "80").toInt()

        fun fromJsonString(jsonStr: String): Bond? {
            // Text that toJsonObject cannot turn into an object makes this return null.
            val json = jsonStr.toJsonObject() ?: return null
            return Bond(
                id = json["id"].asString,
                ip = json["ip"]?.asStringOrNull(),
                port = json["port"].asInt,
                token = json["token"]?.asStringOrNull()
            )
        }
    }

    /**
     * Always builds Network connection info, and the port defaults to [DEFAULT_PORT] (80).
     */
    constructor(id: String, ip: String?, port: Int = DEFAULT_PORT, token: String?) : this(
        id = id,
        connectionInfo = BondConnectionInfo.Network(
            bondID = id,
            token = token,
            ip = ip,
            port = port
        )
    )

    var token: String?
        get() = connectionInfo.token
        set(value) {
            // Either variant is copied with only its token replaced, and the copy replaces the old
            // info object. For example, setting the token on Network info keeps its bondID, ip and
            // port.
            connectionInfo = when (val ci = connectionInfo) {
                is BondConnectionInfo.Network -> ci.copy(token = value)
                is BondConnectionInfo.Bluetooth -> ci.copy(token = value)
            }
        }

    fun toJsonString(): String {
        val json = JsonObject().apply {
            addProperty("id", id)
            when (val ci = connectionInfo) {
                is BondConnectionInfo.Network -> {
                    ci.ip?.let { addProperty("ip", it) }
                    addProperty("port", ci.port)
                    ci.token?.let { addProperty("token", it) }
                }
                is BondConnectionInfo.Bluetooth -> {
                    ci.token?.let { addProperty("token", it) }
                }
            }
        }
        return json.toString()
    }
}
