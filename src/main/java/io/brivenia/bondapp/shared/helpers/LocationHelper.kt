/*
 * Wraps Google Play services location settings, fused location and the runtime permission prompt
 * in RxJava streams, with one callback-based settings dialog. requestLocationPermission maps each
 * prompt result to a PermissionState. For a grant it then runs checkLocationIsOn, and a check
 * error becomes LOCATION_OFF. The two location fetches emit through the emitSuccess and emitError
 * extensions, which drop results once the subscriber has disposed. showEnableLocationDialog starts
 * the system resolution under ENABLE_LOCATION_CODE, so its outcome reaches the activity's result
 * handling rather than either callback.
 */
package io.brivenia.bondapp.shared.helpers

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Looper
import android.provider.Settings

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.Priority
import com.tbruyelle.rxpermissions2.RxPermissions

import io.brivenia.bondapp.R
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.PermissionState
import io.brivenia.bondapp.shared.pokos.SystemRequestData
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.disposables.Disposables

import brivenia.io.bondcommons.BondLogger

object LocationHelper {

    /**
     * Icon plus three string resources for the prompt asking the user to turn location on.
     */
    val enableLocationRequest = SystemRequestData(
        R.drawable.ic_map_marker,
        R.string.turn_on_location,
        R.string.please_enable_location,
        R.string.turn_on_location,
    )

    val locationPermissionRequest = SystemRequestData(
        R.drawable.ic_map_marker,
        R.string.location_permissions_required,
        R.string.we_need_location_permission,
        R.string.open_settings,
    )

    /**
     * Request code passed to startResolutionForResult in showEnableLocationDialog.
     */
    const val ENABLE_LOCATION_CODE = 268

    fun checkLocationIsOn(activity: Activity): Single<Boolean> {
        // No location request is added, unlike in showEnableLocationDialog.
        val builder = LocationSettingsRequest.Builder()
        val client = LocationServices.getSettingsClient(activity)

        return Single.create<Boolean> { emitter ->
            client.checkLocationSettings(builder.build()).apply {
                addOnSuccessListener {
                    // True when either usability flag is set; for example, isLocationUsable false
                    // and isNetworkLocationUsable true gives true. Missing states count as off.
                    val locationIsOn = it.locationSettingsStates?.let { states ->
                        states.isLocationUsable || states.isNetworkLocationUsable
                    } ?: false

                    emitter.emitSuccess(locationIsOn)
                }
                addOnFailureListener {
                    // requestLocationPermission turns this error into LOCATION_OFF after reporting
                    // it.
                    emitter.onError(it)
                }
            }
        }
    }

    fun goToLocationSettings(activity: Activity) =
        activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))

    fun requestLocationPermission(activity: AppCompatActivity): Observable<PermissionState> {
        // requestEach emits one Permission per requested permission, so here a single result per
        // prompt.
        return RxPermissions(activity)
            .requestEach(Manifest.permission.ACCESS_FINE_LOCATION)
            .map { permission ->
                when {
                    permission.granted -> PermissionState.GRANTED.also {
                        AnalyticsHelper.logAllowPermissionTapped()
                    }
                    // Denied while a rationale may still be shown means the user can be asked
                    // again.
                    permission.shouldShowRequestPermissionRationale -> PermissionState.DENIED.also {
                        AnalyticsHelper.logDenyPermissionTapped()
                    }
                    else -> PermissionState.NEVER_ASK_AGAIN.also {
                        AnalyticsHelper.logDontAskAgainTapped()
                        PermissionUtils.setEverAskAgainSelected(activity, permission.name)
                    }
                }
            }
            .flatMapSingle { permissionState ->
                if (permissionState == PermissionState.GRANTED) {
                    // A grant alone is not enough; device location must also be on to yield
                    // GRANTED.
                    checkLocationIsOn(activity)
                        .map { locationIsOn ->
                            if (locationIsOn) PermissionState.GRANTED else PermissionState.LOCATION_OFF
                        }
                        .onErrorResumeNext {
                            BondLogger.reportError(it)
                            // The stream never errors for a failed settings check; the user is
                            // steered to turn location on instead.
                            Single.just(PermissionState.LOCATION_OFF)
                        }
                } else {
                    Single.just(permissionState)
                }
            }
    }

    /**
     * No permission check happens here; a missing permission surfaces as the caught
     * SecurityException.
     */
    @SuppressLint("MissingPermission")
    fun requestLastDeviceLocation(context: Context): Single<Location> {
        return Single.create { emitter ->
            val locationClient = LocationServices.getFusedLocationProviderClient(context)
            try {
                // A null cached location becomes an error, so subscribers never get an empty
                // success.
                locationClient.lastLocation
                    .addOnSuccessListener { location: Location? ->
                        if (location != null) {
                            emitter.emitSuccess(location)
                        } else {
                            emitter.emitError(Throwable("Last known location is null"))
                        }
                    }
                    .addOnFailureListener { exception ->
                        emitter.emitError(exception)
                    }
            } catch (securityException: SecurityException) {
                emitter.emitError(securityException)
            }
        }
    }

    @SuppressLint("MissingPermission")
    fun requestCurrentDeviceLocation(
        context: Context,
        desiredAccuracy: Float = 1000f
    ): Single<Location> {
        return Single.create { emitter ->
            val locationClient = LocationServices.getFusedLocationProviderClient(context)

            val locationCallback = object : LocationCallback() {
                // Fixes are skipped until one is more accurate than desiredAccuracy metres. With
                // the default 1000f, a 1200 m fix is ignored, while a 350 m fix is emitted and
                // stops updates.
                override fun onLocationResult(locationResult: LocationResult) {
                    val location = locationResult.lastLocation
                    location?.let {
                        if (it.accuracy < desiredAccuracy) {
                            emitter.emitSuccess(it)
                            locationClient.removeLocationUpdates(this)
                        }
                    }
                }
            }

            // Interval 0 asks for updates as often as available, and maxWaitTime lets them be
            // batched for up to 5000 ms.
            val locationRequest = LocationRequest().apply {
                priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
                interval = 0
                maxWaitTime = 5000
            }

            try {
                locationClient.requestLocationUpdates(
                    locationRequest,
                    locationCallback,
                    Looper.getMainLooper()
                )
            } catch (e: Exception) {
                emitter.emitError(e)
            }

            // Disposing removes the callback, which is the only other way updates stop if no fix
            // ever qualifies.
            emitter.setDisposable(Disposables.fromAction {
                locationClient.removeLocationUpdates(locationCallback)
            })
        }
    }

    /**
     * onSuccess runs only when settings already satisfy a high-accuracy request. A resolvable
     * failure opens the system dialog and calls neither callback, while any other failure calls
     * onFailure.
     */
    fun showEnableLocationDialog(
        activity: Activity,
        onSuccess: (() -> Unit)? = null,
        onFailure: () -> Unit
    ) {
        // Asks about high accuracy at a 10000 ms interval. setAlwaysShow(true) requests that the
        // resolution dialog be shown.
        val locationRequest =
            LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 10000)
                .build()

        val builder = LocationSettingsRequest.Builder()
            .addLocationRequest(locationRequest)
            .setAlwaysShow(true)

        val client = LocationServices.getSettingsClient(activity)
        val task = client.checkLocationSettings(builder.build())

        task.addOnSuccessListener {
            onSuccess?.invoke()
        }.addOnFailureListener { exception ->
            if (exception is ResolvableApiException) {
                exception.startResolutionForResult(activity, ENABLE_LOCATION_CODE)
            } else {
                onFailure()
            }
        }
    }

    // Emits only while the emitter is active; otherwise logs a warning tagged with the call site.
    private inline fun <T : Any> SingleEmitter<T>.emitSuccess(value: T) {
        // Being inline, this frame at index 0 is the method the helper was inlined into, which
        // gives the warning's tag.
        val element = Throwable().stackTrace[0]
        val callSite = "${element.fileName}:${element.lineNumber}"
        // Task listeners can fire after the subscriber has disposed, and this guard skips emitting
        // in that case.
        if (!isDisposed) {
            onSuccess(value)
        } else {
            BondLogger.logWarning("SingleEmitter is disposed, not emitting value: $value", callSite)
        }
    }

    // Signals the error only while the emitter is active; otherwise logs a warning tagged with the call site.
    private inline fun SingleEmitter<*>.emitError(error: Throwable) {
        val element = Throwable().stackTrace[0]
        val callSite = "${element.fileName}:${element.lineNumber}"
        // In RxJava 2, onError after disposal is passed to RxJavaPlugins as undeliverable, so the
        // guard logs instead.
        if (!isDisposed) {
            onError(error)
        } else {
            BondLogger.logWarning("SingleEmitter is disposed, not emitting error: $error", callSite)
        }
    }
}
