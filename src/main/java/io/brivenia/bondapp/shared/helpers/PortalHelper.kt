/*
 * Works out which remote transmitters a group of Bond devices supports, and caches the backend's
 * device technology catalogue as a JSON file in app storage. Transmitter lists come from remote
 * config and are narrowed by device type, by the firmware of the newest device and by managed
 * integrations; featured entries are copies with overridden display fields. setup starts a
 * background refresh that writes the cache file, and getCachedDeviceTechnologies reads back
 * whatever the last refresh wrote. Reads and writes of each file go through a read-write lock kept
 * per filename in a shared map.
 */
package io.brivenia.bondapp.shared.helpers

import android.content.Context

import com.google.gson.reflect.TypeToken

import io.brivenia.bondapp.modules.adddevice.addbridgedevice.devicetransmitterlist.TransmitterListData
import io.brivenia.bondapp.shared.extensions.brandingProfile
import io.brivenia.bondcommons.helpers.remoteconfig.RemoteConfigsHelper
import io.brivenia.bondcommons.pokos.DeviceParameters
import io.brivenia.bondcommons.pokos.SupportedDeviceTransmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.locks.ReentrantReadWriteLock

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.dataclasses.BrandLogo
import brivenia.io.bondcommons.dataclasses.DeviceAssetsProfile
import brivenia.io.bondcommons.dataclasses.DeviceTechnology
import brivenia.io.bondcommons.enums.BondType
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.extensions.compareVersionWith
import brivenia.io.bondcommons.helpers.GsonHelper
import brivenia.io.bondsdk.BondSDK

object PortalHelper {

    private const val DEVICE_TECHNOLOGIES_FILENAME = "device_technologies.json"

    private val fileLocks = HashMap<String, ReentrantReadWriteLock>()
    private val gson = GsonHelper.gson()
    /**
     * Holds at most one refresh subscription, because updateCachedDeviceTechnologies clears it
     * before adding a new one.
     */
    private val compositeDisposable = CompositeDisposable()

    fun setup(context: Context) {
        updateCachedDeviceTechnologies(context)
    }

    fun getTransformerSetupData(bondShadow: BondShadow, bridgeAssetsProfile: DeviceAssetsProfile?): TransformerSetupData {
        // The first config entry whose key, used as a regex, fully matches the bondID supplies the
        // transmitter id; entry order decides when several keys match.
        val transmitterId = RemoteConfigsHelper.getIdTechsRelationship().entries.firstOrNull { (id, _) ->
            id.toRegex().matches(bondShadow.bondID)
        }?.value
        val tmpId = transmitterId ?: ""
        // Placeholder technology whose id and templateId are both the matched transmitter id, so
        // the featured list can only hold that transmitter; with no match the id is empty and
        // matches only a remote whose trasmitterId is empty.
        val tech = DeviceTechnology(tmpId, "", null, tmpId, null, DeviceType.LIGHT.value, null, null)
        val transmitter = getSupportedDeviceTransmitters(DeviceType.LIGHT, listOf(bondShadow), listOf(tech)).featuredTechnologies?.firstOrNull {
            it.trasmitterId == tmpId
        }
        return TransformerSetupData(bridgeAssetsProfile?.getBridgeDeviceTypeProfile(DeviceType.LIGHT), transmitter)
    }

    fun getSupportedRemoteForPairingKey(pairingKey: String, deviceType: DeviceType?): SupportedDeviceTransmitter? {
        // The relay pairing key skips the config lists and defaults to SHADES when no type is
        // given.
        if (pairingKey == "bondsync_relay") {
            return SupportedDeviceTransmitter.bondConnect(deviceType ?: DeviceType.SHADES)
        }
        // A null or other type searches shades before lights, so a shades entry wins when both
        // lists share an id.
        return when (deviceType) {
            DeviceType.SHADES -> RemoteConfigsHelper.supportedShadesRemotes
            DeviceType.LIGHT -> RemoteConfigsHelper.supportedLightRemotes
            else -> RemoteConfigsHelper.supportedShadesRemotes + RemoteConfigsHelper.supportedLightRemotes
        }.firstOrNull {
            it.trasmitterId == pairingKey
        }
    }

    /**
     * 1. Device Type specific
     * 2. Filter by firmware version
     * 3. Mate Sidekick logic
     * 4. Featured technologies
     * 5. Managed technologies
     */
    fun getSupportedDeviceTransmitters(
        deviceType: DeviceType?,
        bondShadows: List<BondShadow>,
        featuredTechs: List<DeviceTechnology>? = null,
        brandLogo: BrandLogo? = null,
    ): TransmitterListData {
        // Highest firmware version first
        val bondShadow = bondShadows.sortedWith { shadow1, shadow2 ->
            shadow2.version?.firmwareVersion?.compareVersionWith(shadow1.version?.firmwareVersion ?: "0") ?: 0
        }.firstOrNull()
        // Only the shadow sorted first, meant to have the highest firmware, is checked; if it has
        // no firmware version, the block is skipped. If any shadow is not a MATE, a transmitter
        // passes when minFwVer compares at or below the firmware, and a missing minFwVer passes.
        // Only when all are MATE is sidekickMinFwVer used, and a missing one excludes the
        // transmitter.
        bondShadow?.version?.firmwareVersion?.also { firmwareVersion ->
            val supportedTransmitters = (when (deviceType) {
                DeviceType.SHADES -> RemoteConfigsHelper.supportedShadesRemotes
                DeviceType.LIGHT -> RemoteConfigsHelper.supportedLightRemotes
                else -> RemoteConfigsHelper.supportedShadesRemotes + RemoteConfigsHelper.supportedLightRemotes
            }).filter { transmitter ->
                if (bondShadows.any { BondType.fromSerial(it.bondID) != BondType.MATE }) {
                    (transmitter.minFwVer?.compareVersionWith(firmwareVersion) ?: 0) <= 0
                } else {
                    (transmitter.sidekickMinFwVer?.compareVersionWith(firmwareVersion) ?: 1) <= 0
                }
            }
            // Featured entries follow the order of featuredTechs, matched to supported
            // transmitters by templateId; techs whose copy fails to build are dropped by
            // mapNotNull.
            val featuredTransmitters = featuredTechs?.filter { tech -> supportedTransmitters.any { it.trasmitterId == tech.templateId } }
                ?.mapNotNull { tech -> supportedTransmitters.firstOrNull { it.trasmitterId == tech.templateId }
                    ?.let { buildFeaturedTechnology(it, tech) }
                }
            return TransmitterListData(bondShadows,
                supportedTransmitters.filter {
                    // Hidden transmitters are excluded. A managed one with a URL stays only if
                    // some shadow has an integration stored under that URL key. A managed one
                    // without a URL stays.
                    if (it.hiddenInOthers) false
                    else {
                        val managedUrl = it.managedURL
                        if (it.managed && managedUrl != null) {
                            bondShadows.any { bond -> bond.technologiesIntegrations.get(managedUrl) != null }
                        } else true
                    }
                }, featuredTransmitters,
                brandLogo
            )
        }
        val message = "PortalHelper's getSupportedDeviceTransmitters with NO BondShadows!"
        // Frame 0 is this method itself, so the report carries this file and line.
        val caller = Throwable().stackTrace[0]
        BondLogger.reportError(message, LoggerFakeException(message), "${caller.fileName}:${caller.lineNumber}")
        // Falls back to a result holding only the shadows, with no transmitter lists.
        return TransmitterListData(bondShadows)
    }

    /**
     * Round-trips through JSON to get a separate object, so the overrides below leave the
     * remote-config instance unchanged. A parse failure is logged and gives null. Name and
     * description are always replaced, while icon and branding change only when present. Branding
     * is stored in deviceParams.properties under "branding_profile", creating the params when
     * missing and replacing any earlier value.
     */
    internal fun buildFeaturedTechnology(technology: SupportedDeviceTransmitter, overrideValue: DeviceTechnology): SupportedDeviceTransmitter? {
        val json = technology.toJsonString()
        return try {
            GsonHelper.gson().fromJson<SupportedDeviceTransmitter>(json, object : TypeToken<SupportedDeviceTransmitter>() {}.type)
        } catch (e: Exception) {
            BondLogger.logError(e)
            null
        }?.apply {
            name = overrideValue.name
            description = overrideValue.description
            overrideValue.iconUrl?.also { iconUrl = it }
            overrideValue.brandingProfile?.also {
                if (deviceParams == null) {
                    deviceParams = DeviceParameters()
                }
                deviceParams!!.properties = (deviceParams!!.properties ?: mapOf()).plus("branding_profile" to it)
            }
        }
    }

    /**
     * A missing file and an empty file both give null, as does any read or parse error. With
     * duplicate ids, associateBy keeps the last entry.
     */
    fun getCachedDeviceTechnologies(context: Context): Map<String, DeviceTechnology>? {
        return try {
            val json = readJsonFromFile(context, DEVICE_TECHNOLOGIES_FILENAME)
            if (json.isEmpty()) {
                BondLogger.logError("Device technologies cache is empty")
                null
            } else {
                (gson.fromJson<Any>(json, object : TypeToken<List<DeviceTechnology>>() {}.type) as? List<DeviceTechnology>)
                    .also { BondLogger.logDebug("Device technologies cache read: ${it?.size} items") }
                    ?.associateBy { it.id }
            }
        } catch (e: Exception) {
            BondLogger.logError("Error reading device technologies cache", e)
            null
        }
    }

    fun updateCachedDeviceTechnologies(context: Context) {
        compositeDisposable.clear()
        // The file is written inside map on the io thread, so it is written before success is
        // logged; the map's values are saved as a list to match the List type read back.
        compositeDisposable.add(
            BondSDK.backend.fetchTechnologies()
                .map { writeJsonToFile(context, DEVICE_TECHNOLOGIES_FILENAME, gson.toJson(it.values)); it }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { BondLogger.logDebug("Device technologies cache refreshed") },
                    { BondLogger.logError("Error updating device technologies cache", it) }
                )
        )
    }

    private fun writeJsonToFile(context: Context, filename: String, json: String) {
        val file = File(context.filesDir, filename)

        // Handle read->write lock upgrade
        val lock = getFileLock(filename)
        val readLock = lock.readLock()
        // A read lock cannot be upgraded to the write lock, so this thread's read holds are
        // released first, or writeLock.lock would deadlock. When the thread already holds the
        // write lock, its reads are left alone because the write lock is reentrant. For example,
        // with two read holds and no write hold, it unlocks twice, writes, locks the read lock
        // twice again and then releases the write lock.
        val readHoldCount = if (lock.writeHoldCount == 0) lock.readHoldCount else 0
        repeat(readHoldCount) { readLock.unlock() }
        val writeLock = lock.writeLock()
        writeLock.lock()
        try {
            file.writeText(json)
        } finally {
            // Read holds are taken back while the write lock is still held, which the lock allows
            // as a downgrade, so the caller's read access is never lost.
            repeat(readHoldCount) { readLock.lock() }
            writeLock.unlock()
        }
    }

    @Throws(FileNotFoundException::class)
    private fun readJsonFromFile(context: Context, filename: String): String {
        val file = File(context.filesDir, filename)
        // An absent file returns without locking, and the caller treats the empty text as no
        // cache.
        if (!file.exists()) {
            return ""
        }
        val lock = getFileLock(filename).readLock()
        lock.lock()
        try {
            return file.readText()
        } finally {
            lock.unlock()
        }
    }

    private fun getFileLock(filename: String): ReentrantReadWriteLock {
        // Creates a fair lock on first use of each filename and reuses it afterwards.
        return fileLocks[filename] ?: ReentrantReadWriteLock(true).also { fileLocks[filename] = it }
    }
}
