package brivenia.io.bondcommons.dataclasses

/** The role a user will have once a transfer completes.
 *
 *  * `MEMBER` - maps to [HomeRole.MEMBER].
 *  * `DEALER` - maps to [HomeRole.DEALER].
 *  * `NONE` - has no corresponding [HomeRole].
 */
enum class RoleAfterTransfer {
    MEMBER,
    DEALER,
    NONE;

    /** The corresponding [HomeRole], or `null` for [NONE]. */
    fun toHomeRole(): HomeRole? = when (this) {
        MEMBER -> HomeRole.MEMBER
        DEALER -> HomeRole.DEALER
        NONE -> null
    }

    /**
     * Input is lowercased before matching, so "Dealer" and "DEALER" both parse. A null or
     * unrecognised value yields null rather than throwing.
     */
    companion object {
        /** Parses a wire value, ignoring case, to a [RoleAfterTransfer].
         *
         *  @param value The wire value to parse.
         *  @return The corresponding [RoleAfterTransfer], or `null` if the
         *   value is not recognised.
         */
        fun fromValue(value: String?): RoleAfterTransfer? =
            when (value?.lowercase()) {
                "member" -> MEMBER
                "dealer" -> DEALER
                "none"   -> NONE
                else -> null
            }
    }
}
