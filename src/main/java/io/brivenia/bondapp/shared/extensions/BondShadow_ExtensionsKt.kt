/*
 * Derives display values from a BondShadow, and reads or writes a box's name and location. These
 * calls try the BondSDK bond-info endpoint first and fall back to a legacy call the caller
 * supplies. The legacy call is passed as a lambda, so it runs only when it is needed.
 */
package io.brivenia.bondapp.shared.extensions

import io.reactivex.Maybe
import kotlin.Pair
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.enums.BondType
import brivenia.io.bondsdk.BondSDK

fun BondShadow.isTransformer(): Boolean {
    // A null result from fromSerial counts as not a transformer, so an unknown serial gives false.
    return (BondType.fromSerial(bondID)?.isTransformer == true)
}

val BondShadow.displayName: String
    get() = bondInfo?.name ?: bridgeInfo?.name ?: transformerInfo?.name ?: bondID

val BondShadow.displayLocation: String?
    get() = bondInfo?.location ?: bridgeInfo?.location ?: transformerInfo?.location

fun fetchBoxMetadata(
    bondID: String,
    tryBondEndpoint: Boolean,
    legacy: () -> Maybe<Pair<String?, String?>>
): Maybe<Pair<String?, String?>> {
    if (!tryBondEndpoint) {
        return legacy()
    } else {
        return BondSDK.communication.getBondInfo(bondID)
            .map { it.name to it.location }
            .onErrorResumeNext { error: Throwable ->
                if (error.isBondEndpointAbsent()) legacy() else Maybe.error(error)
            }
    }
}

fun changeBoxMetadata(
    bondID: String,
    name: String?,
    location: String?,
    tryBondEndpoint: Boolean,
    legacy: () -> Maybe<Boolean>
): Maybe<Boolean> {
    if (!tryBondEndpoint) {
        return legacy()
    } else {
        return BondSDK.communication.changeBondInfo(bondID, name, location)
            .onErrorResumeNext { error: Throwable ->
                if (error.isBondEndpointAbsent()) legacy() else Maybe.error(error)
            }
    }
}
fun changeBridgeBoxInfo(bondID: String, name: String?, location: String?): Maybe<Boolean> {
    // Always tries the bond endpoint first, so changeBridgeInfo runs only as the fallback.
    return changeBoxMetadata(bondID, name, location, true) {
        BondSDK.communication.changeBridgeInfo(bondID, name, location)
    }
}
