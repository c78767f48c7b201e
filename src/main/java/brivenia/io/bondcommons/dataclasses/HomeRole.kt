package brivenia.io.bondcommons.dataclasses

/**
 * Role granted to a user within a home.
 * Wire values are lowercase (`"owner"`, `"member"`, `"dealer"`); [fromValue] tolerates
 * any case via null-safe lowercasing.
 */
enum class HomeRole {
    OWNER,
    MEMBER,
    DEALER;

    companion object {
        /**
         * Returns null for null or unrecognized values, so callers pick their own default role.
         */
        fun fromValue(value: String?): HomeRole? = when (value?.lowercase()) {
            "owner" -> OWNER
            "member" -> MEMBER
            "dealer" -> DEALER
            else -> null
        }
    }
}
