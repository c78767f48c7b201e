/*
 * Bundles an open firmware input stream with its file name, byte size and version metadata.
 */
package brivenia.io.bondcommons.dataclasses

import java.io.InputStream

public data class FirmwareFile(
    public val fileName: String,
    public val inputStream: InputStream,
    public val fileSize: Long,
    public val firmwareVersion: FirmwareVersion
)
