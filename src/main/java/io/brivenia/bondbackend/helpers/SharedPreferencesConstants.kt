/*
 * Key names under which `SharedPreferencesHelper` stores each session value in its private
 * preferences file.
 */
package io.brivenia.bondbackend.helpers

object SharedPreferencesConstants {
    const val USER_LOGGED_IN = "user_logged_in"
    const val ACCESS_TOKEN = "access_token"
    const val USER_ID = "user_id"
    const val ACCOUNT_CODE = "account_code"
    const val USER_NAME = "user_name"
    const val USER_EMAIL = "user_email"
    const val BUSINESS_ACCOUNT = "business_account"
}
