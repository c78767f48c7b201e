/*
 * Declares starting and stopping local serving of a firmware file over HTTP, HTTPS or both.
 */
package brivenia.io.bondcommons

import brivenia.io.bondcommons.dataclasses.FirmwareFile
import brivenia.io.bondcommons.dataclasses.FirmwareVersion

interface LocalFirmwareUpdater {
    fun startServing(firmware: FirmwareFile, useHttp: Boolean, useHttps: Boolean): FirmwareVersion?
    fun stopServing()
}
