/*
 * Lists commissioning phase states keyed by lowercase strings. `from` matches exactly and returns
 * null for unknown or differently cased text.
 */
package brivenia.io.bondcommons.enums

enum class CommissionPhaseStatus(val value: String){
    PENDING("pending"),
    RUNNING("running"),
    FAILED("failed"),
    COMPLETED("completed");

    companion object {
        fun from(value: String): CommissionPhaseStatus? {
            return entries.find { it.value == value }
        }
    }
}
