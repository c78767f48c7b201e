// Stand-in data for the cloud backend stand-in (BackendStandIn): the small files and catalogues the
// real backend, its portal and its update bucket hold (MQTT certificates, time zones, firmware and
// megapack archive, remote and technology catalogues, dealer cards). Written for this project.
package io.brivenia.standin.backend

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.tukaani.xz.LZMA2Options
import org.tukaani.xz.XZOutputStream
import java.io.ByteArrayOutputStream
import java.security.MessageDigest

internal object BackendStandInData {
    private val gson = Gson()

    /** A self-signed CA and a client certificate and PKCS#8 key signed by it (RSA 2048, 2020-2074). */
    val CA_CRT = """-----BEGIN CERTIFICATE-----
MIIC7DCCAdSgAwIBAgIIH2u1IJ3xdG4wDQYJKoZIhvcNAQELBQAwGzEZMBcGA1UE
AxMQU3RhbmQtaW4gTVFUVCBDQTAgFw0yMDAxMDEwMDM3MjBaGA8yMDc0MTAwNDAw
MzcyMFowGzEZMBcGA1UEAxMQU3RhbmQtaW4gTVFUVCBDQTCCASIwDQYJKoZIhvcN
AQEBBQADggEPADCCAQoCggEBANdmd/gIe5zULPGTvnr1NKR1uMbcYFMdVhmmXV+e
IZT6iBvb9TprSV3IFOcGsRg7pTiylUBiaa4J2IN4QwIesYSI5gBdyrr8KVg8G7kT
JjUykpse3qFURlhyvSgnjfFYb3tE8ffJVXZ9kDB3zTqq2p1gUYN6zCQu5AB4GvzO
4JxfVfcJkhqWBq/3fMlJ7giNQAOCrnhUiM/CkkHJMES72QZ7tY3gU7p8Mvl/6yXB
4/ZLxybwh/kc2Zaza8YtcCsTGV6nfFy/cBH8YFv12AYWGSonwiAP7o0PvijNoxFK
dFd3IeMmpfL8T9wUGYCjlc1Cp3UF9R/qPkUV0ShfwhU8RMECAwEAAaMyMDAwHQYD
VR0OBBYEFN+RZCAG2l8htKEffJEwnhDhseb0MA8GA1UdEwEB/wQFMAMBAf8wDQYJ
KoZIhvcNAQELBQADggEBAJrr00Nj9czBRrJj2d2zZXtKLntQUVKVGWzMZqyK+HHC
kAZcFhI9EisYTzxUbCdZsrBnySBOv4t2Qm2mtHkQk40B3C87YHNK4C3fOKIwc7Ps
7qTV1ADlNGafRnzhH0XvpxRKUXFs6lkJnuFKiB9fBVeDtomvPXES/FKTZLA/4uYY
/z67rrdSC+LsVVdVsuktS0Z4dtjeCdrbruANacke2c0Tf8YMX8doy6qNRYAieFxy
T4LBFR2nwZIJlhq5VIowKA78GFmfmfuGxjCxjTyW6pVd6HMwPH8LrBpHoA5I516e
Azbhrtk0jYCqCXyQjoBlERxwqtfFluB02GvQ/ln/w6Q=
-----END CERTIFICATE-----
"""
    val USER_CRT = """-----BEGIN CERTIFICATE-----
MIIC+jCCAeKgAwIBAgIJALzHxqXPky/wMA0GCSqGSIb3DQEBCwUAMBsxGTAXBgNV
BAMTEFN0YW5kLWluIE1RVFQgQ0EwIBcNMjAwMTAxMDAzNzIxWhgPMjA3NDEwMDQw
MDM3MjFaMBgxFjAUBgNVBAMTDXN0YW5kLWluLXVzZXIwggEiMA0GCSqGSIb3DQEB
AQUAA4IBDwAwggEKAoIBAQDrEMEUb9Fb4K6s3vuNT+Nz4axeWA+mkUiRuBXBEeOs
huFy6UYkrL+VGQiiVwKQekuUJ4xGd1+7O0twbezUvPvA4pYoShJodh2MqnvyyCQM
NSDiwG9jKJmw52RiSHVLdRfbqsD6rZ/0RUyjtlw4meELZHGCgLi2kl3CXI6h0Xu1
pOgoCkdrKYrVWPA1SgN05JMitRDCReKlZfrl8Su25AhRYOzz1ceY/IzRhBg6pRVV
Xq2Fjd6xfqenY7SjswrHmxFP9XWUywvVCzdTTzJyK9M36mO1PWLSoTTlNj6Siksc
2HO4AmLvCNTlmul/E222GHGUPFtkeaS83ZOe9b9X4gPzAgMBAAGjQjBAMB0GA1Ud
DgQWBBS7psYHZsDxGKyyR7GXXWtZIgFc2TAfBgNVHSMEGDAWgBTfkWQgBtpfIbSh
H3yRMJ4Q4bHm9DANBgkqhkiG9w0BAQsFAAOCAQEAuw11TrzH+t+1vHGl/EKhDlE4
RuonGhiqClJOBAWdBH1l0I7yRhwteZZyIhovalIRBZ9vpfFBB+GGkqCKP/ZW4fll
H6ZHw+r8VOgTuHSJwR8jMvPKOg39LFmcSrbtYsa4IsP79f4LrPEdbCZiW77r2i2b
cy2sAoI1yegdnoPn9o9S0ZInvQHc1H9Uw6BK7zxS6zSfD9k1i4tCU8THW0NiBhWv
/+T84fWtO6C6w+T7YSZObImTaj0v8ijjcIrtyWRwuGizrlWZx3043EK/3CM4UsC0
QSI9w0BCoKvdy99zMxRsOba/qtKnebpVrzkLZu692wpx2kv+woodpVTo2I3QLw==
-----END CERTIFICATE-----
"""
    val USER_KEY = """-----BEGIN PRIVATE KEY-----
MIIEvQIBADANBgkqhkiG9w0BAQEFAASCBKcwggSjAgEAAoIBAQDrEMEUb9Fb4K6s
3vuNT+Nz4axeWA+mkUiRuBXBEeOshuFy6UYkrL+VGQiiVwKQekuUJ4xGd1+7O0tw
bezUvPvA4pYoShJodh2MqnvyyCQMNSDiwG9jKJmw52RiSHVLdRfbqsD6rZ/0RUyj
tlw4meELZHGCgLi2kl3CXI6h0Xu1pOgoCkdrKYrVWPA1SgN05JMitRDCReKlZfrl
8Su25AhRYOzz1ceY/IzRhBg6pRVVXq2Fjd6xfqenY7SjswrHmxFP9XWUywvVCzdT
TzJyK9M36mO1PWLSoTTlNj6Siksc2HO4AmLvCNTlmul/E222GHGUPFtkeaS83ZOe
9b9X4gPzAgMBAAECggEAHG28TDJxyYDU30dgeOiug3dJl2djDSwI8Maoqt71AAqX
/YPE3e6ehPOwHaIUR1DjDxnxVxxc0ZIMP56rw9bPQ7ajnl/G9idCz55WuzgFVAyg
24uWbRGd9M0nUNOei++vYPu3txmEfNBcwnftk1LY6r3NFJFoxXvSJw12mo9xPLhn
nU1ZveCchgI6mYryJGay7dfaBtHPCzbVK1LtnBypzbHVrYR5DsieV7PZQWW40Lpl
79f5eJNNc32MLwYx/IAhteGpoOlClLXn8tLRydJLe9/gbkP3nyx7nhPHZYpmHPdY
KwgDdQ9ilVbIFGecE2vKHJXcFsv+jDtOWpe2t6noIQKBgQD0sMXK/GNSnYP3FVjO
9AQ/a5TWrlBc7BEeBwDfnb71Ss7aufXqvMq6rJXRDMqwHQNbD8IDKL0pKgzJmUC0
FT8czniC/ow7MauMe4UV5nYukwf2kzApq+2m/if+Zu1DrBYpYdQ2hjF41wAGpYM5
8tHSe/ylP7hGtKRsHiAEy/44uQKBgQD17hiGqf+yzd4gV8Tmv8Rgvxxa77mlFdbS
E/hXf5ZyGgawo9/HkSSKwO140Hplh1H/o2ewXYPeAPT/sYxWvSSnHhe9Nfdi89iz
q1JT8yCjmuR7ysR9dWC29+9j2aVPCPfeo/MuHnZYexW0bjZU3jemYdONry9l591X
obZ8W/A0CwKBgCkzVqqeIq83fI/vFTwLlGeFWtNnGHr8+MjgjwIYEp5E0V288C5t
SYlzI+rGR56t0/HSTm2vv2IeBXcwideIuE7GaT5NVBlnfKYz6i3M11tyQGYBVJu/
qk1zABLzC8JYSIcBRPVFVTEuqn90AQuR2kihveGpQAMPyZu22tdT7eNpAoGAAkr0
+ZRuKNmYf46x7EDPcON3PTXM8kgQ16aOAyrSWT/63fy5ImAtCgogbKbs7TNkxVBd
sBw/FXvGzPd3yns68z/pkr8FDmwdkhc/zj6PCFdyV+EdEdpdS3dmSPUHgIQh43Z9
1uk7yzlii2sXoJTtyeRRl5mRhI6z1pRQYjptM98CgYEA2ndnZK8lXuN8q/gSTFaM
VUPoFRddWFj8TzEHvD4ayVhQE46AqUgEMgZRHYOZn4Cqxz1EvKlf1sm5iqZT9pZQ
v741eAePGIvpBJB9NIsKXCpzTtLDUnKLmtWXk6/UJaHPD91umpvOd9HeBgj/ixvH
yc1yUsGvi3a3pAL1mppo6l8=
-----END PRIVATE KEY-----
"""

    /** IANA id to POSIX TZ rule, the content of skeds/timezones.json.gz. */
    val TIMEZONES = linkedMapOf(
        "UTC" to "UTC0",
        "America/New_York" to "EST5EDT,M3.2.0,M11.1.0",
        "America/Chicago" to "CST6CDT,M3.2.0,M11.1.0",
        "America/Denver" to "MST7MDT,M3.2.0,M11.1.0",
        "America/Phoenix" to "MST7",
        "America/Los_Angeles" to "PST8PDT,M3.2.0,M11.1.0",
        "America/Anchorage" to "AKST9AKDT,M3.2.0,M11.1.0",
        "Pacific/Honolulu" to "HST10",
        "America/Sao_Paulo" to "<-03>3",
        "Europe/London" to "GMT0BST,M3.5.0/1,M10.5.0",
        "Europe/Berlin" to "CET-1CEST,M3.5.0,M10.5.0/3",
        "Asia/Tokyo" to "JST-9",
        "Australia/Sydney" to "AEST-10AEDT,M10.1.0,M4.1.0/3",
    )

    /** Device type to the actions its remotes send (SetSpeed is sent with 1..3). */
    val REMOTE_ACTIONS = linkedMapOf(
        "CF" to listOf("TurnOn", "TurnOff", "SetSpeed", "ToggleLight"),
        "MS" to listOf("Open", "Close", "Hold"),
        "FP" to listOf("TurnOn", "TurnOff"),
        "LT" to listOf("TurnLightOn", "TurnLightOff"),
        "GX" to listOf("TurnOn", "TurnOff"),
    )
    private val TYPE_NAMES = mapOf("CF" to "Ceiling fan", "MS" to "Motorized shades", "FP" to "Fireplace",
        "LT" to "Light", "GX" to "Generic device")

    /** The one-click remote database: two remotes a device type, best match first. */
    val REMOTES: List<JsonObject> = REMOTE_ACTIONS.keys.flatMap { type ->
        listOf(1, 2).map { n ->
            val panel = JsonArray()
            REMOTE_ACTIONS.getValue(type).forEach { action ->
                (if (action == "SetSpeed") listOf<Int?>(1, 2, 3) else listOf<Int?>(null)).forEach { arg ->
                    panel.add(gson.toJsonTree(mapOf("argument" to arg, "control" to "button", "directive" to action,
                        "icon" to action.lowercase(), "name" to (if (arg == null) action else "$action $arg"), "hidden" to false)))
                }
            }
            JsonObject().apply {
                addProperty("remote_id", "$type-100$n")
                addProperty("device_type", type)
                add("info", gson.toJsonTree(mapOf("title" to "${TYPE_NAMES[type]} remote $n",
                    "short_description" to "${REMOTE_ACTIONS.getValue(type).size} buttons",
                    "probability" to (if (n == 1) 0.9 else 0.4), "fccid" to "STANDIN-$type$n")))
                add("panel", panel)
                add("state", JsonObject())
            }
        }
    }

    /** The portal's technology list. */
    val TECHNOLOGIES: JsonArray = JsonArray().apply {
        REMOTE_ACTIONS.keys.forEach { type ->
            add(gson.toJsonTree(mapOf("id" to "rf-${type.lowercase()}", "name" to "${TYPE_NAMES[type]} (RF remote)",
                "description" to "Learns the commands of an RF remote", "template_id" to "RF_$type",
                "properties" to emptyMap<String, Any>(), "device_type" to type, "icon_url" to null)))
        }
    }

    /** Dealer business cards in the directory. */
    fun card(id: Long, name: String, email: String, business: String, phone: String): JsonObject =
        gson.toJsonTree(mapOf("id" to id, "name" to name, "email" to email, "phone" to phone,
            "business_name" to business, "business_address" to "$id Main Street, Springfield",
            "google_business_url" to null, "google_reviews_url" to "https://reviews.example/$id",
            "business_website_url" to "https://dealer$id.example", "business_types" to listOf(
                mapOf("id" to 1, "name" to "installer", "label" to "Installer")),
            "profile_picture" to "", "qr_code" to "", "is_review_request_enabled" to true,
            "reviews" to mapOf("score" to 4.5, "total" to 12))).asJsonObject

    fun firmwareFile(target: String, version: String): ByteArray = "stand-in firmware $target $version\n".toByteArray()

    fun firmwareVersion(target: String, branch: String, version: String): JsonObject {
        val bytes = firmwareFile(target, version)
        return gson.toJsonTree(mapOf("version" to version, "target" to target, "branch" to branch,
            "path" to "/bond-updates/v2/$target/$branch/$target-$version.bin", "md5" to md5(bytes),
            "size" to bytes.size, "notes" to "Stand-in release $version")).asJsonObject
    }

    /** A megapack .tar.xz: one firmware file a target. */
    fun megapack(firmware: Map<String, String>): ByteArray {
        val out = ByteArrayOutputStream()
        TarArchiveOutputStream(XZOutputStream(out, LZMA2Options(0))).use { tar ->
            firmware.forEach { (target, version) ->
                val bytes = firmwareFile(target, version)
                tar.putArchiveEntry(TarArchiveEntry("$target-$version.bin").apply { size = bytes.size.toLong(); setModTime(0L) })
                tar.write(bytes)
                tar.closeArchiveEntry()
            }
        }
        return out.toByteArray()
    }

    fun md5(bytes: ByteArray): String =
        MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
}
