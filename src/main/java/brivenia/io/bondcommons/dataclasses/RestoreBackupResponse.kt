/*
 * Reads restore progress from a JSON object that may itself be null: the integer "restore" code
 * mapped through SnapshotStatus.from, plus "progress" and "error_msg". A null object gives a
 * response with all three fields null.
 */
package brivenia.io.bondcommons.dataclasses

import com.google.gson.JsonObject

import brivenia.io.bondcommons.enums.SnapshotStatus
import brivenia.io.bondcommons.extensions.asIntOrNull
import brivenia.io.bondcommons.extensions.asStringOrNull

data class RestoreBackupResponse(val status: SnapshotStatus?, val progress: Int?, val errorMessage: String?) {
    companion object {
        fun fromJsonObject(json: JsonObject?): RestoreBackupResponse {
            // SnapshotStatus.from runs only when an integer code is present; otherwise status
            // stays null.
            val status = json?.get("restore")?.asIntOrNull()?.let { SnapshotStatus.from(it) }
            val progress = json?.get("progress")?.asIntOrNull()
            val errorMessage = json?.get("error_msg")?.asStringOrNull()
            return RestoreBackupResponse(status, progress, errorMessage)
        }
    }

    override fun toString(): String {
        // A null status prints as "null (null)".
        return "backup: ${status?.name} (${status?.value})\nprogress: $progress\nerrorMessage: $errorMessage"
    }
}
