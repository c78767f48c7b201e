/*
 * Loads Lottie icon animations from two bundled JSON files, one for the active and one for the
 * inactive state, and serves them by a key made of slug plus state. prepareLottieCompositions
 * parses every entry in parallel and stores each result in CompositionCache. When all entries are
 * done, it marks loading finished on the main thread and pushes the synced flag into
 * hasLoadedIcons. Lookups either read the cache directly or, through fetchLottieIconComposition,
 * wait for that first loading signal and then retry with a fallback to the default icon. Cache
 * reads and writes are synchronized.
 */
package io.brivenia.bondapp.shared.helpers

import android.content.Context
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.LottieCompositionFactory
import com.google.gson.JsonElement
import io.brivenia.bondcommons.helpers.remoteconfig.IconNotFoundException
import io.brivenia.bondcommons.helpers.remoteconfig.RemoteConfigsHelper
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.util.HashMap
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.extensions.toJsonObject
import brivenia.io.bondcommons.extensions.toMap

object IconHelper {

    private const val DEFAULT_ICON_SLUG = "default"

    /**
     * Set only after a full preparation pass. Until then, immediate lookups skip the default
     * fallback, so a missing key waits for loading instead of getting the default icon early.
     */
    private var hasLoadedIconsFromLocalFiles = false
    private var iconsCompositionCache = CompositionCache()
    /**
     * Replays its latest value to late subscribers. The value is the synced flag, not a success
     * flag.
     */
    private val hasLoadedIcons: BehaviorSubject<Boolean> = BehaviorSubject.create()
    val iconsPrepared: Observable<Boolean> get() = hasLoadedIcons.hide()
    /**
     * Returns a copy, so callers cannot change the cache through it.
     */
    val allCachedIcons: Map<String,LottieComposition> get() = iconsCompositionCache.snapshot()

    fun setup() {
        // Caps Lottie's own composition cache at 100 entries.
        LottieCompositionFactory.setMaxCacheSize(100)
    }

    fun getInactiveLottieIcon(iconSlug: String?): LottieComposition? {
        return getCachedLottieIconComposition(iconSlug, false)
    }

    fun getActiveLottieIcon(iconSlug: String?): LottieComposition? {
        return getCachedLottieIconComposition(iconSlug, true)
    }

    fun fetchLottieIconComposition(iconSlug: String?, active: Boolean): Single<LottieComposition> {
        val iconKey = getIconKey(iconSlug, active)
        BondLogger.logDebug("fetchLottieIconComposition called for $iconKey")
        return getIconComposition(iconKey).doOnSuccess {
            BondLogger.logDebug("fetchLottieIconComposition returning for $iconKey")
        }
    }

    /**
     * Never falls back to the default icon and returns null when the key is not loaded yet.
     */
    fun getCachedLottieIconComposition(iconSlug: String?, active: Boolean): LottieComposition? {
        return getCachedIconComposition(getIconKey(iconSlug, active), false)
    }

    /**
     * A cache hit, or after loading the default icon for the same state, returns at once.
     * Otherwise it waits for the first hasLoadedIcons value, whatever it is, then looks up again
     * with fallback. It errors with IconNotFoundException if even the default is missing.
     */
    private fun getIconComposition(key: String): Single<LottieComposition> {

        val iconAlreadyLoaded = getCachedIconComposition(key, hasLoadedIconsFromLocalFiles)

        return if (iconAlreadyLoaded != null) {
            Single.just(iconAlreadyLoaded)
        } else {
            hasLoadedIcons.map {
                getCachedIconComposition(key, true) ?: throw IconNotFoundException("Icon '$key' was not found")
            }.firstOrError()
        }
    }

    /**
     * Both maps are merged into one stream of entries parsed on computation threads. Each entry's
     * Single succeeds with true or false, so one bad icon does not abort the batch. toList waits
     * for every entry.
     */
    fun prepareLottieCompositions(context: Context, synced: Boolean, successCallback: () -> Unit) : Disposable {
        BondLogger.logDebug("prepareLottieCompositions called")

        return fetchActiveIconsMap(context)
            .flattenAsFlowable { it.entries }
            .mergeWith(fetchInactiveIconsMap(context).flattenAsFlowable{ it.entries })
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.computation())
            .parallel()
            .flatMap { entry ->
                Single.create<Boolean> { emitter ->

                    BondLogger.logDebug("loading composition for ${entry.key}")

                    // A null cache key makes Lottie skip its own cache when synced. Otherwise the
                    // icon key is used.
                    LottieCompositionFactory.fromJsonString(entry.value.toString(), if (synced) null else entry.key)
                        .addListener { composition ->
                            iconsCompositionCache.addComposition(entry.key, composition)
                            // Element 0 of a fresh Throwable's trace points at this lambda, which
                            // gives file and line for the warning.
                            val stackTraceElement = Throwable().stackTrace[0]
                            val sourceInfo = "${stackTraceElement.fileName}:${stackTraceElement.lineNumber}"
                            // The emitter is disposed if the whole subscription was disposed
                            // before Lottie finished. That case is logged instead of emitted.
                            if (!emitter.isDisposed) {
                                emitter.onSuccess(true)
                            } else {
                                BondLogger.logWarning("SingleEmitter is disposed, not emitting value: true", sourceInfo)
                            }
                        }
                        .addFailureListener { error ->
                            BondLogger.reportError("prepareLottieCompositions for ${entry.key}", error)
                            val stackTraceElement = Throwable().stackTrace[0]
                            val sourceInfo = "${stackTraceElement.fileName}:${stackTraceElement.lineNumber}"
                            if (!emitter.isDisposed) {
                                // A failure emits false rather than an error, so the parallel flow
                                // keeps going.
                                emitter.onSuccess(false)
                            } else {
                                BondLogger.logWarning("SingleEmitter is disposed, not emitting value: false", sourceInfo)
                            }
                        }
                }
                .toFlowable()
            }
            .sequential()
            .toList()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                BondLogger.logDebug("Done preparing lottie compositions!")
                // From now on, immediate lookups may fall back to the default icon.
                this.hasLoadedIconsFromLocalFiles = true
                hasLoadedIcons.onNext(synced)
                successCallback()
            }, {
                // On error hasLoadedIcons never emits, so fetches waiting in getIconComposition
                // stay pending.
                BondLogger.logError("Error preparing lottie compositions!", it)
            })
    }

    private fun fetchActiveIconsMap(context: Context): Single<Map<String, JsonElement>> {
        return RemoteConfigsHelper.loadFirebaseJSONFromFile(context, "command_icons_active.json").map {
            // A null or non-object result gives an empty map. Keys are rewritten, for example
            // "home" becomes "home_active".
            val mappings: Map<String, JsonElement> = it.toJsonObject()?.toMap() ?: mapOf()
            mappings.mapKeys { getIconKey(it.key, true) }
        }
    }

    private fun fetchInactiveIconsMap(context: Context): Single<Map<String, JsonElement>> {
        return RemoteConfigsHelper.loadFirebaseJSONFromFile(context, "command_icons_inactive.json").map {
            val mappings: Map<String, JsonElement> = it.toJsonObject()?.toMap() ?: mapOf()
            mappings.mapKeys { getIconKey(it.key, false) }
        }
    }

    /**
     * Example: if "home_active" is missing and fallbackToDefault is true, it looks up
     * "default_active" with fallback off, so recursion stops after one level. The warning is
     * logged even when the default is found.
     */
    private fun getCachedIconComposition(key: String, fallbackToDefault: Boolean): LottieComposition? {
        synchronized(this) {

            val iconAlreadyLoaded = iconsCompositionCache.getCached(key)
            return if (iconAlreadyLoaded != null) {
                BondLogger.logDebug("getCachedIconComposition $key -> got it from iconsCompositionCache")
                iconAlreadyLoaded
            } else if (fallbackToDefault) {
                getCachedIconComposition(getDefaultIconKeyMatching(key), false).also {
                    BondLogger.logWarning("getCachedIconComposition $key -> Not found. ")
                }
            } else {
                BondLogger.logWarning("getCachedIconComposition $key -> NOT FOUND")
                null
            }
        }
    }

    private fun getIconKey(iconSlug: String?, active: Boolean): String {
        // A null slug gives "default_active" or "default_inactive".
        return "${iconSlug ?: DEFAULT_ICON_SLUG}_${if (active) "active" else "inactive"}"
    }

    private fun getDefaultIconKeyMatching(iconSlug: String): String {
        // Tested by substring: "home_active" maps to "default_active", and "home_inactive" maps to
        // "default_inactive".
        return getIconKey(DEFAULT_ICON_SLUG, iconSlug.contains("_active"))
    }

    // Keeps the loaded compositions and, per key, a subject that emits each composition once it is added.
    private class CompositionCache : HashMap<String, BehaviorSubject<LottieComposition>>() {

        private val cache = HashMap<String, LottieComposition>()

        /**
         * Creates a subject on demand, so get never returns null. Each key's subject replays its
         * latest composition.
         */
        override fun get(key: String): BehaviorSubject<LottieComposition> {
            synchronized(this) {
                return super.get(key) ?: BehaviorSubject.create<LottieComposition>().also {
                    put(key, it)
                }
            }
        }

        fun addComposition(key: String, item: LottieComposition) {
            synchronized(this) {
                // The plain map is written before the subject emits, so a subscriber calling
                // getCached sees the new item.
                cache[key] = item
                get(key).onNext(item)
            }
        }

        fun getCached(key: String): LottieComposition? {
            synchronized(this) {
                return cache[key]
            }
        }

        fun snapshot(): Map<String, LottieComposition> {
            synchronized(this) {
                // The copy is taken under the lock, so it never reflects a half-finished add.
                return HashMap(cache)
            }
        }
    }
}
