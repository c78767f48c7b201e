/*
 * Describes a stored snapshot file whose bond ID, firmware version, timestamp and hash are parsed
 * from its filename by fromFile, and prints them with the file's size in toString.
 */
package brivenia.io.bondcommons.dataclasses

import java.io.File
import java.util.Date

data class BondSnapshot(
    val bondID: String,

    val fwVersion: String,

    val timestamp: Long,

    val file: File,

    val hash: String
) {
    val filename =
        this.file.absoluteFile.name

    override fun toString(): String {
        val timestamp = Date(this.timestamp)
        val size = this.file.length()
        return "${this.bondID} | $timestamp | ${this.timestamp} | $size bytes"
    }

    companion object {
        const val BOND_ID_INDEX =
            0

        const val VERSION_INDEX =
            1

        const val TIMESTAMP_INDEX =
            2

        const val HASH_INDEX =
            3

        /**
         * Splits the name without its extension on underscores in the order bondID, fwVersion,
         * timestamp, hash, so B1_v3_1000_ab.bin gives timestamp 1000. A missing part or a
         * timestamp that is not a Long returns null; parts after the hash are ignored, and an
         * underscore inside a field shifts every later one.
         */
        fun fromFile(file: File): BondSnapshot? {
            val filename =
                file.absoluteFile.nameWithoutExtension

            val args =
                filename.split("_")

            return BondSnapshot(
                bondID = args.getOrNull(BOND_ID_INDEX) ?: return null,

                fwVersion = args.getOrNull(VERSION_INDEX) ?: return null,

                timestamp =
                    args.getOrNull(TIMESTAMP_INDEX)?.toLongOrNull()
                        ?: return null,

                file = file,

                hash = args.getOrNull(HASH_INDEX) ?: return null
            )
        }
    }
}
