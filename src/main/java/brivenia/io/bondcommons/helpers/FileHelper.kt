/*
 * Reads a bundled asset file whole into a UTF-8 string. If opening or reading fails, it reports
 * the error through BondLogger and returns an empty string.
 */
package brivenia.io.bondcommons.helpers

import android.content.Context
import brivenia.io.bondcommons.BondLogger
import java.io.InputStream

object FileHelper {
    fun loadJsonFromFile(filename: String, context: Context): String {
        try {
            val inputStream: InputStream = context.assets.open(filename)
            val size = inputStream.available()
            val buffer = ByteArray(size)
            inputStream.read(buffer)
            inputStream.close()

            return String(buffer, charset("UTF-8"))
        } catch (ex: Exception) {
            BondLogger.reportError("Couldn't get text from file $filename", ex)
            // Callers get an empty string instead of an exception, so a failed read looks the same
            // as an empty file.
            return ""
        }

    }
}
