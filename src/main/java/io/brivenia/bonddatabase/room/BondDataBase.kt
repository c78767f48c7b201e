/*
 * Room database at schema version 10 over seven entity tables, with DateConverters handling Date
 * columns and BondDAO as its access point. Room applies the companion's migrations only if they
 * are passed to the database builder, chaining them one version at a time from 6 to 7 up to 9 to
 * 10.
 */
package io.brivenia.bonddatabase.room

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import io.brivenia.bonddatabase.converters.DateConverters

/**
 * Raising the version without a matching migration makes Room refuse to open an older database
 * unless destructive fallback is enabled.
 */
@Database(
    entities = [BondDBEntity::class, TokenDBEntity::class, WidgetDBEntity::class, AppEventDBEntity::class, DeviceAssetsProfileDBEntity::class, HomeDBEntity::class, BusinessContactDBEntity::class],
    version = 10
)
@TypeConverters(DateConverters::class)
abstract class BondDataBase : RoomDatabase() {
    abstract fun bondDao(): BondDAO

    companion object {
        val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // The created columns must match what Room derives from AppEventDBEntity, or
                // schema validation fails after the migration.
                database.execSQL("CREATE TABLE `AppEventDBEntity` (`id` INTEGER, `app_event_entry` TEXT NOT NULL, `date` INTEGER, `type` TEXT, PRIMARY KEY(`id`))")
            }
        }

        val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("CREATE TABLE `DeviceAssetsProfileDBEntity` (`bond_id` TEXT NOT NULL, `json_assets_profile` TEXT, PRIMARY KEY(`bond_id`))")
            }
        }

        val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Create HomeDBEntity table
                database.execSQL("CREATE TABLE IF NOT EXISTS `HomeDBEntity` (`homeId` TEXT NOT NULL, `json_home` TEXT NOT NULL, PRIMARY KEY(`homeId`))")
                // Add home_id column to BondDBEntity with default empty string
                database.execSQL("ALTER TABLE `BondDBEntity` ADD COLUMN `home_id` TEXT NOT NULL DEFAULT ''")
            }
        }

        val MIGRATION_9_10 = object : Migration(9, 10) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("CREATE TABLE IF NOT EXISTS `BusinessContactDBEntity` (`id` INTEGER NOT NULL, `json_contact` TEXT NOT NULL, PRIMARY KEY(`id`))")
            }
        }
    }
}
