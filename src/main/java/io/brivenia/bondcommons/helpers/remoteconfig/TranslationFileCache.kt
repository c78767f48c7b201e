package io.brivenia.bondcommons.helpers.remoteconfig

import java.io.File
import java.io.IOException

import brivenia.io.bondcommons.BondLogger

/**
 * Stores the downloaded translation catalogs on disk and serves them from memory.
 *
 * Every write lands through a temp-file-then-rename, so a half-written
 * catalog never replaces the file on disk.
 */
class TranslationFileCache(private val filesDir: File) {

    private companion object {
        // Suffix of the staging file a write goes through before the rename.
        private const val STAGING_SUFFIX = ".tmp"
    }

    /**
     * Read without locking; every change publishes a new immutable map.
     */
    @Volatile
    private var snapshot: Map<String, String> = emptyMap()

    /** The current in-memory catalog for [localName], or null when none is held. */
    fun cached(localName: String): String? = snapshot[localName]

    /** Loads [localName] from disk into the in-memory layer. */
    fun warmFromDisk(localName: String): String? {
        // A failed read or an empty file both count as no catalog.
        val json = try {
            val file = File(filesDir, localName)
            if (file.exists()) file.readText(Charsets.UTF_8).ifEmpty { null } else null
        } catch (e: Exception) {
            BondLogger.logError("Failed to read cached translation $localName", e)
            null
        }

        // A null result evicts the entry, so the snapshot never keeps a catalog the disk no longer
        // backs.
        publish(localName, json)
        return json
    }

    /**
     * Stat the file, hand the state to [download], and when it returns bytes write them
     * to disk and the in-memory layer. Returns whether new bytes were stored.
     */
    fun refresh(localName: String, download: (CachedFileState) -> ByteArray?): Boolean {
        val file = File(filesDir, localName)
        // A missing file reports length and lastModified as 0, so download can tell that no copy
        // is held.
        val state = CachedFileState(file.exists(), file.length(), file.lastModified())

        // Warm the in-memory layer from the existing file before downloading.
        if (state.exists && state.length > 0) warmFromDisk(localName)

        // A null download writes nothing; any warmed copy stays published.
        val bytes = download(state) ?: return false

        // Disk is written before memory; if the write throws, the snapshot keeps the warmed copy.
        replaceAtomically(file, bytes)

        val json = String(bytes, Charsets.UTF_8)
        publish(localName, json.ifEmpty { null })

        return true
    }

    /**
     * Writes the bytes into a uniquely-named staging file, then renames it over
     * the target.
     */
    private fun replaceAtomically(target: File, bytes: ByteArray) {
        filesDir.mkdirs()

        // Staging sits in filesDir so the rename stays in one directory, and the unique name keeps
        // concurrent refreshes apart.
        val staging = File.createTempFile("${target.name}.", STAGING_SUFFIX, filesDir)
        try {
            staging.writeBytes(bytes)
            if (!staging.renameTo(target)) {
                throw IOException("Failed to move ${staging.name} onto ${target.name}")
            }
        } finally {
            // Success renamed the file away; failure leaves the previous file
            // untouched and this staging copy to clean up.
            if (staging.exists()) staging.delete()
        }
    }

    /** Swaps [localName] into the snapshot. A null [json] evicts without disk recheck. */
    private fun publish(localName: String, json: String?) {
        // The lock stops two concurrent publishes from each building on the old map and dropping
        // the other's entry.
        synchronized(this) {
            snapshot = if (json == null) snapshot - localName else snapshot + (localName to json)
        }
    }
}
