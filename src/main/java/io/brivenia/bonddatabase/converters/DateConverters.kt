/*
 * Room type converters that store a Date as its epoch-millisecond Long and back, passing null
 * through.
 */
package io.brivenia.bonddatabase.converters

import androidx.room.TypeConverter
import java.util.Date

class DateConverters {
    @TypeConverter
    fun fromTimestamp(value: Long?): Date? {
        return value?.let { Date(it) }
    }

    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? {
        return date?.time
    }
}
