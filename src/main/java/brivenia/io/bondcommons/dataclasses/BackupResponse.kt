/*
 * Turns a backup status JSON object into a typed response and prints it as readable text. Each
 * field is read from its own key ("backup", "filename", "progress", "error_msg"), so a missing key
 * only nulls that field.
 */
package brivenia.io.bondcommons.dataclasses

import com.google.gson.JsonObject
import brivenia.io.bondcommons.enums.SnapshotStatus
import brivenia.io.bondcommons.extensions.asIntOrNull
import brivenia.io.bondcommons.extensions.asStringOrNull

data class BackupResponse(
    val status: SnapshotStatus?,
    val filename: String?,
    val progress: Int?,
    val errorMessage: String?
) {
    companion object {
        /**
         * A null json gives a response with all four fields null, because every lookup goes
         * through a safe call.
         */
        fun fromJsonObject(json: JsonObject?): BackupResponse {
            return BackupResponse(
                status = json?.get("backup")?.asIntOrNull()?.let { SnapshotStatus.from(it) },
                filename = json?.get("filename")?.asStringOrNull(),
                progress = json?.get("progress")?.asIntOrNull(),
                errorMessage = json?.get("error_msg")?.asStringOrNull()
            )
        }
    }

    override fun toString(): String {
        return """
            |backup: ${status?.name} (${status?.value})
            |filename: $filename
            |progress: $progress
            |errorMessage: $errorMessage
        """.trimMargin()
    }
}
