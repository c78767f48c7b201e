/*
 * Connection kinds, each with a fixed integer code.
 */
package io.brivenia.bondapp.shared.enums

/**
 * value is what travels in the "connection_type" intent extra; fromInt() gives null for any other
 * number.
 */
enum class SetupConnectionType(val value: Int) {
    WIFI(0),
    ETHERNET(1),
    ANY(2);

    companion object {
        /**
         * A linear search over the constants: fromInt(1) gives ETHERNET, and fromInt(5) gives
         * null.
         */
        fun fromInt(value: Int): SetupConnectionType? = values().firstOrNull { it.value == value }
    }
}
