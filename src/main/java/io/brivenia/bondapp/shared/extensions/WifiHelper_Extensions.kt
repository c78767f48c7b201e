/*
 * Finds the Bond configuration Wi-Fi network of one bridge, waits for the device to join it and
 * reports progress as WifiConnectionState values. Scans repeat until an SSID parses to the wanted
 * ID. A 60-second timeout and a connection monitor then start, and all of them push into one
 * BehaviorSubject that begins at Scanning. They share a CompositeDisposable that is cleared when
 * the caller disposes the returned stream.
 */
package io.brivenia.bondapp.shared.extensions

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import io.brivenia.bondapp.shared.enums.PermissionState
import io.brivenia.bondapp.shared.helpers.PermissionsHelper
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.TimeUnit
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondwifi.WifiHelper
import brivenia.io.bondwifi.WifiManagerHelper

private const val SCAN_PERIOD_SECONDS = 30L

fun WifiHelper.getCurrentConfigNetworkBondID(context: Context): String? {
    // The ID is parsed from the current SSID, and only while isConfigNetwork reports a config
    // network.
    return if (isConfigNetwork(context)) {
        parseBondID(getCurrentSSID())
    } else {
        null
    }
}

/**
 * Does not use the WifiHelper receiver; it only asks PermissionsHelper for the state of
 * WIFI_PERMISSIONS.
 */
fun WifiHelper.checkPermissions(activity: AppCompatActivity): Single<PermissionState> =
    PermissionsHelper(activity)
        .checkPermissionState(PermissionsHelper.WIFI_PERMISSIONS)

fun WifiHelper.findAndConnectToBondConfigNetwork(
    context: Context,
    bondID: String
): Observable<WifiConnectionState> {
    // Stores the application context on the helper, which searchWifi and waitForWifi below read
    // back.
    applicationContext = context.applicationContext

    val disposables = CompositeDisposable()

    val connectionSubject = BehaviorSubject
        .createDefault<WifiConnectionState>(WifiConnectionState.Scanning)

    // The first scan starts at once, then repeats every 30 s until the network is found or disposed.
    val disposable = Observable.interval(0, SCAN_PERIOD_SECONDS, TimeUnit.SECONDS, Schedulers.io())
        .flatMap {
            searchWifi(
                applicationContext,
                "^B[oO][nN][dD] Config \\w+".toRegex(),
                true
            )
        }
        .filter {
            // Only the network whose parsed ID equals bondID passes, so other bridges' config
            // networks are ignored on every scan.
            parseBondID(it.SSID) == bondID
        }
        .take(1)
        .map {
            // We found a config network with the serial number of the bridge that we want
            connectionSubject.onNext(WifiConnectionState.Connecting(it.SSID))
        }
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnDispose {
            // Disposal becomes Cancelled only while still Scanning; once Connecting was emitted,
            // the state is left unchanged.
            if (connectionSubject.value == WifiConnectionState.Scanning) {
                // User canceled before we found the config network
                connectionSubject.onNext(WifiConnectionState.Cancelled)
            }
        }.subscribe({
            // Start the connection timeout and wait for the config network to connect
            startConnectionTimeout(connectionSubject)
                ?.let {
                    // The monitor starts only when the timeout subscribed, so a null from
                    // startConnectionTimeout leaves its Error as the last state.
                    disposables.add(it)
                    disposables.add(waitForWifi(applicationContext, connectionSubject))
                }
        }, {
            BondLogger.logError(it)
            connectionSubject.onNext(WifiConnectionState.Error(it))
        })

    disposables.add(disposable)

    return connectionSubject.doOnDispose {
        disposables.clear()
    }
}

private fun waitForWifi(
    context: Context,
    connectionSubject: BehaviorSubject<WifiConnectionState>
): Disposable =
    WifiManagerHelper.monitorConnectionStatus()
        .filter {
            // matches needs the whole SSID to fit, so "Bond Config ABC1" passes but "Bond Config
            // AB 1" fails on the space; the requested bridge ID is not checked here.
            BondLogger.logDebug("Got wifi ${it.ssid}. Checking if passes the filter...")
            "^B[oO][nN][dD] Config \\w+"
                .toRegex()
                .matches(it.ssid)
        }
        .filter {
            // A null isValidated is accepted as well as true; only false is rejected.
            it.isConnected && it.isValidated != false
        }
        .subscribeOn(Schedulers.io())
        .firstElement()
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({
            BondLogger.logDebug("Got wifi ${it.ssid} with status $it.")
            // firstElement ends the monitor after the first matching network, so Connected is
            // emitted at most once.
            connectionSubject.onNext(WifiConnectionState.Connected(it.ssid))
        }, {
            connectionSubject.onNext(WifiConnectionState.Error(it))
        })

private fun startConnectionTimeout(
    connectionSubject: BehaviorSubject<WifiConnectionState>
): Disposable? {
    return try {
        Completable
            .timer(60, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Action {
                // Any state other than Connected after 60 s, including Connecting and Error,
                // becomes ConnectionTimeout.
                if (connectionSubject.value !is WifiConnectionState.Connected) {
                    connectionSubject.onNext(
                        WifiConnectionState.ConnectionTimeout
                    )
                }
            },
                {
                    connectionSubject.onNext(WifiConnectionState.Error(it))
                })
    } catch (ignore: WifiHelper.WifiDisabledException) {
        // The exception is reported as Error, and null tells the caller to skip the monitor.
        connectionSubject.onNext(WifiConnectionState.Error(ignore))
        null
    }
}
