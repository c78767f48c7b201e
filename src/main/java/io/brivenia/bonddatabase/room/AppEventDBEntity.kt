/*
 * Room row for an app event. The id, the type's value and the date are copied into their own
 * columns so queries can filter on them, and the whole entry is kept as its JSON string.
 */
package io.brivenia.bonddatabase.room

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

import brivenia.io.bondcommons.dataclasses.AppEventEntry

@Entity
data class AppEventDBEntity(
    @PrimaryKey(autoGenerate = true) var id: Int?,
    @ColumnInfo(name = "type") var type: String?,
    @ColumnInfo(name = "date") var date: Date?,
    @ColumnInfo(name = "app_event_entry") var appEventEntry: String
) {
    companion object {
        fun fromAppEventEntry(appEventEntry: AppEventEntry): AppEventDBEntity {
            return AppEventDBEntity(
                id = appEventEntry.id,
                type = appEventEntry.type?.value,
                date = appEventEntry.date,
                appEventEntry = appEventEntry.toJsonString()
            )
        }
    }
}
