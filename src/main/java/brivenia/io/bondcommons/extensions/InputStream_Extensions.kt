package brivenia.io.bondcommons.extensions

import java.io.File
import java.io.InputStream

/**
 * Saves the [InputStream] to a file under the given [outputDir], with the name [fileName].
 * An existing file with the same name is overwritten, unless [isDirectory] is `true`,
 * in which case only the directory is created (existing contents are kept) and nothing is written.
 */
fun InputStream.saveToFile(outputDir: File, fileName: String, isDirectory: Boolean): File {
  val file = File(outputDir, fileName)
  val baseDir = File(outputDir, "").canonicalFile
  val target = file.canonicalFile
  // Canonical paths resolve ".." and symlinks, so a fileName like "../x" that leaves outputDir is
  // rejected. The startsWith check compares whole path components.
  require(target == baseDir || target.startsWith(baseDir)) {
    "File $fileName is outside of ${baseDir.absolutePath}."
  }

  if (isDirectory) {
    check(file.exists() || file.mkdirs()) {
      "Couldn't create directory ${file.absolutePath}."
    }
  } else {
    file.parentFile.mkdirs()
    // Only the file stream is closed here. The receiver stays open for the caller.
    file.outputStream().also(::copyTo).close()
  }
  return file
}

/**
 * Reads the currently available bytes of the [InputStream], closes it and converts them to a UTF-8 [String].
 */
fun InputStream.toJsonString(): String {
  val buffer = ByteArray(available())
  read(buffer)
  close()
  return String(buffer, Charsets.UTF_8)
}
