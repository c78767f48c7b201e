/*
 * Records in a private preferences store that a permission got a never-ask-again answer, and
 * combines that stored flag with the activity's rationale check.
 */
package io.brivenia.bondapp.shared.helpers

import android.app.Activity
import android.content.Context

object PermissionUtils {

    /**
     * Returns true only when the stored flag is false and no rationale should be shown; a
     * permission never recorded reads as true, so it yields false.
     */
    fun wasNeverAskAgainSelected(activity: Activity, permission: String): Boolean {
        val prevSelected = this.isFirstTime(activity, permission)
        val currSelected = activity.shouldShowRequestPermissionRationale(permission)

        // Once the user check "never ask again" the variables
        // prevSelected and currSelected are equals to false
        return !prevSelected && !currSelected
    }

    /**
     * Stores false under the permission name, after which wasNeverAskAgainSelected depends only on
     * the rationale check.
     */
    fun setEverAskAgainSelected(context: Context, permission: String) {
        val pref = context.getSharedPreferences("PermissionPreferences", Context.MODE_PRIVATE)
        pref.edit().putBoolean(permission, false).apply()
    }

    private fun isFirstTime(context: Context, permission: String): Boolean {
        val pref = context.getSharedPreferences("PermissionPreferences", Context.MODE_PRIVATE)
        return pref.getBoolean(permission, true)
    }
}
