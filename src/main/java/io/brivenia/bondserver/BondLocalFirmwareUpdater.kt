/*
 * Publishes one firmware image through local HTTP and/or HTTPS file servers and points the
 * firmware's version record at them. startServing stops any servers left from a previous call,
 * reads the firmware stream into memory once, starts one HttpFileServer per enabled protocol,
 * keeps each in serverList and marks the record as LOCAL. stopServing stops every kept server and
 * empties the list. With both protocols on, the HTTPS server's host and port overwrite those from
 * the HTTP block, while httpPort keeps the HTTP port.
 */
package io.brivenia.bondserver

import android.content.Context

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.LocalFirmwareUpdater
import brivenia.io.bondcommons.dataclasses.FirmwareFile
import brivenia.io.bondcommons.dataclasses.FirmwareVersion
import brivenia.io.bondcommons.enums.FirmwareSource

class BondLocalFirmwareUpdater(private val context: Context) : LocalFirmwareUpdater {

    private val serverList: MutableList<HttpFileServer> = mutableListOf()

    override fun startServing(
        firmware: FirmwareFile,
        useHttp: Boolean,
        useHttps: Boolean
    ): FirmwareVersion? {
        // This return comes before stopServing, so servers from an earlier call keep running when
        // neither protocol is requested.
        if (!useHttp && !useHttps) return null

        // Clears servers from an earlier call so that serverList holds only the ones started
        // below.
        stopServing()

        val firmwareVersion: FirmwareVersion = firmware.firmwareVersion
        // firmware.inputStream is read once, so with HTTP and HTTPS on each server gets its own
        // stream over the same bytes.
        val firmwareBytes = firmware.inputStream.readBytes()

        if (useHttp) {
            val httpServer = HttpFileServer(context)
            httpServer.startServer(firmwareBytes.inputStream(), firmware.fileSize, firmware.fileName)
            firmwareVersion.host = httpServer.serverHost
            firmwareVersion.httpPort = httpServer.port.toString()
            firmwareVersion.port = httpServer.port.toString()
            firmwareVersion.path = ""
            serverList.add(httpServer)

            BondLogger.logDebug("HTTP server running: ${httpServer.serverUrl}")
        }

        if (useHttps) {
            val httpsServer = HttpFileServer(context, true)
            httpsServer.startServer(firmwareBytes.inputStream(), firmware.fileSize, firmware.fileName)
            // When both protocols are on, this replaces the HTTP host and port. For example, HTTP
            // on 41000 and HTTPS on 41002 leave port 41002 and httpPort 41000.
            firmwareVersion.host = httpsServer.serverHost
            firmwareVersion.port = httpsServer.port.toString()
            firmwareVersion.path = ""
            serverList.add(httpsServer)

            BondLogger.logDebug("HTTPS server running: ${httpsServer.serverUrl}")
        }

        // update the firmwareVersion to use LOCAL source.
        firmwareVersion.fwSource = FirmwareSource.LOCAL

        return firmwareVersion
    }

    override fun stopServing() {
        // The predicate stops each server and then returns true, so every entry is removed as it
        // is stopped; if stopServer throws, the servers not yet reached stay in the list.
        serverList.removeAll {
            it.stopServer()
            true
        }
    }
}
