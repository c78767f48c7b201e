/*
 * Implements BackendRepository over several Retrofit services. Account, device and home calls go
 * through the authenticated main API; firmware and timezone calls go to the S3 host; the portal,
 * internal and service-status hosts each have their own client. Constructing it sets up the
 * preference, connectivity and Cognito helpers, which the profile getters and sign-in flow then
 * read from. Sign-up and sign-in end by fetching MQTT certificates for the certificates listener,
 * which can later request a refresh through onInvalidCertificates. Device actions carry a message
 * ID built from the requestor, a per-instance session ID and random bytes.
 */
package io.brivenia.bondbackend

import com.google.gson.JsonElement
import com.google.gson.JsonObject

import brivenia.io.bondcommons.exceptions.BondResponseException
import brivenia.io.bondcommons.extensions.asJsonObjectOrNull
import brivenia.io.bondcommons.extensions.asStringOrNull
import brivenia.io.bondcommons.extensions.toJsonObject

import retrofit2.HttpException

import android.content.Context

import io.brivenia.bondbackend.api.BackendApi
import io.brivenia.bondbackend.api.HomesApi
import io.brivenia.bondbackend.api.InternalApi
import io.brivenia.bondbackend.api.PortalApi
import io.brivenia.bondbackend.api.S3Api
import io.brivenia.bondbackend.api.ServiceStatusApi
import io.brivenia.bondbackend.helpers.CognitoHelper
import io.brivenia.bondbackend.helpers.SharedPreferencesHelper
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.util.Date
import java.util.Random
import java.util.UUID
import java.util.concurrent.TimeUnit

import brivenia.io.bondcommons.BackendRepository
import brivenia.io.bondcommons.BondLogger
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
import brivenia.io.bondcommons.dataclasses.MqttCertificateResponse
import brivenia.io.bondcommons.dataclasses.OneClickRemote
import brivenia.io.bondcommons.dataclasses.PaginatedResponse
import brivenia.io.bondcommons.dataclasses.ReceivedInvite
import brivenia.io.bondcommons.dataclasses.RoleAfterTransfer
import brivenia.io.bondcommons.dataclasses.ServiceStatusMessage
import brivenia.io.bondcommons.dataclasses.UsageHistoryItem
import brivenia.io.bondcommons.dataclasses.UserAccount
import brivenia.io.bondcommons.dataclasses.UserAccountSettings
import brivenia.io.bondcommons.dataclasses.UserIntegration
import brivenia.io.bondcommons.dataclasses.sortedByCreation
import brivenia.io.bondcommons.enums.FirmwareSource
import brivenia.io.bondcommons.enums.RequestorUUID
import brivenia.io.bondcommons.extensions.retryAfter
import brivenia.io.bondcommons.extensions.saveToFile
import io.brivenia.bondbackend.helpers.ConnectivityHelper
import brivenia.io.bondcommons.listeners.BondTokenListener
import brivenia.io.bondcommons.listeners.MqttCertificatesListener
import brivenia.io.bondcommons.listeners.MqttInvalidCertificatesListener

/**
 * Accepts either an object with a "token" field or a bare element. For example, {"token":"abc"}
 * and "abc" both yield "abc", and a null element yields null.
 */
fun JsonElement?.extractLocalToken(): String? {
    return if (this == null) null
    else {
        val obj: JsonObject? = asJsonObjectOrNull()
        if (obj != null) obj.get("token")?.asStringOrNull()
        else this.asStringOrNull()
    }
}

/**
 * Turns an HTTP failure into a BondResponseException that keeps the status code and the body's
 * "detail" text. Any other error passes through unchanged.
 */
fun Throwable.asAcceptInviteError(): Throwable {
    return if(this is HttpException) {
        val body: String? = try {
            // The error body carries the message under "detail"
            this.response()?.errorBody()
                ?.string()
                ?.toJsonObject()?.get("detail")?.asStringOrNull()
        } catch (error: Throwable) {
            // A body that cannot be read or parsed leaves the detail null, so the reason becomes
            // an empty string.
            null
        }
        BondResponseException(
            statusCode = code(),
            reason = body.orEmpty(),
            backendDetail = body,
        )
    } else {
        this
    }
}

class BondBackend constructor(
    context: Context,
    backendListener: BackendListener?,
    private var tokenListener: BondTokenListener?,
    private val certificatesListener: MqttCertificatesListener?,
) : BackendRepository, MqttInvalidCertificatesListener {

    /**
     * The helpers are set up before any request, because the getters and Cognito calls below
     * depend on them. Registering with the certificates listener lets it call
     * onInvalidCertificates later.
     */
    init {
        SharedPreferencesHelper.setup(context)
        ConnectivityHelper.setup(context)
        CognitoHelper.setup(context, backendListener, this)
        certificatesListener?.setInvalidCertificateListener(this)
    }

    /**
     * Replaced by each successful fetchBusinessCards.
     */
    override var cachedBusinessCards = listOf<BusinessCard>()

    /**
     * Each getter reads SharedPreferencesHelper on every access instead of caching, so a value
     * stored by fetchUserAccount is visible at once.
     */
    override val isUserSignedIn: Boolean
        get() = CognitoHelper.isUserSignedIn()

    override val userID: String?
        get() = SharedPreferencesHelper.getUserID()

    override val accountCode: String?
        get() = SharedPreferencesHelper.getAccountCode()

    override val userName: String?
        get() = SharedPreferencesHelper.getUserName()

    override val userEmail: String?
        get() = SharedPreferencesHelper.getUserEmail()

    override val businessAccount: BusinessAccount?
        get() = SharedPreferencesHelper.getBusinessAccount()
    /**
     * Certificates are fetched only after the Cognito step completes. If that refresh still fails
     * after its retries, sign-up reports an error even though the Cognito step succeeded.
     */
    override fun signUp(name: String, email: String, password: String): Completable =
        CognitoHelper.signUp(name, email, password).andThen(refreshMqttCertificates())

    override fun signIn(email: String, password: String): Completable =
        CognitoHelper.signIn(email, password)
            .andThen(refreshMqttCertificates())

    /**
     * Certificates are cleared together with the session, so the next session starts without the
     * previous MQTT credentials.
     */
    override fun signOut() {
        CognitoHelper.signOut()
        certificatesListener?.clearCertificates()
    }

    /**
     * Error bodies from this endpoint carry their text under "Message", unlike the "detail" used
     * elsewhere. When that text is present it becomes a BondResponseException with the HTTP code;
     * otherwise the original error is passed on.
     */
    override fun forgotPassword(email: String): Completable {
        val body = hashMapOf<String, Any>("username" to email)
        return createBackendApi().forgotPassword(body).onErrorResumeNext { throwable ->
            val httpException = (throwable as? HttpException)
            val backendMessage = (httpException?.response()?.errorBody()?.string())
                ?.toJsonObject()
                ?.get("Message")
                ?.asStringOrNull()
            val updatedThrowable = backendMessage?.let {
                // Code 0 is used only when the HTTP response object itself is missing.
                BondResponseException(httpException?.response()?.code() ?: 0, it)
            } ?: throwable
            Completable.error(updatedThrowable)
        }
    }

    override fun setNewPassword(email: String, password: String, verificationCode: String): Completable =
        CognitoHelper.setNewPassword(email, password, verificationCode)

    override fun changePassword(currentPassword: String, newPassword: String): Completable =
        CognitoHelper.changePassword(currentPassword, newPassword)

    /**
     * Both a stored email and a stored user ID are required. The password is checked by a fresh
     * Cognito sign-in, and the deletion request is sent only if that sign-in completes.
     */
    override fun deleteAccount(password: String): Completable {
        val email = userEmail
            ?: return Completable.error(BondResponseException(0, "Couldn't get user's email"))
        val userId = userID
            ?: return Completable.error(BondResponseException(0, "Couldn't get user ID"))
        return CognitoHelper.signIn(email, password).andThen(
            createBackendApi().deleteUserAccount(userId)
        )
    }

    /**
     * Each successful fetch stores the profile fields that the getters above read.
     */
    override fun fetchUserAccount(): Single<UserAccount> =
        createBackendApi().fetchUserAccount().doOnSuccess { userAccount ->
            SharedPreferencesHelper.setUserID(userAccount.id)
            SharedPreferencesHelper.setAccountCode(userAccount.accountCode)
            SharedPreferencesHelper.setUserEmail(userAccount.email)
            SharedPreferencesHelper.setUserName(userAccount.name)
            SharedPreferencesHelper.setBusinessAccount(userAccount.businessAccount)
        }

    override fun setMobileDeviceInfo(
        fcmRegistrationToken: String,
        manufacturer: String?,
        model: String?
    ): Completable {
        // Optional fields are left out of the body instead of being sent as null.
        val body = hashMapOf<String, Any>("fcm_registration_token" to fcmRegistrationToken)
        manufacturer?.let { body["manufacturer"] = it }
        model?.let { body["model"] = it }
        return createBackendApi().setAccountMobileID(body)
    }

    override fun fetchUserIntegrations(): Single<List<UserIntegration>> =
        createBackendApi().fetchUserIntegrations()

    override fun fetchUserAccountSettings(): Single<UserAccountSettings> =
        createBackendApi().fetchUserAccountSettings()

    override fun updateUserAccountSettings(
        key: String,
        value: Boolean
    ): Single<UserAccountSettings> {
        // The body holds exactly one setting; for example, key "x" with value true sends {"x":
        // true}.
        val body = hashMapOf<String, Any>(key to value)
        return createBackendApi().updateUserAccountSettings(body)
    }

    /**
     * Elements that are not objects, or that Home.fromJson rejects, are dropped silently before
     * the rest are sorted by creation.
     */
    override fun fetchHomes(): Single<List<Home>> =
        createHomesApi().fetchHomes().map { response ->
            response.mapNotNull { homeElement ->
                homeElement.asJsonObjectOrNull()?.let(Home::fromJson)
            }.sortedByCreation()
        }.mapBackendErrors()

    override fun fetchHome(homeID: String): Single<Home> =
        createHomesApi().fetchHomeDetail(homeID).map { response ->
            registerBondTokens(response["bonds"]?.asJsonObjectOrNull())
            Home.fromJson(response)
                ?: throw BondResponseException(0, "Malformed home aggregate for $homeID")
        }.mapBackendErrors()

    override fun createHome(
        name: String,
        address: String?,
        googlePlacesData: JsonObject?
    ): Single<Home> {
        val body = hashMapOf<String, Any>("name" to name)
        address?.let { body["address"] = it }
        googlePlacesData?.let { body["google_places_data"] = it }
        return createHomesApi().createHome(body).map { it.toHomeOrError() }.mapBackendErrors()
    }

    override fun updateHome(
        homeID: String,
        name: String?,
        address: String?,
        googlePlacesData: JsonObject?
    ): Single<Home> {
        // Only non-null fields are sent, so a call with every argument null sends an empty body.
        val body = hashMapOf<String, Any>()
        name?.let { body["name"] = it }
        address?.let { body["address"] = it }
        googlePlacesData?.let { body["google_places_data"] = it }
        return createHomesApi().updateHome(homeID, body).map { it.toHomeOrError() }.mapBackendErrors()
    }

    override fun deleteHome(homeID: String): Completable =
        createHomesApi().deleteHome(homeID).mapBackendErrors()

    override fun removeHomeMember(homeID: String, userID: String): Completable =
        createHomesApi().removeHomeMember(homeID, userID).mapBackendErrors()

    override fun createHomeInvite(
        homeID: String,
        role: HomeRole,
        identifier: String?,
        roleAfterTransfer: RoleAfterTransfer?,
        businessContactInformation: JsonObject?
    ): Single<JsonObject> {
        // The role and roleAfterTransfer enums are sent as their lowercased names.
        val body = hashMapOf<String, Any>("role" to role.name.lowercase())
        identifier?.let { body["identifier"] = it }
        roleAfterTransfer?.let { body["role_after_transfer"] = it.name.lowercase() }
        businessContactInformation?.let { body["business_contact_information"] = it }
        return createHomesApi().createHomeInvite(homeID, body).mapBackendErrors()
    }

    override fun fetchHomeInvite(homeID: String, inviteID: String): Single<JsonObject> =
        createHomesApi().fetchHomeInvite(homeID, inviteID).mapBackendErrors()

    override fun cancelHomeInvite(homeID: String, inviteID: String): Completable =
        createHomesApi().cancelHomeInvite(homeID, inviteID).mapBackendErrors()

    /**
     * A preview that ReceivedInvite.fromPreview cannot read fails with status 0.
     */
    override fun previewInvite(token: String): Single<ReceivedInvite> =
        createHomesApi().previewInvite(hashMapOf<String, Any>("token" to token)).map { response ->
            ReceivedInvite.fromPreview(token, response)
                ?: throw BondResponseException(0, "Malformed invite preview")
        }.mapBackendErrors()

    override fun acceptInvite(token: String, businessContact: DealerInfo?): Single<AcceptResult> {
        val body = hashMapOf<String, Any>("token" to token)
        businessContact?.let { body["business_contact_information"] = it.toBusinessContactInformation() }
        // Errors go through asAcceptInviteError instead of mapBackendErrors. A missing detail
        // therefore gives an empty reason here, not the HTTP status message.
        return createHomesApi().acceptInvite(body)
            .map { AcceptResult.fromJson(it) }
            .onErrorResumeNext { throwable -> Single.error(throwable.asAcceptInviteError()) }
    }

    override fun declineInvite(token: String): Completable =
        createHomesApi().declineInvite(hashMapOf<String, Any>("token" to token)).mapBackendErrors()

    /**
     * Each bond's "token" field may be a nested object or a plain string. For example,
     * {"B1":{"token":{"token":"t"}}} reports ("B1","t"), and a bond with no readable token is
     * skipped.
     */
    private fun registerBondTokens(bondsJson: JsonObject?) {
        bondsJson?.entrySet()?.forEach { (bondId, bondElement) ->
            val token = bondElement.asJsonObjectOrNull()?.get("token").extractLocalToken()
            token?.let { tokenListener?.bondTokenChanged(bondId, it) }
        }
    }

    /**
     * Shared by createHome and updateHome. A response that Home.fromJson rejects fails with status
     * 0.
     */
    private fun JsonObject.toHomeOrError(): Home =
        Home.fromJson(this) ?: throw BondResponseException(0, "Malformed home response")

    // -------------- Firmware
    override fun fetchFirmwareMegapackManifest(
        branch: String,
    ): Single<MegapackManifest> =
        BondS3.getRetrofit().create(S3Api::class.java).fetchMegapackManifest(branch)

    /**
     * The archive is saved under the fixed name fw.tar.xz in outputDir.
     */
    override fun downloadFirmwareMegapack(branch: String, outputDir: File): Single<File> =
        BondS3.getRetrofit().create(S3Api::class.java)
            .downloadMegapack(branch)
            .map { responseBody ->
                val inputStream = responseBody.byteStream()
                val file = inputStream.saveToFile(outputDir, "fw.tar.xz", false)
                inputStream.close()
                file
            }

    override fun downloadFirmware(
        version: FirmwareVersion,
        pathURL: File
    ): Single<File> {
        BondLogger.logDebug("Downloading firmware to ${pathURL.absolutePath}")
        // A version without a path fails immediately, before any request is made.
        val path = version.path ?: run {
            val noPathError = Throwable("No path on firmwareVersion file!")
            BondLogger.logError("No path on firmwareVersion file!")
            return Single.error(noPathError)
        }

        // The file name is the last path segment, or firmware.bin when the path has no slash.
        val fileName = path.substringAfterLast('/', "firmware.bin")
        val fileURL = File(pathURL, fileName)
        BondLogger.logDebug("File URL: ${fileURL.absolutePath}")
        // For example, path "/bond-updates/a/b/fw.bin" gives file name fw.bin and appends
        // "a/b/fw.bin" to the base. The base comes from the FIRMWARE_UPDATES_URL property or its
        // default.
        val url = System.getProperty("FIRMWARE_UPDATES_URL", "https://firmware-updates.example/") + path.replaceFirst("/bond-updates/", "").removePrefix("/")
        BondLogger.logDebug("URL: $url")

        val s3Api = BondS3.getRetrofit().create(S3Api::class.java)

        return s3Api.downloadFile(url).map { body ->
            val inputStream = body.byteStream()
            // The finally block closes the stream whether saving succeeds or throws. The error is
            // rethrown so the Single fails.
            try {
                val file = inputStream.saveToFile(pathURL, fileName, false)
                BondLogger.logDebug("Downloaded firmware to ${file.absolutePath}")
                file
            } catch (e: Exception) {
                BondLogger.logError("Error saving firmware file: ${e.message}")
                throw e
            } finally {
                inputStream.close()
            }
        }
    }


    /**
     * The current time in milliseconds is passed along with the branch and the project.
     */
    override fun fetchFirmwareVersions(firmwareProject: String, branch: String): Single<List<FirmwareVersion>> =
        BondS3.getRetrofit().create(S3Api::class.java)
            .fetchFirmwareVersions(branch, firmwareProject, Date().time)
            .map { versionResponse ->
                versionResponse.versions.onEach {
                    // Every returned version is tagged with FirmwareSource.CLOUD.
                    it.fwSource = FirmwareSource.CLOUD
                }
            }

    override fun fetchTimezones(): Single<HashMap<String, String>> =
        BondS3.getRetrofit().create(S3Api::class.java).fetchTimezones().map { timezoneResponse -> timezoneResponse.timezones }

    override fun fetchServiceStatus(): Single<ServiceStatusMessage> =
        BondServiceStatus.getRetrofit().create(ServiceStatusApi::class.java).fetchStatusMessage()

    /**
     * Removes the bond from the user account; the two-argument overload removes it from a home
     * instead.
     */
    override fun removeBondFromAccount(bondID: String): Completable =
        createBackendApi().deleteUserBond(bondID)

    override fun removeBondFromAccount(homeID: String, bondID: String): Completable =
        createHomesApi().removeHomeBond(homeID, bondID)

    /**
     * Any refresh still running is disposed first, so only the latest one reports to its callback.
     * There is no observeOn, so the callback runs off the main thread.
     */
    override fun onInvalidCertificates(callback: (success: Boolean) -> Unit) {
        mqttRefreshDisposable?.dispose()
        mqttRefreshDisposable = refreshMqttCertificates()
            .subscribeOn(Schedulers.io())
            .subscribe(
                {
                    callback(true)
                    BondLogger.logDebug("Mqtt certificates renewed")
                },
                {
                    callback(false)
                    BondLogger.logError(it)
                }
            )
    }

    /**
     * Holds the in-flight refresh started by onInvalidCertificates.
     */
    private var mqttRefreshDisposable: Disposable? = null
    /**
     * Each fetched response is handed to the certificates listener before completion. Failures are
     * retried through the retryAfter extension with 600 ms and 5, which is applied to an
     * Observable and so needs the round trip through toObservable.
     */
    private fun refreshMqttCertificates(): Completable {
        return fetchMqttCertificates()
            .doOnSuccess { response -> onNewMqttCertificatesRetrieved(response) }
            .toObservable()
            .retryAfter(600, TimeUnit.MILLISECONDS, 5)
            .ignoreElements()
    }

    private fun fetchMqttCertificates(): Single<MqttCertificateResponse> =
        createBackendApi().fetchMqttCertificates()

    override fun fetchRemotesForSignal(
        bondID: String,
        command: DeviceCommand?,
        raw: String,
        frequency: Int,
        deviceType: String,
    ): Single<HashMap<String, OneClickRemote>> {
        val body = hashMapOf<String, Any>(
            "raw" to raw,
            "frequency" to frequency,
            "device_type" to deviceType
        )
        // The command is added only when it converts to a non-null map.
        command?.toJsonMap()?.let { body["command"] = it }
        return createBackendApi().fetchRemotesForSignal(bondID, body)
    }

    override fun executeOneClickTestAction(
        bondID: String,
        oneClickDeviceID: String,
        action: String,
        argument: Any?,
    ): Single<HashMap<String, Any>> {
        val body = hashMapOf<String, Any>()
        argument?.let { body["argument"] = it }
        // The same fixed lock fields go with every one-click test, cloud device and device action
        // body.
        body["_lock_priority"] = 50
        body["_lock_expiration"] = 0
        return createBackendApi().executeOneClickTestAction(bondID, oneClickDeviceID, action, body)
    }

    override fun executeCloudDeviceAction(
        bondID: String,
        cloudDeviceID: String,
        action: String,
        argument: Any?,
        requestorUUID: RequestorUUID
    ): Single<HashMap<String, Any>> {
        val body = hashMapOf<String, Any>()
        argument?.let { body["argument"] = it }
        body["_lock_priority"] = 50
        body["_lock_expiration"] = 0
        // The message ID is passed as its own argument, not inside the body.
        return createBackendApi().executeCloudDeviceAction(
            bondID, cloudDeviceID, action, body, generateMessageID(requestorUUID)
        )
    }

    @Deprecated("Cloud devices will no longer be supported. Use a local template instead.")
    override fun createOneClickDevice(
        bondID: String,
        oneClickDeviceID: String,
        name: String,
        location: String
    ): Completable {
        // An immutable map is enough here because nothing optional is added.
        val body = mapOf(
            "test_device_id" to oneClickDeviceID,
            "name" to name,
            "location" to location
        )
        return createBackendApi().createOneClickDevice(bondID, body)
    }

    override fun fetchCloudDevices(bondID: String): Single<HashMap<String, CloudDevice>> =
        createBackendApi().fetchCloudDevices(bondID)

    private fun onNewMqttCertificatesRetrieved(response: MqttCertificateResponse) {
        certificatesListener?.mqttCertificatesRefreshed(response)
    }

    override fun changeCloudDeviceInfo(
        bondID: String,
        deviceID: String,
        name: String?,
        location: String?
    ): Completable {
        // Only a non-null name or location is sent.
        val body = HashMap<String, Any>()
        name?.let { body["name"] = it }
        location?.let { body["location"] = it }
        return createBackendApi().updateCloudDeviceInfo(bondID, deviceID, body)
    }

    override fun removeCloudDevice(
        bondID: String,
        deviceID: String
    ): Completable = createBackendApi().deleteCloudDevice(bondID, deviceID)

    override fun executeDeviceAction(
        bondID: String,
        deviceID: String,
        action: String,
        argument: Any?,
        requestorUUID: RequestorUUID
    ): Completable {
        val body = HashMap<String, Any>()
        argument?.let { body["argument"] = it }
        body["_lock_priority"] = 50
        body["_lock_expiration"] = 0
        // Builds the same body as executeCloudDeviceAction, but only completion is returned, not
        // the response.
        return createBackendApi().executeDeviceAction(
            bondID, deviceID, action, body, generateMessageID(requestorUUID)
        )
    }

    /**
     * normalized() is applied to each profile before it reaches callers.
     */
    override fun fetchAssetsProfile(
        bondID: String?,
        deviceType: String?,
        subtype: String?,
        deviceBrandingProfile: String?,
    ): Single<DeviceAssetsProfile> =
        createBackendApi()
            .fetchAssetsProfile(bondID, deviceType, subtype, deviceBrandingProfile)
            .map { it.normalized() }

      /**
       * Keyed by id. If two technologies share an id, the later one in the list wins.
       */
      override fun fetchTechnologies(): Single<Map<String, DeviceTechnology>> =
          createPortalApi()
              .fetchTechnologies()
              .map { technologies -> technologies.associateBy { it.id } }

    /**
     * pageUrl is the path of a later page. Its leading slash is removed before it is passed on,
     * and a null pageUrl calls the variant without a page path.
     */
    override fun fetchUsageHistory(pageUrl: String?): Single<PaginatedResponse<UsageHistoryItem>> {
        val backendApi = createBackendApi()
        return pageUrl?.let {
            backendApi.fetchAccountHistory(it.removePrefix("/"))
        } ?: backendApi.fetchAccountHistory()
    }

    /**
     * Follows the same paging rule as the account history, limited to one device.
     */
    override fun fetchUsageHistory(bondID: String, deviceID: String, pageUrl: String?): Single<PaginatedResponse<UsageHistoryItem>> {
        val backendApi = createBackendApi()
        return pageUrl?.let {
            backendApi.fetchDeviceHistory(it.removePrefix("/"), bondID, deviceID)
        } ?: backendApi.fetchDeviceHistory(bondID = bondID, deviceID = deviceID)

    }

    /**
     * Every fetched card is marked as added, and the list becomes cachedBusinessCards as a side
     * effect inside map.
     */
    override fun fetchBusinessCards(): Single<List<BusinessCard>> =
        createBackendApi().fetchBusinessCards().map {
            it.onEach { businessCard -> businessCard.isAddedToList = true }
            cachedBusinessCards = it
            it
        }

    override fun searchBusinessCards(
        query: String,
        pageSize: Int,
        page: Int
    ): Single<PaginatedResponse<BusinessCard>> = createBackendApi().searchBusinessCards(query, pageSize, page)


    override fun addBusinessCard(email: String): Completable =
        createBackendApi().addBusinessCard(hashMapOf("email" to email))

    override fun deleteBusinessCard(email: String): Completable =
        createBackendApi().deleteBusinessCard(email)

    /**
     * Completes empty when the result list is empty.
     */
    override fun fetchDealerBusinessCard(email: String): Maybe<BusinessCard> =
        createBackendApi().fetchDealerBusinessCard(email).filter { it.results.isNotEmpty() }.map { it.results.first() }

    /**
     * Fails when no user ID is stored. Otherwise it returns the response's "jwt" value as a
     * string, or null when that key is absent.
     */
    override fun getMessagingToken(): Single<String?> {
        val userId = userID
        userId?.let {
            val body = hashMapOf<String, Any>("user_token" to userId)
            return createInternalApi().getMessagingToken(body).map {
                it["jwt"]?.toString()
            }
        } ?: return Single.error(Throwable("User ID is null"))
    }

    /**
     * Uses the stored ID when there is one. Otherwise it fetches the account, which also stores
     * the ID for later calls.
     */
    override fun fetchUserId(): Single<String> {
        userID?.let {
            return Single.just(it)
        } ?: return fetchUserAccount().map { it.id ?: throw Throwable("User ID is null") }
    }

    /**
     * Each call creates a fresh service proxy on the shared authenticated Retrofit from BondApi.
     */
    private fun createBackendApi(): BackendApi = BondApi.getRetrofit().create(BackendApi::class.java)

    private fun createHomesApi(): HomesApi = BondApi.getRetrofit().create(HomesApi::class.java)

    /**
     * The portal and internal services use their own unauthenticated Retrofit instances.
     */
    private fun createPortalApi(): PortalApi = BondPortalApi.getRetrofit().create(PortalApi::class.java)

    private fun createInternalApi(): InternalApi = BondInternalApi.getRetrofit().create(InternalApi::class.java)

    // -------------- Message ID
    private var sessionID = "%04x".format(UUID.randomUUID().leastSignificantBits and 0xFFFF)

    /**
     * sessionID is fixed when the instance is created: the low 16 bits of a random UUID as four
     * hex digits, so low bits 0x1a2b give "1a2b". Each message ID is the requestor value, then
     * "1a2b", then ten fresh random hex digits.
     */
    private fun generateMessageID(requestorUUID: RequestorUUID) =
        requestorUUID.value + sessionID + generateRandomID()

    /**
     * Only HTTP errors are rewritten; anything else, such as a parse failure, passes through
     * unchanged.
     */
    private fun <T> Single<T>.mapBackendErrors(): Single<T> =
        onErrorResumeNext { throwable ->
            Single.error(throwable.asBondResponseException() ?: throwable)
        }

    private fun Completable.mapBackendErrors(): Completable =
        onErrorResumeNext { throwable ->
            Completable.error(throwable.asBondResponseException() ?: throwable)
        }

    /**
     * The status code is kept, and drfDetail pulls the readable detail from the body. If the body
     * cannot be read or has no detail, the HTTP status message becomes the reason and
     * backendDetail stays null.
     */
    private fun Throwable.asBondResponseException(): BondResponseException? {
        val httpException = this as? HttpException ?: return null
        val rawBody = try {
            httpException.response()?.errorBody()?.string()
        } catch (_: Exception) {
            null
        }
        val detail = BondResponseException.drfDetail(rawBody)
        return BondResponseException(
            httpException.code(),
            detail ?: httpException.message()!!,
            backendDetail = detail
        )
    }

    /**
     * Five random bytes become ten lowercase hex digits. Masking with 0xff keeps each byte to two
     * digits, so a byte of -1 gives "ff" rather than a sign-extended value.
     */
    private fun generateRandomID() =
        Random().let { random ->
            val bytes = ByteArray(5)
            random.nextBytes(bytes)
            bytes.map { "%02x".format(it.toInt() and 0xff) }
                .reduce { acc, s -> acc + s }
        }
}
