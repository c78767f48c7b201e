/*
 * Turns backend and service failures into user-facing string resources and fixed analytics
 * strings. authAnalyticsError first uses the typed BackendError mapping. For an AWS service
 * exception it uses the error message, then the error code. For anything else it uses the
 * throwable's message. Both of the last two branches end with the exception class's simple name.
 */
package io.brivenia.bondapp.shared.extensions

import androidx.annotation.StringRes
import com.amazonaws.AmazonServiceException
import io.brivenia.bondapp.R
import io.brivenia.bondbackend.BackendError
import io.brivenia.bondbackend.BackendErrorType

@get:StringRes
val BackendErrorType.userMessageResource: Int?
    get() = when (this) {
        // NOT_AUTHORIZED and USER_NOT_FOUND share one message, and so do EMAIL_ALREADY_IN_USE and
        // USERNAME_EXISTS. The user therefore sees the same text for each pair.
        BackendErrorType.NOT_AUTHORIZED -> R.string.incorrect_username_or_password
        BackendErrorType.EMAIL_ALREADY_IN_USE -> R.string.email_already_in_use
        BackendErrorType.USER_NOT_FOUND -> R.string.incorrect_username_or_password
        BackendErrorType.EMAIL_NOT_CONFIRMED -> R.string.provided_email_not_confirmed
        BackendErrorType.CODE_MISMATCH -> R.string.the_verification_code_is_invalid
        BackendErrorType.USERNAME_EXISTS -> R.string.email_already_in_use
        BackendErrorType.LIMIT_EXCEEDED -> R.string.limit_exceeded_try_again
    }

/**
 * This is fixed English text rather than a string resource, so the reported value does not depend
 * on the device locale.
 */
val BackendErrorType.analyticsValue: String
    get() = when (this) {
        BackendErrorType.NOT_AUTHORIZED -> "Incorrect username or password."
        BackendErrorType.EMAIL_ALREADY_IN_USE -> "This email is already being used."
        BackendErrorType.USER_NOT_FOUND -> "Incorrect username or password."
        BackendErrorType.EMAIL_NOT_CONFIRMED -> "The email address provided has not been confirmed."
        BackendErrorType.CODE_MISMATCH -> "The verification code is invalid."
        BackendErrorType.USERNAME_EXISTS -> "This email is already being used."
        BackendErrorType.LIMIT_EXCEEDED -> "Limit exceeded. Please, try again later"
    }

val Throwable.authAnalyticsError: String
    get() = if (this is BackendError) {
        this.type.analyticsValue
    } else if (this is AmazonServiceException) {
        // Falls back from the service's error message to its error code, then to the exception
        // class name, so the result is never null.
        this.errorMessage ?: this.errorCode ?: this::class.java.simpleName!!
    } else {
        this.message ?: this::class.java.simpleName!!
    }
