/*
 * Builds a plain-text ACTION_SEND intent and wraps it in a system chooser.
 */
package io.brivenia.bondapp.shared.helpers

import android.app.Activity
import android.content.Intent

object ShareHelper {

    /**
     * Opens the system share sheet with [text] as plain text and [subject] for apps that use one
     * (e-mail).
     */
    fun shareText(activity: Activity, text: String, subject: String) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
            putExtra(Intent.EXTRA_SUBJECT, subject)
        }
        // createChooser shows the app picker every time, with the subject as its title, even when
        // a default share app has been set.
        activity.startActivity(Intent.createChooser(intent, subject))
    }
}
