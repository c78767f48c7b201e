package io.brivenia.bondapp.shared.helpers

import android.annotation.SuppressLint
import android.content.Context
import io.brivenia.bondapp.shared.extensions.allUrls
import io.brivenia.bondcommons.helpers.ImageLoader
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.dataclasses.DeviceAssetsProfile
import brivenia.io.bondcommons.dataclasses.UserIntegration
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondsdk.BondSDK

object AssetsProfileHelper {
    private const val BRANDING_FETCH_TIMEOUT_SECONDS = 5L
    private const val DEVICE_BRANDING_KEY_PREFIX = "device_branding:"

    private var refreshProfilesDisposable: Disposable? = null
    fun refreshCachedProfiles() {
        // Cancels any refresh still running, so two refreshes never interleave their deletes and
        // inserts on the same table.
        refreshProfilesDisposable?.dispose()

        // The whole cache is wiped before refetching. Until each profile is stored again,
        // getAssetsProfile misses the database and goes to the backend.
        val refreshFilter: Maybe<List<BondShadow>> = BondSDK.database.deleteAllAssetsProfile()
            .flatMap { BondHelper.getAllBonds(true, BondHelper.SyncType.DONT_SYNC) }

        refreshProfilesDisposable = refreshFilter
            .flatMapObservable { bondShadows ->
                val bondProfileRequests = bondShadows.map { fetchAssetsProfile(it.bondID).toObservable() }
                // Each branding profile is fetched once, however many devices share it. Null and
                // blank keys are skipped.
                val brandingKeys = bondShadows
                    .flatMap { it.devices.values }
                    .mapNotNull { device -> device.properties?.brandingProfile?.takeIf { it.isNotBlank() } }
                    .distinct()
                // A failing branding fetch is dropped silently, so it neither ends the refresh nor
                // reaches the error log.
                val brandingRequests = brandingKeys.map { key ->
                    fetchDeviceBrandingProfile(key)
                        .toObservable()
                        .onErrorResumeNext(Observable.empty<DeviceAssetsProfile>())
                }
                val requests = bondProfileRequests + brandingRequests
                // With no bonds and no branding keys, this completes at once, so the completion
                // log still fires.
                if (requests.isEmpty()) Observable.empty() else Observable.mergeDelayError(requests)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ fetchedProfile ->
                BondLogger.logDebug("Assets profile cache refreshed for ${fetchedProfile.bondID}: $fetchedProfile")
            }, {
                // Only bond-profile failures get here, and only after every other request has
                // finished, because they are delayed by mergeDelayError.
                BondLogger.logError(it)
            }, {
                BondLogger.logDebug("All assets profile cache refreshed")
            })
    }

    fun getAssetsProfile(bondID: String): Single<DeviceAssetsProfile> {
        // Any database error, including a missing row, triggers a backend fetch, which also stores
        // the result.
        return BondSDK.database.fetchAssetsProfile(bondID).onErrorResumeNext { fetchAssetsProfile(bondID) }
    }

    /**
     * Resolves a device's assets profile using its [brandingProfile]. The branding profile is cached in
     * the same `AssetsProfile` table under the "device_branding:" prefix. When no branding profile is
     * given, or resolving it fails, the bond-level assets profile narrowed via [deviceType] is used.
     *
     * @return Single<DeviceAssetsProfile> The Single emitting the resolved assets profile
     */
    fun getDeviceAssetsProfile(brandingProfile: String?, bondID: String, deviceType: DeviceType?): Single<DeviceAssetsProfile> {
        // A blank branding profile is treated the same as null.
        val resolvedProfile = brandingProfile.takeIf { !it.isNullOrBlank() }
        return if (resolvedProfile != null) {
            getDeviceBrandingProfile(resolvedProfile)
                .onErrorResumeNext { bridgeProfileNarrowed(bondID, deviceType) }
        } else {
            bridgeProfileNarrowed(bondID, deviceType)
        }
    }

    /**
     * If the profile has no entry for this device type, the whole bond profile is returned
     * unchanged.
     */
    private fun bridgeProfileNarrowed(bondID: String, deviceType: DeviceType?): Single<DeviceAssetsProfile> =
        getAssetsProfile(bondID).map { it.getBridgeDeviceTypeProfile(deviceType) ?: it }

    private fun getDeviceBrandingProfile(profile: String): Single<DeviceAssetsProfile> =
        BondSDK.database.fetchAssetsProfile(DEVICE_BRANDING_KEY_PREFIX + profile)
            .onErrorResumeNext { fetchDeviceBrandingProfile(profile) }

    private fun fetchDeviceBrandingProfile(profile: String): Single<DeviceAssetsProfile> {
        // The prefix keeps branding entries apart from bond entries, which are keyed by plain
        // bondID in the same table.
        val databaseKey = DEVICE_BRANDING_KEY_PREFIX + profile
        return BondSDK.backend.fetchAssetsProfile(deviceBrandingProfile = profile).flatMap {
            // A failed database write does not fail the fetch; the fetched profile is still
            // emitted.
            BondSDK.database
                .insertOrUpdateAssetsProfile(it, databaseKey)
                .andThen(Single.just(it))
                .onErrorReturnItem(it)
        }
    }

    /**
     *  Retrieves the list of assets profile arising from a list of a [BondShadow]
     *
     *  @param bondShadows The list of [BondShadow] from which the profiles will be deduced
     *
     *  @return Single<List<DeviceAssetsProfile>> : the single emitting the list of
     *  [DeviceAssetsProfile]
     */
    fun getAssetsProfiles(bondShadows: List<BondShadow>): Single<List<DeviceAssetsProfile>> {
        // Bonds whose profile cannot be loaded are left out, so the list may be shorter than
        // bondShadows. Merge gives no guarantee that the order matches the input.
        val profiles = bondShadows.map { getAssetsProfile(bondID = it.bondID).toMaybe().onErrorComplete().toObservable() }
        return Observable.merge(profiles).toList()
    }

    /**
     * Warms the image cache for every image URL referenced by a bond's assets profile by
     * preloading them through [ImageLoader].
     *
     * Image URL resolution requires a [Context].
     *
     * @param bondID The id of the bond whose assets should be pre-downloaded
     * @param context An Android [Context] used to resolve image requests
     *
     */
    @SuppressLint("CheckResult")
    fun prefetchAssetsImages(bondID: String, context: Context): Single<DeviceAssetsProfile> {
        // Success is observed on the main thread, so preloadImage is always called there. Errors
        // are logged and still passed on to the caller.
        return getAssetsProfile(bondID = bondID)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess { assetsProfile ->
                assetsProfile.allUrls(context).forEach { url ->
                    ImageLoader.preloadImage(context, url, null, null)
                }
            }
            .doOnError { BondLogger.logError("Failed to fetch assets profile for $bondID", it) }
    }

    /**
     * Warms the image cache for every persisted bond: every image URL of each bond's assets
     * profile is preloaded through [ImageLoader].
     *
     * Errors are swallowed and an empty list is emitted instead.
     *
     * @param context An Android [Context] used to resolve image requests
     *
     */
    fun prefetchAllImages(context: Context): Single<List<DeviceAssetsProfile>> {
        return BondSDK.database.fetchAll()
            .flatMapSingle { bonds ->
                val requests = bonds.map { prefetchAssetsImages(bondID = it.bondID, context = context).toObservable() }
                // One failing bond fails the merged list once the others finish. The
                // onErrorReturnItem below then turns that into an empty list, dropping the
                // successful profiles too.
                if (requests.isEmpty()) Single.just(emptyList<DeviceAssetsProfile>()) else Observable.mergeDelayError(requests).toList()
            }
            .onErrorReturnItem(emptyList())
    }

    /**
     * Fetches a technology's device branding profile, pre-downloads every image it references, and
     * hands back the resolved assets profile on the main thread.
     *
     * Bounded by [BRANDING_FETCH_TIMEOUT_SECONDS]: on timeout or error we fall back to [fallback].
     * [onLoading] is toggled around the fetch so callers can show a spinner.
     *
     * @return a disposable the caller should dispose when its lifecycle ends (`null` when no branding
     *   profile is available and [onResolved] fired synchronously), so the in-flight request can be cancelled.
     */
    fun resolveTechnologyAssets(
        brandingProfile: String?,
        fallback: DeviceAssetsProfile?,
        context: Context,
        onLoading: (Boolean) -> Unit,
        onResolved: (DeviceAssetsProfile?) -> Unit
    ): Disposable? {
        // Only null skips the fetch; a blank string is still sent to the backend. onLoading is
        // never called on this path.
        if (brandingProfile == null) {
            onResolved(fallback)
            return null
        }
        // Runs synchronously on the caller's thread. doFinally resets it on the main thread after
        // success, error or disposal.
        onLoading(true)
        // The 5-second timeout covers both the fetch and the image warming.
        return prefetchTechnologyAssetsImages(brandingProfile, context)
            .timeout(BRANDING_FETCH_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { onLoading(false) }
            .subscribe({ onResolved(it) }) {
                // A timeout lands here as well, so the caller always gets onResolved exactly once
                // unless it disposes first.
                BondLogger.logError("Technology branding fetch failed for $brandingProfile — continuing unbranded", it)
                onResolved(fallback)
            }
    }

    /**
     * Retrieves the technology specific [DeviceAssetsProfile] from the [BondSDK.backend] and
     * pre-downloads every image it references (see [warmImageCache]).
     *
     * @param deviceBrandingProfile The branding profile key from which to fetch the required assets
     * @return [Single] emitting the [DeviceAssetsProfile] once all its images are warmed in cache
     */
    fun prefetchTechnologyAssetsImages(deviceBrandingProfile: String, context: Context): Single<DeviceAssetsProfile> {
        // Results are moved to the main thread before warmImageCache, so every preloadImage call
        // happens there.
        return BondSDK.backend.fetchAssetsProfile(deviceBrandingProfile = deviceBrandingProfile)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError { BondLogger.logError("Failed to fetch assets profile for branding profile $deviceBrandingProfile", it) }
            .flatMap { assetsProfile ->
                warmImageCache(assetsProfile.allUrls(context), context).andThen(Single.just(assetsProfile))
            }
    }

    /**
     * Preloads the given image [urls] through [ImageLoader.preloadImage] and completes once every
     * preload has reported completion.
     *
     * Blank urls are ignored; an empty/blank list completes immediately.
     */
    private fun warmImageCache(urls: List<String>, context: Context): Completable {
        // For example, ["a", "a", " "] becomes ["a"], so each URL is preloaded only once.
        val distinctUrls = urls.filter { it.isNotBlank() }.distinct()
        if (distinctUrls.isEmpty()) return Completable.complete()
        return Completable.merge(
            distinctUrls.map { url ->
                Completable.create { emitter ->
                    ImageLoader.preloadImage(context, url, null, null) {
                        // Each URL completes only when its preload callback fires. If a callback
                        // never fires, the merge waits, and only the caller's timeout ends it.
                        if (!emitter.isDisposed) emitter.onComplete()
                    }
                }
            }
        )
    }

    /**
     * Filters a list of [BondShadow] to keep only the bonds that have the given [integration]
     * and whose assets profile features a technology with the integration's template id.
     * @param integration the [UserIntegration] to compare
     * @param bondShadows : the list of [BondShadow] to filter
     * @param assetProfiles : the list of [DeviceAssetsProfile] for each bond
     */
    fun filterBondBy(integration: UserIntegration, bondShadows: List<BondShadow>, assetProfiles: List<DeviceAssetsProfile>): List<BondShadow> {
        return bondShadows.filter {
            // A bond with no matching profile in assetProfiles is excluded.
            it.technologiesIntegrations[integration.url] != null &&
                assetProfiles.firstOrNull { profile -> profile.bondID == it.bondID }?.featuredTechnologies?.any { profile -> profile.templateId == integration.id } ?: false
        }
    }

    /**
     * Fetches the assets profile for a given bond from the backend and stores it in the local database.
     *
     * @param bondID The ID of the bond for which the assets profile is to be fetched and updated.
     * @return A [Single] emitting the fetched [DeviceAssetsProfile].
     */
    private fun fetchAssetsProfile(bondID: String): Single<DeviceAssetsProfile> {
        return BondSDK.backend.fetchAssetsProfile(bondID = bondID).flatMap {
            // Stored under the plain bondID key. A write failure is logged, and the fetched
            // profile is still emitted.
            BondSDK.database.insertOrUpdateAssetsProfile(it, bondID)
                .doOnComplete { BondLogger.logDebug("Assets profile for $bondID updated on the database") }
                .doOnError { BondLogger.logError("Failed to update the assets profile for $bondID on the database.") }
                .andThen(Single.just(it))
                .onErrorReturnItem(it)
        }
    }
}
