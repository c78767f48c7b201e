/*
 * Loads app configuration from Firebase Remote Config, with bundled JSON assets as defaults, and
 * turns it into typed lists and maps for transmitters, brand assets, device commands, schedule
 * actions and review-flow messages. It also keeps two Lottie icon JSON files in the app files
 * directory, downloading newer gzipped copies from Firebase Storage, and parses them into a shared
 * map of compositions keyed by slug plus active state. setup must run first: it sets the defaults,
 * then builds compositions from local files and preloads images. syncIfNeeded later fetches remote
 * values and refreshes the icon files. Callers that ask for an icon before the refreshed icons are
 * parsed get a Single that completes once compositions are ready.
 */
package io.brivenia.bondapp.shared.remoteconfig

import android.content.Context

import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.LottieCompositionFactory
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.firebase.storage.FirebaseStorage
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import io.brivenia.bondapp.shared.helpers.ImageLoader
import io.brivenia.bondapp.shared.helpers.WidgetHelper
import io.brivenia.bondcommons.pokos.EmbeddedBrandAssetsProfile
import io.brivenia.bondcommons.pokos.ReviewFlowMessages
import io.brivenia.bondcommons.pokos.ScheduleAction
import io.brivenia.bondapp.shared.pokos.SupportedDeviceTransmitter
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.locks.ReentrantReadWriteLock
import java.util.zip.GZIPInputStream

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.reportError
import brivenia.io.bondcommons.dataclasses.DeviceActionType
import brivenia.io.bondcommons.dataclasses.DeviceCommand
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.extensions.asStringOrNull
import brivenia.io.bondcommons.extensions.onErrorNotDisposed
import brivenia.io.bondcommons.extensions.onSuccessNotDisposed
import brivenia.io.bondcommons.extensions.toJsonArray
import brivenia.io.bondcommons.extensions.toJsonObject
import brivenia.io.bondcommons.extensions.toMap

/**
 * Helper class for interacting with Firebase RemoteConfig.
 */
object RemoteConfigsHelper {

    /**
     * Each key names a Remote Config parameter and is also the key that loadDefaults maps to the
     * bundled asset of the matching file name.
     */
    private const val SUPPORTED_LIGHT_REMOTES_KEY = "supported_light_remotes"
    private const val SUPPORTED_SHADES_REMOTES_KEY = "supported_shades_remotes"
    private const val SUPPORTED_SBB_BRANDS_KEY = "supported_sbb_brands"
    private const val AVAILABLE_DEVICE_COMMANDS_KEY = "available_device_commands"
    private const val AVAILABLE_SCHEDULE_ACTIONS_KEY = "available_schedule_actions"
    private const val REVIEW_FLOW_MESSAGES_KEY = "review_flow_messages"

    /**
     * Set true only after fetchAndActivate completes successfully, so a failed fetch lets a later
     * syncIfNeeded call try again.
     */
    private var hasSyncedRemoteConfig = false
    /**
     * Set true only when prepareLottieCompositions finishes with compositions built from
     * downloaded files; the local-only pass in setup leaves it false, and a failed download sets
     * it back to false.
     */
    private var hasSyncedStorage = false
    private val compositeDisposable = CompositeDisposable()
    /**
     * Pending icon requests keyed by icon key (for example "fan_active"); one subject per key is
     * shared by every request for that key and is emptied by notifyAndClearIconsWaiting.
     */
    private val iconsWaiting = HashMap<String, BehaviorSubject<LottieComposition>>()
    /**
     * Parsed compositions keyed by icon key; entries are written from the computation threads in
     * prepareLottieCompositions.
     */
    private var iconsCompositionMap: HashMap<String, LottieComposition?> = HashMap()
    /**
     * Guards iconsWaiting; writers release their own read holds first because a
     * ReentrantReadWriteLock cannot upgrade a read lock to a write lock.
     */
    private val iconsLock = ReentrantReadWriteLock()
    /**
     * Fair lock so readers of the icon files and the downloader that rewrites them take turns in
     * arrival order and never overlap a write.
     */
    private val fileLock = ReentrantReadWriteLock(true)


    /**
     * Sets up the RemoteConfig.
     * It will initialize Firebase if needed, and load the RemoteConfig defaults from the assets.
     *
     * @param context The application context.
     */
    fun setup(context: Context) {
        // Initializes Firebase from the resource-based options only when no FirebaseApp exists
        // yet; a missing configuration is reported and setup continues.
        if (FirebaseApp.getApps(context).isEmpty()) {
            val options = FirebaseOptions.fromResource(context)
            if (options == null || FirebaseApp.initializeApp(context, options) == null) {
                BondLogger.reportError("Failed to create FirebaseOptions")
            }
        }

        FirebaseRemoteConfig.getInstance().run {
            setConfigSettingsAsync(
                FirebaseRemoteConfigSettings.Builder()
                    .build()
            )
        }.addOnCompleteListener {
            // Defaults are set only after the settings task completes, and icon preparation and
            // image preloading wait for the defaults, because both read values that the defaults
            // supply.
            FirebaseRemoteConfig.getInstance()
                .setDefaultsAsync(loadDefaults(context))
                .addOnCompleteListener {
                    // false means the compositions come from the local files (or bundled assets),
                    // so hasSyncedStorage stays false and Lottie caches them under their icon
                    // keys.
                    prepareLottieCompositions(context, false)
                    preloadImages(context)
                }
        }
    }

    /**
     * Retrieves and deserializes the supported device transmitters from RemoteConfig.
     *
     * @return A list of supported shades transmitters.
     */
    fun getSupportedDeviceTransmitters(): List<SupportedDeviceTransmitter> {
        // A value that does not parse to a JSON array yields an empty list instead of an
        // exception.
        val resultsJSONString = FirebaseRemoteConfig.getInstance().getString(SUPPORTED_SHADES_REMOTES_KEY)
        val resultsJSONArray = resultsJSONString.toJsonArray()
        return resultsJSONArray?.let { Gson().fromJson(it.toString(), object: TypeToken<List<SupportedDeviceTransmitter>>(){}.type) } ?: emptyList()
    }

    /**
     * Retrieves and deserializes the supported light remotes from the RemoteConfig.
     *
     * @return A list of SupportedDeviceTransmitter objects.
     */
    fun getSupportedLightRemotes(): List<SupportedDeviceTransmitter> {
        val resultsJSONString = FirebaseRemoteConfig.getInstance().getString(SUPPORTED_LIGHT_REMOTES_KEY)
        val resultsJSONArray = resultsJSONString.toJsonArray()
        return resultsJSONArray?.let { Gson().fromJson(it.toString(), object: TypeToken<List<SupportedDeviceTransmitter>>(){}.type) } ?: emptyList()
    }

    /**
     * Fetches and activates the RemoteConfig data if it hasn't been synched yet,
     * and downloads the icon files from Firebase Storage if they haven't been synched yet.
     *
     * @param context The application context.
     */
    fun syncIfNeeded(context: Context) {
        // Fetch and storage sync are independent; either can run alone when only the other flag is
        // already set.
        if (!hasSyncedRemoteConfig) {
            FirebaseRemoteConfig.getInstance().fetchAndActivate()
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        // Reading task.result can still throw, so the activation result is logged
                        // as false in that case, while the sync is still marked done because the
                        // task itself succeeded.
                        val result = try {
                            task.result
                        } catch (e: Exception) {
                            BondLogger.logError(e)
                            false
                        }
                        BondLogger.logDebug("Firebase remote config fetch and activate completed with result: $result")
                        hasSyncedRemoteConfig = true
                    }
                }
                .addOnFailureListener { exception ->
                    BondLogger.logError(exception)
                }
        }
        if (!hasSyncedStorage) {
            // Starts the asynchronous download; hasSyncedStorage is set only later by
            // prepareLottieCompositions, so calls made before that finishes can start this again.
            loadFirebaseStorage(context)
        }
    }

    /**
     * Retrieves the EmbeddedBrandAssetsProfile for a given branding profile.
     *
     * @param brandingProfile The branding profile string.
     * @return The EmbeddedBrandAssetsProfile corresponding to the branding profile.
     */
    fun getBrandAssetsProfile(brandingProfile: String?): EmbeddedBrandAssetsProfile {
        // Only the part before the first underscore selects the profile, so "alpha_beta" looks up
        // "alpha"; a null profile or an unknown key falls back to the "PLACEHOLDER" entry.
        val key = brandingProfile?.split("_")?.first()
        return key?.let { getBrandAssetsProfileMap()[it] } ?: getDefaultBrandAssetsProfile()
    }

    /**
     * Retrieves a list of DeviceCommand objects based on the provided DeviceType.
     *
     * @param deviceType The type of device.
     * @return A list of DeviceCommand objects.
     */
    fun getDeviceCommands(deviceType: DeviceType) = getDeviceCommandsMap()[deviceType.value] ?: emptyList<DeviceCommand>()

    /**
     * Retrieves a list of available schedule actions from the Remote Config service.
     * Each schedule action is deserialized from a JSON string to a ScheduleAction object.
     *
     * @return A list of available schedule actions.
     */
    fun getAvailableScheduleActions(): List<ScheduleAction> {
        val availableActionsJSONString = FirebaseRemoteConfig.getInstance().getString(AVAILABLE_SCHEDULE_ACTIONS_KEY)
        // A custom deserializer maps each action-type JSON value through
        // DeviceActionType.fromString, passing null when the value is not a string.
        return GsonBuilder()
            .registerTypeAdapter(DeviceActionType::class.java, JsonDeserializer { json, typeOfT, context -> DeviceActionType.fromString(json?.asStringOrNull()) })
            .create()
            .fromJson(availableActionsJSONString, object: TypeToken<List<ScheduleAction>>(){}.type)
    }

    /**
     * Fetches the Lottie icon composition for a given icon slug and active state.
     *
     * @param iconSlug The icon slug identifier.
     * @param active The active state of the icon.
     * @return A Single emitting the LottieComposition for the icon, or an error if the icon is not found.
     */
    fun fetchLottieIconComposition(iconSlug: String?, active: Boolean): Single<LottieComposition> {
        // Force the app to wait for the firebase storage to be returned even if there are icons already cached locally
        val key = getIconKey(iconSlug, active).apply {
            // Returns from the apply block only, so key keeps its value and lookup continues below
            // when the composition is cached or the downloaded icons are already parsed.
            if (iconsCompositionMap[this] != null || hasSyncedStorage) {
                return@apply
            }
            // The current thread's read holds are released before taking the write lock and taken
            // back in the finally block before the write lock is released, downgrading without
            // ever holding neither lock.
            val readLock = iconsLock.readLock()
            var readHolds = 0
            if (iconsLock.writeHoldCount == 0) {
                // Let go of read lock right now as you cannot acquire a write lock while holding a read lock
                readHolds = iconsLock.readHoldCount
                for (i in 0.until(readHolds)) {
                    readLock.unlock()
                }
            }
            val writeLock = iconsLock.writeLock()
            writeLock.lock()
            try {
                // Reuses an existing subject for this key so duplicate requests all complete
                // together; singleOrError succeeds once notifyAndClearIconsWaiting calls onNext
                // then onComplete.
                val behavior = iconsWaiting[this] ?: BehaviorSubject.create()
                iconsWaiting[this] = behavior
                return behavior.singleOrError()
            } finally {
                // Reacquire read lock (downgrade)
                for (i in 0.until(readHolds)) {
                    readLock.lock()
                }
                writeLock.unlock()
            }
        }

        // First lookup, otherwise default icon, otherwise error
        val iconJson = iconsCompositionMap[key] ?: run {
            // Falls back to the default icon for the same state, logging the miss only when a slug
            // was given; a null slug already maps to the default key.
            iconsCompositionMap[getIconKey("default", active)].also {
                iconSlug?.let { logMissingIcon(iconSlug, active) }
            }
        }

        return iconJson?.let {
            Single.just(it)
        } ?: run {
            // Reached only when neither the requested nor the default composition is loaded.
            Single.error(IconNotFoundException(iconSlug, active))
        }
    }

    /**
     * A parse exception or a null parse result, as for an empty value, both fall back to
     * ReviewFlowMessages.getDefault().
     */
    fun getReviewFlowMessages(): ReviewFlowMessages {
        val resultsJSONString = FirebaseRemoteConfig.getInstance().getString(REVIEW_FLOW_MESSAGES_KEY)
        return try {
            Gson().fromJson(resultsJSONString, object: TypeToken<ReviewFlowMessages>(){}.type)
        } catch (e: Exception) {
            BondLogger.logError(e)
            null
        } ?: ReviewFlowMessages.getDefault()
    }

    /**
     * Only SHADES and LIGHT have transmitter lists; other device types return null, as does a
     * pairing key with no matching trasmitterId, where the first match wins.
     */
    fun getSupportedRemoteForPairingKey(pairingKey: String, deviceType: DeviceType) = when (deviceType) {
        DeviceType.SHADES -> getSupportedDeviceTransmitters().firstOrNull { it.trasmitterId == pairingKey }
        DeviceType.LIGHT -> getSupportedLightRemotes().firstOrNull { it.trasmitterId == pairingKey }
        else -> null
    }

    private fun logMissingIcon(iconSlug: String?, active: Boolean) {
        BondLogger.reportError("Missing icon $iconSlug ${if (active) "active" else "inactive"}")
    }

    /**
     * Used for waiters, whose key already includes the active or inactive suffix.
     */
    private fun logMissingIcon(iconKey: String) {
        BondLogger.reportError("Missing icon $iconKey")
    }

    /**
     * Throws a NullPointerException when the parsed map has no "PLACEHOLDER" entry, including when
     * the value is not a JSON object.
     */
    private fun getDefaultBrandAssetsProfile() = getBrandAssetsProfileMap()["PLACEHOLDER"] !!

    private fun getBrandAssetsProfileMap(): HashMap<String, EmbeddedBrandAssetsProfile> {
        val resultsJSONString = FirebaseRemoteConfig.getInstance().getString(SUPPORTED_SBB_BRANDS_KEY)
        val resultsJSONObject = resultsJSONString.toJsonObject()
        return resultsJSONObject?.let { Gson().fromJson(it.toString(), object: TypeToken<HashMap<String, EmbeddedBrandAssetsProfile>>(){}.type) } ?: HashMap()
    }

    /**
     * Entries are first parsed as raw JSON objects keyed by the device type value, then each is
     * converted by DeviceCommand.fromJson, and entries it returns null for are dropped.
     */
    private fun getDeviceCommandsMap(): Map<String, List<DeviceCommand>> {
        val resultsJSONString = FirebaseRemoteConfig.getInstance().getString(AVAILABLE_DEVICE_COMMANDS_KEY)
        val resultsJSONObject = resultsJSONString.toJsonObject()
        val map = resultsJSONObject?.let { Gson().fromJson(it.toString(), object: TypeToken<HashMap<String, List<JsonObject>>>(){}.type) } ?: HashMap<String, List<JsonObject>>()
        return map
            .mapValues { entry ->
                entry.value.mapNotNull { DeviceCommand.fromJson(it, null) }
            }
    }

    /**
     * Reads both transmitter lists after the defaults are set and asks ImageLoader to preload
     * every URL from getAllUrls.
     */
    private fun preloadImages(context: Context) {
        val allTransmitters = mutableListOf<SupportedDeviceTransmitter>()
            .apply {
                addAll(getSupportedDeviceTransmitters())
                addAll(getSupportedLightRemotes())
            }
        allTransmitters
            .flatMap { it.getAllUrls() }
            .forEach { ImageLoader.preloadImage(context, it, null, null) }
    }

    /**
     * The file maps slugs to Lottie JSON; keys are rewritten to icon keys, so "fan" becomes
     * "fan_active", and content that is not a JSON object gives an empty map.
     */
    private fun fetchActiveIconsMap(context: Context): Single<Map<String, JsonElement>> {
        return loadFirebaseJSONFromFile(context, "command_icons_active.json")
            .map { firebaseJSONString ->
                firebaseJSONString.toJsonObject()
                    ?.toMap()
                    ?.mapKeys { getIconKey(it.key, true) }
                    ?: hashMapOf()
            }
    }

    /**
     * Same as the active map, with "fan" becoming "fan_inactive".
     */
    private fun fetchInactiveIconsMap(context: Context): Single<Map<String, JsonElement>> {
        return loadFirebaseJSONFromFile(context, "command_icons_inactive.json")
            .map { firebaseJSONString ->
                firebaseJSONString.toJsonObject()
                    ?.toMap()
                    ?.mapKeys { getIconKey(it.key, false) }
                    ?: hashMapOf()
            }

    }

    /**
     * Reads all six bundled assets from the "firebase" assets folder on each call; an asset that
     * fails to load contributes an empty string.
     */
    private fun loadDefaults(context: Context): Map<String, Any> =
        mapOf(
            SUPPORTED_LIGHT_REMOTES_KEY to loadFirebaseJSONFromAsset(context, "supported_light_remotes.json"),
            SUPPORTED_SHADES_REMOTES_KEY to loadFirebaseJSONFromAsset(context, "supported_shades_remotes.json"),
            SUPPORTED_SBB_BRANDS_KEY to loadFirebaseJSONFromAsset(context, "supported_sbb_brands.json"),
            AVAILABLE_DEVICE_COMMANDS_KEY to loadFirebaseJSONFromAsset(context, "available_device_commands.json"),
            AVAILABLE_SCHEDULE_ACTIONS_KEY to loadFirebaseJSONFromAsset(context, "available_schedule_actions.json"),
            REVIEW_FLOW_MESSAGES_KEY to loadFirebaseJSONFromAsset(context, "review_flow_messages.json"),
        )

    /**
     * Reads as many bytes as available() reports in a single read and decodes them as UTF-8; any
     * exception is reported and yields an empty string.
     */
    private fun loadFirebaseJSONFromAsset(context: Context, fileName: String): String =
        try {
            context.assets.open("firebase/$fileName")
                .let { inputStream ->
                    val size = inputStream.available()
                    val buffer = ByteArray(size)
                    inputStream.read(buffer)
                    inputStream.close()
                    buffer.toString(Charsets.UTF_8)
                }
        } catch (e: Exception) {
            BondLogger.reportError("Fail to load Firebase JSON from asset: $fileName", e)
            ""
        }

    /**
     * Always succeeds: a missing, unreadable or empty local file falls back to the bundled asset
     * with the same file name, all while holding the read lock so the downloader cannot rewrite
     * the file mid-read.
     */
    private fun loadFirebaseJSONFromFile(context: Context, fileName: String): Single<String> =
        Single.create { emitter ->
            val readLock = fileLock.readLock()
            readLock.lock()
            try {
                BondLogger.logDebug("Locking before reading $fileName")
                try {
                    val file = File(context.filesDir, fileName)
                    val inputStream = FileInputStream(file)
                    val size = inputStream.available()
                    val buffer = ByteArray(size)
                    inputStream.read(buffer)
                    inputStream.close()
                    val jsonString = buffer.toString(Charsets.UTF_8)
                    if (jsonString.isEmpty()) {
                        // Emit default if nothing found
                        emitter.onSuccessNotDisposed(loadFirebaseJSONFromAsset(context, fileName))
                        return@create
                    }
                    emitter.onSuccessNotDisposed(jsonString)
                } catch (e: Exception) {
                    BondLogger.logError(e)
                    emitter.onSuccessNotDisposed(loadFirebaseJSONFromAsset(context, fileName))
                    return@create
                }
                BondLogger.logDebug("Finished reading $fileName")
            } finally {
                readLock.unlock()
            }
        }


    // Save the file to a local directory
    private fun loadFirebaseStorage(context: Context) {
        // Runs both icon files through the same pipeline; each file's work holds the write lock
        // for its whole check, download and write.
        val storage = FirebaseStorage.getInstance("gs://storage-bucket.example/")
        val icons = listOf("command_icons_active.json", "command_icons_inactive.json")
        val disposable = Observable.fromIterable(icons)
            .flatMapSingle { fileName ->
                Single.create<Boolean> { emitter ->
                    val lockCached = fileLock.readLock()
                    var lockCachedReadHolds = 0
                    // Same upgrade pattern as for iconsLock: read holds of this thread on fileLock
                    // are dropped before locking for write and restored before unlocking.
                    if (fileLock.writeHoldCount == 0) {
                        // Let go of read lock right now as you cannot acquire a write lock while holding a read lock
                        lockCachedReadHolds = fileLock.readHoldCount
                        for (i in 0.until(lockCachedReadHolds)) {
                            lockCached.unlock()
                        }
                    }
                    val lock = fileLock.writeLock()
                    lock.lock()
                    try {
                        BondLogger.logDebug("Locking before writing $fileName")
                        val iconsFile = File(context.filesDir, fileName)
                        val ref = storage.reference.child("$fileName.gz")
                        val metadataTask = ref.metadata
                        // Tasks.await blocks this io thread until the metadata request finishes
                        // and throws if it fails, which fails this Single and triggers the retry.
                        Tasks.await(metadataTask)
                        val metadata = metadataTask.result
                        // Only download when the remote file is newer than the local copy
                        if (metadata == null || iconsFile.lastModified() <= metadata.updatedTimeMillis) {
                            val downloadTask = ref.stream
                            Tasks.await(downloadTask)
                            val snapshot = downloadTask.result
                            if (downloadTask.isSuccessful) {
                                // The remote object is gzipped, so the stream is decompressed
                                // while copying into the files directory in 32-byte chunks.
                                val gzipInputStream = GZIPInputStream(snapshot.stream)
                                FileOutputStream(iconsFile).let { outputStream ->
                                    var bytesRead: Int
                                    val buffer = ByteArray(32)
                                    try {
                                        while (gzipInputStream.read(buffer).also { bytesRead = it } != -1) {
                                            outputStream.write(buffer, 0, bytesRead)
                                        }
                                    } catch (e: Exception) {
                                        // A partial file would look current on the next run, so remove it.
                                        gzipInputStream.close()
                                        outputStream.close()
                                        iconsFile.delete()
                                        // Rethrowing inside Single.create routes the exception to
                                        // the subscriber as an error, which retry then handles.
                                        throw e
                                    }
                                    gzipInputStream.close()
                                    outputStream.close()
                                    BondLogger.logDebug("Finished downloadTask for $fileName")
                                    emitter.onSuccessNotDisposed(true)
                                }
                            } else {
                                BondLogger.logError("Error downloading $fileName", downloadTask.exception)
                                // Without an exception from the task, a generic Throwable is
                                // emitted instead.
                                emitter.onErrorNotDisposed(downloadTask.exception ?: Throwable("Download failed"))
                            }
                        } else {
                            BondLogger.logDebug("Skipping download for $fileName. Already at latest version.")
                            // false means the local copy was kept; compositions are still rebuilt
                            // once both files are done.
                            emitter.onSuccessNotDisposed(false)
                        }

                    } finally {
                        // Reacquire read lock (downgrade)
                        for (i in 0.until(lockCachedReadHolds)) {
                            lockCached.lock()
                        }
                        lock.unlock()
                    }
                }
                .retry(3)
            }
            .toList()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // Runs on the main thread after both files have succeeded or been skipped;
                    // true marks the compositions as coming from storage.
                    prepareLottieCompositions(context, true)
                }, { error ->
                    BondLogger.logError("Error loading icons from Firebase", error)
                    // Any file failing after its retries fails the whole list, so the next
                    // syncIfNeeded call tries the download again.
                    hasSyncedStorage = false
                }
            )

        compositeDisposable.add(disposable)
    }

    private fun prepareLottieCompositions(context: Context, hasLoadedStorage: Boolean) {
        BondLogger.logDebug("prepareLottieCompositions called")
        // Active and inactive entries are merged into one stream and parsed in parallel on
        // computation threads; the list completes only after every entry has reported.
        val disposable = fetchActiveIconsMap(context)
            .flattenAsFlowable { it.entries }
            .mergeWith(
                fetchInactiveIconsMap(context).flattenAsFlowable { it.entries }
            )
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.computation())
            .parallel()
            .flatMap { entry ->
                Single.create<Boolean> { emitter ->
                    LottieCompositionFactory.fromJsonString(entry.value.toString(), if (hasLoadedStorage) null else entry.key)
                        .addListener {
                            iconsCompositionMap[entry.key] = it
                            emitter.onSuccessNotDisposed(true)
                        }
                        .addFailureListener { error ->
                            BondLogger.reportError("prepareLottieCompositions for ${entry.key}", error)
                            // A failed icon emits false instead of an error so one bad entry does
                            // not stop the other icons from loading.
                            emitter.onSuccessNotDisposed(false)
                        }
                }.toFlowable()
            }
            .sequential()
            .toList()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    BondLogger.logDebug("Done preparing lottie compositions!")
                    // Refreshes widgets and then releases waiting requests; waiters are notified
                    // after either the local or the storage pass.
                    hasSyncedStorage = hasLoadedStorage
                    WidgetHelper.updateAllWidgets(context)
                    notifyAndClearIconsWaiting()
                }, { error ->
                    BondLogger.logError("Error preparing lottie compositions!", error)
                }
            )

        compositeDisposable.add(disposable)
    }

    /**
     * Resolves every pending request under the write lock, then clears the table so later requests
     * register fresh subjects.
     */
    private fun notifyAndClearIconsWaiting() {
        val readLock = iconsLock.readLock()
        var readHolds = 0
        if (iconsLock.writeHoldCount == 0) {
            // Let go of read lock right now as you cannot acquire a write lock while holding a read lock
            readHolds = iconsLock.readHoldCount
            for (i in 0.until(readHolds)) {
                readLock.unlock()
            }
        }
        val writeLock = iconsLock.writeLock()
        writeLock.lock()
        try {
            iconsWaiting.keys.forEach { key ->
                BondLogger.logDebug("Notifying $key")
                val behavior = iconsWaiting[key]
                // Tries the exact key, then the default for the same state, so "fan_active" falls
                // back to "default_active" and logs the miss; when both are absent the waiter gets
                // an IconNotFoundException.
                val lottieComposition: LottieComposition? = iconsCompositionMap[key] ?: run {
                    getDefaultIconKeyMatching(key)
                        .let { iconsCompositionMap[it] }
                        ?.also {
                            logMissingIcon(key)
                        }
                }

                lottieComposition?.let {
                    behavior?.onNext(lottieComposition)
                    behavior?.onComplete()
                } ?: behavior?.onError(IconNotFoundException("Icon $key was not found"))
            }
            iconsWaiting.clear()
        } finally {
            // Reacquire read lock (downgrade)
            for (i in 0.until(readHolds)) {
                readLock.lock()
            }
            writeLock.unlock()
        }
    }

    /**
     * A null slug becomes "default", giving "default_active" or "default_inactive".
     */
    private fun getIconKey(iconSlug: String?, active: Boolean) =
        "${iconSlug ?: DEFAULT_ICON_SLUG}_${if (active) "active" else "inactive"}"

    /**
     * Chooses the state by whether the key contains "_active", so "fan_inactive" maps to
     * "default_inactive".
     */
    private fun getDefaultIconKeyMatching(iconSlug: String) =
        getIconKey(DEFAULT_ICON_SLUG, iconSlug.contains("_active"))

    private const val DEFAULT_ICON_SLUG = "default"
}
