/*
 * Loads app configuration from Firebase Remote Config, using JSON bundled under the assets
 * "firebase" folder as defaults, and parses keys into typed lists and maps each time a getter
 * runs. setup must be called first: it stores the context, preferences and translation cache,
 * starts Firebase, applies the defaults, and only then preloads images and calls syncIfNeeded.
 * syncIfNeeded fetches and activates remote values and downloads gzip icon files from Firebase
 * Storage under per-file read/write locks. For non-English locales, translated remote lists are
 * found and downloaded from Storage into a file cache, and the supported remotes getters read
 * those before Remote Config. Background work runs on RxJava's io scheduler, its disposables go
 * into one CompositeDisposable, and Zendesk keys are pushed through a BehaviorSubject.
 */
package io.brivenia.bondcommons.helpers.remoteconfig

import android.content.Context
import android.content.SharedPreferences
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.remoteconfig.ConfigUpdate
import com.google.firebase.remoteconfig.ConfigUpdateListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.firebase.storage.FirebaseStorage
import com.google.gson.JsonDeserializer
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import io.brivenia.bondapp.shared.helpers.IconHelper
import io.brivenia.bondcommons.helpers.ImageLoader
import io.brivenia.bondcommons.interfaces.WidgetUpdateListener
import io.brivenia.bondcommons.pokos.EmbeddedBrandAssetsProfile
import io.brivenia.bondcommons.pokos.FeatureFlag
import io.brivenia.bondcommons.pokos.ReviewFlowMessages
import io.brivenia.bondcommons.pokos.ScheduleAction
import io.brivenia.bondcommons.pokos.SupportedAction
import io.brivenia.bondcommons.pokos.SupportedDeviceTransmitter
import io.brivenia.bondcommons.pokos.ZendeskKeys
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantReadWriteLock
import java.util.zip.GZIPInputStream
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.DeviceActionType
import brivenia.io.bondcommons.dataclasses.DeviceCommand
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.extensions.asStringOrNull
import brivenia.io.bondcommons.extensions.toJsonArray
import brivenia.io.bondcommons.extensions.toJsonObject
import brivenia.io.bondcommons.helpers.GsonHelper

/**
 * All state lives in this singleton, so every caller shares the same preferences, listener, locks
 * and disposables; each call to setup replaces the context, cache, preferences and listener.
 */
@Suppress("Unused")
object RemoteConfigsHelper {
    /**
     * Stays null until setup runs; until then alphaTechnologiesEnabled reads false, its setter
     * does nothing, and stored translation locales are neither read nor written.
     */
    private var sharedPreferences: SharedPreferences? = null

    private const val REMOTE_CONFIGS_SHARED_PREFERENCES_KEY = "remote_configs_shared_preferences"

    /**
     * These names serve as Remote Config keys and as default asset names, and the shades and light
     * keys also serve as base names for translation files, both in Storage and on disk.
     */
    private const val SUPPORTED_SHADES_REMOTES_KEY = "supported_shades_remotes"
    private const val SUPPORTED_LIGHT_REMOTES_KEY = "supported_light_remotes"
    private const val SUPPORTED_SBB_BRANDS_KEY = "supported_sbb_brands"

    /**
     * Remote Config key read by getIdTechsRelationship; its default comes from
     * id_techs_relationship.json.
     */
    private const val IDS_TECHS_RELATIONSHIP = "id_techs_relationship"

    private const val ZENDESK_KEYS = "zendesk_keys"

    /**
     * Keys for device commands, schedule actions, supported actions, review flow messages and
     * feature flags; each has a bundled default registered in loadDefaults.
     */
    private const val AVAILABLE_DEVICE_COMMANDS_KEY = "available_device_commands"
    private const val AVAILABLE_SCHEDULE_ACTIONS_KEY = "available_schedule_actions"
    private const val SUPPORTED_ACTIONS = "supported_actions"
    private const val REVIEW_FLOW_MESSAGES_KEY = "review_flow_messages"
    private const val FEATURE_FLAGS = "feature_flags"
    /**
     * Appended to a remotes key to pick its alpha variant, for example "supported_light_remotes"
     * becomes "supported_light_remotes_alpha"; loadDefaults registers both variants.
     */
    private const val ALPHA_SUFFIX = "_alpha"

    /**
     * Set only after a successful fetchAndActivate, so a failed fetch is tried again on the next
     * syncIfNeeded call.
     */
    private var hasSyncedRemoteConfig = false
    /**
     * Set by the Lottie completion callback with the flag passed to prepareLottieCompositions, and
     * reset to false when the storage download chain fails, so loadFirebaseStorage runs again on
     * the next sync.
     */
    private var hasSyncedStorage = false

    /**
     * Told to refresh all widgets each time IconHelper finishes preparing Lottie compositions.
     */
    private var widgetUpdateListener: WidgetUpdateListener? = null

    private var appContext: Context? = null
    /**
     * Holds every subscription started here: icon downloads, translation downloads, background
     * refreshes and Lottie preparation.
     */
    private val compositeDisposable = CompositeDisposable()
    /**
     * Keeps one ReentrantReadWriteLock per file name, created on first use through getFileLock, so
     * loadFirebaseJSONFromFile readers and loadFirebaseStorage writers of the same file shut each
     * other out.
     */
    private val fileLocks = ConcurrentHashMap<String, ReentrantReadWriteLock>()

    /**
     * Created in setup; while it is null, cached lookups return null and the download and warm-up
     * methods complete at once without doing anything.
     */
    private var translationCache: TranslationFileCache? = null
    /**
     * Passed to getBytes as the download limit; a larger translation file fails its download,
     * which downloadTranslations turns into a false result.
     */
    private const val MAX_TRANSLATION_SIZE_BYTES = 1024L * 1024L // 1 MB

    private const val DEFAULT_LOCALE = "en"
    /**
     * SharedPreferences key under which the discovered locale list is stored as one comma-joined
     * string.
     */
    private const val AVAILABLE_TRANSLATION_LOCALES = "available_translation_locales"

    // In-memory cache, backed by SharedPreferences so it survives process death.
    private var availableTranslationLocales: List<String> = emptyList()
        get() {
            // A non-empty list in memory wins; otherwise the stored string is split, so "fr,de-DE"
            // becomes ["fr", "de-DE"]. An empty stored string leaves the list empty.
            if (field.isNotEmpty()) return field
            val stored = sharedPreferences?.getString(AVAILABLE_TRANSLATION_LOCALES, null)
            if (!stored.isNullOrEmpty()) field = stored.split(",")
            return field
        }
        set(value) {
            // Writes memory and preferences together, so a new process can match a locale without
            // listing Storage again.
            field = value
            sharedPreferences?.edit()?.putString(AVAILABLE_TRANSLATION_LOCALES, value.joinToString(","))?.apply()
        }

    /**
     * Builds a tag such as "fr-CA" from the default Locale, or just "de" when the locale has no
     * country.
     */
    private fun getCurrentLocaleIdentifier(): String {
        val locale = Locale.getDefault()
        val language = locale.language
        val country = locale.country
        return if (country.isNotEmpty()) "$language-$country" else language
    }

    /**
     * Compares only the language part, so "en-GB" and "en" both count as default and skip all
     * translation work.
     */
    private fun isDefaultLocale(): Boolean = getCurrentLocaleIdentifier().substringBefore("-") == DEFAULT_LOCALE

    /**
     * With device locale "fr-CA" and available ["fr", "de"], "fr-CA" is not listed, so the
     * language code "fr" is used and the first entry starting with it, "fr", is returned. Returns
     * null for English and when nothing starts with the language code.
     */
    private fun getMatchedTranslationLocale(): String? {
        if (isDefaultLocale()) return null
        val current = getCurrentLocaleIdentifier()
        if (current in availableTranslationLocales) return current
        val languageCode = current.substringBefore("-")
        return availableTranslationLocales.firstOrNull { it.startsWith(languageCode) }
    }

    /**
     * Created on first use, so Storage is touched only after setup has started Firebase.
     */
    private val firebaseStorage by lazy { FirebaseStorage.getInstance("gs://bond-v2.appspot.com/") }

    /**
     * New subscribers get the latest keys at once; values come from syncIfNeeded and from
     * real-time updates of the Zendesk key.
     */
    val zendeskKeysSubject: BehaviorSubject<ZendeskKeys> = BehaviorSubject.create()

    /**
     * The alpha key is chosen only when isDebugOrAlphaBuild returns true and alpha technologies
     * are switched on; otherwise the plain key is used.
     */
    private fun getSupportedShadesRemotesKey(): String =
        if (isDebugOrAlphaBuild()) {
            if (alphaTechnologiesEnabled) {
                "$SUPPORTED_SHADES_REMOTES_KEY$ALPHA_SUFFIX"
            } else SUPPORTED_SHADES_REMOTES_KEY
        } else SUPPORTED_SHADES_REMOTES_KEY

    private fun getSupportedLightRemotesKey(): String =
        if (isDebugOrAlphaBuild()) {
            if (alphaTechnologiesEnabled) {
                "$SUPPORTED_LIGHT_REMOTES_KEY$ALPHA_SUFFIX"
            } else SUPPORTED_LIGHT_REMOTES_KEY
        } else SUPPORTED_LIGHT_REMOTES_KEY

    private const val ALPHA_TECHNOLOGIES_ENABLED = "alpha_technologies_enabled"

    /**
     * Kept in SharedPreferences, so the choice survives restarts; reads false before setup.
     */
    var alphaTechnologiesEnabled: Boolean
        get() {
            return if (sharedPreferences != null) sharedPreferences!!.getBoolean(
                ALPHA_TECHNOLOGIES_ENABLED, false
            ) else false
        }
        set(bool) {
            sharedPreferences?.edit()?.putBoolean(ALPHA_TECHNOLOGIES_ENABLED, bool)?.apply()
        }

    /**
     * Parsed again on every access, using a deserializer that maps each JSON string to
     * DeviceActionType through fromString.
     */
    val availableScheduleActions: List<ScheduleAction>
        get() {
            val json = FirebaseRemoteConfig.getInstance().getString(AVAILABLE_SCHEDULE_ACTIONS_KEY)
            val gson = GsonHelper.builder().registerTypeAdapter(
                DeviceActionType::class.java,
                JsonDeserializer { json, _, _ ->
                    DeviceActionType.fromString(json?.asStringOrNull())
                }).create()
            return gson.fromJson(json, object : TypeToken<List<ScheduleAction?>?>() {}.type)
        }

    /**
     * Sets up the helper with an application context. Firebase will be used for the remote configs setup later
     *
     * @param context the app context
     */
    fun setup(context: Context, widgetUpdateListener: WidgetUpdateListener?) {
        // Context, cache and preferences are stored first, because the Remote Config callbacks
        // started below read them.
        this.appContext = context.applicationContext
        this.translationCache = TranslationFileCache(context.applicationContext.filesDir)
        sharedPreferences = context.getSharedPreferences(
            REMOTE_CONFIGS_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE
        )

        RemoteConfigsHelper.widgetUpdateListener = widgetUpdateListener

        // Runs before any prepareLottieCompositions call, which the default-loading chain below
        // triggers.
        IconHelper.setup()

        // Initialize Firebase immediately
        if (FirebaseApp.getApps(context).isEmpty()) {
            // Firebase is started by hand only when no FirebaseApp exists; a missing resource
            // configuration or a failed start is reported but does not stop setup.
            val options = FirebaseOptions.fromResource(context)
            if (options == null || FirebaseApp.initializeApp(context, options) == null) {
                BondLogger.reportError(
                    "Failed to create FirebaseOptions", LoggerFakeException("Failed to create FirebaseOptions")
                )
            }
        }

        val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()

        // Uses the default Remote Config settings.
        val configSettings = FirebaseRemoteConfigSettings.Builder().build()
        val setAsyncTask = firebaseRemoteConfig.setConfigSettingsAsync(configSettings)
        // Defaults are set only after the settings task completes, and image preloading and sync
        // only after the defaults task completes, so getters return the bundled values before the
        // first fetch.
        setAsyncTask.addOnCompleteListener {
            firebaseRemoteConfig.setDefaultsAsync(loadDefaults(context))
                .addOnCompleteListener {
                    prepareLottieCompositions(context, false)
                    preloadImages(context)
                    syncIfNeeded(context)
                }
        }
        // Real-time listener: each pushed update is activated right away so getString sees it, and
        // the Zendesk subject is told only when that key changed.
        firebaseRemoteConfig.addOnConfigUpdateListener(object : ConfigUpdateListener {
            override fun onUpdate(configUpdate: ConfigUpdate) {
                firebaseRemoteConfig.activate()
                if (configUpdate.updatedKeys.contains(ZENDESK_KEYS)) {
                    getZendeskKeys()?.let {
                        zendeskKeysSubject.onNext(it)
                    }
                }
            }

            override fun onError(error: FirebaseRemoteConfigException) {
                BondLogger.reportError(error)
            }
        })
    }

    /**
     * Reads the cached translated list for the matched locale first; without one it falls back to
     * the Remote Config value for the current shades key. A value that toJsonArray cannot turn
     * into an array gives an empty list.
     */
    val supportedShadesRemotes: List<SupportedDeviceTransmitter>
        get() {
            val jsonString = cachedTranslationJson(SUPPORTED_SHADES_REMOTES_KEY)
                ?: FirebaseRemoteConfig.getInstance().getString(getSupportedShadesRemotesKey())
            val json = jsonString.toJsonArray()
            if (json != null) {
                val list = GsonHelper.gson().fromJson<List<SupportedDeviceTransmitter>>(
                    json.toString(), object : TypeToken<List<SupportedDeviceTransmitter>>() {}.type
                )
                // Every parsed entry is tagged SHADES, which getSupportedRemoteForPairingKey and
                // preloadImages receive along with it.
                list.forEach { it.deviceType = DeviceType.SHADES }
                return list
            }
            return emptyList()
        }

    val supportedLightRemotes: List<SupportedDeviceTransmitter>
        get() {
            // Same path as the shades getter, but with the light translation file and the light
            // Remote Config key.
            val jsonString = cachedTranslationJson(SUPPORTED_LIGHT_REMOTES_KEY)
                ?: FirebaseRemoteConfig.getInstance().getString(getSupportedLightRemotesKey())
            val json = jsonString.toJsonArray()
            if (json != null) {
                val list = GsonHelper.gson().fromJson<List<SupportedDeviceTransmitter>>(
                    json.toString(), object : TypeToken<List<SupportedDeviceTransmitter>>() {}.type
                )
                // Every parsed entry is tagged LIGHT.
                list.forEach { it.deviceType = DeviceType.LIGHT }
                return list
            }
            return emptyList()
        }

    /**
     * Gives an empty map when the value is not a JSON object or parses to null.
     */
    fun getIdTechsRelationship(): HashMap<String, String> {
        val json = FirebaseRemoteConfig.getInstance().getString(IDS_TECHS_RELATIONSHIP)
        json.toJsonObject()?.let { jsonObject ->
            GsonHelper.gson().fromJson<HashMap<String, String>?>(jsonObject.toString(),
                object : TypeToken<HashMap<String, String>?>() {}.type)?.let { return it }
        }
        return HashMap()
    }

    /**
     * Parsed on every call, using the same DeviceActionType deserializer as
     * availableScheduleActions.
     */
    fun getSupportedActions(): List<SupportedAction> {
        val json = FirebaseRemoteConfig.getInstance().getString(SUPPORTED_ACTIONS)
        val gson = GsonHelper.builder().registerTypeAdapter(
            DeviceActionType::class.java,
            JsonDeserializer { json, _, _ ->
                DeviceActionType.fromString(json?.asStringOrNull())
            }).create()
        return gson.fromJson(json, object : TypeToken<List<SupportedAction?>?>() {}.type)
    }

    /**
     * Returns an empty map when the flags value is not a JSON object or parses to null.
     */
    fun getFeatureFlags(): Map<String, FeatureFlag> {
        val json = FirebaseRemoteConfig.getInstance().getString(FEATURE_FLAGS)
        json.toJsonObject()?.let { jsonObject ->
            GsonHelper.gson().fromJson<HashMap<String, FeatureFlag>?>(
                jsonObject.toString(), object : TypeToken<HashMap<String, FeatureFlag>?>() {}.type
            )?.let { return it }
        }
        return emptyMap()
    }

    /**
     * Any exception thrown while parsing is logged and turned into null; an empty string also
     * comes back as null, because that is how Gson reads empty input.
     */
    fun getZendeskKeys(): ZendeskKeys? = try {
        GsonHelper.gson().fromJson<ZendeskKeys>(
            FirebaseRemoteConfig.getInstance().getString(ZENDESK_KEYS),
            object : TypeToken<ZendeskKeys>() {}.type
        )
    } catch (e: Exception) {
        BondLogger.logError(e)
        null
    }

    /**
     * Call sync to fetch values from the remote configs and activate them right away so that they
     * take effect immediately. This will also load data from Firebase storage
     */
    fun syncIfNeeded(context: Context) {
        // Remote Config and Storage are checked on their own flags, so a finished fetch does not
        // stop a Storage retry, and the reverse also holds.
        if (!this.hasSyncedRemoteConfig) {
            FirebaseRemoteConfig.getInstance().fetchAndActivate().addOnCompleteListener {
                if (it.isSuccessful) {
                    // The task result tells whether new values were activated; if reading it
                    // throws, the error is logged and false is used.
                    val updated = try {
                        it.result
                    } catch (e: Exception) {
                        BondLogger.logError(e)
                        false
                    }
                    // The keys are pushed only when non-null and different from the subject's
                    // current value, so repeated syncs do not emit the same keys again.
                    val zendeskKey = this.getZendeskKeys()
                    if (zendeskKeysSubject.value != zendeskKey && zendeskKey != null) {
                        zendeskKeysSubject.onNext(zendeskKey)
                    }
                    BondLogger.logDebug("Firebase remote config fetch and activate completed with result: $updated")
                    // Set only on this success path; a failed task leaves the flag false so the
                    // next call fetches again.
                    hasSyncedRemoteConfig = true
                }
            }.addOnFailureListener {
                BondLogger.logError(it)
            }
        }
        if (!this.hasSyncedStorage) {
            loadFirebaseStorage(context)
        }
    }

    /**
     * Will check if there is a supported brand assets profile for the one passed
     * If there is not will return the default profile
     *
     * @param brandingProfile the name of the brand assets profile name
     * @return the brand assets profile object
     */
    fun getBrandAssetsProfile(brandingProfile: String?): EmbeddedBrandAssetsProfile =
        brandingProfile?.split("_")?.first()?.let { brand -> brandAssetsProfileMap[brand] }
            ?: defaultBrandAssetsProfile

    /**
     * Get the list of defined commands for a given device
     *
     * @param deviceType the type of device to get the command
     * @return a list with all the device commands for the device
     */
    fun getDeviceCommands(deviceType: DeviceType): List<DeviceCommand> =
        deviceCommandsMap[deviceType.value] ?: emptyList()

    /**
     * Any exception thrown while parsing is logged, and both failure and a null result fall back
     * to ReviewFlowMessages.getDefault().
     */
    fun getReviewFlowMessages(): ReviewFlowMessages {
        var reviewFlowMessages: ReviewFlowMessages? = null
        try {
            reviewFlowMessages = GsonHelper.gson().fromJson<ReviewFlowMessages>(
                FirebaseRemoteConfig.getInstance().getString(REVIEW_FLOW_MESSAGES_KEY),
                object : TypeToken<ReviewFlowMessages>() {}.type
            )
        } catch (e: Exception) {
            BondLogger.logError(e)
        }

        return reviewFlowMessages ?: ReviewFlowMessages.getDefault()
    }

    /**
     * Parses the full list on every call and matches on trasmitterId; device types other than
     * SHADES and LIGHT always give null.
     */
    fun getSupportedRemoteForPairingKey(
        pairingKey: String,
        deviceType: DeviceType,
    ): SupportedDeviceTransmitter? {
        return when (deviceType) {
            DeviceType.SHADES -> supportedShadesRemotes
                .firstOrNull { remote -> remote.trasmitterId == pairingKey }

            DeviceType.LIGHT -> supportedLightRemotes
                .firstOrNull { remote -> remote.trasmitterId == pairingKey }

            else -> null
        }
    }

    /**
     * Reports the slug together with its active or inactive state, as a non-fatal error.
     */
    private fun logMissingIcon(iconSlug: String, active: Boolean) {
        BondLogger.reportError(
            "Missing icon $iconSlug ${if (active) "active" else "inactive"}",
            LoggerFakeException("Missing icon $iconSlug ${if (active) "active" else "inactive"}")
        )
    }

    /**
     * Variant for a plain icon key, with no state attached.
     */
    private fun logMissingIcon(
        iconKey: String,
    ) {
        BondLogger.reportError("Missing icon $iconKey", LoggerFakeException("Missing icon $iconKey"))
    }

    /**
     * Requires the brands map to contain the "PLACEHOLDER" key; without it the !! throws a
     * NullPointerException, including from getBrandAssetsProfile.
     */
    private val defaultBrandAssetsProfile: EmbeddedBrandAssetsProfile
        get() = brandAssetsProfileMap["PLACEHOLDER"]!!

    /**
     * Parsed on every access; a value that is not a JSON object gives an empty map.
     */
    private val brandAssetsProfileMap: HashMap<String, EmbeddedBrandAssetsProfile>
        get() {
            val json = FirebaseRemoteConfig.getInstance().getString(SUPPORTED_SBB_BRANDS_KEY)
            json.toJsonObject()?.let { jsonObject ->
                GsonHelper.gson().fromJson<HashMap<String, EmbeddedBrandAssetsProfile>>(
                    jsonObject.toString(),
                    object : TypeToken<HashMap<String, EmbeddedBrandAssetsProfile?>?>() {}.type
                )?.let { return it }
            }
            return HashMap()
        }

    private val deviceCommandsMap: Map<String, List<DeviceCommand>>
        get() {
            // Parses each device type's commands as raw JsonObjects first, then falls back to an
            // empty map when the value is not a JSON object or parses to null.
            val rawDeviceCommandsMap: MutableMap<String, List<JsonObject>> = run {
                val json = FirebaseRemoteConfig.getInstance().getString(AVAILABLE_DEVICE_COMMANDS_KEY)
                json.toJsonObject()?.let { jsonObject ->
                    GsonHelper.gson().fromJson<HashMap<String, List<JsonObject>>>(
                        jsonObject.toString(), object : TypeToken<HashMap<String, List<JsonObject>>>() {}.type
                    )
                }
            } ?: HashMap()

            // Converts each raw object with DeviceCommand.fromJson, and mapNotNull drops any that
            // come back null, so a bad entry shortens the list without failing the rest.
            return rawDeviceCommandsMap.mapValues { (_, deviceCommandsJsonObject) ->
                deviceCommandsJsonObject.mapNotNull {
                    DeviceCommand.fromJson(it, null)
                }
            }
        }

    /**
     * Will preload the images from the shades and lights supported remotes
     *
     * @param context the app context
     */
    private fun preloadImages(context: Context) {
        // The set drops remotes that are equal in both lists, and toSet drops repeated URLs, so
        // each image is preloaded once.
        val allSupportedRemotes = mutableSetOf<SupportedDeviceTransmitter>().apply {
            addAll(supportedShadesRemotes)
            addAll(supportedLightRemotes)
        }
        allSupportedRemotes.flatMap {
            mutableListOf<String>().apply { addAll(it.allUrls) }
        }.toSet().forEach { ImageLoader.preloadImage(context, it, null, null) }
    }


    /**
     * Initialize Firebase remote config defaults.
     * All of those should have the values set on the Firebase console as well
     *
     * @return a map with the default keys and values for the Firebase remote configs
     */
    private fun loadDefaults(context: Context): Map<String, Any> {
        // Registers plain and alpha variants of both remotes keys, so switching alpha technologies
        // on reads bundled data even before a fetch.
        return mapOf(
            SUPPORTED_LIGHT_REMOTES_KEY to loadFirebaseJSONFromAsset(context, "supported_light_remotes.json"),
            "$SUPPORTED_LIGHT_REMOTES_KEY$ALPHA_SUFFIX" to loadFirebaseJSONFromAsset(
                context, "supported_light_remotes_alpha.json"
            ),
            SUPPORTED_SHADES_REMOTES_KEY to loadFirebaseJSONFromAsset(context, "supported_shades_remotes.json"),
            "$SUPPORTED_SHADES_REMOTES_KEY$ALPHA_SUFFIX" to loadFirebaseJSONFromAsset(
                context, "supported_shades_remotes_alpha.json"
            ),
            SUPPORTED_SBB_BRANDS_KEY to loadFirebaseJSONFromAsset(context, "supported_sbb_brands.json"),
            AVAILABLE_DEVICE_COMMANDS_KEY to loadFirebaseJSONFromAsset(context, "available_device_commands.json"),
            AVAILABLE_SCHEDULE_ACTIONS_KEY to loadFirebaseJSONFromAsset(context, "available_schedule_actions.json"),
            REVIEW_FLOW_MESSAGES_KEY to loadFirebaseJSONFromAsset(context, "review_flow_messages.json"),
            SUPPORTED_ACTIONS to loadFirebaseJSONFromAsset(context, "supported_actions.json"),
            FEATURE_FLAGS to loadFirebaseJSONFromAsset(context, "feature_flags.json"),
            ZENDESK_KEYS to loadFirebaseJSONFromAsset(context, "zendesk_keys.json"),
            IDS_TECHS_RELATIONSHIP to loadFirebaseJSONFromAsset(context, "id_techs_relationship.json"),
        )
    }

    /**
     * Will load a Firebase json file as a string from the assets folder
     *
     * @param context  the app context
     * @param filename the filename to load
     * @return a string version of the json file
     */
    private fun loadFirebaseJSONFromAsset(context: Context, filename: String): String {
        try {
            // Assets are read from the "firebase" subfolder; any failure is reported and gives an
            // empty string, which the JSON getters then treat as absent.
            val inputStream = context.assets.open("firebase/$filename")
            val size = inputStream.available()
            val buffer = ByteArray(size)
            inputStream.read(buffer)
            inputStream.close()
            return String(buffer)
        } catch (e: Exception) {
            BondLogger.reportError("Fail to load Firebase JSON from asset: $filename", e)
            return ""
        }
    }

    /**
     * Try to load a Firebase json file from the app internal folder.
     * If the file is missing, unreadable or empty, the version from the asset folder is returned instead.
     *
     * @param context     the app context
     * @param fileName    the filename to be loaded
     * @return a single emitting the string version of the json file
     */
    fun loadFirebaseJSONFromFile(context: Context, fileName: String): Single<String> {
        // No scheduler is set, so the read runs on whatever thread subscribes.
        return Single.create { emitter: SingleEmitter<String> ->
            BondLogger.logDebug("Will call read lock before reading $fileName")
            val fileLock = getFileLock(fileName)
            val readLock = fileLock.readLock()
            // Taken before the try, so the finally block releases exactly the hold taken here,
            // even when an emit path returns early.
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
                    val json = String(buffer)
                    // An empty local file is treated like a missing one, and the asset copy of the
                    // same name is emitted instead.
                    if (json.isEmpty()) {
                        val localJson = loadFirebaseJSONFromAsset(context, fileName)
                        if (!emitter.isDisposed) {
                            emitter.onSuccess(localJson)
                        } else {
                            BondLogger.logWarning(
                                "SingleEmitter is disposed, not emitting value: $localJson"
                            )
                        }
                        return@create
                    } else {
                        if (!emitter.isDisposed) {
                            emitter.onSuccess(json)
                        } else {
                            BondLogger.logWarning(
                                "SingleEmitter is disposed, not emitting value: $json"
                            )
                        }
                    }
                } catch (e: Exception) {
                    // A missing or unreadable file ends up here, for example a
                    // FileNotFoundException before the first download; the asset copy is emitted,
                    // still under the read lock.
                    BondLogger.logError(e)
                    val localJson = loadFirebaseJSONFromAsset(context, fileName)
                    if (!emitter.isDisposed) {
                        emitter.onSuccess(localJson)
                    } else {
                        BondLogger.logWarning(
                            "SingleEmitter is disposed, not emitting value: $localJson"
                        )
                    }
                    return@create
                }
                BondLogger.logDebug("Finished reading $fileName")
            } finally {
                readLock.unlock()
            }
        }
    }

    /**
     * Will try to load data from Firebase storage if there is a more current version for it there
     *
     * @param context the app context
     */
    private fun loadFirebaseStorage(context: Context) {
        // Icon description files kept in app storage; each is downloaded as "<name>.gz" and saved
        // unzipped under the plain name.
        val filenames = listOf(
            "command_icons_active.json", "command_icons_inactive.json"
        )

        // parallel runs both files at once on separate rails, and sequential with toList merges
        // their results back together.
        val loadTasks = Flowable.fromIterable(filenames).parallel().flatMap { filename ->
            Single.create { emitter: SingleEmitter<Boolean> ->
                val fileLock = getFileLock(filename)

                // A thread holding the read lock cannot take the write lock of a
                // ReentrantReadWriteLock and would block for good. Its read holds are therefore
                // counted so they can be dropped, unless it already holds the write lock.
                val initialReadHoldCount = if (fileLock.writeHoldCount == 0) {
                    fileLock.readHoldCount
                } else 0

                // With two read holds, for example, the loop unlocks twice before writeLock.lock
                // is called.
                for (i in 0 until initialReadHoldCount) {
                    fileLock.readLock().unlock()
                }

                val writeLock = fileLock.writeLock()
                writeLock.lock()

                try {
                    BondLogger.logDebug("Locking before writing $filename")

                    val localFile = File(context.filesDir, filename)
                    // Storage keeps the gzip copy; the local file gets the unzipped content.
                    val storageFileReference = firebaseStorage.reference.child("$filename.gz")

                    // Get the metadata for the file
                    val metadataTask = storageFileReference.metadata
                    // Waits up to 10 seconds; a timeout or a metadata failure throws, which makes
                    // the Single fail, and retry(3) then runs the whole block again.
                    Tasks.await(metadataTask, 10, TimeUnit.SECONDS)
                    val metadata = metadataTask.result
                    // The check that follows skips the download only when the local file is
                    // strictly newer than the remote copy. A missing file has lastModified 0, so
                    // it is always downloaded.
                    val updatedTimeMillis = metadata?.updatedTimeMillis

                    // Compare the local file's last modified time with the updatedTimeMillis
                    // If the local file is up-to-date, skip the download
                    if (updatedTimeMillis != null && localFile.lastModified() > updatedTimeMillis) {
                        BondLogger.logDebug("Skipping download for $filename. Already at latest version.")
                        if (!emitter.isDisposed) {
                            emitter.onSuccess(false)
                        } else {
                            BondLogger.logWarning(
                                "SingleEmitter is disposed, not emitting value: false"
                            )
                        }
                        return@create
                    }

                    val downloadTask = storageFileReference.stream
                    // Waits for the stream with no time limit.
                    Tasks.await(downloadTask)
                    val snapshot = downloadTask.result

                    if (downloadTask.isSuccessful) {
                        // Decompresses while copying, 32 bytes per read, into the local file,
                        // replacing its old content.
                        val bytesRead = GZIPInputStream(snapshot.stream)
                        val outputStream = FileOutputStream(localFile)

                        val buffer = ByteArray(32)
                        var read: Int
                        try {
                            while ((bytesRead.read(buffer).also { read = it }) != -1) {
                                outputStream.write(buffer, 0, read)
                            }
                        } catch (e: Exception) {
                            // A partial file would look current on the next run, so remove it.
                            bytesRead.close()
                            outputStream.close()
                            localFile.delete()
                            throw e
                        }

                        // Streams are closed before success is emitted, so a reader that waits for
                        // the lock sees the finished file.
                        bytesRead.close()
                        outputStream.close()
                        BondLogger.logDebug("Finished downloadTask for $filename")
                        if (!emitter.isDisposed) {
                            emitter.onSuccess(true)
                        } else {
                            BondLogger.logWarning(
                                "SingleEmitter is disposed, not emitting value: true"
                            )
                        }
                    } else {
                        // Download failures reach onError, so retry(3) runs the block again before
                        // the error reaches the subscriber.
                        BondLogger.logError("Error downloading $filename", downloadTask.exception)

                        if (!emitter.isDisposed) {
                            emitter.onError(
                                downloadTask.exception ?: Throwable("Download failed")
                            )
                        } else {
                            BondLogger.logWarning(
                                "SingleEmitter is disposed, not emitting error: ${
                                    downloadTask.exception ?: Throwable(
                                        "Download failed"
                                    )
                                }"
                            )
                        }
                    }
                } finally {
                    // Read holds are taken again while the write lock is still held, a downgrade
                    // the lock allows, so the thread ends with the holds it started with.
                    for (i in 0 until initialReadHoldCount) {
                        fileLock.readLock().lock()
                    }

                    writeLock.unlock()
                }
            }.retry(3).toFlowable()
        }.sequential().toList().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

        // Success rebuilds Lottie compositions with synced true, which sets hasSyncedStorage
        // through the callback. Any error left after the retries clears the flag so a later sync
        // tries again.
        val disposable = loadTasks.subscribe({
            prepareLottieCompositions(context, true)
        }, {
            BondLogger.logError("Error loading icons from Firebase", it)
            hasSyncedStorage = false
        })

        compositeDisposable.add(disposable)

        // Translations start at once, without waiting for the icon downloads.
        loadTranslations(context)
    }

    /**
     * Gives null when alpha technologies are active, when no locale matches, or before setup;
     * otherwise it returns whatever the cache holds for the localized file name.
     */
    private fun cachedTranslationJson(baseKey: String): String? {
        if (isDebugOrAlphaBuild()) {
            if (this.alphaTechnologiesEnabled) {
                return null
            }
        }
        val localeId = getMatchedTranslationLocale() ?: return null
        val cache = translationCache ?: return null
        return cache.cached(localTranslationName(baseKey, localeId))
    }

    /**
     * For "supported_light_remotes" and "fr" this builds "supported_light_remotes_fr.json".
     */
    private fun localTranslationName(baseKey: String, localeId: String): String {
        return "${baseKey}_${localeId}.json"
    }

    /**
     * Ensures the active locale's translations are on disk and ready to serve. A
     * no-op on the default locale, with alpha technologies enabled, or when there is no context.
     * If the files are already on disk, refreshes them in the background and warms the cache
     * from disk; otherwise performs a discovery and/or download round-trip against Firebase.
     */
    fun ensureTranslationsLoaded(): Completable {
        // Completes at once before setup, because no context exists yet.
        val context = appContext ?: return Completable.complete()

        if (isDebugOrAlphaBuild()) {
            if (this.alphaTechnologiesEnabled) {
                return Completable.complete()
            }
        }
        if (isDefaultLocale()) {
            return Completable.complete()
        }

        // A matched locale means the locale list is already known; otherwise it is listed first,
        // and a failed listing is swallowed so the chain still continues.
        val ensureManifest: Completable = if (getMatchedTranslationLocale() != null) {
            Completable.complete()
        } else {
            discoverTranslationLocales()
                .ignoreElement()
                .onErrorComplete()
        }

        // Deferred so the match is checked again after discovery has updated
        // availableTranslationLocales.
        val chain = ensureManifest.andThen(Completable.defer {
            val localeId = getMatchedTranslationLocale() ?: return@defer Completable.complete()

            // The translations count as cold when either file for the locale is missing or empty
            // on disk.
            val coldTranslations = listOf(SUPPORTED_SHADES_REMOTES_KEY, SUPPORTED_LIGHT_REMOTES_KEY)
                .any { baseKey ->
                    val file = File(context.filesDir, localTranslationName(baseKey, localeId))
                    !file.exists() || file.length() <= 0L
                }

            // Cold translations make the caller wait for the download itself.
            if (coldTranslations) {
                return@defer downloadTranslations(localeId)
            }

            // Warm translations are refreshed in the background without blocking the caller;
            // refresh errors are only logged.
            downloadTranslations(localeId).subscribeOn(Schedulers.io()).subscribe({}, { error ->
                BondLogger.logError("Error refreshing translations", error)
            }).let { compositeDisposable.add(it) }

            // The caller waits only for the cache to load the existing files.
            warmTranslationsFromDisk(localeId)
        })

        // Every failure is logged and then turned into completion, so callers never see an error.
        return chain.doOnError { error ->
            BondLogger.logError("Error downloading translations for ${getMatchedTranslationLocale()}", error)
        }.onErrorComplete()
    }

    /**
     * Loads both localized files for the locale into the cache on the io scheduler; errors are
     * logged and swallowed.
     */
    private fun warmTranslationsFromDisk(localeId: String): Completable {
        val cache = translationCache ?: return Completable.complete()
        return Completable.fromAction {
            listOf(SUPPORTED_SHADES_REMOTES_KEY, SUPPORTED_LIGHT_REMOTES_KEY).forEach { baseKey ->
                cache.warmFromDisk(localTranslationName(baseKey, localeId))
            }
        }.subscribeOn(Schedulers.io()).doOnError { error ->
            BondLogger.logError("Error warming translations for $localeId", error)
        }.onErrorComplete()
    }

    /**
     * Will load the translation files for the current locale if available.
     * If no locale matches yet, first discovers available translation locales from Firebase Storage.
     */
    private fun loadTranslations(context: Context) {
        // Alpha technologies or the default locale mean no translations are needed.
        if (isDebugOrAlphaBuild()) {
            if (this.alphaTechnologiesEnabled) {
                return
            }
        }
        if (isDefaultLocale()) {
            return
        }

        // The available locales come from memory or preferences, so a locale list saved by an
        // earlier run can skip the listing step.
        val matchedLocale = getMatchedTranslationLocale()

        // If the manifest already has the locale, go straight to download.
        // Otherwise, discover the available locales first and then download.
        if (matchedLocale != null) {
            // Images are preloaded again afterwards, because the remotes getters may now return
            // the translated lists.
            val disposable = downloadTranslations(matchedLocale)
                .observeOn(AndroidSchedulers.mainThread()).subscribe({
                    BondLogger.logDebug("Finished downloading translations for $matchedLocale")
                    preloadImages(context)
                }, { error ->
                    BondLogger.logError("Error loading translations from Firebase", error)
                })
            compositeDisposable.add(disposable)
        } else {
            // After listing, the match is checked again; when nothing matches, the chain ends with
            // no download.
            val disposable = discoverTranslationLocales().flatMapCompletable {
                val nextLocale = getMatchedTranslationLocale() ?: return@flatMapCompletable Completable.complete()
                downloadTranslations(nextLocale)
            }.observeOn(AndroidSchedulers.mainThread()).subscribe({
                val nextLocale = getMatchedTranslationLocale()
                BondLogger.logDebug("Finished downloading translations for $nextLocale")
                preloadImages(context)
            }, { error ->
                BondLogger.logError("Error loading translations from Firebase", error)
            })
            compositeDisposable.add(disposable)
        }
    }

    /**
     * Lists the translation locale directories available in Firebase Storage.
     * Updates the [availableTranslationLocales] list.
     */
    private fun discoverTranslationLocales(): Single<List<String>> {
        return Single.create { emitter: SingleEmitter<List<String>> ->
            try {
                // Waits up to 10 seconds; a timeout or any other failure is logged and sent to
                // onError.
                val listTask = firebaseStorage.reference.child("translations").listAll()
                Tasks.await(listTask, 10, TimeUnit.SECONDS)
                val result = listTask.result!!
                // Each folder under "translations" is one locale, so a prefix "translations/fr/"
                // gives "fr".
                val locales = result.prefixes.map { it.name }
                if (!emitter.isDisposed) {
                    emitter.onSuccess(locales)
                } else {
                    BondLogger.logWarning(
                        "SingleEmitter is disposed, not emitting value: $locales"
                    )
                }
            } catch (e: Exception) {
                BondLogger.logError("Failed to list translation locales", e)
                if (!emitter.isDisposed) {
                    emitter.onError(e)
                } else {
                    BondLogger.logWarning(
                        "SingleEmitter is disposed, not emitting error: $e"
                    )
                }
            }
        }.subscribeOn(Schedulers.io()).doOnSuccess {
            // Saves the list in memory and in preferences through the property setter.
            availableTranslationLocales = it
        }
    }

    /**
     * Downloads translation files for the given locale from Firebase Storage.
     * Returns a Completable that completes once all downloads finish.
     */
    private fun downloadTranslations(localeId: String): Completable {
        // Before setup there is no cache, so this completes without downloading.
        val cache = translationCache ?: return Completable.complete()

        val translationFiles = listOf(
            SUPPORTED_SHADES_REMOTES_KEY, SUPPORTED_LIGHT_REMOTES_KEY
        )

        // Both files download in parallel; per-file errors become false through onErrorReturnItem,
        // so the Completable itself does not fail on a download error.
        val translationTasks = Flowable.fromIterable(translationFiles).parallel().flatMap { baseFilename ->
            Single.create { emitter: SingleEmitter<Boolean> ->
                val filename = localTranslationName(baseFilename, localeId)
                // For "fr" the shades file is fetched from
                // "translations/fr/supported_shades_remotes.json".
                val storagePath = "translations/$localeId/$baseFilename.json"
                val storageFileReference = firebaseStorage.reference.child(storagePath)

                BondLogger.logDebug("Checking translation $filename")

                try {
                    // The lambda gets the cached file's stats. It returns null when that copy
                    // exists, is non-empty and is at least as new as the remote copy, and returns
                    // the downloaded bytes otherwise; refresh's Boolean result is emitted.
                    val wrote = cache.refresh(filename) { stat ->
                        try {
                            val metadataTask = storageFileReference.metadata
                            Tasks.await(metadataTask, 10, TimeUnit.SECONDS)
                            val metadata = metadataTask.result
                            val updatedTimeMillis = metadata?.updatedTimeMillis
                            if (updatedTimeMillis != null && stat.exists && stat.length > 0 && stat.lastModifiedMillis >= updatedTimeMillis) {
                                BondLogger.logDebug("Skipping translation download for $filename. Already at latest version.")
                                return@refresh null
                            }
                        } catch (e: Exception) {
                            // A metadata failure is only logged, and the download goes ahead
                            // anyway.
                            BondLogger.logError("Error getting metadata for $storagePath", e)
                        }

                        // Capped at MAX_TRANSLATION_SIZE_BYTES and limited to a 30-second wait.
                        val downloadTask = storageFileReference.getBytes(MAX_TRANSLATION_SIZE_BYTES)
                        Tasks.await(downloadTask, 30, TimeUnit.SECONDS)

                        if (downloadTask.isSuccessful) {
                            downloadTask.result
                        } else {
                            // A failed download throws, so the refresh call fails and this file's
                            // Single emits an error.
                            throw downloadTask.exception ?: Throwable("Translation download failed")
                        }
                    }

                    if (wrote) {
                        BondLogger.logDebug("Finished downloading translation $filename")
                    }
                    if (!emitter.isDisposed) {
                        emitter.onSuccess(wrote)
                    } else {
                        BondLogger.logWarning("SingleEmitter is disposed, not emitting value: $wrote")
                    }
                } catch (e: Exception) {
                    BondLogger.logError("Error downloading translation $storagePath", e)
                    if (!emitter.isDisposed) {
                        emitter.onError(e)
                    } else {
                        BondLogger.logWarning("SingleEmitter is disposed, not emitting error: $e")
                    }
                }
            }.onErrorReturnItem(false).toFlowable()
        }.sequential().toList().subscribeOn(Schedulers.io()).ignoreElement()

        return translationTasks
    }

    /**
     * Tries to prepare Lottie compositions for the newly updated files
     *
     * @param context the app context
     * @param synced  if the remote / storage is synced and we can dispose the current lock
     */
    private fun prepareLottieCompositions(context: Context, synced: Boolean) {
        // The disposable is kept so the preparation stays tracked along with the other work.
        compositeDisposable.add(
            IconHelper.prepareLottieCompositions(context, synced) {
                // Passing false from setup leaves hasSyncedStorage false; only the call after a
                // Storage download sets it true. Widgets are refreshed in both cases.
                hasSyncedStorage = synced
                widgetUpdateListener?.updateAllWidgets(context)
            })
    }

    /**
     * At the moment we are trying to use the same filename to store multiple versions of
     * the same file to download a new when we want to. If we write the file and read it same time
     * the data will get corrupted. So we are adding a lock to make sure we can only open the file
     * for reading or write at the same time
     */
    private fun getFileLock(filename: String): ReentrantReadWriteLock =
        fileLocks.computeIfAbsent(filename) { ReentrantReadWriteLock() }

    /**
     * Gates every alpha-technology branch; while it returns false, the plain remotes keys are read
     * and translations are not skipped for alpha.
     */
    private fun isDebugOrAlphaBuild(): Boolean = false
}
