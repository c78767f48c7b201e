/*
 * Reads bundled assets: firmware images with their JSON version info, and the open-source library
 * list. Firmware is copied from assets into the cache directory, opened as a stream and paired
 * with its parsed version in a FirmwareFile. Failures are logged and turned into null or an empty
 * list, not thrown.
 */
package io.brivenia.bondapp.shared.helpers

import android.content.Context

import com.google.gson.reflect.TypeToken

import io.brivenia.bondapp.modules.opensource.OpenSourceLibrary

import java.io.File
import java.io.FileOutputStream

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.FirmwareFile
import brivenia.io.bondcommons.dataclasses.FirmwareVersion
import brivenia.io.bondcommons.enums.BondTarget
import brivenia.io.bondcommons.helpers.GsonHelper

object AssetsHelper {
    fun getFirmwareFile(context: Context, target: BondTarget): FirmwareFile? {
        // Only SNOWBIRD and ZERMATT have bundled firmware; any other target returns null before
        // any asset is opened.
        val firmwareAssetFilename = when (target) {
            BondTarget.SNOWBIRD -> "snowbird_firmware.bin"
            BondTarget.ZERMATT -> "zermatt_firmware.bin"
            else -> {
                return null
            }
        }
        val firmwareFilePath = "firmware/$firmwareAssetFilename"
        val firmwareVersionAssetFilename = when (target) {
            BondTarget.SNOWBIRD -> "firmware/snowbird_firmware_info.json"
            BondTarget.ZERMATT -> "firmware/zermatt_firmware_info.json"
            else -> {
                return null
            }
        }
        try {
            // Copying to the cache gives a real File whose length can be read; the opened stream
            // goes into the returned FirmwareFile and is not closed here.
            val firmwareFile = cacheFile(context, firmwareAssetFilename, firmwareFilePath)
            val inputStream = firmwareFile.inputStream()
            val firmwareSize = firmwareFile.length()
            val firmwareInfoJSON = getStringFromFile(context, firmwareVersionAssetFilename)
                ?: return null
            val typeToken = object : TypeToken<FirmwareVersion>() {}
            // A parse exception and JSON that parses to null both end in a null result.
            val firmwareVersion: FirmwareVersion = try {
                GsonHelper.gson().fromJson<FirmwareVersion?>(firmwareInfoJSON, typeToken.type)
            } catch (e: java.lang.Exception) {
                BondLogger.logError(e)
                null
            } ?: return null
            return FirmwareFile(
                fileName = firmwareAssetFilename,
                inputStream = inputStream,
                fileSize = firmwareSize,
                firmwareVersion = firmwareVersion
            )
        } catch (e: java.lang.Exception) {
            // Covers failures while copying, opening or reading the firmware asset.
            BondLogger.reportError("Couldn't get the FW file for ${target.name}", e)
            return null
        }
    }

    private fun getStringFromFile(context: Context, filePath: String): String? {
        try {
            context.assets.open(filePath).let {
                // The buffer is sized from available() and filled by one read, then decoded with
                // the default charset.
                val size = it.available()
                val buffer = ByteArray(size)
                it.read(buffer)
                it.close()
                return String(buffer)
            }
        } catch (e: Exception) {
            BondLogger.reportError("Couldn't get text from file $filePath", e)
            return null
        }
    }

    /**
     * A missing or unreadable file, a parse failure and a JSON null all yield an empty list.
     */
    fun getOpenSourceLibraries(context: Context): List<OpenSourceLibrary> {
        return try {
            val jsonStr =
                getStringFromFile(context, "openSourceLibraries.json") ?: return emptyList()
            val libraries: List<OpenSourceLibrary>? = try {
                val typeToken = object : TypeToken<List<OpenSourceLibrary>>() {}
                GsonHelper.gson().fromJson<List<OpenSourceLibrary>?>(jsonStr, typeToken.type)
            } catch (e: Exception) {
                BondLogger.logError(e)
                null
            }
            libraries ?: emptyList()
        } catch (e: Exception) {
            BondLogger.reportError(e)
            emptyList()
        }
    }

    /**
     * Overwrites any cached file of the same name; both streams are closed in finally even when
     * copying fails, and the exception still reaches the caller.
     */
    private fun cacheFile(context: Context, fileName: String, filePath: String): File {
        val input = context.assets.open(filePath)

        val file = File(context.cacheDir, fileName)
        val output = FileOutputStream(file)
        try {
            val buffer = ByteArray(1024)
            var length: Int
            // Copies in 1024-byte chunks until read returns 0 or -1.
            while (input.read(buffer).also { length = it } > 0) {
                output.write(buffer, 0, length)
            }
        } finally {
            input.close()
            output.close()
        }
        return file
    }
}
