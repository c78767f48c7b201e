/*
 * Works out from the bridges' shadow state whether channel linking is possible. It also exposes
 * that result as a stream that is re-evaluated as bond data arrives.
 */
package io.brivenia.bondapp.shared.enums

import io.brivenia.bondapp.shared.helpers.BondHelper
import io.reactivex.Observable
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.dataclasses.BridgeInfo

enum class ChannelLinkCapabilityState {
    CAN_LINK,
    NEEDS_RECONFIGURE,
    NO_COMPATIBLE_BOND;

    companion object {
        /**
         * Only shadows whose bridgeInfo reports a bgrxMode count. If none do, the result is
         * NO_COMPATIBLE_BOND; if any is in BOND_SYNC, it is CAN_LINK; otherwise it is
         * NEEDS_RECONFIGURE. For example, one shadow without bridgeInfo plus one whose mode is not
         * BOND_SYNC gives NEEDS_RECONFIGURE.
         */
        fun fromBondShadows(bondShadows: List<BondShadow>): ChannelLinkCapabilityState {
            val bgrxModedShadows = bondShadows.filter { it.bridgeInfo?.bgrxMode != null }
            return when {
                bgrxModedShadows.isEmpty() -> {
                    NO_COMPATIBLE_BOND
                }
                bgrxModedShadows.any {
                    it.bridgeInfo?.bgrx == BridgeInfo.BGRXMode.BOND_SYNC
                } -> {
                    CAN_LINK
                }
                else -> {
                    NEEDS_RECONFIGURE
                }
            }
        }

        /**
         * Recomputes the state for each bond list that BondHelper emits. distinctUntilChanged
         * drops repeats, so subscribers see only changes.
         */
        fun observe(): Observable<ChannelLinkCapabilityState> {
            return BondHelper
                .getCachedAndSyncBondsInParallel(
                false,
                cacheSync = BondHelper.SyncType.DONT_SYNC,
                sync = BondHelper.SyncType.SYNC_WITH_HASHES,
            ).map { fromBondShadows(it) }
            .distinctUntilChanged()
        }
    }
}
