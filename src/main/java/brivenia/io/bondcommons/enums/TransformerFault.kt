/*
 * Maps transformer fault strings to constants; from needs an exact, case-sensitive match and
 * returns null otherwise.
 */
package brivenia.io.bondcommons.enums

enum class TransformerFault(val value: String) {
    OVERLOAD_WARNING("overload_warning"),
    OVERLOAD_SHUTDOWN("overload_shutdown"),
    OVERLOAD_SHORT("overload_short");

    companion object {
        fun from(value: String) = TransformerFault.entries.associateBy(TransformerFault::value)[value]

    }
}
