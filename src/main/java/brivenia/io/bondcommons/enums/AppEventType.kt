/*
 * Maps wire strings to event types; fromValue returns null for unknown strings.
 */
package brivenia.io.bondcommons.enums

enum class AppEventType(val value: String) {
    REVIEW_RESPONSE("review_response");

    companion object {
        fun fromValue(value: String): AppEventType? {
            return values().find { it.value == value }
        }
    }
}
