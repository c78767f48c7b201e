/*
 * Stores the logged-in flag, the access token, user and account details, and a business account in
 * one private SharedPreferences file. `setup` must run before any other call, because until then
 * the file reference is null: every getter returns null or false and every setter silently does
 * nothing. Writes use `apply`, which updates the in-memory values at once and saves to disk in the
 * background.
 */
package io.brivenia.bondbackend.helpers

import android.content.Context
import android.content.SharedPreferences

import brivenia.io.bondcommons.dataclasses.BusinessAccount

/**
 * Simple interface of shared preferences.
 */
object SharedPreferencesHelper {

    private const val SHARED_PREFERENCES_KEY = "bondbackend_shared_preferences"
    private var sharedPreferences: SharedPreferences? = null

    /**
     * Must be called first!
     */
    fun setup(context: Context) {
        this.sharedPreferences =
            context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE)
    }

    fun isUserLoggedIn(): Boolean {
        // Returns false both when the flag was never written and when `setup` has not run.
        return this.sharedPreferences?.getBoolean(SharedPreferencesConstants.USER_LOGGED_IN, false)
            ?: false
    }

    fun setUserLoggedIn(userLoggedIn: Boolean) {
        this.sharedPreferences
            ?.edit()
            ?.putBoolean(SharedPreferencesConstants.USER_LOGGED_IN, userLoggedIn)
            ?.apply()
    }

    fun getAccessToken(): String? {
        return this.sharedPreferences?.getString(SharedPreferencesConstants.ACCESS_TOKEN, null)
    }

    /**
     * Passing null removes the stored token, since SharedPreferences treats a null string as a
     * removal.
     */
    fun setAccessToken(accessToken: String?) {
        this.sharedPreferences
            ?.edit()
            ?.putString(SharedPreferencesConstants.ACCESS_TOKEN, accessToken)
            ?.apply()
    }

    fun getUserID(): String? {
        return this.sharedPreferences?.getString(SharedPreferencesConstants.USER_ID, null)
    }

    fun setUserID(userID: String?) {
        this.sharedPreferences
            ?.edit()
            ?.putString(SharedPreferencesConstants.USER_ID, userID)
            ?.apply()
    }

    fun getAccountCode(): String? {
        return this.sharedPreferences?.getString(SharedPreferencesConstants.ACCOUNT_CODE, null)
    }

    /**
     * Stores its argument under `ACCOUNT_CODE`, whatever the parameter name suggests.
     */
    fun setAccountCode(userID: String?) {
        this.sharedPreferences
            ?.edit()
            ?.putString(SharedPreferencesConstants.ACCOUNT_CODE, userID)
            ?.apply()
    }

    fun getUserName(): String? {
        return this.sharedPreferences?.getString(SharedPreferencesConstants.USER_NAME, null)
    }

    fun setUserName(userName: String?) {
        this.sharedPreferences
            ?.edit()
            ?.putString(SharedPreferencesConstants.USER_NAME, userName)
            ?.apply()
    }

    fun getUserEmail(): String? {
        return this.sharedPreferences?.getString(SharedPreferencesConstants.USER_EMAIL, null)
    }

    fun setUserEmail(userEmail: String?) {
        this.sharedPreferences
            ?.edit()
            ?.putString(SharedPreferencesConstants.USER_EMAIL, userEmail)
            ?.apply()
    }

    fun getBusinessAccount(): BusinessAccount? {
        // The business account is kept as a JSON string; a missing key returns null without
        // calling `fromJson`.
        val jsonData = this.sharedPreferences?.getString(SharedPreferencesConstants.BUSINESS_ACCOUNT, null)
        jsonData ?: return null
        return BusinessAccount.fromJson(jsonData)
    }

    /**
     * A null account is written as a null string, which removes the key, so `getBusinessAccount`
     * then returns null.
     */
    fun setBusinessAccount(businessAccount: BusinessAccount?) {
        this.sharedPreferences
            ?.edit()
            ?.putString(SharedPreferencesConstants.BUSINESS_ACCOUNT, businessAccount?.toJson())
            ?.apply()
    }
}
