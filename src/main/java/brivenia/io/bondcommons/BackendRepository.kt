/*
 * Declares the backend operations the rest of the program calls for sign-in and accounts, homes
 * and invites, Bond and cloud devices, business cards, firmware and reference data, plus a few
 * account properties. Each operation reports through an RxJava type: Single emits one value or an
 * error, Completable emits only success or an error, and Maybe can also complete with no value.
 * Default arguments declared here apply to every implementation, because a Kotlin override cannot
 * redeclare them.
 */
package brivenia.io.bondcommons

import com.google.gson.JsonObject

import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Single

import java.io.File
import java.util.HashMap

import brivenia.io.bondcommons.dataclasses.AcceptResult
import brivenia.io.bondcommons.dataclasses.BusinessAccount
import brivenia.io.bondcommons.dataclasses.BusinessCard
import brivenia.io.bondcommons.dataclasses.CloudDevice
import brivenia.io.bondcommons.dataclasses.DealerInfo
import brivenia.io.bondcommons.dataclasses.DeviceAssetsProfile
import brivenia.io.bondcommons.dataclasses.DeviceCommand
import brivenia.io.bondcommons.dataclasses.DeviceTechnology
import brivenia.io.bondcommons.dataclasses.FirmwareVersion
import brivenia.io.bondcommons.dataclasses.Home
import brivenia.io.bondcommons.dataclasses.HomeRole
import brivenia.io.bondcommons.dataclasses.MegapackManifest
import brivenia.io.bondcommons.dataclasses.OneClickRemote
import brivenia.io.bondcommons.dataclasses.PaginatedResponse
import brivenia.io.bondcommons.dataclasses.ReceivedInvite
import brivenia.io.bondcommons.dataclasses.RoleAfterTransfer
import brivenia.io.bondcommons.dataclasses.ServiceStatusMessage
import brivenia.io.bondcommons.dataclasses.UsageHistoryItem
import brivenia.io.bondcommons.dataclasses.UserAccount
import brivenia.io.bondcommons.dataclasses.UserAccountSettings
import brivenia.io.bondcommons.dataclasses.UserIntegration
import brivenia.io.bondcommons.enums.RequestorUUID

interface BackendRepository {

    /**
     * Only cachedBusinessCards is a var, so it is the one property callers can assign through this
     * interface; unlike the others it is non-null, though it can hold an empty list.
     */
    val accountCode: String?
    val businessAccount: BusinessAccount?
    var cachedBusinessCards: List<BusinessCard>
    val userName: String?
    val userEmail: String?
    val userID: String?

    fun executeCloudDeviceAction(bondID: String, cloudDeviceID: String, action: String, argument: Any?, requestorUUID: RequestorUUID = RequestorUUID.ANDROID): Single<HashMap<String, Any>>
    /**
     * Both device-action calls default requestorUUID to RequestorUUID.ANDROID. Unlike the cloud
     * variant above, this one returns Completable, so the caller gets no result payload, only
     * success or an error.
     */
    fun executeDeviceAction(bondID: String, deviceID: String, action: String, argument: Any?, requestorUUID: RequestorUUID = RequestorUUID.ANDROID): Completable

    /**
     * page defaults to 1, so a caller that passes only query and pageSize gets the first page;
     * results come wrapped in PaginatedResponse rather than as the bare list that
     * fetchBusinessCards emits.
     */
    fun searchBusinessCards(query: String, pageSize: Int, page: Int = 1): Single<PaginatedResponse<BusinessCard>>
    fun fetchBusinessCards(): Single<List<BusinessCard>>
    fun addBusinessCard(email: String): Completable
    fun deleteBusinessCard(email: String): Completable
    /**
     * Returns Maybe, so subscribers must handle three outcomes: a card, completion with no card,
     * or an error.
     */
    fun fetchDealerBusinessCard(email: String): Maybe<BusinessCard>

    fun fetchFirmwareVersions(firmwareProject: String, branch: String): Single<List<FirmwareVersion>>
    fun fetchFirmwareMegapackManifest(branch: String): Single<MegapackManifest>
    /**
     * Both download calls emit the resulting File on success, the first for one FirmwareVersion
     * and the second for a whole branch written under outputDir.
     */
    fun downloadFirmware(version: FirmwareVersion, pathURL: File): Single<File>
    fun downloadFirmwareMegapack(branch: String, outputDir: File): Single<File>
    /**
     * Every parameter defaults to null, so the call can be made with no arguments or with any
     * named subset, for example fetchAssetsProfile(deviceType = type).
     */
    fun fetchAssetsProfile(bondID: String? = null, deviceType: String? = null, subtype: String? = null, deviceBrandingProfile: String? = null): Single<DeviceAssetsProfile>
    fun fetchTimezones(): Single<HashMap<String, String>>
    fun fetchTechnologies(): Single<Map<String, DeviceTechnology>>
    fun fetchUserIntegrations(): Single<List<UserIntegration>>

    fun fetchUserId(): Single<String>

    fun fetchServiceStatus(): Single<ServiceStatusMessage>
    fun setNewPassword(email: String, password: String, verificationCode: String): Completable
    fun changePassword(currentPassword: String, newPassword: String): Completable

    fun fetchUserAccountSettings(): Single<UserAccountSettings>
    /**
     * Updates a single boolean setting by key and emits the resulting settings object.
     */
    fun updateUserAccountSettings(key: String, value: Boolean): Single<UserAccountSettings>
    fun fetchUserAccount(): Single<UserAccount>
    fun deleteAccount(password: String): Completable
    /**
     * Overloaded further down by removeBondFromAccount(homeID, bondID). The two differ only in
     * arity, so Kotlin chooses between them by argument count, and an implementation must provide
     * both.
     */
    fun removeBondFromAccount(bondID: String): Completable
    fun fetchCloudDevices(bondID: String): Single<HashMap<String, CloudDevice>>
    fun changeCloudDeviceInfo(bondID: String, deviceID: String, name: String?, location: String?): Completable
    fun removeCloudDevice(bondID: String, deviceID: String): Completable
    fun fetchRemotesForSignal(bondID: String, command: DeviceCommand?, raw: String, frequency: Int, deviceType: String): Single<HashMap<String, OneClickRemote>>
    fun executeOneClickTestAction(bondID: String, oneClickDeviceID: String, action: String, argument: Any?): Single<HashMap<String, Any>>
    @Deprecated("Cloud devices will no longer be supported. Use a local template instead.")
    fun createOneClickDevice(bondID: String, oneClickDeviceID: String, name: String, location: String): Completable

    fun setMobileDeviceInfo(fcmRegistrationToken: String, manufacturer: String?, model: String?): Completable

    fun forgotPassword(email: String): Completable
    fun removeHomeMember(homeID: String, userID: String): Completable

    // Messaging
    fun getMessagingToken(): Single<String?>

    /**
     * signOut returns Unit and reports nothing back, whereas signIn and signUp report success or
     * failure through Completable.
     */
    val isUserSignedIn: Boolean
    fun signIn(email: String, password: String): Completable
    fun signUp(name: String, email: String, password: String): Completable
    fun signOut()

    // Bonds / Devices
    fun removeBondFromAccount(homeID: String, bondID: String): Completable

    // Homes
    fun fetchHomes(): Single<List<Home>>
    fun fetchHome(homeID: String): Single<Home>
    fun createHome(name: String, address: String?, googlePlacesData: JsonObject?): Single<Home>
    fun updateHome(homeID: String, name: String?, address: String?, googlePlacesData: JsonObject?): Single<Home>
    fun deleteHome(homeID: String): Completable
    /**
     * Both usage-history overloads take an optional pageUrl that defaults to null. The
     * account-wide form can be called with no arguments, while the device form always needs bondID
     * and deviceID.
     */
    fun fetchUsageHistory(pageUrl: String? = null): Single<PaginatedResponse<UsageHistoryItem>>
    fun fetchUsageHistory(bondID: String, deviceID: String, pageUrl: String? = null): Single<PaginatedResponse<UsageHistoryItem>>

    fun fetchHomeInvite(homeID: String, inviteID: String): Single<JsonObject>
    fun createHomeInvite(homeID: String, role: HomeRole, identifier: String?, roleAfterTransfer: RoleAfterTransfer?, businessContactInformation: JsonObject?): Single<JsonObject>
    fun cancelHomeInvite(homeID: String, inviteID: String): Completable

    /**
     * The received-invite calls identify the invite only by token; acceptInvite's businessContact
     * defaults to null.
     */
    fun previewInvite(token: String): Single<ReceivedInvite>
    fun acceptInvite(token: String, businessContact: DealerInfo? = null): Single<AcceptResult>
    fun declineInvite(token: String): Completable
}
