package io.brivenia.bondbackend.helpers

import android.content.Context

import io.brivenia.bondapp.R
import io.brivenia.bondbackend.pokos.AwsConfiguration

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.helpers.GsonHelper

/**
 * Class meant for easy access to configuration files.
 */
object ConfigurationHelper {
    /**
     * Loads AWS configuration info and returns it a [AwsConfiguration] object.
     */
    fun loadAwsConfigurationInfo(context: Context): AwsConfiguration? = try {
        // use closes the reader once the whole resource has been read.
        GsonHelper.gson().fromJson(
            context.resources
                .openRawResource(R.raw.aws_configuration)
                .bufferedReader()
                .use { it.readText() }, AwsConfiguration::class.java
        )
    } catch (unimportant: Throwable) {
        // Catching Throwable means a missing resource or bad JSON is logged and turned into null
        // instead of a crash. Callers must handle null.
        BondLogger.reportError("Error loading AWS configuration!", unimportant)
        null
    }
}
