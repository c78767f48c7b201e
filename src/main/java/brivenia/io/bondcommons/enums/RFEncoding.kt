/*
 * Maps lowercase encoding strings to constants; from returns null otherwise, including "CQ".
 */
package brivenia.io.bondcommons.enums

enum class RFEncoding(val value: String) {
    CQ("cq"),
    HEX("hex");

    companion object {
        fun from(value: String): RFEncoding? = RFEncoding.values().associateBy(RFEncoding::value).get(value)
    }
}
