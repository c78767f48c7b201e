/*
 * Translates string keys into compiled drawable resource ids, so code holding only a name string
 * can pick an image bundled in the app. Banner images and logo images live in two separate maps,
 * and a caller looks a key up in the map for the kind of image it needs. A key missing from a map
 * gives null from get, so callers must handle the no-image case. Logo keys do not always match the
 * drawable names, so the map, not the key, decides which resource is shown.
 */
package io.brivenia.bondapp.shared.remoteconfig

import io.brivenia.bondapp.R

object RemoteConfigConstants {
    /**
     * A mutable HashMap exposed as val: the reference cannot change, but entries can still be
     * added or removed at runtime.
     */
    val bannerResourceMap = hashMapOf(
        "banner_sbb_placeholder" to R.drawable.banner_sbb_placeholder,
        "banner_dekor_light" to R.drawable.banner_dekor_light,
        "banner_trex" to R.drawable.banner_trex,
        "banner_minka_aire" to R.drawable.banner_minka_aire,
        "banner_hinkley" to R.drawable.banner_hinkley,
        "banner_star_fan" to R.drawable.banner_star_fan,
        "banner_progress_lighting" to R.drawable.banner_progress_lighting,
        "banner_dekor_lighting" to R.drawable.banner_dekor_lighting,
        "banner_westinghouse_lighting" to R.drawable.banner_westinghouse_lighting,
        "banner_river_of_goods" to R.drawable.banner_river_of_goods,
        "banner_craftmade" to R.drawable.banner_craftmade,
        "banner_beacon_lighting" to R.drawable.banner_beacon_lighting,
        "banner_infratech" to R.drawable.banner_infratech,
        "banner_mate" to R.drawable.banner_mate
    )
    /**
     * Several keys here point to drawables with a different name, so a new key needs an explicit
     * entry rather than a derived resource name.
     */
    val logoResourceMap = hashMapOf(
        "ic_bond_logo" to R.drawable.ic_bond_logo,
        "ic_manufacturer_logo_hampton_bay" to R.drawable.ic_brand_hampton_bay,
        "ic_manufacturer_logo_regency" to R.drawable.ic_brand_regency,
        "ic_manufacturer_logo_trex" to R.drawable.ic_brand_trex,
        "ic_manufacturer_logo_minka_aire" to R.drawable.ic_manufacturer_logo_minka_aire,
        "ic_manufacturer_logo_hinkley" to R.drawable.ic_manufacturer_logo_hinkley,
        "ic_manufacturer_logo_star_fan" to R.drawable.ic_manufacturer_logo_star_fan,
        "ic_manufacturer_logo_dekor_lighting" to R.drawable.ic_manufacturer_logo_dekor_lighting,
        "ic_manufacturer_logo_westinghouse_lighting" to R.drawable.ic_manufacturer_logo_westinghouse_lighting,
        "ic_manufacturer_logo_three_sixty" to R.drawable.ic_manufacturer_logo_three_sixty,
        "ic_manufacturer_logo_craftmade" to R.drawable.ic_manufacturer_logo_craftmade,
        "ic_manufacturer_logo_linari" to R.drawable.ic_manufacturer_logo_linari,
        "ic_manufacturer_logo_kuzco" to R.drawable.ic_manufacturer_logo_kuzco,
        "ic_manufacturer_logo_infratech" to R.drawable.ic_manufacturer_logo_infratech
    )
}
