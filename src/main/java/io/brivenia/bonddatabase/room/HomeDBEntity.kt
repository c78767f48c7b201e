/*
 * Converts a Home to and from a single JSON string for storage. fromHome builds a Gson JsonObject
 * from the home, writing bond ids and members as nested arrays, and members' business contacts as
 * nested objects, then serializes it. toHome parses that text back, rebuilding members through the
 * private helpers and bonds from their ids alone. Unparseable text, or a missing id or name,
 * yields null. Bad array entries are skipped, and unknown member roles or statuses fall back to
 * defaults.
 */
package io.brivenia.bonddatabase.room

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.dataclasses.DealerInfo
import brivenia.io.bondcommons.dataclasses.Home
import brivenia.io.bondcommons.dataclasses.HomeMember
import brivenia.io.bondcommons.dataclasses.HomeRole
import brivenia.io.bondcommons.extensions.asJsonArrayOrNull
import brivenia.io.bondcommons.extensions.asJsonObjectOrNull
import brivenia.io.bondcommons.extensions.asLongOrNull
import brivenia.io.bondcommons.extensions.asStringOrNull

/**
 * Stored form of a [Home]. The home, its bond ids and its members
 * are kept together as a single JSON string.
 */
data class HomeDBEntity(val homeId: String, val jsonHome: String) {

    fun toHome(): Home? {
        // Any parse failure, or a top-level value that is not an object, returns null instead of
        // throwing.
        val obj = runCatching { JsonParser.parseString(jsonHome).asJsonObject }.getOrNull() ?: return null
        // Id and name are required; a missing or non-string value for either makes the whole
        // result null.
        val id = obj.get("id")?.asStringOrNull() ?: return null
        val name = obj.get("name")?.asStringOrNull() ?: return null
        val bonds = mutableMapOf<String, BondShadow>()
        // Only bond ids are stored, so each shadow is rebuilt from its id and an empty JSON
        // object. Ids whose shadow comes back null are dropped.
        obj.get("bond_ids")?.asJsonArrayOrNull()?.mapNotNull { it.asStringOrNull() }?.forEach {
            BondShadow.fromJsonString(it, "{}")?.let { shadow -> bonds[it] = shadow }
        }
        // Entries that are not objects are skipped, and a missing array gives an empty list.
        val members = obj.get("members")?.asJsonArrayOrNull()
            ?.mapNotNull { it.asJsonObjectOrNull()?.let(::memberFromJson) }
            .orEmpty()
        return Home(
            id = id,
            name = name,
            homeCode = obj.get("home_code")?.asStringOrNull(),
            address = obj.get("address")?.asStringOrNull(),
            googlePlacesData = obj.get("google_places_data")?.asJsonObjectOrNull(),
            role = HomeRole.fromValue(obj.get("role")?.asStringOrNull()),
            createdDate = obj.get("created")?.asLongOrNull(),
            bonds = bonds,
            members = members,
        )
    }

    companion object {
        fun fromHome(home: Home): HomeDBEntity {
            val obj = JsonObject().apply {
                addProperty("id", home.id)
                addProperty("name", home.name)
                home.homeCode?.let { addProperty("home_code", it) }
                home.address?.let { addProperty("address", it) }
                home.googlePlacesData?.let { add("google_places_data", it) }
                // Role is written as its lowercased enum name and read back through
                // HomeRole.fromValue.
                home.role?.let { addProperty("role", it.name.lowercase()) }
                home.createdDate?.let { addProperty("created", it) }
                // Only the map keys are written, so shadow contents are not stored.
                add("bond_ids", JsonArray().also { arr -> home.bonds.keys.forEach { arr.add(it) } })
                add(
                    "members",
                    JsonArray().also { arr -> home.members.forEach { arr.add(memberToJson(it)) } },
                )
            }
            return HomeDBEntity(homeId = home.id, jsonHome = obj.toString())
        }

        /**
         * Null optional fields are omitted, so the reader sees them as absent keys.
         */
        private fun memberToJson(m: HomeMember): JsonObject = JsonObject().apply {
            addProperty("id", m.id)
            m.name?.let { addProperty("name", it) }
            m.email?.let { addProperty("email", it) }
            addProperty("role", m.role.name.lowercase())
            // Status is written as the exact enum name, which statusFromValue matches. Role, by
            // contrast, is lowercased.
            addProperty("status", m.status.name)
            m.joinedAt?.let { addProperty("joined_at", it) }
            m.expiresAt?.let { addProperty("expires_at", it) }
            m.businessContact?.let { add("business_contact", dealerToJson(it)) }
        }

        private fun dealerToJson(d: DealerInfo): JsonObject = JsonObject().apply {
            addProperty("email", d.email)
            d.phone?.let { addProperty("phone", it) }
            d.website?.let { addProperty("website", it) }
            d.companyName?.let { addProperty("company_name", it) }
            d.companyAddress?.let { addProperty("company_address", it) }
        }

        /**
         * A missing id becomes an empty string. A role that HomeRole.fromValue returns as null
         * becomes MEMBER, so every object entry yields a member.
         */
        private fun memberFromJson(obj: JsonObject): HomeMember = HomeMember(
            id = obj.get("id")?.asStringOrNull().orEmpty(),
            name = obj.get("name")?.asStringOrNull(),
            email = obj.get("email")?.asStringOrNull(),
            role = HomeRole.fromValue(obj.get("role")?.asStringOrNull()) ?: HomeRole.MEMBER,
            status = statusFromValue(obj.get("status")?.asStringOrNull()),
            joinedAt = obj.get("joined_at")?.asLongOrNull(),
            expiresAt = obj.get("expires_at")?.asLongOrNull(),
            businessContact = dealerFromJson(obj.get("business_contact")?.asJsonObjectOrNull()),
        )

        private fun dealerFromJson(obj: JsonObject?): DealerInfo? {
            if (obj == null) return null
            // A contact without an email string is discarded entirely.
            val email = obj.get("email")?.asStringOrNull() ?: return null
            return DealerInfo(
                email = email,
                phone = obj.get("phone")?.asStringOrNull(),
                website = obj.get("website")?.asStringOrNull(),
                companyName = obj.get("company_name")?.asStringOrNull(),
                companyAddress = obj.get("company_address")?.asStringOrNull(),
            )
        }

        /**
         * Compares case-sensitively with each entry's name. Null or unmatched text, such as a
         * lowercased name, falls back to ACTIVE.
         */
        private fun statusFromValue(value: String?): HomeMember.Status =
            HomeMember.Status.entries.firstOrNull { it.name == value }
                ?: HomeMember.Status.ACTIVE
    }
}
