/*
 * Merges the views of one sidekick accessory held by several bond shadows into one object. The
 * shadows live in a concurrent map keyed by bondID, filled at construction and changed later
 * through updateBondShadow and removeBondShadow. Most getters go through mostUpdatedSidekick,
 * which prefers the shard from the shadow whose bondID equals this id, else the newest shard by
 * timestamp. The link getters instead merge lists across all held shadows. fromBondShadows builds
 * one instance per distinct sidekick id found in a list of shadows.
 */
package brivenia.io.bondcommons.dataclasses

import com.google.gson.JsonObject
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.enums.OnlineStatus
import brivenia.io.bondcommons.enums.SidekickKeySetMode
import brivenia.io.bondcommons.enums.SidekickType
import brivenia.io.bondcommons.extensions.toArrayList
import brivenia.io.bondcommons.extensions.toConcurrentHashMap
import java.util.concurrent.ConcurrentHashMap

/**
 * Represents a Sidekick device with accessories
 */
class SidekickShadow(val id: String, shadows: List<BondShadow>) {
	/**
	 * Keyed by bondID, so a later shadow with the same bondID replaces the earlier one, both here
	 * and in updateBondShadow.
	 */
	private var bondShadowsMap: ConcurrentHashMap<String, BondShadow>

	init {
		bondShadowsMap = shadows.associateBy { it.bondID }.toConcurrentHashMap()
	}

	val onlineStatus: OnlineStatus
		get() {
			val accessoryStatus = bondShadows.find { it.bondID == id }?.onlineStatus
			// A MATE uses only the shadow whose bondID equals this id; without that shadow its
			// status is UNDEFINED.
			if (type == SidekickType.MATE) {
				return accessoryStatus ?: OnlineStatus.UNDEFINED
			}

			// In keypad mode an offline accessory shadow makes the whole sidekick offline,
			// whatever the other shadows report.
			if (isDeviceInKeypadMode && accessoryStatus == OnlineStatus.OFFLINE) {
				return OnlineStatus.OFFLINE
			}

			val statuses = bondShadows.map { it.onlineStatus }.distinct()
			// Example: distinct statuses [ONLINE, UNDEFINED] give PARTIALLY_ONLINE, [OFFLINE,
			// UNDEFINED] give OFFLINE, and [UNDEFINED] alone gives UNDEFINED.
			return when {
				statuses.all { it == OnlineStatus.ONLINE } -> OnlineStatus.ONLINE
				statuses.contains(OnlineStatus.ONLINE) &&
					statuses.any { it == OnlineStatus.OFFLINE || it == OnlineStatus.UNDEFINED } ->
					OnlineStatus.PARTIALLY_ONLINE

				statuses.any { it != OnlineStatus.UNDEFINED } -> OnlineStatus.OFFLINE
				else -> OnlineStatus.UNDEFINED
			}
		}

	val isOnline: Boolean
		get() = onlineStatus == OnlineStatus.ONLINE || onlineStatus == OnlineStatus.PARTIALLY_ONLINE

	var isLoading: Boolean
		get() = bondShadows.any { it.isLoading }
		set(isLoading) {
			// Writes through to every shadow currently held; the getter reports true if any one of
			// them is still loading.
			bondShadows.forEach { it.isLoading = isLoading }
		}

	private val mostUpdatedSidekick: SidekickShard?
		get() {
			val choices = bondShadows.mapNotNull { it.sidekicks[id] }
			val accessory = accessoryBondShard
			// The accessory's own shard wins outright; otherwise the shard with the largest
			// modifiedTimestamp wins, with a missing timestamp counting as 0.
			return accessory ?: choices.maxByOrNull { it.modifiedTimestamp ?: 0L }
		}

	val name: String?
		get() = mostUpdatedSidekick?.name

	val location: String?
		get() = mostUpdatedSidekick?.location

	val keys: Int?
		get() = mostUpdatedSidekick?.keys

	val channels: Int?
		get() = mostUpdatedSidekick?.channels

	val channelLinks: HashMap<Int, List<SidekickChannelLink>>
		get() {
			val channelLinksMap: HashMap<Int, List<SidekickChannelLink>> = HashMap()

			// Expects each held shadow to list a sidekick with this id, since first throws
			// otherwise. Links for the same channel from several shadows are concatenated, with
			// each later shadow's list placed in front.
			bondShadows.forEach { bondShadow ->
				bondShadow.sidekicks.values.first {
					it.id == id
				}.channelLinks?.forEach { (channelId, links) ->
					channelLinksMap[channelId] = links + (channelLinksMap[channelId] ?: listOf())
				}
			}

			// Example: a MATE with channels 3 and no links gets keys 1, 2 and 3 with empty lists;
			// null channels gives the empty range 1..0 and no entries.
			if (channelLinksMap.isEmpty() && type == SidekickType.MATE) {
				for (i in 1..(channels ?: 0)) {
					channelLinksMap[i] = listOf()
				}
			}

			return channelLinksMap
		}

	val keyLinks: HashMap<Int, List<SidekickKeyLink>>
		get() {
			val keyLinksMap: HashMap<Int, List<SidekickKeyLink>> = HashMap()

			// Same merge as channelLinks, keyed by key number and padded from keys for a MATE.
			bondShadows.forEach { bondShadow ->
				bondShadow.sidekicks.values.first {
					it.id == id
				}.keyLinks?.forEach { (keyId, links) ->
					keyLinksMap[keyId] = links + (keyLinksMap[keyId] ?: listOf())
				}
			}

			if (keyLinksMap.isEmpty() && type == SidekickType.MATE) {
				for (i in 1..(keys ?: 0)) {
					keyLinksMap[i] = listOf()
				}
			}

			return keyLinksMap
		}

	val eventLinks: HashMap<Int, List<SidekickEventLink>>
		get() {
			val eventLinksMap: HashMap<Int, List<SidekickEventLink>> = HashMap()

			// Merged like channelLinks but never padded, so the result can be empty.
			bondShadows.forEach { bondShadow ->
				bondShadow.sidekicks.values.first {
					it.id == id
				}.eventLinks?.forEach { (keyId, links) ->
					eventLinksMap[keyId] = links + (eventLinksMap[keyId] ?: listOf())
				}
			}

			return eventLinksMap
		}

	val eventMap: HashMap<Int, String?>?
		get() = mostUpdatedSidekick?.eventMap

	val signal: Int?
		get() {
			// Unlike most fields, takes the strongest signal across all shadows instead of using
			// mostUpdatedSidekick.
			val accessory = bondShadows.flatMap { it.sidekicks.values.filter { accessory -> accessory.id == id } }
			// An empty list gives null. A null signal ranks as 0, so the result can still be
			// null.
			return accessory.maxByOrNull { it.signal ?: 0 }?.signal
		}

	val battery: Int?
		get() = mostUpdatedSidekick?.battery

	val brightness: Int?
		get() = mostUpdatedSidekick?.brightness

	val model: String?
		get() = mostUpdatedSidekick?.model

	val mode: SidekickKeySetMode?
		get() = mostUpdatedSidekick?.mode

	/**
	 * Falls back to deriving the type from the id when no shard is found.
	 */
	val type: SidekickType?
		get() = mostUpdatedSidekick?.type ?: SidekickType.fromBondID(id)

	val firmwareVersion: String?
		get() = mostUpdatedSidekick?.firmwareVersion

	val isDeviceInKeypadMode: Boolean
		get() = bondShadows.find { it.bondID == id }?.panel?.keypadMode ?: false

	val deviceTypes: HashMap<Int, List<DeviceType>>?
		get() = mostUpdatedSidekick?.deviceTypes

	val state: JsonObject?
		get() = mostUpdatedSidekick?.state

	val properties: JsonObject?
		get() = mostUpdatedSidekick?.properties

	/**
	 * Rebuilt from the map values on every access, in the map's iteration order.
	 */
	val bondShadows: ArrayList<BondShadow>
		get() = bondShadowsMap.values.toArrayList()

	val accessoryBondShadow: BondShadow?
		get() = bondShadows.find { it.bondID == id }

	val accessoryBondShard: SidekickShard?
		get() = accessoryBondShadow?.sidekicks?.get(id)

	/**
	 * @return true if every remaining bond shadow contains this sidekick
	 */
	fun updateBondShadow(bondShadow: BondShadow): Boolean {
		// Example: with shadows A and B both holding this sidekick, an update for B that lacks it
		// drops B, and the result then checks only A.
		if (bondShadow.sidekicks.containsKey(id)) {
			bondShadowsMap[bondShadow.bondID] = bondShadow
		} else {
			bondShadowsMap.remove(bondShadow.bondID)
		}
		return bondShadows.all { it.sidekicks.containsKey(id) }
	}

	fun removeBondShadow(bondID: String) {
		bondShadowsMap.remove(bondID)
	}

	companion object {
		fun fromBondShadows(bondShadows: List<BondShadow>): List<SidekickShadow> {
			// Each shadow goes to every sidekick it lists, so one shadow can appear in several
			// results.
			return bondShadows.flatMap { it.sidekicks.keys }.distinct().map { sidekickId ->
				SidekickShadow(sidekickId, bondShadows.filter { it.sidekicks.containsKey(sidekickId) })
			}
		}
	}
}
