/*
 * Maps each app-flip failure to the numeric error code and error type that the activity places in
 * its result intent.
 */
package io.brivenia.bondapp.modules.appflip

enum class AppFlipResultCode(val errorCode: Int) {
    INVALID_REQUEST_1(1),
    NO_INTERNET_CONNECTION(2),
    OFFLINE_MODE_ACTIVE(3),
    CONNECTION_TIMEOUT(4),
    INTERNAL_ERROR(5),
    AUTHENTICATION_SERVICE_UNAVAILABLE(6),
    /**
     * The codes have a gap: 7 is skipped between 6 and 8.
     */
    CLIENT_VERIFICATION_FAILED(8),
    INVALID_CLIENT(9),
    INVALID_APP_ID(10),
    INVALID_REQUEST(11),
    AUTHENTICATION_SERVICE_UNKNOWN_ERROR(12),
    AUTHENTICATION_DENIED_BY_USER(13),
    CANCELLED_BY_USER(14),
    FAILURE_OTHER(15),
    USER_AUTHENTICATION_FAILED(16);

    /**
     * Type 1 marks a recoverable error and type 2 an unrecoverable one. For example,
     * CANCELLED_BY_USER gives code 14 with type 2, while CONNECTION_TIMEOUT gives code 4 with type
     * 1.
     */
    val errorType: Int
        get() {
            // The when covers every constant without an else, so a new constant with no branch
            // here fails to compile.
            return when (this) {
                INVALID_REQUEST_1 -> RECOVERABLE_ERROR
                NO_INTERNET_CONNECTION -> UNRECOVERABLE_ERROR
                OFFLINE_MODE_ACTIVE -> RECOVERABLE_ERROR
                CONNECTION_TIMEOUT -> RECOVERABLE_ERROR
                INTERNAL_ERROR -> RECOVERABLE_ERROR
                AUTHENTICATION_SERVICE_UNAVAILABLE -> UNRECOVERABLE_ERROR
                CLIENT_VERIFICATION_FAILED -> RECOVERABLE_ERROR
                INVALID_CLIENT -> RECOVERABLE_ERROR
                INVALID_APP_ID -> RECOVERABLE_ERROR
                INVALID_REQUEST -> RECOVERABLE_ERROR
                AUTHENTICATION_SERVICE_UNKNOWN_ERROR -> UNRECOVERABLE_ERROR
                AUTHENTICATION_DENIED_BY_USER -> UNRECOVERABLE_ERROR
                CANCELLED_BY_USER -> UNRECOVERABLE_ERROR
                FAILURE_OTHER -> UNRECOVERABLE_ERROR
                USER_AUTHENTICATION_FAILED -> RECOVERABLE_ERROR
            }
        }

    companion object {
        private const val RECOVERABLE_ERROR = 1
        private const val UNRECOVERABLE_ERROR = 2
        private const val INVALID_OR_MISSING_PARAMS = 3
    }
}
