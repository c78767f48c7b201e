// Stands in for the cloud backend that the app reaches through Retrofit (io.brivenia.bondbackend.api:
// BackendApi, HomesApi, InternalApi, PortalApi, S3Api, ServiceStatusApi): the API gateway, its internal
// API, the portal, the update bucket and the service-status file. A small in-memory HTTP server on
// 127.0.0.1 in the same JVM that does the work on the data it holds. Written for this project.
package io.brivenia.standin.backend

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.brivenia.standin.backend.BackendStandInData.REMOTES
import io.brivenia.standin.backend.BackendStandInData.REMOTE_ACTIONS
import io.brivenia.standin.backend.BackendStandInData.TECHNOLOGIES
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.GZIPOutputStream
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Start with [start]; it points the base-URL settings (JVM system properties named after the
 * constants of BackendConstants) at itself. Calls to the gateway API need a non-empty
 * Authorization header, else 401. The caller is the user the token was registered for
 * ([registerToken]), else the user named by the token's JWT claims (email, username), else
 * [DEFAULT_EMAIL]. Users are made on first sight.
 */
class BackendStandIn private constructor(private val server: HttpServer, private val executor: ExecutorService) {

    class User(val id: String, val email: String, var name: String, val accountCode: String) {
        val settings = JsonObject().apply { addProperty("notifications_battery_enabled", true) }
        val mobiles = linkedMapOf<String, JsonObject>()
        /** Emails of the dealer cards this user added to the list. */
        val businessCards = mutableListOf<String>()
        val integrations = JsonArray()
    }

    class Member(val userID: String, var role: String, val joinedAt: Long, var businessContact: JsonObject?)

    class Home(val id: String, var name: String, val homeCode: String, val created: Long) {
        var address: String? = null
        var googlePlacesData: JsonElement? = null
        /** Bond id to the bond's shadow as the home aggregate reports it. */
        val bonds = linkedMapOf<String, JsonObject>()
        val members = linkedMapOf<String, Member>()
    }

    class Invite(
        val id: String, val token: String, val homeID: String, val inviterID: String, val role: String,
        val identifier: String?, val roleAfterTransfer: String?, val businessContact: JsonObject?,
        val invitedAt: Long, val expiresAt: Long, var status: String = "pending",
    )

    private class Fail(val code: Int, val detail: String) : Exception(detail)
    private class Reply(val code: Int, val body: ByteArray? = null, val type: String = "application/json", val gzip: Boolean = false)
    private class Entry(val userID: String, val item: JsonObject)

    val baseUrl = "http://127.0.0.1:${server.address.port}/"
    val apiUrl = "${baseUrl}v2/api/"

    val users = linkedMapOf<String, User>()
    val homes = linkedMapOf<String, Home>()
    val invites = linkedMapOf<String, Invite>()
    /** The dealer directory searched by business/cards/. */
    val directory = mutableListOf(
        BackendStandInData.card(1, "Alex Dealer", "alex@dealer1.example", "Springfield Fans & Shades", "(555) 010-0001"),
        BackendStandInData.card(2, "Sam Installer", "sam@dealer2.example", "Shady Installations", "(555) 010-0002"),
    )
    /** Bond id to its cloud devices by device id. */
    val cloudDevices = mutableMapOf<String, LinkedHashMap<String, JsonObject>>()
    /** Firmware target to the version the bucket serves. */
    val firmware = linkedMapOf("zermatt" to FIRMWARE, "snowbird" to FIRMWARE)
    var serviceStatus: JsonObject = obj("app_visible" to false, "app_version" to "", "title" to "", "message" to "",
        "app_button" to obj("visible" to false))
    /** Called by auth/forgot with the email; an exception answers 400 with its message. */
    var forgotPassword: (email: String) -> Unit = {}
    /** While true the gateway refuses every access token (401), as it does once a session has expired. */
    @Volatile var refuseTokens = false
    /** Called when a device action is sent through the cloud (PUT bonds/{b}/devices/{d}/actions/{a}). */
    var onDeviceAction: (bondID: String, deviceID: String, action: String, argument: JsonElement?) -> Unit = { _, _, _, _ -> }

    private val tokens = mutableMapOf<String, String>()
    private val testStates = mutableMapOf<String, JsonObject>()
    private val history = mutableListOf<Entry>()
    private val jwtKey = ByteArray(32).also { SecureRandom().nextBytes(it) }

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    /** Makes [token] stand for the user with [email] (made if new). */
    @Synchronized
    fun registerToken(token: String, email: String, name: String = email.substringBefore('@')): User =
        (user(email) ?: newUser(newID(), email, name)).also { tokens[token] = it.id }

    @Synchronized
    fun user(email: String): User? = users.values.find { it.email.equals(email, true) }

    /**
     * A bond reports the owner code it was given: it joins the home with that home code, or for an
     * account code the first home its user owns (made if there is none). Returns the home or null.
     */
    @Synchronized
    fun provisionBond(bondID: String, ownerCode: String, shadow: JsonObject = JsonObject(), token: String? = null): Home? {
        val home = homes.values.find { it.homeCode.equals(ownerCode, true) }
            ?: users.values.find { it.accountCode.equals(ownerCode, true) }?.let { u ->
                homes.values.find { it.members[u.id]?.role == "owner" } ?: newHome(u, "My Home")
            } ?: return null
        homes.values.forEach { it.bonds.remove(bondID) }
        addBond(home.id, bondID, shadow, token)
        return home
    }

    /** Puts [bondID] with its [shadow] (and local [token]) in the home [homeID]. */
    @Synchronized
    fun addBond(homeID: String, bondID: String, shadow: JsonObject = JsonObject(), token: String? = null) {
        homes.getValue(homeID).bonds[bondID] = shadow.deepCopy().apply { token?.let { add("token", obj("token" to it)) } }
    }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val raw = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = runCatching { JsonParser.parseString(raw).asJsonObject }.getOrNull() ?: JsonObject()
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
            val path = ex.requestURI.path.removeSuffix("/")
            synchronized(this) {
                fun key(prefix: String) = "${ex.requestMethod} ${path.removePrefix(prefix)}"
                when {
                    path.startsWith("/v2/api/") -> api(key("/v2/api/"), query, body, ex.requestHeaders)
                    path.startsWith("/v2/internal/") -> internal(key("/v2/internal/"), body)
                    path == "/portal/api/technology" && ex.requestMethod == "GET" -> json(200, TECHNOLOGIES)
                    path.startsWith("/s3/") -> s3(key("/s3/"))
                    path == "/status/status.json" && ex.requestMethod == "GET" -> json(200, serviceStatus)
                    else -> throw Fail(404, "Not found.")
                }
            }
        } catch (e: Fail) {
            json(e.code, obj("detail" to e.detail))
        } catch (e: Exception) {
            json(500, obj("detail" to e.toString()))
        }
        ex.responseHeaders.add("Content-Type", reply.type)
        if (reply.gzip) ex.responseHeaders.add("Content-Encoding", "gzip")
        val bytes = reply.body
        if (bytes == null) {
            ex.sendResponseHeaders(reply.code, -1)
        } else {
            ex.sendResponseHeaders(reply.code, bytes.size.toLong())
            ex.responseBody.write(bytes)
        }
        ex.close()
    }

    private fun api(key: String, q: Map<String, String>, body: JsonObject, headers: Headers): Reply {
        fun m(pattern: String) = Regex(pattern).matchEntire(key)?.destructured
        if (key == "POST auth/forgot") {
            val email = body.str("username") ?: throw Fail(400, "username is required.")
            return try {
                forgotPassword(email)
                json(200, JsonObject())
            } catch (e: Exception) {
                json(400, obj("Message" to (e.message ?: "User not found.")))
            }
        }
        val u = caller(headers.getFirst("Authorization"))
        val requestID = headers.getFirst("x-request-id")

        // Account
        m("GET account")?.let { return json(200, account(u)) }
        m("POST account/mobiles")?.let {
            u.mobiles[body.str("fcm_registration_token") ?: throw Fail(400, "fcm_registration_token is required.")] = body
            return json(201, body)
        }
        m("GET account/settings")?.let { return json(200, u.settings) }
        m("POST account/settings")?.let {
            body.entrySet().filter { (_, v) -> v.isJsonPrimitive && v.asJsonPrimitive.isBoolean }.forEach { (k, v) -> u.settings.add(k, v) }
            return json(200, u.settings)
        }
        m("GET account/integrations")?.let { return json(200, u.integrations) }
        m("GET cert")?.let {
            return json(200, obj("ca_crt" to BackendStandInData.CA_CRT, "client_id" to "android-${u.id}",
                "user_crt" to BackendStandInData.USER_CRT, "user_key" to BackendStandInData.USER_KEY))
        }
        m("GET account/actions_history")?.let {
            val mine = homesOf(u).flatMap { it.bonds.keys }.toSet()
            val items = history.filter { e ->
                (e.userID == u.id || e.item.str("bond_id") in mine) &&
                    listOf("bond_id", "device_id").all { k -> q[k] == null || q[k] == e.item.str(k) }
            }.map { it.item }
            return json(200, page(items, "account/actions_history", q))
        }

        // Business cards
        m("GET account/business_cards")?.let { return json(200, arr(u.businessCards.mapNotNull(::dealerCard))) }
        m("POST account/business_cards")?.let {
            val card = body.str("email")?.let(::dealerCard) ?: throw Fail(404, "Business card not found.")
            if (u.businessCards.none { it.equals(card.str("email"), true) }) u.businessCards += card.str("email")!!
            return json(201, card)
        }
        m("DELETE account/business_cards")?.let {
            if (!u.businessCards.removeIf { it.equals(q["email"], true) }) throw Fail(404, "Business card not found.")
            return NO_CONTENT
        }
        m("GET business/cards")?.let {
            val cards = q["email"]?.let { e -> directory.filter { it.str("email").equals(e, true) } }
                ?: directory.filter { c ->
                    listOf("name", "business_name", "email", "business_address").any { c.str(it).orEmpty().contains(q["q"].orEmpty(), true) }
                }
            return json(200, page(cards, "business/cards/", q))
        }

        m("DELETE account/$S")?.let { (id) ->
            if (id != u.id) throw Fail(403, FORBIDDEN)
            deleteUser(u)
            return NO_CONTENT
        }

        // Portal profile
        m("GET portal/profile")?.let {
            val type = q["device_type"].orEmpty()
            val technologies = TECHNOLOGIES.filter { it.asJsonObject.str("device_type") == type }.ifEmpty { TECHNOLOGIES.toList() }
            return json(200, obj("bond_id" to q["bond_id"], "device_type" to type, "name" to "Bond",
                "brand" to obj("display_name" to "Bond"), "featured_technologies" to arr(technologies)))
        }

        // Cloud devices and one-click
        m("GET bonds/$S/cloud_devices")?.let { (b) ->
            return json(200, JsonObject().apply { devices(b).forEach { (id, d) -> add(id, d) } })
        }
        m("POST bonds/$S/cloud_devices")?.let { (b) ->
            val remote = remote(body.str("test_device_id"))
            val type = remote.str("device_type")!!
            val id = newID()
            val device = obj("actions" to arr(REMOTE_ACTIONS.getValue(type).map { JsonPrimitive(it) }),
                "bond" to b, "device_id" to id, "location" to body.str("location").orEmpty(), "name" to body.str("name").orEmpty(),
                "properties" to JsonObject(), "remote_id" to remote.str("remote_id"), "remote_panel" to remote["panel"].deepCopy(),
                "state" to testState(b, remote.str("remote_id")!!).deepCopy(), "type" to type)
            devices(b)[id] = device
            return json(201, device)
        }
        m("PATCH bonds/$S/cloud_devices/$S")?.let { (b, d) ->
            val device = device(b, d)
            listOf("name", "location").forEach { k -> body.str(k)?.let { device.addProperty(k, it) } }
            return json(200, device)
        }
        m("DELETE bonds/$S/cloud_devices/$S")?.let { (b, d) ->
            devices(b).remove(d) ?: throw Fail(404, "Not found.")
            return NO_CONTENT
        }
        m("POST bonds/$S/cloud_devices/$S/actions/$S")?.let { (b, d, a) ->
            val device = device(b, d)
            act(device.getAsJsonObject("state"), a, body["argument"])
            record(u, b, d, a, body["argument"], requestID, device)
            return json(200, device.getAsJsonObject("state"))
        }
        m("POST bonds/$S/oneclick/detect")?.let { (b) ->
            return json(200, JsonObject().apply {
                REMOTES.filter { it.str("device_type") == body.str("device_type") }.forEach { r ->
                    val id = r.str("remote_id")!!
                    add(id, r.deepCopy().apply { remove("device_type"); add("state", testState(b, id).deepCopy()) })
                }
            })
        }
        m("POST bonds/$S/oneclick/$S/actions/$S")?.let { (b, t, a) ->
            remote(t)
            return json(200, testState(b, t).also { act(it, a, body["argument"]) })
        }
        m("PUT bonds/$S/devices/$S/actions/$S")?.let { (b, d, a) ->
            record(u, b, d, a, body["argument"], requestID, null)
            onDeviceAction(b, d, a, body["argument"])
            return NO_CONTENT
        }
        m("DELETE bonds/$S")?.let { (b) ->
            val held = homesOf(u).filter { b in it.bonds && it.members[u.id]?.role in MANAGE }
            if (held.isEmpty()) throw Fail(404, "Not found.")
            held.forEach { it.bonds.remove(b) }
            cloudDevices.remove(b)
            return NO_CONTENT
        }

        // Homes
        m("GET homes")?.let { return json(200, arr(homesOf(u).map { homeJson(it, u) })) }
        m("POST homes")?.let {
            val home = newHome(u, body.str("name")?.takeIf { it.isNotBlank() } ?: throw Fail(400, "This field may not be blank."))
            home.address = body.str("address")
            home.googlePlacesData = body["google_places_data"]
            return json(201, homeJson(home, u))
        }
        m("GET homes/$S")?.let { (h) -> return json(200, homeJson(home(h, u), u)) }
        m("PATCH homes/$S")?.let { (h) ->
            val home = home(h, u, *MANAGE)
            body.str("name")?.let { home.name = it.takeIf { it.isNotBlank() } ?: throw Fail(400, "This field may not be blank.") }
            body.str("address")?.let { home.address = it }
            body["google_places_data"]?.let { home.googlePlacesData = it }
            return json(200, homeJson(home, u))
        }
        m("DELETE homes/$S")?.let { (h) ->
            home(h, u, "owner")
            homes.remove(h)
            invites.values.removeIf { it.homeID == h }
            return NO_CONTENT
        }
        m("DELETE homes/$S/bonds/$S")?.let { (h, b) ->
            home(h, u, *MANAGE).bonds.remove(b) ?: throw Fail(404, "Not found.")
            return NO_CONTENT
        }
        m("DELETE homes/$S/members/$S")?.let { (h, id) ->
            val home = home(h, u)
            val member = home.members[id] ?: throw Fail(404, "Not found.")
            if (id != u.id && home.members[u.id]?.role != "owner") throw Fail(403, FORBIDDEN)
            if (member.role == "owner") throw Fail(400, "The owner can't leave the home.")
            home.members.remove(id)
            return NO_CONTENT
        }

        // Invites
        m("POST homes/$S/invites")?.let { (h) ->
            val role = body.str("role")?.lowercase()?.takeIf { it in listOf("owner", "member", "dealer") }
                ?: throw Fail(400, "\"${body.str("role")}\" is not a valid choice.")
            if (role == "owner") home(h, u, "owner") else home(h, u, *MANAGE)
            val now = System.currentTimeMillis() / 1000
            val invite = Invite(newID(), newToken(), h, u.id, role, body.str("identifier"), body.str("role_after_transfer"),
                body["business_contact_information"]?.takeIf { it.isJsonObject }?.asJsonObject, now, now + INVITE_SECONDS)
            invites[invite.id] = invite
            return json(201, inviteJson(invite, true))
        }
        m("GET homes/$S/invites/$S")?.let { (h, i) ->
            home(h, u, *MANAGE)
            return json(200, inviteJson(invites[i]?.takeIf { it.homeID == h } ?: throw Fail(404, "Not found."), true))
        }
        m("DELETE homes/$S/invites/$S")?.let { (h, i) ->
            home(h, u, *MANAGE)
            invites[i]?.takeIf { it.homeID == h } ?: throw Fail(404, "Not found.")
            invites.remove(i)
            return NO_CONTENT
        }
        m("POST invites/preview")?.let {
            val (invite, home) = pendingInvite(body, u)
            return json(200, obj("home_name" to home.name, "home_address" to home.address, "role" to invite.role,
                "invited_at" to invite.invitedAt, "expires_at" to invite.expiresAt, "inviter_name" to users[invite.inviterID]?.name,
                "identifier" to invite.identifier, "role_after_transfer" to invite.roleAfterTransfer))
        }
        m("POST invites/accept")?.let {
            val (invite, home) = pendingInvite(body, u)
            if (invite.role == "owner") {
                home.members.values.filter { it.role == "owner" }.forEach { old ->
                    when (invite.roleAfterTransfer) {
                        "none" -> home.members.remove(old.userID)
                        "dealer" -> { old.role = "dealer"; old.businessContact = invite.businessContact }
                        else -> old.role = "member"
                    }
                }
            }
            home.members[u.id] = Member(u.id, invite.role, System.currentTimeMillis(),
                body["business_contact_information"]?.takeIf { it.isJsonObject }?.asJsonObject)
            invite.status = "accepted"
            return json(200, obj("home_id" to home.id, "detail" to "Invite accepted."))
        }
        m("POST invites/decline")?.let {
            val invite = invites.values.find { it.token == body.str("token") } ?: throw Fail(404, "Not found.")
            if (invite.status != "pending") throw Fail(409, NO_LONGER_ACCEPTABLE)
            invite.status = "declined"
            return NO_CONTENT
        }
        throw Fail(404, "Not found.")
    }

    private fun internal(key: String, body: JsonObject): Reply {
        if (key != "POST zendesk-messaging-jwt") throw Fail(404, "Not found.")
        val u = users[body.str("user_token")] ?: throw Fail(404, "User not found.")
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val claims = obj("external_id" to u.id, "name" to u.name, "email" to u.email, "email_verified" to true,
            "scope" to "user", "iat" to System.currentTimeMillis() / 1000)
        // Zendesk messaging tokens name their signing key with kid in the header and are signed
        // with the account's shared secret. This header has no kid, and jwtKey is random per
        // instance, so only this instance could verify the token.
        val unsigned = encoder.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." +
            encoder.encodeToString(claims.toString().toByteArray())
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(jwtKey, "HmacSHA256")) }
        return json(200, obj("jwt" to unsigned + "." + encoder.encodeToString(mac.doFinal(unsigned.toByteArray()))))
    }

    private fun s3(key: String): Reply {
        fun m(pattern: String) = Regex(pattern).matchEntire(key)?.destructured
        fun version(target: String) = firmware[target] ?: FIRMWARE
        m("GET megapack/megapack\\.([^/]+)\\.manifest\\.json")?.let { (branch) ->
            return json(200, obj("megapack_md5" to BackendStandInData.md5(BackendStandInData.megapack(firmware)),
                "targets" to JsonObject().apply {
                    firmware.forEach { (t, v) -> add(t, BackendStandInData.firmwareVersion(t, branch, v)) }
                }))
        }
        m("GET megapack/megapack\\.([^/]+)\\.tar\\.xz")?.let {
            return Reply(200, BackendStandInData.megapack(firmware), "application/x-xz")
        }
        m("GET v2/$S/$S/versions_internal\\.json")?.let { (target, branch) ->
            return json(200, obj("versions" to arr(listOf(BackendStandInData.firmwareVersion(target, branch, version(target))))))
        }
        m("GET v2/$S/$S/$S")?.let { (target, _, file) ->
            if (file != "$target-${version(target)}.bin") throw Fail(404, "NoSuchKey")
            return Reply(200, BackendStandInData.firmwareFile(target, version(target)), "application/octet-stream")
        }
        if (key == "GET skeds/timezones.json.gz") {
            val content = obj("build_date" to "2024-01-01", "version" to "1", "tzs" to gson.toJsonTree(BackendStandInData.TIMEZONES))
            val out = ByteArrayOutputStream()
            GZIPOutputStream(out).use { it.write(content.toString().toByteArray()) }
            return Reply(200, out.toByteArray(), gzip = true)
        }
        // Answers 404 with a JSON detail, where an S3 bucket sends an XML error document whose
        // Code is NoSuchKey.
        throw Fail(404, "NoSuchKey")
    }

    private fun caller(authorization: String?): User {
        val token = authorization?.removePrefix("Bearer ")?.trim().orEmpty()
        if (token.isEmpty() || refuseTokens) throw Fail(401, "Authentication credentials were not provided.")
        tokens[token]?.let { users[it] }?.let { return it }
        val claims = runCatching {
            JsonParser.parseString(String(Base64.getUrlDecoder().decode(token.split('.')[1]))).asJsonObject
        }.getOrNull()
        val email = claims?.str("email") ?: claims?.str("username") ?: claims?.str("cognito:username") ?: DEFAULT_EMAIL
        return user(email) ?: newUser(claims?.str("sub") ?: newID(), email, claims?.str("name") ?: email.substringBefore('@'))
    }

    private fun newUser(id: String, email: String, name: String) =
        User(id, email, name, newToken().take(10).uppercase()).also { users[id] = it }

    private fun deleteUser(u: User) {
        homes.values.toList().forEach { h ->
            if (h.members.remove(u.id)?.role == "owner" && h.members.values.none { it.role == "owner" }) {
                homes.remove(h.id)
                invites.values.removeIf { it.homeID == h.id }
            }
        }
        users.remove(u.id)
        tokens.values.removeIf { it == u.id }
    }

    private fun account(u: User) = obj("id" to u.id, "name" to u.name, "email" to u.email, "account_code" to u.accountCode,
        "business_account" to dealerCard(u.email)?.let { obj("business_card" to it) })

    private fun dealerCard(email: String) = directory.find { it.str("email").equals(email, true) }

    private fun newHome(u: User, name: String) =
        Home(newID(), name, newToken().take(10).uppercase(), System.currentTimeMillis()).also {
            it.members[u.id] = Member(u.id, "owner", System.currentTimeMillis(), null)
            homes[it.id] = it
        }

    private fun homesOf(u: User) = homes.values.filter { u.id in it.members }

    /** The home [id] if [u] is a member, and has one of [roles] when given. */
    private fun home(id: String, u: User, vararg roles: String): Home {
        val home = homes[id] ?: throw Fail(404, "Not found.")
        val role = home.members[u.id]?.role ?: throw Fail(403, FORBIDDEN)
        if (roles.isNotEmpty() && role !in roles) throw Fail(403, FORBIDDEN)
        return home
    }

    private fun homeJson(h: Home, u: User) = obj("id" to h.id, "name" to h.name, "home_code" to h.homeCode,
        "address" to h.address, "google_places_data" to h.googlePlacesData, "role" to h.members[u.id]?.role,
        "created" to h.created, "bonds" to JsonObject().apply { h.bonds.forEach { (id, shadow) -> add(id, shadow) } },
        "members" to arr(h.members.values.map { m ->
            obj("user_id" to m.userID, "name" to users[m.userID]?.name, "email" to users[m.userID]?.email, "role" to m.role,
                "joined_at" to m.joinedAt, "business_contact" to m.businessContact)
        }),
        "invites" to arr(invites.values.filter { it.homeID == h.id && it.status == "pending" && it.expiresAt > System.currentTimeMillis() / 1000 }
            .map { inviteJson(it, false) }))

    private fun inviteJson(i: Invite, withToken: Boolean) = obj("id" to i.id, "token" to i.token.takeIf { withToken },
        "home_id" to i.homeID, "role" to i.role, "identifier" to i.identifier, "invited_at" to i.invitedAt,
        "expires_at" to i.expiresAt, "status" to i.status, "role_after_transfer" to i.roleAfterTransfer,
        "business_contact" to i.businessContact)

    /** The pending invite named by the body's token and its home, or the error the app maps. */
    private fun pendingInvite(body: JsonObject, u: User): Pair<Invite, Home> {
        val invite = invites.values.find { it.token == body.str("token") } ?: throw Fail(404, "Not found.")
        val home = homes[invite.homeID]
        if (invite.status != "pending" || home == null) throw Fail(409, NO_LONGER_ACCEPTABLE)
        if (invite.expiresAt <= System.currentTimeMillis() / 1000) throw Fail(410, "Invite has expired.")
        if (u.id in home.members) throw Fail(400, "You are already a member of this home.")
        return invite to home
    }

    private fun devices(bondID: String) = cloudDevices.getOrPut(bondID) { linkedMapOf() }

    private fun device(bondID: String, deviceID: String) = devices(bondID)[deviceID] ?: throw Fail(404, "Not found.")

    private fun remote(remoteID: String?) = REMOTES.find { it.str("remote_id") == remoteID } ?: throw Fail(404, "Not found.")

    private fun testState(bondID: String, remoteID: String) = testStates.getOrPut("$bondID/$remoteID") { JsonObject() }

    /** Changes [state] as the action does on the device. */
    private fun act(state: JsonObject, action: String, argument: JsonElement?) {
        fun set(k: String, v: Int) = state.addProperty(k, v)
        fun flip(k: String) = set(k, 1 - (state[k]?.asInt ?: 0))
        when (action) {
            "TurnOn" -> set("power", 1)
            "TurnOff" -> set("power", 0)
            "TogglePower" -> flip("power")
            "TurnLightOn" -> set("light", 1)
            "TurnLightOff" -> set("light", 0)
            "ToggleLight" -> flip("light")
            "Open" -> set("open", 1)
            "Close" -> set("open", 0)
            "ToggleOpen" -> flip("open")
            "SetSpeed" -> { state.add("speed", argument ?: JsonNull.INSTANCE); set("power", 1) }
            "SetBrightness" -> { state.add("brightness", argument ?: JsonNull.INSTANCE); set("light", 1) }
            "SetFlame" -> { state.add("flame", argument ?: JsonNull.INSTANCE); set("power", 1) }
        }
    }

    private fun record(u: User, bondID: String, deviceID: String, action: String, argument: JsonElement?, requestID: String?, cloudDevice: JsonObject?) {
        val info = cloudDevice ?: homes.values.firstNotNullOfOrNull { h ->
            h.bonds[bondID]?.get("devices")?.takeIf { it.isJsonObject }?.asJsonObject?.get(deviceID)?.takeIf { it.isJsonObject }?.asJsonObject
        }
        history.add(0, Entry(u.id, obj("action_id" to action, "argument" to argument, "bond_id" to bondID, "device_id" to deviceID,
            "i" to requestID, "timestamp" to System.currentTimeMillis(),
            "device" to obj("device_id" to deviceID, "name" to info?.str("name"), "type" to info?.str("type"), "location" to info?.str("location")))))
    }

    /** One page of [items], with absolute next/previous links as the gateway gives them. */
    private fun page(items: List<JsonObject>, path: String, q: Map<String, String>): JsonObject {
        val size = q["page_size"]?.toIntOrNull()?.coerceAtLeast(1) ?: PAGE_SIZE
        val number = q["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        fun link(n: Int) = apiUrl + path + "?" +
            (q + ("page" to "$n")).entries.joinToString("&") { "${URLEncoder.encode(it.key, "UTF-8")}=${URLEncoder.encode(it.value, "UTF-8")}" }
        return obj("count" to items.size, "next" to (if (number * size < items.size) link(number + 1) else null),
            "previous" to (if (number > 1) link(number - 1) else null), "results" to arr(items.drop((number - 1) * size).take(size)))
    }

    companion object {
        const val DEFAULT_EMAIL = "user@example.com"
        /** The base-URL settings pointed at the stand-in, with the path each gets under its URL. */
        val PROPERTIES = mapOf("BASE_URL" to "v2/", "API_BASE_URL" to "v2/api/", "INTERNAL_BASE_URL" to "v2/internal/",
            "PORTAL_API_BASE_URL" to "portal/api/", "S3_BASE_URL" to "s3/", "SERVICE_STATUS_BASE_URL" to "status/")
        private const val S = "([^/]+)"
        private const val FIRMWARE = "v3.20.1"
        private const val FORBIDDEN = "You do not have permission to perform this action."
        private const val NO_LONGER_ACCEPTABLE = "Invite is no longer acceptable."
        private const val INVITE_SECONDS = 7 * 24 * 3600L
        private const val PAGE_SIZE = 20
        private val MANAGE = arrayOf("owner", "dealer")
        private val NO_CONTENT = Reply(204)
        private val gson = Gson()

        /**
         * Starts a stand-in with empty state on a free port of 127.0.0.1 (the port of the last one
         * when it is free again, so clients built earlier still reach it) and sets [PROPERTIES].
         */
        @JvmStatic
        fun start(): BackendStandIn {
            val loopback = InetAddress.getByName("127.0.0.1")
            val lastPort = System.getProperty("API_BASE_URL")
                ?.let { Regex("^http://127\\.0\\.0\\.1:(\\d+)/").find(it)?.groupValues?.get(1)?.toInt() } ?: 0
            val server = try {
                HttpServer.create(InetSocketAddress(loopback, lastPort), 0)
            } catch (e: IOException) {
                HttpServer.create(InetSocketAddress(loopback, 0), 0)
            }
            val executor = Executors.newCachedThreadPool { r -> Thread(r, "backend-stand-in").apply { isDaemon = true } }
            server.executor = executor
            return BackendStandIn(server, executor).also { standIn ->
                server.createContext("/") { standIn.handle(it) }
                server.start()
                PROPERTIES.forEach { (name, path) -> System.setProperty(name, standIn.baseUrl + path) }
            }
        }

        private fun newID() = UUID.randomUUID().toString().substring(0, 8)

        private fun newToken() = UUID.randomUUID().toString().replace("-", "")

        private fun json(code: Int, body: JsonElement) = Reply(code, body.toString().toByteArray())

        private fun JsonObject.str(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString

        private fun arr(items: List<JsonElement>) = JsonArray().apply { items.forEach { add(it) } }

        /** A JSON object of [pairs], leaving out null values. */
        private fun obj(vararg pairs: Pair<String, Any?>) = JsonObject().apply {
            pairs.forEach { (k, v) ->
                when (v) {
                    null, is JsonNull -> Unit
                    is JsonElement -> add(k, v)
                    is String -> addProperty(k, v)
                    is Number -> addProperty(k, v)
                    is Boolean -> addProperty(k, v)
                    else -> add(k, gson.toJsonTree(v))
                }
            }
        }
    }
}
