/*
 * Names the supported integrations, each with a string value equal to its constant name.
 */
package io.brivenia.bondapp.shared.enums

enum class IntegrationType(val value: String) {
    GOOGLE("GOOGLE"),
    ALEXA("ALEXA"),
    SMARTTHINGS("SMARTTHINGS");

    companion object {
        /**
         * Builds a value-to-entry map on each call. An exact, case-sensitive match is required, so
         * "google" gives null.
         */
        fun from(value: String) = IntegrationType.values().associateBy(IntegrationType::value)[value]
    }
}
