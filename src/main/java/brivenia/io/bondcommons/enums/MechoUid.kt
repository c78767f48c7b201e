/*
 * Pairs two constants with negative Int values: NOT_SET -2, SCANNING -1.
 */
package brivenia.io.bondcommons.enums

enum class MechoUid(val value: Int) {
    NOT_SET(-2),
    SCANNING(-1);
}
