/*
 * Reads the url and optional title extras from the intent and exposes them as LiveData for the web
 * view screen. A missing url closes the screen and reports an error instead.
 */
package io.brivenia.bondapp.modules.commons.bondwebview

import android.app.Application
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.modules.base.BaseViewModel
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.exceptions.LoggerFakeException

class BondWebViewViewModel(app: Application): BaseViewModel(app) {

    // region Properties

    private lateinit var url: String
    private var title: String? = null

    val titleLiveData = MutableLiveData<String>()
    val urlLiveData = MutableLiveData<String>()

    // endregion

    // region Setup

    fun setupWithIntent(intent: Intent) {
        // With no url, the screen is told to close and an error is reported. The method returns
        // before the title is read, so neither LiveData gets a value.
        url = intent.getStringExtra("url") ?: run {
            onCleared()
            closeScreenLiveData.value = true
            // Report with the caller's file and line
            val element = Throwable().stackTrace[0]
            BondLogger.reportError(
                "URL data is null",
                LoggerFakeException("URL data is null"),
                "${element.fileName}:${element.lineNumber}"
            )
            return
        }

        title = intent.getStringExtra("title")

        // --- LIVE DATA
        title?.let { titleLiveData.value = it }
        urlLiveData.value = url
    }

    // endregion
}
