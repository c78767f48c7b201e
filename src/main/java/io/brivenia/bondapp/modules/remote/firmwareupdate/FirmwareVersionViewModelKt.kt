/*
 * Reports whether any of the throwable's bond errors has HTTP 409 Conflict status.
 */
package io.brivenia.bondapp.modules.remote.firmwareupdate

import java.net.HttpURLConnection
import brivenia.io.bondcommons.extensions.bondErrors

fun Throwable.isBeginPutConflict(): Boolean {
    return bondErrors.any { it.statusCode == HttpURLConnection.HTTP_CONFLICT }
}
