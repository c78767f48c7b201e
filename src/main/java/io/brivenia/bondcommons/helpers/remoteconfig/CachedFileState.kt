package io.brivenia.bondcommons.helpers.remoteconfig

/**
 * Snapshot of the on-disk state of a catalog file the moment before a refresh.
 */
data class CachedFileState(
    val exists: Boolean,
    val length: Long,
    val lastModifiedMillis: Long
)
