/*
 * Declares the calls used to talk to bonds and their devices, groups, scenes, schedules,
 * sidekicks, ports, firmware, backups and radio scans, most of them keyed by a bondID string. The
 * RxJava 2 return type is the contract a caller must handle: a Maybe can finish empty as well as
 * with a value or an error, a Single gives one value or an error, a Completable reports only
 * success or failure, and an Observable may emit many items. Group, scene and schedule calls take
 * lists of bondIDs or whole shadow and owner objects instead. Only disconnectAllNotIn and
 * bondConfigNetwork return nothing, and syncThreadCount is plain mutable state.
 */
package brivenia.io.bondcommons

import com.google.gson.JsonObject

import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single

import java.util.HashMap

import brivenia.io.bondcommons.dataclasses.BackupResponse
import brivenia.io.bondcommons.dataclasses.BondActor
import brivenia.io.bondcommons.dataclasses.BondEthernet
import brivenia.io.bondcommons.dataclasses.BondInfo
import brivenia.io.bondcommons.dataclasses.BondLocale
import brivenia.io.bondcommons.dataclasses.BondPortsMeta
import brivenia.io.bondcommons.dataclasses.BondSchedule
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.dataclasses.BondVersion
import brivenia.io.bondcommons.dataclasses.BridgeInfo
import brivenia.io.bondcommons.dataclasses.DeviceActionType
import brivenia.io.bondcommons.dataclasses.DeviceCommand
import brivenia.io.bondcommons.dataclasses.DeviceProperties
import brivenia.io.bondcommons.dataclasses.DeviceShadow
import brivenia.io.bondcommons.dataclasses.FirmwareVersion
import brivenia.io.bondcommons.dataclasses.GraberDiscoveryResult
import brivenia.io.bondcommons.dataclasses.GraberSubsystemState
import brivenia.io.bondcommons.dataclasses.GroupShadow
import brivenia.io.bondcommons.dataclasses.Port
import brivenia.io.bondcommons.dataclasses.RFScanProgress
import brivenia.io.bondcommons.dataclasses.RFScanResult
import brivenia.io.bondcommons.dataclasses.RemotesInfo
import brivenia.io.bondcommons.dataclasses.RestoreBackupResponse
import brivenia.io.bondcommons.dataclasses.SceneAction
import brivenia.io.bondcommons.dataclasses.SceneShadow
import brivenia.io.bondcommons.dataclasses.ScheduleRepeat
import brivenia.io.bondcommons.dataclasses.ScheduleTime
import brivenia.io.bondcommons.dataclasses.SidekickEventLink
import brivenia.io.bondcommons.dataclasses.SidekickKeyLink
import brivenia.io.bondcommons.dataclasses.SidekickLearnResponse
import brivenia.io.bondcommons.dataclasses.SidekickShadow
import brivenia.io.bondcommons.dataclasses.SidekickShard
import brivenia.io.bondcommons.dataclasses.TransformerInfo
import brivenia.io.bondcommons.dataclasses.UniqueDeviceID
import brivenia.io.bondcommons.dataclasses.UpgradeResponse
import brivenia.io.bondcommons.dataclasses.VirtualKeyEvent
import brivenia.io.bondcommons.dataclasses.WifiScanResponse
import brivenia.io.bondcommons.dataclasses.WifiStation
import brivenia.io.bondcommons.enums.AuraMode
import brivenia.io.bondcommons.enums.ComplianceRegion
import brivenia.io.bondcommons.enums.DeviceSubtype
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.enums.RFModulation
import brivenia.io.bondcommons.enums.SidekickKeyEvent
import brivenia.io.bondcommons.enums.TapMode

interface CommunicationRepository {
    /**
     * A Maybe, so a missing token can arrive as an empty completion rather than an error, and
     * callers must handle both.
     */
    fun getToken(bondID: String): Maybe<String>

    fun getBondShadow(bondID: String): Single<BondShadow>

    /**
     * Callers should use the emitted BondShadow, since the signature does not promise that the
     * passed object itself is changed.
     */
    fun syncBondShadow(bondShadow: BondShadow): Single<BondShadow>

    fun isOnLocalNetwork(bondID: String): Single<Boolean>

    fun disconnectAll(): Maybe<Boolean>

    /**
     * Unlike disconnect and disconnectAll, this returns Unit, so a caller gets no completion or
     * error signal and cannot chain on it.
     */
    fun disconnectAllNotIn(userBonds: List<String>)

    fun disconnect(bondID: String): Maybe<Boolean>

    /**
     * A var on the interface, so every implementer must expose it as readable and writable state;
     * the Int type sets no range.
     */
    var syncThreadCount: Int

    fun transmitCommand(bondID: String, deviceID: String, commandID: String): Maybe<Boolean>

    /**
     * pin is nullable, and the result is a String where lock and isLocked give Booleans.
     */
    fun unlock(bondID: String, pin: String?): Maybe<String>

    fun lock(bondID: String): Maybe<Boolean>

    fun isLocked(bondID: String): Maybe<Boolean>

    /**
     * tapMode, the two current limits and commissionMode are nullable.
     */
    fun updateTransformer(
        bondID: String,
        name: String?,
        location: String?,
        tapMode: List<TapMode>?,
        currentLimitWarningMa: Int?,
        currentLimitShutdownMa: Int?,
        commissionMode: Boolean?
    ): Maybe<Boolean>

    /**
     * This reset and the four after it all return Maybe<Boolean>, so each caller must cover a
     * Boolean, an empty finish and an error.
     */
    fun setupReset(bondID: String): Maybe<Boolean>

    fun rescueReset(bondID: String): Maybe<Boolean>

    fun factoryReset(bondID: String): Maybe<Boolean>

    fun factoryKeepTokenNetworkReset(bondID: String): Maybe<Boolean>

    fun resetTransformer(bondID: String): Maybe<Boolean>

    fun setKeypadMode(bondID: String, enabled: Boolean): Single<Boolean>

    fun getVersion(bondID: String): Maybe<BondVersion>

    fun refreshCommissionTestKeepAlive(bondID: String): Maybe<Boolean>

    /**
     * name and location are nullable here and in the three change*Info calls that follow; the
     * signature fixes no meaning for a null.
     */
    fun changeDeviceInfo(bondID: String, deviceId: String, name: String?, location: String?): Maybe<Boolean>

    fun changeBondInfo(bondID: String, name: String?, location: String?): Maybe<Boolean>

    fun changeBridgeInfo(bondID: String, name: String?, location: String?): Maybe<Boolean>

    fun changeSidekickInfo(bondID: String, sidekickID: String, name: String?, location: String?): Maybe<Boolean>

    /**
     * Takes a nullable bondID and returns Unit, so no result or failure reaches the caller.
     */
    fun bondConfigNetwork(bondID: String?)

    fun identify(bondID: String): Maybe<Boolean>

    fun getWifiStation(bondID: String): Maybe<WifiStation>

    fun getTransformerInfo(bondID: String): Maybe<TransformerInfo>

    fun getBridgeInfo(bondID: String): Maybe<BridgeInfo>

    fun getBondInfo(bondID: String): Maybe<BondInfo>

    fun updateUnixTime(bondID: String): Single<Boolean>

    /**
     * A Completable, so success carries no data; ssid is required while password and bssid may be
     * null.
     */
    fun connectToWifi(bondID: String, ssid: String, password: String?, bssid: String?): Completable

    /**
     * ipAddress, gatewayAddress and netmask are nullable while isStaticIpSet is not, and the call
     * yields a WifiStation rather than a Boolean.
     */
    fun setWifiIPInfo(
        bondID: String,
        isStaticIpSet: Boolean,
        ipAddress: String?,
        gatewayAddress: String?,
        netmask: String?
    ): Single<WifiStation>

    fun setWifiDNSInfo(
        bondID: String,
        isDnsSet: Boolean,
        dnsAddress: String?,
        dnsAltAddress: String?
    ): Single<WifiStation>

    /**
     * Same parameters as setWifiIPInfo, but yields a BondEthernet; the DNS pair below follows the
     * same split.
     */
    fun setEthernetIPInfo(
        bondID: String,
        isStaticIpSet: Boolean,
        ipAddress: String?,
        gatewayAddress: String?,
        netmask: String?
    ): Single<BondEthernet>

    fun setEthernetDNSInfo(
        bondID: String,
        isDnsSet: Boolean,
        dnsAddress: String?,
        dnsAltAddress: String?
    ): Single<BondEthernet>

    fun forgetWifi(bondID: String): Completable

    fun getDeviceProperties(bondID: String, deviceID: String): Maybe<DeviceProperties>

    /**
     * value is Any?, so null is an accepted argument; updateDeviceProperties below takes several
     * name and value pairs at once.
     */
    fun updateDeviceProperty(bondID: String, deviceID: String, name: String, value: Any?): Maybe<DeviceProperties>

    /**
     * RxJava 2 does not deliver null items, so an absent result can only arrive as an empty
     * completion.
     */
    fun updateDeviceProperties(bondID: String, deviceID: String, properties: Map<String, Any?>): Maybe<DeviceProperties>

    /**
     * Unlike the device variants, the group property updates return Single, so they must yield
     * DeviceProperties or an error and cannot finish empty.
     */
    fun updateGroupProperty(bondID: String, groupID: String, name: String, value: Any?): Single<DeviceProperties>

    fun updateGroupProperties(bondID: String, groupID: String, properties: Map<String, Any?>): Single<DeviceProperties>

    /**
     * Fetches the raw JsonObject state once; observeDeviceState gives a stream for the same pair
     * of ids.
     */
    fun getDeviceState(bondID: String, deviceID: String): Maybe<JsonObject>

    fun getSidekickState(bondID: String, sidekickID: String): Single<JsonObject>

    /**
     * An Observable, so one subscription may receive many JsonObject states, unlike the one-shot
     * getters.
     */
    fun observeDeviceState(bondID: String, deviceID: String): Observable<JsonObject>

    fun getCommandsForDevice(bondID: String, deviceID: String): Maybe<List<DeviceCommand>>

    fun getCommand(bondID: String, deviceID: String, commandID: String): Maybe<DeviceCommand>

    fun changeCommandIcon(bondID: String, deviceID: String, commandID: String, icon: String): Single<DeviceCommand>

    fun addDeviceToGroup(bondID: String, groupID: String, deviceID: String): Single<Boolean>

    /**
     * deviceIDs is List<String?>, so the list may hold null entries.
     */
    fun addMultipleDeviceToGroup(bondID: String, groupID: String, deviceIDs: List<String?>): Single<Boolean>

    /**
     * Not keyed by one bondID: devices are named by UniqueDeviceID, deviceIDs itself may be null,
     * and groupID defaults to null. An override cannot redeclare a default declared on an
     * interface method, so every implementer shares this default, as with executeAction, patchPort
     * and startSidekickLink.
     */
    fun createGroup(name: String, deviceIDs: List<UniqueDeviceID>?, groupID: String? = null): Observable<String>

    /**
     * Emits a Map<String, String> rather than a Boolean; the signature gives no meaning to its
     * keys or values.
     */
    fun replaceGroupDevices(groupShadow: GroupShadow, deviceIDs: List<UniqueDeviceID>): Observable<Map<String, String>>

    /**
     * Takes the DeviceGroup interface, so any type implementing it can be passed here and to
     * renameGroup.
     */
    fun deleteGroup(deviceGroup: DeviceGroup): Observable<Boolean>

    fun renameGroup(deviceGroup: DeviceGroup, name: String): Observable<Boolean>

    /**
     * scheduleID may be null.
     */
    fun createSchedule(
        owner: BondSchedule.Owner,
        action: String?,
        argument: Any?,
        time: ScheduleTime,
        repeat: ScheduleRepeat,
        scheduleID: String?
    ): Observable<String>

    /**
     * Schedules are addressed by a BondSchedule.Owner plus scheduleID, not by bondID;
     * changeSchedule below takes the whole BondSchedule.
     */
    fun deleteSchedule(owner: BondSchedule.Owner, scheduleID: String): Observable<Boolean>

    fun changeSchedule(schedule: BondSchedule): Observable<Boolean>

    /**
     * Overloaded with the next method, and the type of the second argument picks one:
     * executeGroupAction("g1", listOf("b1", "b2"), "x", null) binds here and returns an
     * Observable, while executeGroupAction("b1", "g1", "x", null) binds the Single version. The
     * two put groupID and bondID in opposite order, so swapped strings still compile.
     */
    fun executeGroupAction(
        groupID: String,
        bondIDs: List<String>,
        action: String,
        argument: Any?
    ): Observable<JsonObject>

    fun executeGroupAction(
        bondID: String,
        groupID: String,
        action: String,
        argument: Any?
    ): Single<JsonObject>

    fun getGroupState(groupID: String, bondIDs: List<String>): Observable<JsonObject>

    fun createScene(
        name: String,
        actions: List<SceneAction>
    ): Single<String>

    /**
     * subtype is optional while type is a required enum; the new id comes back as a String, or the
     * Maybe finishes empty.
     */
    fun createDevice(bondID: String, name: String, location: String, type: DeviceType, subtype: DeviceSubtype?): Maybe<String>

    /**
     * properties is a nullable HashMap whose values cannot be null, unlike the Map<String, Any?>
     * taken by the update calls.
     */
    fun createTemplateDevice(bondID: String, name: String, location: String, template: String, properties: HashMap<String, Any>?, subtype: DeviceSubtype?): Maybe<String>

    fun setBluelightBrightness(bondID: String, brightness: Int): Maybe<Boolean>

    /**
     * type and subtype are Strings here, not the DeviceType and DeviceSubtype enums that
     * createDevice takes.
     */
    fun setCommissioningDeviceInfo(bondID: String, name: String, location: String, type: String, subtype: String?): Maybe<Boolean>

    fun renameScene(sceneID: String, bondIDs: List<String>, name: String): Single<Boolean>

    /**
     * newActions is nullable, and the scene is identified by its SceneShadow rather than by ids.
     */
    fun updateSceneActions(sceneShadow: SceneShadow, newActions: List<SceneAction>?): Single<Boolean>

    fun executeScene(sceneID: String, bondIDs: List<String>): Single<Boolean>

    fun setIntegrationEnabled(bondID: String, enabled: Boolean, topic: String): Maybe<Boolean>

    /**
     * The state map's values are non-null Any, and the Completable reports only success or
     * failure.
     */
    fun changeDeviceState(
        bondID: String,
        deviceID: String,
        state: HashMap<String, Any>
    ): Completable

    fun deleteScene(sceneID: String, bondIDs: List<String>): Single<Boolean>

    fun createCommand(
        bondID: String,
        deviceID: String,
        useScan: Boolean?,
        command: DeviceCommand
    ): Maybe<String>

    fun removeCommand(bondID: String, deviceID: String, commandID: String): Maybe<Boolean>

    /**
     * state may be null, while enabled is required.
     */
    fun setPowerCycleState(bondID: String, deviceID: String, enabled: Boolean, state: HashMap<String, Any>?): Single<Boolean>

    /**
     * longWait defaults to false, so a call that omits it passes false; the reply is a raw
     * JsonObject, or an empty finish.
     */
    fun executeAction(bondID: String, deviceId: String, action: String, argument: Any?, longWait: Boolean = false): Maybe<JsonObject>

    fun setDeviceSubtype(bondID: String, deviceId: String, subtype: String): Maybe<Boolean>

    fun removeDevice(bondID: String, deviceID: String): Maybe<Boolean>

    fun reboot(bondID: String): Maybe<Boolean>

    fun getPortsMeta(bondID: String): Single<BondPortsMeta>

    fun getPort(bondID: String, portID: String): Maybe<Port>

    fun enableVRC(bondID: String, deviceID: String, enabled: Boolean): Single<Boolean>

    /**
     * Every parameter after portID defaults to null, so named arguments can set just one:
     * patchPort(bondID, portID, auraMode = mode) leaves the other four at null.
     */
    fun patchPort(bondID: String, portID: String, enabled: Boolean? = null, linkMode: String? = null, auraMode: AuraMode? = null, pixelProtocol: String? = null, pixelOrder: String? = null): Maybe<Boolean>

    fun reloadCommandsDefaults(bondID: String, deviceID: String): Maybe<Boolean>

    /**
     * Set with the ComplianceRegion enum but read back as a BondLocale from getComplianceRegion.
     */
    fun changeComplianceRegion(bondID: String, complianceRegion: ComplianceRegion): Maybe<Boolean>

    fun getComplianceRegion(bondID: String): Maybe<BondLocale>

    fun setTimezone(bondID: String, timezone: String): Single<Boolean>

    fun startCommissioning(bondID: String): Maybe<Boolean>

    /**
     * The SidekickShadow calls identify the sidekick by its shadow object instead of a bondID and
     * sidekickID pair.
     */
    fun changeSidekickShadowInfo(sidekickShadow: SidekickShadow, name: String?, location: String?): Maybe<Boolean>

    fun removeSidekickShadow(sidekickShadow: SidekickShadow): Maybe<Boolean>

    fun addSidekick(bondID: String, sidekickID: String, name: String?, location: String?): Maybe<Boolean>

    /**
     * pattern defaults to null, and the start, status and stop calls all yield a
     * SidekickLearnResponse.
     */
    fun startSidekickLink(bondID: String, pattern: String? = null): Maybe<SidekickLearnResponse>

    fun getSidekickLinkStatus(bondID: String): Maybe<SidekickLearnResponse>

    fun stopSidekickLink(bondID: String): Maybe<SidekickLearnResponse>

    fun removeSidekick(bondID: String, sidekickID: String): Maybe<Boolean>

    fun getSidekickBasicInfo(bondID: String, sidekickID: String): Maybe<SidekickShard>

    fun getSidekickProperties(bondID: String, sidekickID: String): Single<JsonObject>

    fun updateSidekickProperties(bondID: String, sidekickID: String, properties: Map<String, Any?>): Single<JsonObject>

    /**
     * Event links return Single<Boolean> while key and channel links return Maybe<Boolean>, and
     * the remove calls and shadow variants below keep the same split.
     */
    fun addSidekickEventLink(
        bondID: String,
        sidekick: SidekickShard,
        key: Int,
        eventLink: SidekickEventLink
    ): Single<Boolean>

    /**
     * action and argument are nullable, while event and the linkActors list are required.
     */
    fun addSidekickKeyLinks(
        bondID: String,
        sidekick: SidekickShard,
        key: Int,
        linkActors: List<BondActor>,
        event: SidekickKeyEvent,
        action: DeviceActionType?,
        argument: Any?
    ): Maybe<Boolean>

    fun addSidekickChannelLinks(bondID: String, sidekick: SidekickShard, channel: Int, linkActors: List<BondActor>): Maybe<Boolean>

    /**
     * Shadow forms of the three add calls above, with a SidekickShadow in place of bondID and
     * SidekickShard.
     */
    fun addSidekickShadowEventLink(sidekickShadow: SidekickShadow, key: Int, eventLink: SidekickEventLink): Single<Boolean>

    fun addSidekickShadowKeyLinks(
        sidekickShadow: SidekickShadow,
        key: Int,
        linkActors: List<BondActor>,
        event: SidekickKeyEvent,
        action: DeviceActionType?,
        argument: Any?
    ): Maybe<Boolean>

    fun addSidekickShadowChannelLinks(sidekickShadow: SidekickShadow, channel: Int, linkActors: List<BondActor>): Maybe<Boolean>

    /**
     * Key and channel removals take a single SidekickKeyLink or BondActor, where their add calls
     * take a list of BondActor.
     */
    fun removeSidekickEventLink(bondID: String, sidekick: SidekickShard, key: Int, eventLink: SidekickEventLink): Single<Boolean>

    fun removeSidekickKeyLink(bondID: String, sidekick: SidekickShard, key: Int, keyLink: SidekickKeyLink): Maybe<Boolean>

    fun removeSidekickChannelLink(bondID: String, sidekick: SidekickShard, channel: Int, linkActor: BondActor): Maybe<Boolean>

    fun removeSidekickShadowEventLink(sidekickShadow: SidekickShadow, key: Int, eventLink: SidekickEventLink): Single<Boolean>

    fun removeSidekickShadowKeyLink(sidekickShadow: SidekickShadow, key: Int, keyLink: SidekickKeyLink): Maybe<Boolean>

    fun removeSidekickShadowChannelLink(sidekickShadow: SidekickShadow, channel: Int, linkActor: BondActor): Maybe<Boolean>

    fun testSidekickEvent(bondID: String, sidekickID: String, event: String): Single<Boolean>

    /**
     * This and the following remote and association calls each yield a RemotesInfo instead of a
     * Boolean.
     */
    fun getSBBRemoteInfo(bondID: String, deviceID: String): Maybe<RemotesInfo>

    fun startSBBLearnRemote(bondID: String, deviceID: String): Maybe<RemotesInfo>

    fun stopSBBLearnRemote(bondID: String, deviceID: String): Maybe<RemotesInfo>

    fun restoreFactorySBBRemote(bondID: String, deviceID: String): Maybe<RemotesInfo>

    fun removeSBBRemote(bondID: String, deviceID: String, address: String): Maybe<RemotesInfo>

    fun startSidekickDeviceAssociation(bondID: String, deviceID: String): Maybe<RemotesInfo>

    fun stopSidekickDeviceAssociation(bondID: String, deviceID: String): Maybe<RemotesInfo>

    fun removeSidekickFromDevice(bondID: String, deviceID: String, address: String): Maybe<RemotesInfo>

    fun getSidekickRemotesInfo(bondID: String, sidekickID: String): Maybe<RemotesInfo>

    fun setMateBrightness(mateID: String, brightness: Int?): Maybe<Boolean>

    fun getDeviceBasicInfo(bondID: String, deviceId: String): Maybe<DeviceShadow>

    /**
     * Overloaded with a latitude and longitude form below, and both return Single<Boolean>.
     */
    fun setGridLocation(bondID: String, gridCode: String): Single<Boolean>

    /**
     * Every parameter after channel is nullable but has no default, so a caller must pass null for
     * each one it leaves out.
     */
    fun setChannelInfo(
        bondID: String,
        channel: Int,
        name: String?,
        label: String?,
        type: DeviceType?,
        template: String?,
        properties: Map<String, Any?>?,
        enabled: Boolean?
    ): Maybe<Boolean>

    fun setGridLocation(bondID: String, latitude: Double, longitude: Double): Single<Boolean>

    /**
     * A null code is accepted and the reply is a String; setAccountCode has the same shape.
     */
    fun setOwnerCode(bondID: String, ownerCode: String?): Maybe<String>

    fun setAccountCode(bondID: String, accountCode: String?): Maybe<String>

    /**
     * Emits BondShadow values over time, unlike the single fetch of getBondShadow.
     */
    fun observeBondShadow(bondShadow: BondShadow): Observable<BondShadow>

    /**
     * A Completable, so success carries no discovery data; getGraberDiscoveryResults returns a
     * GraberDiscoveryResult separately.
     */
    fun startGraberDiscovery(bondID: String, timeoutSec: Int): Completable

    fun getGraberDiscoveryResults(bondID: String): Single<GraberDiscoveryResult>

    /**
     * The device is named by mac, every parameter after it is nullable, and the new id comes back
     * as a String.
     */
    fun adoptGraberDevice(
        bondID: String,
        mac: String,
        name: String?,
        location: String?,
        subtype: String?,
        properties: Map<String, Any?>?
    ): Single<String>

    fun getGraberSubsystemState(bondID: String): Single<GraberSubsystemState>

    fun setGraberSubsystemEnabled(bondID: String, enabled: Boolean): Completable

    fun identifyGraberMotor(bondID: String, mac: String): Completable

    // MARK: Firmware upgrade

    fun upgradeFirmware(bondID: String, firmwareVersion: FirmwareVersion, rebootAfter: Boolean): Single<UpgradeResponse>

    /**
     * Status comes back as an UpgradeResponse, as from upgradeFirmware and undoFirmwareUpgrade;
     * only cancelFirmwareUpgrade yields a Boolean.
     */
    fun getFirmwareUpgradeStatus(bondID: String): Single<UpgradeResponse>

    fun cancelFirmwareUpgrade(bondID: String): Single<Boolean>

    fun undoFirmwareUpgrade(bondID: String): Single<UpgradeResponse>

    /**
     * port is a String, not a number; startBackupRestore takes the same host, port and path plus a
     * filename.
     */
    fun startBackup(bondID: String, host: String, port: String, path: String): Single<BackupResponse>

    fun getBackupStatus(bondID: String): Single<BackupResponse>

    fun startBackupRestore(bondID: String, host: String, port: String, path: String, filename: String): Single<RestoreBackupResponse>

    fun getBackupRestoreStatus(bondID: String): Single<RestoreBackupResponse>

    fun getScanResult(bondID: String): Maybe<RFScanResult>

    /**
     * frequencyInKHz and modulation are both nullable, so a scan may be started with neither
     * given.
     */
    fun scanForSignals(bondID: String, frequencyInKHz: Int?, modulation: RFModulation?): Maybe<Boolean>

    fun checkScanProgress(bondID: String): Maybe<RFScanProgress>

    fun cancelSignalScan(bondID: String): Maybe<Boolean>

    fun scanForWifiNetworks(bondID: String): Maybe<WifiScanResponse>

    fun sendVirtualKeyEvent(bondID: String, deviceID: String, keyEvent: VirtualKeyEvent): Single<Boolean>
}
