/*
 * Maps a weather sensor's connectivity and last reading to Android string resources and display
 * text. onlineStatus ranks a warning flag above an unknown status before it falls back to the
 * sidekick shadow, and statusMessageRes branches on that result.
 */
package io.brivenia.bondapp.shared.extensions

import android.content.Context
import androidx.annotation.StringRes
import io.brivenia.bondapp.R
import brivenia.io.bondcommons.dataclasses.WeatherSensor
import brivenia.io.bondcommons.dataclasses.WeatherSensorStatus
import brivenia.io.bondcommons.enums.OnlineStatus
import java.util.Date

@StringRes
fun WeatherSensor?.getStatusTitleRes(isSyncing: Boolean): Int? {
    // The syncing check runs first, so a null sensor still gets the syncing title.
    return when {
        isSyncing -> R.string.syncing
        this != null -> statusRes
        else -> null
    }
}

@get:StringRes
val WeatherSensor.statusRes: Int?
    get() {
        return if (isOnline) {
            // An online sensor with no state yields null rather than a fallback title.
            state?.statusRes ?: return null
        } else {
            R.string.offline
        }
    }

@get:StringRes
val WeatherSensor.statusMessageRes: Int?
    get() {
        return when (onlineStatus) {
            OnlineStatus.OFFLINE -> R.string.weather_sensor_bridge_unreachable
            OnlineStatus.UNDEFINED -> R.string.weather_sensor_unreachable
            else -> state?.statusMessageRes
        }
    }

fun WeatherSensor.getLastMeasurement(context: Context): String? =
    when {
        // Zero marks a sensor that never measured; other values are Unix seconds, so 60 becomes
        // 60000 ms before formatting.
        state?.dateUnixTime == 0L -> context.getString(R.string.not_measured)
        state != null -> Date(state!!.dateUnixTime * 1000).timeAgo(context)
        else -> null
    }

val WeatherSensor.onlineStatus: OnlineStatus
    get() {
        return when {
            state?.statusFlag?.warningRes != null -> OnlineStatus.PARTIALLY_ONLINE
            this.status == WeatherSensorStatus.UNKNOWN -> OnlineStatus.UNDEFINED
            else -> sidekickShadow.onlineStatus
        }
    }
