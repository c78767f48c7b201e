/*
 * Maps integer model codes; fromInt returns null for null or unknown codes.
 */
package brivenia.io.bondcommons.enums

enum class BondBlueModel(val value: Int) {
    SKS500(1),
    MT1500(2);

    companion object {
        fun fromInt(value: Int?) = BondBlueModel.values().find { it.value == value }
    }
}
