package io.brivenia.bondapp.shared.helpers

import com.google.gson.JsonObject

import io.brivenia.bondapp.shared.exceptions.HomesError
import io.brivenia.bondapp.shared.pokos.homes.InviteContext
import io.brivenia.bondapp.shared.pokos.homes.InviteResult
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import io.reactivex.subjects.BehaviorSubject

import java.util.Optional

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.AcceptResult
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.dataclasses.DealerInfo
import brivenia.io.bondcommons.dataclasses.Home
import brivenia.io.bondcommons.dataclasses.HomeMember
import brivenia.io.bondcommons.dataclasses.HomeRole
import brivenia.io.bondcommons.dataclasses.ReceivedInvite
import brivenia.io.bondcommons.exceptions.BondResponseException
import brivenia.io.bondcommons.extensions.bondErrors
import brivenia.io.bondsdk.BondSDK

/**
 * Singleton cache of the user's homes and the active-home id, held in BehaviorSubjects so late
 * subscribers get the current value at once.
 */
object HomesHelper {

    /**
     * Counted in code points: 255 emoji that each need a surrogate pair have length 510 but count
     * as 255, so they pass.
     */
    const val HOME_NAME_MAX_CODE_POINTS = 255

    /** The active home id, seeded from shared preferences. */
    private val activeHomeIDSubject: BehaviorSubject<Optional<String>> by lazy {
        // BehaviorSubject can't hold null, so "no active home" is an empty Optional. The stored
        // preference is read on first use, not at object creation.
        BehaviorSubject.createDefault(Optional.ofNullable(SharedPreferencesHelper.activeHomeID))
    }

    /** Every cached home, refreshed by [refreshHomes]. */
    private val allHomesSubject: BehaviorSubject<List<Home>> = BehaviorSubject.createDefault(emptyList())

    /** Post-`clear()` epoch. Every in-flight async `fetchHome` /
     *  `refreshHomes` captures it before its request and only mutates
     *  the Subjects from its callback if the epoch is unchanged — else
     *  the reply is discarded. This closes the sign-out/account-switch
     *  race where an old session's late response would otherwise
     *  repopulate the freshly emptied caches. */
    @Volatile
    var cacheGeneration: Int = 0
        /**
         * Only clear() moves it, so a captured value that still matches means no sign-out happened
         * since.
         */
        private set

    /**
     * Internal and mutable, so code in this module can swap the implementation. Every method reads
     * it at call time.
     */
    internal var api: HomesApiContract = makeApi()

    private fun makeApi(): HomesApiContract = HomesApi()

    // ===== Active home =====

    /** Accessor over the [activeHomeIDSubject]; null when no active home is set. */
    fun getActiveHomeID(): String? = activeHomeIDSubject.value?.orElse(null)

    /**
     * Synchronous count of cached homes. Returns 0 before the first
     * [refreshHomes] completes or after [clear].
     */
    fun getHomeCount(): Int = allHomesSubject.value?.size ?: 0

    /** Reactive observable over the active home. */
    fun getActiveHomeIDObservable(): Observable<Optional<String>> =
        activeHomeIDSubject.distinctUntilChanged()

    /**
     * Reactive list of the user's homes. Use [getActiveHomeID] for
     * the current id.
     *
     * **Distinct-until-changed compares member status, not member
     * ids alone.** `changeSignature` includes each member's `status`
     * field (alongside `id` + `role`), so a status-only change with
     * the same member id still reaches subscribers.
     */
    fun getAllHomesObservable(): Observable<List<Home>> =
        allHomesSubject.distinctUntilChanged { previous, current ->
            previous.map { changeSignature(it) } == current.map { changeSignature(it) }
        }

    /**
     * Signature used by [getAllHomesObservable] to decide whether a new
     * `List<Home>` emission should propagate to subscribers. Covers the
     * home's `id`, `name`, `address`, `homeCode`, `placeCoordinate.lat/lng`,
     * its sorted bond ids, and each member's `id`, `role`, `status` and
     * `expiresAt`. Null fields count as empty.
     */
    private fun changeSignature(home: Home): String = listOf(
        home.id,
        home.name,
        home.address,
        home.homeCode,
        home.placeCoordinate?.let { "${it.lat},${it.lng}" } ?: "",
        home.bonds.keys.sorted().joinToString(","),
        home.members.joinToString(",") { "${it.id}|${it.role}|${it.status}|${it.expiresAt}" },
    ).joinToString("·") { it ?: "" }

    /**
     * Reactive view that re-emits the active `Home` whenever it OR the
     * cached list changes. Empty until a home is cached.
     */
    fun getActiveHomeObservable(): Observable<Optional<Home>> = Observable.combineLatest(
        getActiveHomeIDObservable(),
        getAllHomesObservable(),
        BiFunction<Optional<String>, List<Home>, Optional<Home>> { id, homes ->
            val activeID = id.orElse(null)
            // Emits an empty Optional while the active id isn't in the cached list yet, such as
            // before the first refresh.
            Optional.ofNullable(homes.firstOrNull { it.id == activeID })
        },
    )

    /** Snapshot of the cached home with [homeID], or null. */
    fun home(homeID: String): Home? = allHomesSubject.value?.firstOrNull { it.id == homeID }

    /** The cached home carrying [bondID], or null. */
    fun homeContainingBond(bondID: String): Home? =
        allHomesSubject.value?.firstOrNull { bondID in it.bonds }

    /**
     * When no active home is set, `GET /homes/` and point the
     * active-home selector at the preferred home.
     *
     * Every account carries at least one home: the backend creates 'My
     * Home' at account creation, so the list is never legitimately
     * empty here. If it is, the contract break is surfaced as
     * `AccountHasNoHomes` rather than fabricating a home.
     *
     * Re-checks the cached active home after the fetch so a concurrent
     * `setActiveHome` call during the fetch wins the race.
     */
    fun ensureActiveHome(): Completable {
        // Active home already set — just reconcile the list.
        if (getActiveHomeID() != null) return refreshHomes().ignoreElement()

        // Captured before the request. A clear() during the fetch makes the reply inert.
        val generation = cacheGeneration
        return api.fetchHomes().flatMapCompletable { fresh ->
            // Sign-out landed mid-fetch — discard this user's reply (see
            // `cacheGeneration`) instead of writing the emptied caches.
            if (generation != cacheGeneration) return@flatMapCompletable Completable.complete()
            // The list is cached before the empty check, so the caches hold the fetched homes even
            // when the call then fails.
            allHomesSubject.onNext(mergeList(fresh))
            val homeID = preferredHome(fresh)?.id
                ?: run {
                    BondLogger.logError(
                        "HomesHelper: account has no homes — /account bootstrap should have created 'My Home'",
                    )
                    return@flatMapCompletable Completable.error(HomesError.AccountHasNoHomes)
                }
            // A setActiveHome that ran during the fetch keeps its choice. Only the list is
            // updated.
            if (getActiveHomeID() != null) return@flatMapCompletable Completable.complete()
            // Persisted before the emission, so a subscriber reading the preference sees the new
            // id.
            SharedPreferencesHelper.activeHomeID = homeID
            activeHomeIDSubject.onNext(Optional.of(homeID))
            BondLogger.logDebug(
                "HomesHelper: bootstrapped active home $homeID (out of ${fresh.size} total)",
            )
            Completable.complete()
        }
    }

    /**
     * The account's preferred default home when none is selected:
     * the first home the user owns, else the first home.
     */
    private fun preferredHome(homes: List<Home>): Home? =
        homes.firstOrNull { it.role == HomeRole.OWNER } ?: homes.firstOrNull()

    /**
     * Reconciles the cached list against `GET /homes/` and returns it.
     * Bonds + members still in [allHomesSubject]'s cache are carried
     * forward (see [mergeList]).
     *
     * **Contract-break guard.** Every account has at least one home, so
     * `GET /homes/` returning empty while the cache holds homes means the
     * fetch can't be trusted — keep the cache rather than wipe it.
     *
     * **Server-driven re-point.** When the current active home has
     * departed the refreshed list, re-point the active home to the
     * surviving preferred home ([preferredHome], the same preference
     * used at bootstrap). A surviving selection is kept as-is.
     */
    fun refreshHomes(): Single<List<Home>> {
        val generation = cacheGeneration
        return api.fetchHomes()
            .map { fresh ->
                val cached = allHomesSubject.value ?: emptyList()
                // Only an empty reply with a non-empty cache is rejected. An empty reply on an
                // empty cache still goes through mergeList and yields an empty list.
                if (fresh.isEmpty() && cached.isNotEmpty()) {
                    BondLogger.logError(
                        "HomesHelper: GET /homes/ returned empty with ${cached.size} cached — keeping cache (contract break)",
                    )
                    cached
                } else {
                    mergeList(fresh)
                }
            }
            .doOnSuccess { merged ->
                if (generation != cacheGeneration) return@doOnSuccess
                allHomesSubject.onNext(merged)
                // With no active home there is nothing to re-point. Choosing the first home is
                // left to ensureActiveHome.
                val activeID = getActiveHomeID() ?: return@doOnSuccess
                if (merged.none { it.id == activeID }) {
                    // If nothing survives, the departed id stays active rather than being cleared.
                    val nextID = preferredHome(merged)?.id ?: return@doOnSuccess
                    BondLogger.logDebug(
                        "HomesHelper: active home $activeID departed remotely → re-pointed to $nextID",
                    )
                    setActiveHome(nextID)
                }
            }
    }

    /**
     * Merges a freshly-fetched list with the cache: for a home that's
     * already cached, the cached shadow wins for every bond still
     * present, and the cached members fill in when the fresh home has
     * none.
     */
    private fun mergeList(fresh: List<Home>): List<Home> {
        // Example: fresh bonds {a, b} and cached {a, c} give a from the cache, b from the fresh
        // copy, and drop c. Fresh homes fix the membership and order. Cached ones only supply
        // values.
        val cached = allHomesSubject.value ?: emptyList()
        val cachedByID = cached.associateBy { it.id }
        return fresh.map { incoming ->
            val current = cachedByID[incoming.id] ?: return@map incoming
            incoming.copy(
                bonds = incoming.bonds.mapValues { (bondID, shadow) ->
                    current.bonds[bondID] ?: shadow
                },
                members = incoming.members.ifEmpty { current.members },
            )
        }
    }

    /**
     * Replaces the cached copy of [detail] (or appends it when it isn't
     * cached yet). Inert when [generation] is behind [cacheGeneration] —
     * see [cacheGeneration] for the sign-out/account-switch race this
     * fences off.
     */
    private fun cacheDetail(detail: Home, generation: Int) {
        // Same fence as ensureActiveHome and refreshHomes, applied per detail reply.
        if (generation != cacheGeneration) return
        val cached = allHomesSubject.value ?: emptyList()
        // A cached home is replaced in place, so list order is kept. An unknown home is appended
        // at the end.
        val merged = if (cached.any { it.id == detail.id }) {
            cached.map { if (it.id == detail.id) detail else it }
        } else {
            cached + detail
        }
        allHomesSubject.onNext(merged)
    }

    /** Sets the active home; persists and notifies. */
    fun setActiveHome(id: String) {
        // Skips the preference write and the re-emission when the id is unchanged.
        if (id == getActiveHomeID()) return
        SharedPreferencesHelper.activeHomeID = id
        activeHomeIDSubject.onNext(Optional.of(id))
        BondLogger.logDebug("HomesHelper: setActiveHome → $id")
    }

    /**
     * Imperative fetch of the *active home* detail, cached on success.
     *
     * Bootstraps via [ensureActiveHome] if no active home is set.
     * Stale-id recovery: a 403/404 on the fetch evicts the dangling id
     * and re-bootstraps to the preferred surviving home once; any other
     * error propagates.
     */
    fun fetchActiveHome(): Single<Home> = ensureActiveHome().andThen(Single.defer {
        // Read after ensureActiveHome completes, so it reflects any bootstrap it just did.
        val homeID = getActiveHomeID() ?: return@defer Single.error(HomesError.NoActiveHome)
        // Captured once and shared by the first fetch and the recovery fetch.
        val generation = cacheGeneration
        // The recovery chain sits outside this handler, so a second 403/404 propagates. Recovery
        // runs at most once per call.
        api.fetchHome(homeID).onErrorResumeNext { error ->
            if (!isAccessLost(error)) return@onErrorResumeNext Single.error<Home>(error)
            // Clearing the id first makes ensureActiveHome refetch and pick a new home instead of
            // only refreshing.
            SharedPreferencesHelper.activeHomeID = null
            activeHomeIDSubject.onNext(Optional.empty())
            ensureActiveHome().andThen(Single.defer {
                val recoveredID = getActiveHomeID()
                    ?: return@defer Single.error<Home>(HomesError.NoActiveHome)
                // Its result also passes through the doOnSuccess below and is cached under the
                // generation captured before the first fetch.
                api.fetchHome(recoveredID)
            })
        }.doOnSuccess { fetched -> cacheDetail(fetched, generation) }
    })

    /** Imperative fetch of the *active home* projected as `bonds`. */
    fun fetchActiveHomeBonds(): Single<HashMap<String, BondShadow>> =
        fetchActiveHome().map { HashMap(it.bonds) }

    /** Non-dealer homes as cached. */
    fun nonDealerHomesSnapshot(): List<Home> =
        allHomesSubject.value.orEmpty().filter { it.role != HomeRole.DEALER }

    /**
     * Every home the user is not a dealer of, each with its detail
     * fetched (and cached) so its bonds map in too. A single home's
     * detail failure falls back to the cached copy, else the listed one.
     */
    fun fetchNonDealerHomesWithBonds(): Single<List<Home>> {
        val generation = cacheGeneration
        // Generation captured before the list refresh, so detail replies from an old session are
        // dropped too.
        return refreshHomes().map { homes -> homes.filter { it.role != HomeRole.DEALER } }.flatMap { nonDealer ->
            if (nonDealer.isEmpty()) return@flatMap Single.just(emptyList<Home>())
            // Each detail fetch falls back on error, so one failing home never fails the zip. The
            // results arrive as an untyped array, hence the filterIsInstance.
            Single.zip(
                nonDealer.map { home ->
                    api.fetchHome(home.id)
                        .doOnSuccess { fetched -> cacheDetail(fetched, generation) }
                        .onErrorReturn { HomesHelper.home(home.id) ?: home }
                },
            ) { results -> results.filterIsInstance<Home>() }
        }
    }

    /** Whether the cached home [homeID] has an active dealer member. */
    fun hasActiveDealer(homeID: String): Boolean =
        home(homeID)?.members?.any { it.role == HomeRole.DEALER && it.status == HomeMember.Status.ACTIVE } == true

    /** Fetches the detail of [homeID], caches it, and returns its members. */
    fun fetchHomeMembers(homeID: String): Single<List<HomeMember>> {
        val generation = cacheGeneration
        return api.fetchHome(homeID)
            .doOnSuccess { fetched -> cacheDetail(fetched, generation) }
            .map { it.members }
    }

    /** Removes [member] from [homeID]; a pending member's invite is cancelled instead. */
    fun revokeAccess(homeID: String, member: HomeMember): Completable =
        if (member.status == HomeMember.Status.PENDING) {
            // For a pending member, the member id is used as the invite id.
            cancelInvite(homeID, member.id)
        } else {
            api.removeMember(homeID, member.id)
        }

    /** Cancels [inviteID] on [homeID], then re-fetches the home detail into the cache. */
    fun cancelInvite(homeID: String, inviteID: String): Completable =
        api.cancelInvite(homeID, inviteID).doOnComplete {
            // Fire-and-forget. The returned Completable has already completed and doesn't wait for
            // this re-fetch. A failure is only logged.
            val generation = cacheGeneration
            api.fetchHome(homeID)
                .doOnSuccess { fetched -> cacheDetail(fetched, generation) }
                .subscribe({ }, { e -> BondLogger.logError(e) })
        }

    // ===== Home mutations =====

    /**
     * Updates name / address / `googlePlacesData`. On success refreshes
     * the list.
     */
    fun updateHome(
        homeID: String,
        name: String? = null,
        address: String? = null,
        googlePlacesData: JsonObject? = null,
    ): Completable = api.updateHome(homeID, name, address, googlePlacesData).andThen(refreshHomes().ignoreElement())

    /**
     * Deletes [homeID]. On success re-points the now-dangling active
     * home and purges the local records of the bonds that were in it.
     */
    fun deleteHome(homeID: String): Completable = api.deleteHome(homeID).andThen(afterHomeRemoved(homeID))

    /**
     * The current user removing themselves from a shared home. Same
     * cache reconciliation as [deleteHome]: re-point the now-dangling
     * active home and purge the exiting home's bond records.
     */
    fun leaveHome(homeID: String, selfMemberID: String): Completable =
        api.removeMember(homeID, selfMemberID).andThen(afterHomeRemoved(homeID))

    /**
     * Shared post-removal reconciliation for [deleteHome] and
     * [leaveHome]. Capture the departing home's bond ids from the
     * local cache *before* the refresh drops it — once a home vanishes
     * from `allHomesSubject` its bonds are no longer enumerable.
     */
    private fun afterHomeRemoved(removedHomeID: String): Completable {
        // Read when the chain is built. That is before the delete or removal request runs, while
        // the home is still cached.
        val departingBondIDs = home(removedHomeID)?.bonds?.keys?.toList().orEmpty()
        return refreshHomes().flatMapCompletable { remaining ->
            if (getActiveHomeID() == removedHomeID) {
                // Null when no home remains, which clears the active home both in preferences and
                // in the subject.
                val nextID = preferredHome(remaining)?.id
                SharedPreferencesHelper.activeHomeID = nextID
                activeHomeIDSubject.onNext(Optional.ofNullable(nextID))
                BondLogger.logDebug(
                    "HomesHelper: active home $removedHomeID removed → re-pointed to $nextID",
                )
            }
            // Runs whether or not the active home was re-pointed.
            purgeDepartedBonds(departingBondIDs)
        }
    }

    /**
     * Deletes the local bond records for [bondIDs] and refreshes
     * widgets. No-op on an empty list; a failure is logged and
     * swallowed.
     */
    private fun purgeDepartedBonds(bondIDs: List<String>): Completable {
        // Avoids a database call and a widget refresh when the home had no bonds.
        if (bondIDs.isEmpty()) return Completable.complete()
        // doOnError logs first. onErrorComplete then keeps a purge failure from failing deleteHome
        // or leaveHome after the server change is already done.
        return BondSDK.database.deleteBatch(bondIDs).ignoreElement()
            .doOnComplete { WidgetHelper.updateAllWidgets(AppContextProvider.context) }
            .doOnError { BondLogger.logError(it) }
            .onErrorComplete()
    }

    /** Creates an invite to [homeID] described by [context]. */
    fun createInvite(homeID: String, context: InviteContext): Single<InviteResult> =
        api.createInvite(homeID, context)

    /** Re-fetches the share payload of the existing invite [inviteID] on [homeID]. */
    fun fetchInviteShare(homeID: String, inviteID: String): Single<InviteResult> =
        api.fetchInviteShare(homeID, inviteID)

    /**
     * Whether [name] exceeds the home-name limit — counted in Unicode
     * code points, not UTF-16 length.
     */
    fun isHomeNameTooLong(name: String): Boolean =
        name.codePointCount(0, name.length) > HOME_NAME_MAX_CODE_POINTS

    /** Whether [error] or any of its bond errors carries a 401 or 403 status. */
    fun isForbidden(error: Throwable): Boolean =
        (listOfNotNull((error as? BondResponseException)?.statusCode) + error.bondErrors.map { it.statusCode })
            .any { it == 401 || it == 403 }

    /** Whether [error] or any of its bond errors carries a 409 status. */
    fun isConflict(error: Throwable): Boolean =
        (listOfNotNull((error as? BondResponseException)?.statusCode) + error.bondErrors.map { it.statusCode })
            .any { it == 409 }

    // ===== Invitations (recipient side) =====

    /** Recipient fetches the invite behind [token]. */
    fun fetchReceivedInvite(token: String): Single<ReceivedInvite> = api.fetchReceivedInvite(token)

    /**
     * Recipient accepts the invite behind [token], optionally with a
     * business contact. The joined home becomes active, then the list
     * is refreshed best-effort.
     */
    fun acceptInvite(
        token: String,
        businessContact: DealerInfo? = null,
    ): Single<AcceptResult> = api.acceptInvite(token, businessContact)
        .flatMap { result ->
            // Make the just-joined home active; a response without a
            // home id leaves the selection untouched.
            result.homeID?.let(::setActiveHome)
            // Refresh best-effort: the membership is already committed,
            // so a refresh failure must not surface as a join error.
            refreshHomes()
                .map { result }
                .onErrorReturn {
                    // The join already succeeded on the server, so the accept result is returned
                    // anyway.
                    BondLogger.logError(it)
                    result
                }
        }

    /** The stored business contact, if any. */
    fun getStoredBusinessContact(): DealerInfo? = api.getStoredBusinessContact()

    /** Stores [contact] as the business contact. */
    fun saveBusinessContact(contact: DealerInfo): Completable = api.saveBusinessContact(contact)

    /** Clears the stored business contact. */
    fun clearStoredBusinessContact(): Completable = api.clearStoredBusinessContact()

    /** Recipient declines the invite behind [token]. */
    fun declineInvite(token: String): Completable = api.declineInvite(token)

    /**
     * Creates a new home, refreshes the cached list, then sets the new
     * home as active.
     */
    fun createHome(name: String, address: String?, googlePlacesData: JsonObject?): Single<Home> =
        api.createHome(name, address, googlePlacesData)
            .flatMap { home ->
                refreshHomes().map { home }.doOnSuccess { setActiveHome(it.id) }
            }

    // ===== Provisioning-time owner-code attribution (Bond pairing) =====

    /**
     * The owner code a brand-new Bond should be provisioned with: the
     * active home's `homeCode` (null when that home isn't cached), or
     * the backend's account code when no home is active.
     */
    fun provisioningOwnerCode(): String? {
        // With no active home, the account code is used. With an active home that isn't cached,
        // the result is null and provisionBond fails.
        val activeHomeID = getActiveHomeID() ?: return BondSDK.backend.accountCode
        return home(activeHomeID)?.homeCode
    }

    /**
     * Provisions [bondID] with the owner code from
     * [provisioningOwnerCode]; fails with `NoActiveHome` when there's
     * no code to stamp.
     */
    fun provisionBond(bondID: String): Completable = Completable.defer {
        // Deferred so the code is read at subscribe time, not when provisionBond is called.
        val code = provisioningOwnerCode() ?: return@defer Completable.error(HomesError.NoActiveHome)
        api.setOwnerCode(bondID, code)
    }

    /**
     * Clears cached state so the next account doesn't inherit the
     * previous user's active home / cached list, and invalidates
     * in-flight replies via [cacheGeneration].
     */
    fun clear() {
        // Bumped first, so any reply landing after this point is discarded instead of refilling
        // the emptied caches.
        cacheGeneration++
        SharedPreferencesHelper.activeHomeID = null
        activeHomeIDSubject.onNext(Optional.empty())
        allHomesSubject.onNext(emptyList())
    }

    /**
     * Structural canary for a stale-active-home recovery: access was
     * denied (403) or the home no longer exists (404). Drawn from the
     * `bondErrors` extension — no response-body decoding.
     */
    fun isAccessLost(error: Throwable): Boolean =
        (listOfNotNull((error as? BondResponseException)?.statusCode) + error.bondErrors.map { it.statusCode })
            .any { it == 403 || it == 404 }
}
