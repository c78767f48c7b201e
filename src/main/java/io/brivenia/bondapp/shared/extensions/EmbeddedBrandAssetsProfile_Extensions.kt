package io.brivenia.bondapp.shared.extensions

import androidx.annotation.DrawableRes

import io.brivenia.bondapp.R
import io.brivenia.bondapp.shared.remoteconfig.RemoteConfigConstants
import io.brivenia.bondcommons.pokos.EmbeddedBrandAssetsProfile

/**
 * Returns the local drawable resource ID for [EmbeddedBrandAssetsProfile.logoName],
 * falling back to the Bond logo if the remote value doesn't resolve against
 * [RemoteConfigConstants.logoResourceMap].
 */
val EmbeddedBrandAssetsProfile.logoResource: Int
    get() = RemoteConfigConstants.logoResourceMap[this.logoName]
        ?: R.drawable.ic_bond_logo

/**
 * Returns the local drawable resource ID for [EmbeddedBrandAssetsProfile.bannerName],
 * falling back to the SBB placeholder banner if the remote value doesn't resolve
 * against [RemoteConfigConstants.bannerResourceMap].
 */
val EmbeddedBrandAssetsProfile.bannerResource: Int
    get() = RemoteConfigConstants.bannerResourceMap[this.bannerName]
        ?: R.drawable.banner_sbb_placeholder

/** Banner drawable or [fallback] when this is null. */
fun EmbeddedBrandAssetsProfile?.bannerResourceOr(@DrawableRes fallback: Int): Int =
    this?.bannerResource ?: fallback
