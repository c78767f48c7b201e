package io.brivenia.bondapp.shared.extensions

import io.brivenia.bondapp.R

import brivenia.io.bondcommons.dataclasses.WeatherSensorState

/**
 * The warning message resource id of the status flag of this state, or [WeatherSensorStatus.headerRes] or null.
 */
val WeatherSensorState.statusMessageRes: Int?
    get() = statusFlag.warningRes ?: status.headerRes

/**
 * Return the according text res id based on [statusFlag].
 */
val WeatherSensorState.statusRes: Int
    get() = statusFlag.warningRes?.run { R.string.warning } ?: R.string.online
