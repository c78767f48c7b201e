/*
 * Converts whole-number speeds between MPH and dms, rounding half to even; for example, 100 dms
 * gives 22 MPH.
 */
package brivenia.io.bondcommons.helpers

object UnitHelper {
    fun dmsToMPH(dms: Int): Int {
        return Math.rint(dms * 0.223694).toInt()
    }

    fun mphToDms(mph: Int): Int {
        return Math.rint(mph / 0.223694).toInt()
    }
}
