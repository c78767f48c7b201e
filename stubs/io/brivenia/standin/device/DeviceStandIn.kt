// Stand-in for a Bond device (a bridge with its devices) on 127.0.0.1, for runs and tests in the same JVM:
// the local HTTP API /v2/... that io.brivenia.bondhttp.DeviceHttpRepository sends BondCommunication's commands to
// (token header BOND-Token), and the BPUP UDP answer that io.brivenia.bondhttp.bpup.BpupDiscoverer listens for.
// Written from those callers. Everything it is sent is kept in memory as one JSON tree; each node is served with
// its "_" hash and its child objects as {"_": hash}, the shape BondSyncManager walks.
package io.brivenia.standin.device

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.net.URL
import java.util.Base64
import java.util.Random
import java.util.concurrent.CopyOnWriteArraySet
import java.util.zip.CRC32
import kotlin.concurrent.thread

class DeviceStandIn private constructor(
    val bondID: String,
    val token: String,
    private val seed: JsonObject,
    httpPort: Int,
    bpupPort: Int,
) {
    /** A device of the bridge; [type] is a DeviceType value ("CF" fan, "LT" light, "MS" shades). */
    data class Device(val id: String, val name: String, val type: String, val location: String = "Living Room")

    companion object {
        // System properties named after the code's constants, pointed at this stand-in by start()
        const val BOND_PORT = "BOND_PORT" // BpupDiscoverer.BOND_PORT (30007), the UDP port BPUP goes to
        const val HTTP_PORT = "DEFAULT_PORT" // Bond.DEFAULT_PORT (80)
        const val BROADCAST_ADDRESS = "BROADCAST_ADDRESS" // UdpHelper.sendBroadcast's "255.255.255.255"
        const val CONFIG_IP = "defaultIP" // DeviceHttpRepository.defaultIP (10.7.42.1)
        const val LEGACY_IP = "DEFAULT_IP" // BondLegacySDK.DEFAULT_IP (192.168.100.1)
        private const val LOCALHOST = "127.0.0.1"

        val DEFAULT_DEVICES = listOf(
            Device("fan00001", "Ceiling Fan", "CF"),
            Device("light001", "Kitchen Light", "LT", "Kitchen"),
            Device("shade001", "Bedroom Shades", "MS", "Bedroom"),
        )

        // Actions, state and properties a new device of a type starts with
        private val TYPES = mapOf(
            "CF" to Triple(
                listOf("TurnOn", "TurnOff", "TogglePower", "SetSpeed", "IncreaseSpeed", "DecreaseSpeed", "SetDirection", "ToggleDirection", "Stop"),
                """{"power":0,"speed":1,"direction":1}""", """{"max_speed":6}"""
            ),
            "LT" to Triple(
                listOf("TurnLightOn", "TurnLightOff", "ToggleLight", "SetBrightness", "IncreaseBrightness", "DecreaseBrightness"),
                """{"light":0,"brightness":100}""", "{}"
            ),
            "MS" to Triple(listOf("Open", "Close", "Hold", "ToggleOpen", "SetPosition"), """{"open":0,"position":100}""", """{"feature_position":true}"""),
        )

        // A template the bridge knows gives a new device its type, and a motor's its pairing and limit actions and properties
        private val TEMPLATES = mapOf(
            "MotorShade" to Triple("MS", listOf("Pair", "SetUpperLimit", "SetLowerLimit"), """{"limits_type":"digital","is_paired":false}"""),
        )
        // Actions that set a motor's property instead of its state
        private val SETTINGS = mapOf("Pair" to "is_paired", "SetUpperLimit" to "upper_limit_set", "SetLowerLimit" to "lower_limit_set")

        // Turn<Key>On/Off, Toggle<Key>, Set<Key>, Increase<Key>, Decrease<Key>; an empty key is "power"
        private val ACTION = Regex("^(Turn|Toggle|Set|Increase|Decrease)(\\w*?)(On|Off)?$")
        private val SENTINEL = ByteArray(4) { 0xDD.toByte() } // HttpUploadServer.LAST_SENTINEL

        fun start(
            bondID: String = "ZPAA00001",
            token: String = "0123456789abcdef",
            devices: List<Device> = DEFAULT_DEVICES,
            fwVersion: String = "v3.20.0",
            // free ports; start() points the app's settings at them
            httpPort: Int = 0,
            bpupPort: Int = 0,
        ): DeviceStandIn {
            val root = json(
                """{"bridge":{"name":"Bridge","location":"Home","bluelight":127},
                "sys":{"version":{"fw_ver":"$fwVersion","fw_date":"2024-01-01","model":"STANDIN"},
                "time":{"tz":"UTC","unix_time":0,"time_set":false},"locale":{"compliance_region":"us"},
                "wifi":{"sta":{"ssid":"${b64("Home WiFi")}","status":2,"ip":"$LOCALHOST","static_ip_set":false,"dns_set":false}},
                "indicate":{"identify":0},"backup":{"backup":0},"upgrade":{"progress":-1}},
                "devices":{},"groups":{},"scenes":{},"sidekicks":{}}"""
            )
            devices.forEach {
                root.getAsJsonObject("devices").add(it.id, deviceNode(json("{}").apply {
                    addProperty("name", it.name); addProperty("location", it.location); addProperty("type", it.type)
                }))
            }
            return DeviceStandIn(bondID, token, root, httpPort, bpupPort)
        }

        private fun json(text: String) = JsonParser.parseString(text).asJsonObject
        private fun b64(text: String) = Base64.getEncoder().encodeToString(text.toByteArray())
        private fun newID() = String.format("%08x", Random().nextInt())

        private fun deviceNode(body: JsonObject): JsonObject {
            val template = TEMPLATES[body["template"]?.asString]?.also { if (!body.has("type")) body.addProperty("type", it.first) }
            val (actions, state, properties) = TYPES[body["type"]?.asString] ?: Triple(listOf(), "{}", "{}")
            val props = json(properties).also { p -> template?.let { merge(p, json(it.third)) }; (body.remove("properties") as? JsonObject)?.let { merge(p, it) } }
            return body.apply {
                add("actions", JsonArray().apply { (actions + (template?.second ?: listOf())).forEach(::add) })
                add("state", json(state)); add("properties", props); add("commands", JsonObject()); add("skeds", JsonObject())
            }
        }

        // A sidekick's links, the only lists the app PATCHes by position (BondCommunication's add/removeSidekick
        // ChannelLink(s), KeyLink(s) and EventLink: {} keeps a link, null removes it, an object past the end is added)
        private val LINKS = setOf("chan_links", "key_links", "event_links")

        /** PATCH: nested objects merge, null removes a key; a list replaces the old one, but a sidekick's links merge by position. */
        private fun merge(into: JsonObject, from: JsonObject, byPosition: Boolean = false) {
            for ((key, value) in from.entrySet()) {
                val old = into[key]
                when {
                    value.isJsonNull -> into.remove(key)
                    value is JsonObject && old is JsonObject -> merge(old, value, key in LINKS)
                    byPosition && value is JsonArray && old is JsonArray ->
                        into.add(key, JsonArray().apply {
                            for (i in 0 until maxOf(value.size(), old.size())) {
                                val new = if (i < value.size()) value[i] else null
                                val was = if (i < old.size()) old[i] else null
                                when {
                                    new == null -> add(was)
                                    new.isJsonNull -> Unit
                                    was is JsonObject -> add(was.also { merge(it, new.asJsonObject) })
                                    else -> add(new)
                                }
                            }
                        })
                    else -> into.add(key, value)
                }
            }
        }

        private fun hash(node: JsonObject): String =
            if (node.size() == 0) "00000000" else String.format("%08x", CRC32().apply { update(node.toString().toByteArray()) }.value)

        /** A node as served: its values, each child object as {"_": hash}, and its own "_". */
        private fun view(node: JsonObject) = JsonObject().apply {
            node.entrySet().forEach { (k, v) -> add(k, if (v is JsonObject) JsonObject().apply { addProperty("_", hash(v)) } else v.deepCopy()) }
            addProperty("_", hash(node))
        }

        private fun error(message: String) = JsonObject().apply { addProperty("_error_msg", message) }
    }

    private val lock = Any()
    private var root: JsonObject = seed.deepCopy()
    var locked = false
    /** The PIN that unlocks the token; null: any unlock request is granted. */
    var pin: String? = null
    /** BPUP "d" (BondDiscoverability value) sent in discovery answers, left out when null. */
    var discoverability: Int? = null
    var accountCode: String? = null
        private set
    private var learn = JsonObject().apply { addProperty("learn_window_open", false); addProperty("learn_count", 0) }
    private val clients = CopyOnWriteArraySet<SocketAddress>()
    private val previous = listOf(BOND_PORT, BROADCAST_ADDRESS, CONFIG_IP, LEGACY_IP).associateWith { System.getProperty(it) }

    // UDP first: when its port is taken, no HTTP server is left holding its port
    private val udp = DatagramSocket(InetSocketAddress(InetAddress.getByName(LOCALHOST), bpupPort))
    private val http: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getByName(LOCALHOST), httpPort), 0).apply {
        createContext("/v2") { serve(it) }
        start()
    }

    val httpPort: Int get() = http.address.port
    val bpupPort: Int get() = udp.localPort

    init {
        thread(isDaemon = true, name = "bpup-standin") {
            val buffer = ByteArray(2048)
            while (!udp.isClosed) {
                val packet = DatagramPacket(buffer, buffer.size)
                try { udp.receive(packet) } catch (e: IOException) { break }
                clients.add(packet.socketAddress)
                send(packet.socketAddress, JsonObject().apply { addProperty("B", bondID); discoverability?.let { addProperty("d", it) } })
            }
        }
        System.setProperty(BOND_PORT, this.bpupPort.toString())
        System.setProperty(HTTP_PORT, this.httpPort.toString())
        listOf(BROADCAST_ADDRESS, CONFIG_IP, LEGACY_IP).forEach { System.setProperty(it, LOCALHOST) }
    }

    fun stop() {
        http.stop(0)
        udp.close()
        previous.forEach { (key, value) -> if (value == null) System.clearProperty(key) else System.setProperty(key, value) }
    }

    /** A copy of the node at [topic] ("devices/fan00001/state"), or null. */
    fun get(topic: String): JsonObject? = synchronized(lock) { node(topic)?.deepCopy() }

    /**
     * The sidekick [id] is pressed near the bridge: while the learn window is open the bridge learns it (a node
     * under sidekicks, the learn count up, its id as new_id) and closes the window. False when no window is open.
     */
    fun pressSidekick(id: String): Boolean = synchronized(lock) {
        if (learn["learn_window_open"]?.asBoolean != true) return false
        node("sidekicks")!!.add(id, JsonObject())
        learn.addProperty("learn_count", learn["learn_count"].asInt + 1)
        learn.addProperty("new_id", id)
        learn.addProperty("learn_window_open", false)
        learn.addProperty("learn_window_remaining_ms", 0)
        true
    }

    /**
     * A fixture is wired to the transformer's line while its commission mode is on: the transformer identifies it,
     * creates its device from commission_device_info (a numeric id, given as commission_device_id) and stays in
     * commission mode while the fixture is tested. False when commission mode is off.
     */
    fun wireFixture(): Boolean = synchronized(lock) {
        val transformer = node("transformer")?.takeIf { it["commission_mode"]?.asBoolean == true } ?: return false
        val devices = node("devices")!!
        val id = (devices.keySet().mapNotNull { it.toIntOrNull() }.maxOrNull() ?: 0) + 1
        devices.add("$id", deviceNode((transformer["commission_device_info"] as? JsonObject ?: JsonObject()).deepCopy()))
        transformer.addProperty("commission_device_id", id)
        transformer.add("commission_state", json(
            """{"setup":{"status":"completed","duration_ms":200},"identify_dev":{"status":"completed","duration_ms":1500},
            "create_dev":{"status":"completed","duration_ms":300},"test_dev":{"status":"running","duration_ms":0}}"""
        ))
        true
    }

    private fun send(to: SocketAddress, message: JsonObject) {
        val bytes = message.toString().toByteArray()
        try { udp.send(DatagramPacket(bytes, bytes.size, to)) } catch (ignored: IOException) { }
    }

    /** An unsolicited BPUP update, as BondCommunication's listeners read it (GET of [topic]). */
    private fun push(topic: String) {
        val body = node(topic) ?: return
        val message = JsonObject().apply {
            addProperty("B", bondID); addProperty("i", newID()); addProperty("t", topic)
            addProperty("m", 0); addProperty("s", 200); add("b", view(body))
        }
        clients.forEach { send(it, message) }
    }

    private fun serve(exchange: HttpExchange) {
        val topic = exchange.requestURI.path.removePrefix("/v2").trim('/')
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val (status, reply) = synchronized(lock) {
            if (topic !in setOf("token", "sys/version") && exchange.requestHeaders.getFirst("BOND-Token") != token) 401 to error("Invalid token")
            else runCatching {
                val body = if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject
                handle(exchange.requestMethod, topic, body).also { (status, _) ->
                    if (exchange.requestMethod != "GET") refreshGroups()
                    // The node a PATCH (or a group's added devices) changed is pushed as it now reads, as a bridge does
                    if (status == 200 && (exchange.requestMethod == "PATCH" || exchange.requestMethod == "POST" && topic.startsWith("groups/"))) push(topic)
                }
            }.getOrElse { 400 to error(it.toString()) }
        }
        val bytes = reply.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun node(topic: String): JsonObject? =
        topic.split('/').filter { it.isNotEmpty() }.fold(root as JsonObject?) { node, key -> node?.get(key) as? JsonObject }

    private fun handle(method: String, topic: String, body: JsonObject): Pair<Int, JsonObject> {
        val path = topic.split('/')
        val parent = node(path.dropLast(1).joinToString("/"))
        val target = node(topic)
        val notFound = 404 to error("Not found: $topic")
        return when {
            topic == "token" -> token(method, body)
            topic == "sys/wifi/scan" -> 200 to json(
                """{"format":["ssid","bssid","auth","ch","signal"],"hidden_requires_bssid":false,"results":[
                ["${b64("Home WiFi")}","02:00:00:00:00:01",3,6,-45],["${b64("Guest")}","02:00:00:00:00:02",0,11,-70]]}"""
            )
            topic == "sidekicks/_learn" -> {
                if (method == "PATCH") learn.apply {
                    merge(this, body)
                    addProperty("learn_window_ms", 60000)
                    addProperty("learn_window_remaining_ms", if (body["learn_window_open"]?.asBoolean == true) 60000 else 0)
                }
                200 to learn.deepCopy()
            }
            method == "PUT" -> put(path, topic, body) ?: notFound
            // A "_meta" node (what a port can do) is read whole: its tables are values, not nodes to sync
            method == "GET" && path.last() == "_meta" -> target?.let { 200 to it.deepCopy() } ?: notFound
            // The transformer answers with its commission state and device info in full
            method == "GET" && topic == "transformer" -> target?.let { 200 to it.deepCopy().apply { addProperty("_", hash(it)) } } ?: notFound
            method == "GET" -> target?.let { 200 to view(it) } ?: notFound
            method == "PATCH" -> target?.let {
                merge(it, body)
                200 to view(it)
            } ?: notFound
            method == "POST" && path.size == 2 && path[0] == "groups" -> target?.let { group ->
                val devices = (group["devices"] as? JsonArray ?: JsonArray()).apply {
                    (listOfNotNull(body["device"]) + ((body["devices"] as? JsonArray)?.toList() ?: listOf())).forEach { if (!contains(it)) add(it) }
                }
                group.add("devices", devices)
                200 to view(group)
            } ?: notFound
            method == "POST" -> (target ?: parent?.let { JsonObject().also { parent.add(path.last(), it) } })?.let { collection ->
                val id = body.remove("_id")?.asString ?: newID()
                val item = if (topic == "devices") deviceNode(body) else body
                collection.add(id, item)
                201 to view(item).apply { addProperty("_id", id) }
            } ?: notFound
            method == "DELETE" && topic == "sys/upgrade" -> 200 to view(node("sys/upgrade")!!.apply { addProperty("progress", -1) })
            method == "DELETE" && path.size == 3 && path[0] == "devices" && path[2] in setOf("addr", "sidekick") -> target?.let {
                // With an address that remote is dropped; without one the list is cleared
                val addresses = body["addr"]?.let { address -> (it["addr"] as? JsonArray ?: JsonArray()).apply { remove(address) } }
                it.add("addr", addresses ?: JsonArray())
                200 to view(it)
            } ?: notFound
            method == "DELETE" -> target?.let { parent!!.remove(path.last()); 200 to JsonObject() } ?: notFound
            else -> 405 to error("Method not allowed")
        }
    }

    private fun token(method: String, body: JsonObject): Pair<Int, JsonObject> {
        if (method == "PATCH") {
            if (body["locked"]?.asInt == 1) locked = true
            else {
                if (locked && pin != null && body["pin"]?.asString != pin) return 401 to error("Wrong PIN")
                locked = false
            }
            body["account_code"]?.let { accountCode = it.asString }
        }
        return 200 to JsonObject().apply { addProperty("locked", if (locked) 1 else 0); if (!locked) addProperty("token", token) }
    }

    private fun put(path: List<String>, topic: String, body: JsonObject): Pair<Int, JsonObject>? {
        val argument = body["argument"]
        val ok = 200 to JsonObject()
        return when {
            path.size == 4 && path[0] == "devices" && path[2] == "actions" ->
                node("devices/${path[1]}")?.let { act(path[1], path[3], argument); ok }
            path.size == 4 && path[0] == "groups" && path[2] == "actions" ->
                node("groups/${path[1]}")?.let { groupAct(path[1], path[3], argument); ok }
            path.size == 3 && path[0] == "scenes" && path[2] == "run" -> node("scenes/${path[1]}")?.let { scene ->
                (scene["actors"] as? JsonArray)?.filterIsInstance<JsonObject>()?.forEach { actor ->
                    val action = actor["action"]?.asString ?: return@forEach
                    actor["device"]?.let { act(it.asString, action, actor["argument"]) }
                    actor["group"]?.let { groupAct(it.asString, action, actor["argument"]) }
                }
                ok
            }
            topic == "sys/wifi/sta" -> node("sys/wifi")?.let {
                it.add("sta", JsonObject().apply { add("ssid", body["ssid"]); body["bssid"]?.let { b -> add("bssid", b) }; addProperty("status", 2) })
                ok
            }
            topic == "sys/upgrade" -> {
                // The upgrade is done at once: "undo" brings back the previous version, else "version" is installed
                val version = node("sys/version")!!
                val next = (if (body["undo"] != null) version["undo_ver"] else body["version"]) ?: return 400 to error("No version")
                version.add("undo_ver", version["fw_ver"]); version.add("fw_ver", next)
                200 to view(node("sys/upgrade")!!.apply { addProperty("progress", 1000) })
            }
            topic == "sys/backup" -> 200 to backup(body)
            topic == "signal/scan" -> {
                // The scan "hears" one fixed signal on the frequency and modulation asked for
                val freq = body["freq"] ?: JsonPrimitive(433920)
                val modulation = body["modulation"] ?: JsonPrimitive("OOK")
                val signal = JsonObject().apply {
                    add("freq", freq); add("modulation", modulation); addProperty("encoding", "hex")
                    addProperty("bps", 2000); addProperty("reps", 6); addProperty("data", "a5a5f00f")
                }
                val scan = JsonObject().apply { add("freq", freq); add("modulation", modulation); addProperty("running", false); addProperty("success", true); add("signal", signal) }
                root.add("signal", JsonObject().apply { add("scan", scan) })
                ok
            }
            path.size == 5 && path[2] == "commands" && path[4] == "signal" -> {
                val signal = node("signal/scan/signal") ?: return 404 to error("No signal scanned")
                node(path.take(4).joinToString("/"))?.let { it.add("signal", signal.deepCopy()); 200 to view(signal) }
            }
            path.size == 3 && path[0] == "sidekicks" && path[2] == "test" -> node("sidekicks/${path[1]}")?.let { sidekick ->
                // The event fires as if the sidekick sent it: the links under its key in event_map run their actions
                val key = (sidekick["event_map"] as? JsonObject)?.entrySet()?.firstOrNull { it.value == body["event_name"] }?.key
                ((sidekick["event_links"] as? JsonObject)?.get(key) as? JsonArray)?.filterIsInstance<JsonObject>()?.forEach { link ->
                    val action = link["action"]?.asString ?: return@forEach
                    link["device"]?.let { act(it.asString, action, link["argument"]) }
                    link["group"]?.let { groupAct(it.asString, action, link["argument"]) }
                }
                ok
            }
            topic == "sys/reset" -> { root = seed.deepCopy(); locked = false; ok }
            topic == "sys/reboot" -> ok
            path.last() in setOf("reload", "tx", "keystream", "test") -> parent(path)?.let { ok }
            else -> null
        }
    }

    private fun parent(path: List<String>) = node(path.dropLast(1).joinToString("/"))

    /** Applies [action] to the device's state (a setting to its properties) when the device lists it, then pushes the new state. */
    private fun act(deviceID: String, action: String, argument: JsonElement?) {
        val device = node("devices/$deviceID") ?: return
        if ((device["actions"] as? JsonArray)?.contains(JsonPrimitive(action)) != true) return
        SETTINGS[action]?.let { key ->
            val properties = device["properties"] as JsonObject
            properties.addProperty(key, true)
            properties.addProperty("limits_set", properties["upper_limit_set"]?.asBoolean == true && properties["lower_limit_set"]?.asBoolean == true)
            return
        }
        val state = device["state"] as? JsonObject ?: JsonObject().also { device.add("state", it) }
        val match = ACTION.matchEntire(action)
        val key = match?.groupValues?.get(2)?.replace(Regex("(?<=.)([A-Z])"), "_$1")?.lowercase()?.ifEmpty { "power" }
            ?: if (action == "Open" || action == "Close") "open" else return
        val now = state[key]?.takeIf { it is JsonPrimitive && it.isNumber }?.asInt ?: 0
        val step = argument?.takeIf { it is JsonPrimitive && it.isNumber }?.asInt ?: 1
        when (match?.groupValues?.get(1)) {
            "Turn" -> state.addProperty(key, if (match.groupValues[3] == "On") 1 else 0)
            "Toggle" -> state.addProperty(key, if (key == "direction") -now else 1 - now)
            "Set" -> state.add(key, argument ?: JsonNull.INSTANCE)
            "Increase" -> state.addProperty(key, now + step)
            "Decrease" -> state.addProperty(key, now - step)
            else -> state.addProperty(key, if (action == "Open") 1 else 0)
        }
        push("devices/$deviceID/state")
    }

    private fun groupAct(groupID: String, action: String, argument: JsonElement?) =
        (node("groups/$groupID")?.get("devices") as? JsonArray)?.forEach { act(it.asString, action, argument) }

    /** A group shows the types, locations, shared actions and properties, and state of its devices. */
    private fun refreshGroups() {
        val devices = node("devices") ?: return
        node("groups")?.entrySet()?.forEach { (_, group) ->
            group as? JsonObject ?: return@forEach
            val members = (group["devices"] as? JsonArray)?.mapNotNull { devices[it.asString] as? JsonObject } ?: return@forEach
            group.add("types", JsonArray().apply { members.mapNotNull { it["type"] }.distinct().forEach(::add) })
            group.add("location", JsonArray().apply { members.mapNotNull { it["location"] }.distinct().forEach(::add) })
            group.add("actions", JsonArray().apply {
                members.map { (it["actions"] as? JsonArray)?.toSet() ?: setOf() }.reduceOrNull { a, b -> a intersect b }?.forEach(::add)
            })
            group.add("state", JsonObject().apply {
                members.reversed().forEach { m -> (m["state"] as? JsonObject)?.entrySet()?.forEach { (k, v) -> add(k, v.deepCopy()) } }
            })
            // the properties its devices share, with the same value
            group.add("properties", JsonObject().apply {
                members.mapNotNull { it["properties"] as? JsonObject }.reduceOrNull { a, b -> JsonObject().apply { a.entrySet().filter { (k, v) -> b[k] == v }.forEach { (k, v) -> add(k, v) } } }
                    ?.entrySet()?.forEach { (k, v) -> add(k, v.deepCopy()) }
            })
        }
    }

    /**
     * Backup: PUTs the tree as "<bondID>_<fw>_<timestamp>_<hash>.bin" (ending in the sentinel) to the phone's
     * upload server at host:http_port/path. Restore: GETs host:http_port/path/filename and takes it as the tree.
     */
    private fun backup(body: JsonObject): JsonObject {
        val restore = body["restore"] != null
        val kind = if (restore) "restore" else "backup"
        val name = "${bondID}_${node("sys/version")?.get("fw_ver")?.asString}_${body["timestamp"]?.asString}_${hash(root)}.bin"
        val file = if (restore) body["filename"]?.asString.orEmpty() else name
        val url = "http://${body["host"]?.asString}:${body["http_port"]?.asString}/" +
            listOf(body["path"]?.asString.orEmpty().trim('/'), file).filter { it.isNotEmpty() }.joinToString("/")
        val status = JsonObject().apply { addProperty(kind, 1); addProperty("progress", 0) }
        node("sys")!!.add("backup", status)
        val snapshot = root.toString().toByteArray() + SENTINEL
        thread(isDaemon = true, name = "backup-standin") {
            val result = runCatching {
                val connection = URL(url).openConnection() as HttpURLConnection
                if (restore) connection.inputStream.use { it.readBytes() }.let { JsonParser.parseString(String(it, 0, it.size - SENTINEL.size)).asJsonObject }
                else {
                    connection.requestMethod = "PUT"
                    connection.doOutput = true
                    connection.outputStream.use { it.write(snapshot) }
                    if (connection.responseCode !in 200..299) throw IOException("Upload answered ${connection.responseCode}")
                    null
                }
            }
            synchronized(lock) {
                result.getOrNull()?.let { root = it }
                node("sys")?.add("backup", JsonObject().apply {
                    addProperty(kind, if (result.isSuccess) 2 else -1)
                    addProperty("progress", 100)
                    if (!restore && result.isSuccess) addProperty("filename", name)
                    result.exceptionOrNull()?.let { addProperty("error_msg", it.toString()) }
                })
            }
        }
        return view(status)
    }
}
