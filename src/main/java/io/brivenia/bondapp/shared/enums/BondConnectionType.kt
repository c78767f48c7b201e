/*
 * Lists the ways a bridge connects to the network and maps each to its localized label resource.
 */
package io.brivenia.bondapp.shared.enums

import io.brivenia.bondapp.R

enum class BondConnectionType {
    ETHERNET,
    WIFI;

    val localizedDescriptionResource: Int
        get() = when (this) {
            ETHERNET -> R.string.ethernet
            WIFI -> R.string.wifi
        }
}
