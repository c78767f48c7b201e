/*
 * Holds calibration time bounds in milliseconds, from 2 seconds to 180 seconds.
 */
package io.brivenia.bondapp.modules.remote.shadeslider.test

object ShadeSliderManualCalibrationValues {

    const val MIN_VALUE_MILLI = 2000L
    const val MAX_VALUE_MILLI = 180000L // 3 minutes

}
