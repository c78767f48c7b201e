package io.brivenia.bondapp.shared.extensions

import brivenia.io.bondcommons.dataclasses.BondSnapshot
import java.text.DateFormat
import java.util.Date

/**
 * The snapshot's time as date and time in the device's locale and time zone.
 */
val BondSnapshot.readableDate: String
	get() = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(timestamp))
