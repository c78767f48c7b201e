/*
 * Orders firmware versions by their JSON update time converted to a double; compareValues sorts a
 * null time before any value.
 */
package io.brivenia.bondapp.shared.helpers

import brivenia.io.bondcommons.dataclasses.FirmwareVersion

internal class BondHelperCheckIfNeedsUpdateComparator : Comparator<FirmwareVersion> {
    override fun compare(o1: FirmwareVersion, o2: FirmwareVersion): Int {
        return compareValues(o1.jsonUpdateTime?.toDouble(), o2.jsonUpdateTime?.toDouble())
    }
}
