package brivenia.io.bondcommons.dataclasses

import com.google.gson.JsonObject

import brivenia.io.bondcommons.extensions.asDoubleOrNull
import brivenia.io.bondcommons.extensions.asJsonObjectOrNull
import brivenia.io.bondcommons.extensions.asStringOrNull
import brivenia.io.bondcommons.extensions.toEpochMillisOrNull

/**
 * A Home aggregate: identity, address data, the requesting user's role,
 * its bond shadows and its members.
 */
data class Home(
    val id: String,
    val name: String,
    val homeCode: String?,
    val address: String?,
    val googlePlacesData: JsonObject?,
    /** Requesting user's role on this home. */
    val role: HomeRole?,
    /** epoch ms, when present. */
    val createdDate: Long?,
    val bonds: Map<String, BondShadow>,
    val members: List<HomeMember>,
) {
    companion object {
        fun fromJson(json: JsonObject): Home? {
            // Id and name are required; a missing or non-string value rejects the whole home.
            val id = json["id"]?.asStringOrNull() ?: return null
            val name = json["name"]?.asStringOrNull() ?: return null
            return Home(
                id = id,
                name = name,
                homeCode = json["home_code"]?.asStringOrNull()?.takeIf { it.isNotEmpty() },
                address = json["address"]?.asStringOrNull(),
                googlePlacesData = json["google_places_data"]?.asJsonObjectOrNull(),
                role = HomeRole.fromValue(json["role"]?.asStringOrNull()),
                createdDate = json["created"]?.toEpochMillisOrNull(false),
                bonds = parseBonds(json["bonds"]?.asJsonObjectOrNull()),
                members = HomeMember.fromAggregate(json),
            )
        }

        /** Bond shadows keyed by bond id; entries that don't parse are skipped. */
        private fun parseBonds(bondsJson: JsonObject?): Map<String, BondShadow> {
            if (bondsJson == null) return emptyMap()
            // A linked map keeps the bonds in JSON key order.
            val out = linkedMapOf<String, BondShadow>()
            for ((id, raw) in bondsJson.entrySet()) {
                // Each entry is re-serialized to JSON text for BondShadow; one that fails to parse
                // is dropped without rejecting the home.
                val shadow = BondShadow.fromJsonString(id, raw.toString()) ?: continue
                out[id] = shadow
            }
            return out
        }
    }

    /**
     * Best-effort latitude/longitude from the untyped Google Places
     * data, read from `geometry.location`.
     */
    val placeCoordinate: PlaceCoordinate?
        get() {
            val loc = googlePlacesData
                ?.get("geometry")?.asJsonObjectOrNull()
                ?.get("location")?.asJsonObjectOrNull() ?: return null
            // Both coordinates are required; if either is missing or non-numeric there is no
            // coordinate.
            val lat = loc["lat"]?.asDoubleOrNull() ?: return null
            val lng = loc["lng"]?.asDoubleOrNull() ?: return null
            return PlaceCoordinate(lat, lng)
        }
}
