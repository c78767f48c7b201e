/*
 * Wraps Cognito identity-provider exceptions in a BackendError that carries a BackendErrorType.
 * Callers can then branch on the type instead of on AWS exception classes, while the original
 * exception stays available as the cause.
 */
package io.brivenia.bondbackend

import com.amazonaws.services.cognitoidentityprovider.model.CodeMismatchException
import com.amazonaws.services.cognitoidentityprovider.model.InvalidParameterException
import com.amazonaws.services.cognitoidentityprovider.model.LimitExceededException
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException
import com.amazonaws.services.cognitoidentityprovider.model.UserNotFoundException
import com.amazonaws.services.cognitoidentityprovider.model.UsernameExistsException

class BackendError(cause: Throwable, val type: BackendErrorType) : Throwable(cause) {
    companion object {
        /**
         * Returns null for any exception outside the six mapped classes, so the caller keeps the
         * original error. For example, a UserNotFoundException becomes type USER_NOT_FOUND with
         * the exception as its cause.
         */
        fun fromException(exception: Exception): BackendError? {
            val type: BackendErrorType = when(exception) {
                is UserNotFoundException -> BackendErrorType.USER_NOT_FOUND
                is InvalidParameterException -> BackendErrorType.EMAIL_NOT_CONFIRMED
                is CodeMismatchException -> BackendErrorType.CODE_MISMATCH
                is UsernameExistsException -> BackendErrorType.USERNAME_EXISTS
                is NotAuthorizedException -> BackendErrorType.NOT_AUTHORIZED
                is LimitExceededException -> BackendErrorType.LIMIT_EXCEEDED
                else -> return null
            }
            return BackendError(exception, type)
        }
    }
}
