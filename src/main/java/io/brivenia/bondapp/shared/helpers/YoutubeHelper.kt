/*
 * Opens a YouTube video by its ID, trying the vnd.youtube scheme first and the web watch page
 * second.
 */
package io.brivenia.bondapp.shared.helpers

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

object YoutubeHelper {

    /**
     * Plays the video in the YouTube app, or in the browser when the app is not installed.
     */
    fun playInYoutube(videoId: String, context: Context) {
        val appIntent = Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:$videoId"))
        try {
            context.startActivity(appIntent)
        } catch (e: ActivityNotFoundException) {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=$videoId")))
        }
    }
}
