/*
 * Lists the blank-field sign-up failures and maps each one, through an exhaustive when, to the
 * string resource describing it.
 */
package io.brivenia.bondapp.modules.loginflow.createaccount

import io.brivenia.bondapp.R

enum class SignUpError {
    NAME_BLANK,
    EMAIL_BLANK,
    PASSWORD_BLANK,
    EMAIL_AND_PASSWORD_BLANK;


    val errorMessageResource: Int
        get() = when (this) {
            NAME_BLANK -> R.string.error_name_blank
            EMAIL_BLANK -> R.string.error_email_blank
            PASSWORD_BLANK -> R.string.error_password_blank
            EMAIL_AND_PASSWORD_BLANK -> R.string.error_email_password_blank
        }
}
