package brivenia.io.bondcommons.enums

/**
 * Online status of a venue, capturing how many hubs are online and if there is an on-going error
 */
enum class OnlineStatus {
    // Initial state, before hubs configuration populated
    UNDEFINED,
    // No Hubs online, everything is offline
    OFFLINE,
    // At least one hub is online, but not all
    PARTIALLY_ONLINE,
    // All hubs are online
    ONLINE,
    // All hubs are online, but there is at least one of those which returns non-zero error code
    CRITICAL;

    /**
     * True only for ONLINE and PARTIALLY_ONLINE; CRITICAL and UNDEFINED count as not online.
     */
    val isOnline: Boolean
        get() = this === ONLINE || this === PARTIALLY_ONLINE
}
