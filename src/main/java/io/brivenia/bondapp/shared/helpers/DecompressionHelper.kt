/*
 * Extracts an XZ-compressed tar stream into a directory: the stream is wrapped in an XZ decoder
 * and read entry by entry, and each entry is written only if its name resolves inside the output
 * directory. The written files come back in archive order, and `use` closes the caller's stream
 * whether extraction returns or throws.
 */
package io.brivenia.bondapp.shared.helpers

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.LinkedList
import brivenia.io.bondcommons.extensions.saveToFile
import org.apache.commons.compress.archivers.ArchiveException
import org.apache.commons.compress.archivers.ArchiveStreamFactory
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.tukaani.xz.XZInputStream

object DecompressionHelper {
    @Throws(IOException::class, ArchiveException::class)
    fun decompressLzmaArchive(archiveInputStream: InputStream,
                              outputDir: File): List<File> {
        return archiveInputStream.use {
            unTar(XZInputStream(it), outputDir)
        }
    }

    @Throws(IOException::class, ArchiveException::class)
    private fun unTar(inputStream: InputStream, outputDir: File): List<File> {
        val untaredFiles = LinkedList<File>()
        val archiveInputStream: TarArchiveInputStream = ArchiveStreamFactory()
                .createArchiveInputStream("tar", inputStream) as TarArchiveInputStream
        var archiveEntry: TarArchiveEntry?
        while ((archiveInputStream.nextEntry as? TarArchiveEntry).also { archiveEntry = it } != null) {
            // An entry that fails this check aborts the whole extraction with IOException, and
            // files written for earlier entries stay on disk.
            if (!isInsideDirectory(outputDir, archiveEntry!!.name)) {
                archiveInputStream.close()
                throw IOException("Archive entry is outside of the target directory: ${archiveEntry!!.name}")
            }
            untaredFiles.add(archiveInputStream.saveToFile(outputDir, archiveEntry!!.name, archiveEntry!!.isDirectory))
        }
        archiveInputStream.close()
        return untaredFiles
    }

    @Throws(IOException::class)
    private fun isInsideDirectory(outputDir: File, entryName: String): Boolean {
        val base = outputDir.canonicalFile
        val target = File(base, entryName).canonicalFile
        // startsWith compares whole path elements: with base /data/out, entry "../x" resolves to
        // /data/x and is rejected, while "sub/x" resolves to /data/out/sub/x and passes.
        return target.toPath().startsWith(base.toPath())
    }
}
