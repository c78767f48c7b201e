/*
 * Orders firmware sources ascending by their order value.
 */
package io.brivenia.bondapp.shared.helpers

import brivenia.io.bondcommons.enums.FirmwareSource

internal class BondHelperChooseFirmwareVersionComparator : Comparator<FirmwareSource> {
    override fun compare(o1: FirmwareSource, o2: FirmwareSource): Int {
        return compareValues(o1.order, o2.order)
    }
}
