/*
 * Builds a user-agent string from app and OS details that setup captures once into a shared
 * descriptor. userAgent returns null until setup has succeeded. After that, each call passes the
 * stored fields and an optional library token to format. format strips each field down to visible
 * ASCII, puts Unknown in place of missing or emptied parts and caps the result at 128 characters.
 */
package brivenia.io.bondcommons.helpers

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build
import brivenia.io.bondcommons.BondLogger

/**
 * Helper for formatting an user-agent string
 */
object UserAgentHelper {
    private const val UNKNOWN = "Unknown"
    private const val MAX_LENGTH = 128
    private var descriptor: AppDescriptor? = null

    /**
     * Must be called in the first app Activity or Application onCreate
     */
    fun setup(context: Context) {
        // Any failure, such as the package not being found, leaves the descriptor null, so
        // userAgent keeps returning null.
        descriptor = try {
            val packageManager = context.packageManager
            val packageInfo = packageManager.getPackageInfo(context.packageName, 0)
            AppDescriptor(
                context.applicationInfo.loadLabel(packageManager).toString(),
                packageInfo.versionName,
                context.packageName,
                buildNumber(packageInfo),
                Build.VERSION.RELEASE
            )
        } catch (e: Throwable) {
            BondLogger.logError(e)
            null
        }
    }

    /**
     * Returns a user-agent string for this app.
     * Example: "ExampleApp/1 (com.example.app; build:1; Android 8.0.0) ExampleLib/2.31.0"
     */
    fun userAgent(libraryToken: String? = null): String? {
        val d = descriptor
        return if (d != null) {
            format(
                d.appName, d.appVersion, d.packageName,
                d.buildNumber, d.osVersion, libraryToken
            )
        } else null
    }

    internal fun format(
        appName: String, appVersion: String?, packageName: String,
        buildNumber: Long, osVersion: String?, libraryToken: String?
    ): String {
        var appToken = asToken(appName)
        // A name with no visible ASCII characters, such as one made only of spaces or non-Latin
        // letters, becomes Unknown.
        if (appToken.isEmpty()) appToken = UNKNOWN
        appToken += "/"
        appToken += if (appVersion == null) UNKNOWN else asToken(appVersion).ifEmpty { UNKNOWN }

        val os = if (osVersion == null) UNKNOWN else asToken(osVersion).ifEmpty { UNKNOWN }
        val appInfo = "${asToken(packageName)}; build:${buildNumber}; Android $os"

        // An empty or fully stripped library token is dropped entirely, so no trailing space is
        // added.
        val libToken = if (libraryToken != null) asToken(libraryToken).ifEmpty { null } else null
        // The cut can land mid-token, so a very long app name can push the library token past the
        // limit.
        return listOfNotNull("$appToken ($appInfo)", libToken).joinToString(" ").take(MAX_LENGTH)
    }

    /**
     * longVersionCode exists only from API 28; older devices use the int versionCode widened to
     * Long.
     */
    @Suppress("DEPRECATION")
    private fun buildNumber(packageInfo: PackageInfo) =
        if (Build.VERSION.SDK_INT >= 28) packageInfo.longVersionCode else packageInfo.versionCode.toLong()

    private fun asToken(token: String) = StringBuilder().apply {
        for (c in token) {
            // Spaces (code 32) are removed as well, so "My App" becomes "MyApp".
            if (c.code in 33..126) append(c) // only visible ascii
        }
    }.toString()

    private class AppDescriptor(
        val appName: String, val appVersion: String?,
        val packageName: String, val buildNumber: Long,
        val osVersion: String?)
}
