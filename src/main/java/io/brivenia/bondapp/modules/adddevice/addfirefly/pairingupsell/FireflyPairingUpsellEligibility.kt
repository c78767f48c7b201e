/*
 * Decides whether the Firefly pairing upsell should follow a completed bond setup.
 * shouldPresentModal returns false right away, with no lookup, when the serial is not a Firefly.
 * Otherwise it loads the known bonds without syncing and answers true only when no bond is a Mate
 * and no sidekick is a remote control. An empty result and an error both become false, so the
 * caller always gets exactly one Boolean.
 */
package io.brivenia.bondapp.modules.adddevice.addfirefly.pairingupsell

import io.brivenia.bondapp.shared.extensions.isRemoteControl
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.reactivex.Single
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.dataclasses.SidekickShard
import brivenia.io.bondcommons.enums.BondType

object FireflyPairingUpsellEligibility {

    // Offered only after a Firefly was added and no Mate or remote-control sidekick is known yet.
    fun shouldPresentModal(completedBondID: String): Single<Boolean> {
        // fromSerial gives null for a serial it does not recognise, and that case is treated like
        // a non-Firefly.
        val bondType = BondType.fromSerial(completedBondID)
        if (bondType == null || !bondType.isFirefly) {
            return Single.just(false)
        }

        // switchIfEmpty covers a lookup that completes with no value, and onErrorReturn logs the
        // failure and answers false, so the upsell is skipped rather than the error reaching the
        // caller.
        return BondHelper.getAllBonds(false, BondHelper.SyncType.DONT_SYNC)
            .map { bondShadows -> !hasAnyMateOrSidekick(bondShadows) }
            .switchIfEmpty(Single.just(false))
            .onErrorReturn { error ->
                BondLogger.logError("Firefly upsell eligibility check failed", error)
                false
            }
    }

    /**
     * Returns at the first match. For example, a Firefly bond whose sidekicks include one
     * remote-control type gives true here, so shouldPresentModal answers false.
     */
    private fun hasAnyMateOrSidekick(bondShadows: List<BondShadow>): Boolean {
        for (bondShadow: BondShadow in bondShadows) {
            val bondType = BondType.fromSerial(bondShadow.bondID)
            if (bondType == BondType.MATE) {
                return true
            }

            for (sidekickShard: SidekickShard in bondShadow.sidekicks.values) {
                // A sidekick with a null type counts as not a remote control.
                if (sidekickShard.type?.isRemoteControl == true) {
                    return true
                }
            }
        }

        return false
    }
}
