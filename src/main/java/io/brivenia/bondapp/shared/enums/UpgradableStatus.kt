/*
 * Describes whether an upgrade is absent, offered or required; the last two carry a Type.
 * `fromInt` maps 0–3 back to a Type and returns null for any other value.
 */
package io.brivenia.bondapp.shared.enums

sealed class UpgradableStatus {
    object UpToDate : UpgradableStatus()
    class UpgradeAvailable(val type: Type) : UpgradableStatus()
    class UpgradeRequired(val type: Type) : UpgradableStatus()

    enum class Type(val value: Int) {
        CLOUD(0), LOCAL(1), ANY(2), NONE(3);

        companion object {
            private val map = values().associateBy(Type::value)
            fun fromInt(type: Int) = map[type]
        }
    }
}
