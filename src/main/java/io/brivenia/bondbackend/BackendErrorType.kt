/*
 * Failure categories that a BackendError reports through its type property.
 */
package io.brivenia.bondbackend

enum class BackendErrorType {
    NOT_AUTHORIZED,
    EMAIL_ALREADY_IN_USE,
    USER_NOT_FOUND,
    EMAIL_NOT_CONFIRMED,
    CODE_MISMATCH,
    USERNAME_EXISTS,
    LIMIT_EXCEEDED,
}
