/*
 * Wraps RxPermissions for one activity and reports a PermissionState as a Single, either by
 * inspecting current grants or by prompting for the missing ones. Both paths pass a GRANTED result
 * through the location check, so GRANTED is emitted only when LocationHelper reports location on.
 * Never-ask-again answers are saved through PermissionUtils so that later state checks can tell
 * them apart from plain denials.
 */
package io.brivenia.bondapp.shared.helpers

import android.Manifest
import android.app.Activity

import androidx.appcompat.app.AppCompatActivity

import com.tbruyelle.rxpermissions2.RxPermissions

import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.PermissionState
import io.reactivex.Single

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.extensions.onSuccessNotDisposed

class PermissionsHelper(val activity: AppCompatActivity) {
    private val rxPermissions = RxPermissions(activity)

    companion object {
        val WIFI_PERMISSIONS = arrayListOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.CHANGE_NETWORK_STATE
        )
    }

    fun isGranted(permission: String) = rxPermissions.isGranted(permission)

    /**
     * Checks whether the permissions are granted and, if they are, whether location is turned on.
     */
    fun checkPermissionState(permissions: List<String>) = Single.create<PermissionState> { emitter ->
        val state = when {
            // An empty list counts as granted, so it goes straight to the location check.
            permissionsGranted(permissions) -> PermissionState.GRANTED
            // Gives DENIED if any missing permission is not flagged never-ask-again, and
            // NEVER_ASK_AGAIN only when every missing one is flagged.
            shouldAskForPermissions(permissions, activity) -> PermissionState.DENIED
            else -> PermissionState.NEVER_ASK_AGAIN
        }

        emitter.onSuccessNotDisposed(state)
    }
        .flatMap { permissionState ->
            if (permissionState == PermissionState.GRANTED) {
                checkLocationIsOn(activity)
            } else {
                Single.just(permissionState)
            }
        }

    fun requestPermissions(permissions: List<String>): Single<PermissionState> {
        val notGranted = permissions
            .filter { !rxPermissions.isGranted(it) }
            .toTypedArray()
        // Everything is already granted, nothing to request
        if (notGranted.isEmpty()) {
            // Like the request path, granted permissions still go through the location check.
            return checkLocationIsOn(activity)
        }
        // requestEachCombined merges the answers into one Permission, so firstOrError takes that
        // single combined result.
        return rxPermissions
            .requestEachCombined(*notGranted)
            .firstOrError()
            .map { permission ->
                when {
                    // Order matters because the combined value is granted only if all were
                    // granted, and it asks for a rationale if any denial can still be asked again,
                    // so mixed denials give DENIED.
                    permission.granted -> {
                        AnalyticsHelper.logAllowPermissionTapped()
                        PermissionState.GRANTED
                    }
                    permission.shouldShowRequestPermissionRationale -> {
                        AnalyticsHelper.logDenyPermissionTapped()
                        PermissionState.DENIED
                    }
                    else -> {
                        AnalyticsHelper.logDontAskAgainTapped()
                        // Saves the flag that shouldAskForPermissions later reads through
                        // wasNeverAskAgainSelected.
                        PermissionUtils.setEverAskAgainSelected(activity, permission.name)
                        PermissionState.NEVER_ASK_AGAIN
                    }
                }
            }
            .flatMap { permissionState ->
                if (permissionState == PermissionState.GRANTED) {
                    checkLocationIsOn(activity)
                } else {
                    Single.just(permissionState)
                }
            }
    }

    /**
     * Maps true to GRANTED and false to LOCATION_OFF; errors are reported and also become
     * LOCATION_OFF, so this step does not fail the Single.
     */
    private fun checkLocationIsOn(activity: Activity): Single<PermissionState> = LocationHelper.checkLocationIsOn(activity)
        .map {
            if (it) PermissionState.GRANTED else PermissionState.LOCATION_OFF
        }
        .onErrorResumeNext {
            BondLogger.reportError(it)
            Single.create { emitter -> emitter.onSuccessNotDisposed(PermissionState.LOCATION_OFF) }
        }

    private fun permissionsGranted(permissions: List<String>) = permissions.isEmpty() || permissions.all { isGranted(it) }

    /**
     * Empty input gives false here, but permissionsGranted already handles it, so this runs only
     * when a permission is missing.
     */
    private fun shouldAskForPermissions(permissions: List<String>, activity: Activity) = permissions.isNotEmpty() && permissions.any {
        !isGranted(it) && !PermissionUtils.wasNeverAskAgainSelected(activity, it)
    }
}
