/*
 * Room row that stores one dealer contact as text under a fixed key, converting to and from
 * DealerInfo.
 */
package io.brivenia.bonddatabase.room

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.JsonParser

import brivenia.io.bondcommons.dataclasses.DealerInfo

@Entity
data class BusinessContactDBEntity(
    @PrimaryKey val id: Int = SINGLETON_ID,
    @ColumnInfo(name = "json_contact") val jsonContact: String
) {
    fun toDealerInfo(): DealerInfo? {
        // Malformed text, or JSON that is not an object, yields null instead of throwing.
        val jsonObj = runCatching { JsonParser.parseString(jsonContact).asJsonObject }.getOrNull()
        return jsonObj?.let { DealerInfo.fromJson(it) }
    }

    companion object {
        /**
         * Every entity built by fromDealerInfo uses this key, so a REPLACE insert overwrites the
         * previous contact.
         */
        const val SINGLETON_ID = 0

        fun fromDealerInfo(contact: DealerInfo): BusinessContactDBEntity {
            val businessContact = contact.toBusinessContactInformation()
            return BusinessContactDBEntity(
                jsonContact = businessContact.toString()
            )
        }
    }
}
