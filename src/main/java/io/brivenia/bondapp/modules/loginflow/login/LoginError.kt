/*
 * Names the blank-field login cases and maps each one, through an exhaustive when, to the string
 * resource id of its message.
 */
package io.brivenia.bondapp.modules.loginflow.login

import io.brivenia.bondapp.R

enum class LoginError {
    EMAIL_BLANK,
    PASSWORD_BLANK,
    EMAIL_AND_PASSWORD_BLANK;

    fun getErrorMessageResource(): Int {
        return when (this) {
            EMAIL_BLANK -> R.string.error_email_blank
            PASSWORD_BLANK -> R.string.error_password_blank
            EMAIL_AND_PASSWORD_BLANK -> R.string.error_email_password_blank
        }
    }
}
