/*
 * Turns schedule marks and their signed second offsets into time choices for the user interface,
 * and renders each choice as localized text. `from` picks an option from a `ScheduleTime.Mark` and
 * the sign of its offset. The flag properties tell the interface whether an offset may be entered
 * and in which direction. `getLocalizedDescription` joins the offset text from
 * `getLocalizedTimeString` to the lowercased title. For `AT_A_SPECIFIC_TIME` the offset is read as
 * seconds after midnight and shown as a clock time; for every other option it is shown as a
 * duration.
 */
package io.brivenia.bondapp.shared.enums

import android.content.Context
import android.text.format.DateUtils
import io.brivenia.bondapp.R
import brivenia.io.bondcommons.dataclasses.ScheduleTime
import java.util.Formatter
import java.util.Locale
import kotlin.math.absoluteValue

/**
 * These are all the options for time conditions for use in the user interface
 * (in contrast to [ScheduleTime.Mark]).
 */
enum class TimeOption {
    /**
     * The declaration order differs from the order shown in lists; `valuesInListOrder` holds the
     * list order.
     */
    BEFORE_DAWN,
    AT_DAWN,
    AFTER_DAWN,
    BEFORE_DUSK,
    AT_DUSK,
    AFTER_DUSK,
    BEFORE_SUNSET,
    AT_SUNSET,
    AFTER_SUNSET,
    BEFORE_SUNRISE,
    AT_SUNRISE,
    AFTER_SUNRISE,
    AT_A_SPECIFIC_TIME;

    /** Resource id for title in list. */
    val titleResource: Int
        get() {
            // The when has no else branch, so a new constant will not compile until it is given a
            // title here.
            return when (this) {
                AT_A_SPECIFIC_TIME -> {
                    R.string.at_a_specific_time
                }

                BEFORE_DAWN -> {
                    R.string.before_dawn
                }

                AT_DAWN -> {
                    R.string.at_dawn
                }

                AFTER_DAWN -> {
                    R.string.after_dawn
                }

                BEFORE_SUNRISE -> {
                    R.string.before_sunrise
                }

                AT_SUNRISE -> {
                    R.string.at_sunrise
                }

                AFTER_SUNRISE -> {
                    R.string.after_sunrise
                }

                BEFORE_SUNSET -> {
                    R.string.before_sunset
                }

                AT_SUNSET -> {
                    R.string.at_sunset
                }

                AFTER_SUNSET -> {
                    R.string.after_sunset
                }

                BEFORE_DUSK -> {
                    R.string.before_dusk
                }

                AT_DUSK -> {
                    R.string.at_dusk
                }

                AFTER_DUSK -> {
                    R.string.after_dusk
                }
            }
        }

    /** Whether it makes sense to apply an offset for this time option. */
    val allowOffset: Boolean
        get() {
            // The four options that sit exactly on a mark fall to else and take no offset;
            // `AT_A_SPECIFIC_TIME` needs one because its offset is the time of day.
            return when (this) {
                AT_A_SPECIFIC_TIME,
                BEFORE_DAWN,
                AFTER_DAWN,
                BEFORE_SUNRISE,
                AFTER_SUNRISE,
                BEFORE_SUNSET,
                AFTER_SUNSET,
                BEFORE_DUSK,
                AFTER_DUSK -> {
                    true
                }

                else -> {
                    false
                }
            }
        }

    /** Whether it makes sense for this time option to have a positive offset. */
    val positiveOffset: Boolean
        get() {
            // `AT_A_SPECIFIC_TIME` counts as positive because its offset is measured forward from
            // midnight.
            return when (this) {
                AT_A_SPECIFIC_TIME,
                AFTER_DAWN,
                AFTER_SUNRISE,
                AFTER_SUNSET,
                AFTER_DUSK -> {
                    true
                }

                else -> {
                    false
                }
            }
        }

    /** Whether it makes sense for this time option to have a negative offset. */
    val negativeOffset: Boolean
        get() {
            // Only the four BEFORE_ options are negative, so no option has both this flag and
            // `positiveOffset` set.
            return when (this) {
                BEFORE_DAWN,
                BEFORE_SUNRISE,
                BEFORE_SUNSET,
                BEFORE_DUSK -> {
                    true
                }

                else -> {
                    false
                }
            }
        }

    /**
     * `valuesInListOrder` holds each of the 13 constants once: the specific time first, then dawn,
     * sunrise, sunset and dusk, each in before, at, after order.
     */
    companion object {
        /** All options for time conditions in list order. */
        val valuesInListOrder =
            listOf(
                AT_A_SPECIFIC_TIME,
                BEFORE_DAWN,
                AT_DAWN,
                AFTER_DAWN,
                BEFORE_SUNRISE,
                AT_SUNRISE,
                AFTER_SUNRISE,
                BEFORE_SUNSET,
                AT_SUNSET,
                AFTER_SUNSET,
                BEFORE_DUSK,
                AT_DUSK,
                AFTER_DUSK,
            )

        /** Returns an optional [TimeOption] based on the mark and its offset. */
        fun from(mark: ScheduleTime.Mark?, secondsFromMark: Long?): TimeOption? =
            when (mark) {
                // For MIDNIGHT the offset is the chosen time of day, so it does not affect the
                // option. A null mark, or any mark not listed, gives null.
                ScheduleTime.Mark.MIDNIGHT -> AT_A_SPECIFIC_TIME
                ScheduleTime.Mark.DAWN -> offsetOption(secondsFromMark, AT_DAWN, BEFORE_DAWN, AFTER_DAWN)
                ScheduleTime.Mark.DUSK -> offsetOption(secondsFromMark, AT_DUSK, BEFORE_DUSK, AFTER_DUSK)
                ScheduleTime.Mark.SUNRISE -> offsetOption(secondsFromMark, AT_SUNRISE, BEFORE_SUNRISE, AFTER_SUNRISE)
                ScheduleTime.Mark.SUNSET -> offsetOption(secondsFromMark, AT_SUNSET, BEFORE_SUNSET, AFTER_SUNSET)
                else -> null
            }

        /**
         * Only the sign of the offset is used: null or 0 gives at, -900 gives before and 1800
         * gives after. The size is dropped, so callers must keep secondsFromMark to rebuild the
         * text.
         */
        private fun offsetOption(
            secondsFromMark: Long?,
            at: TimeOption,
            before: TimeOption,
            after: TimeOption,
        ) = if (secondsFromMark == null || secondsFromMark == 0L) {
            at
        } else if (secondsFromMark < 0L) {
            before
        } else {
            after
        }
    }

    /** A localized text description for [TimeOption] without date formatting. */
    fun getLocalizedDescription(context: Context, secondsFromMark: Long?): String? {
        return when (this) {
            AT_A_SPECIFIC_TIME -> getLocalizedTimeString(context, secondsFromMark)

            // Options that sit exactly on a mark ignore any offset and show only their title.
            AT_DAWN, AT_SUNRISE, AT_SUNSET, AT_DUSK -> context.getString(titleResource)

            BEFORE_DAWN,
            AFTER_DAWN,
            BEFORE_SUNRISE,
            AFTER_SUNRISE,
            BEFORE_SUNSET,
            AFTER_SUNSET,
            BEFORE_DUSK,
            AFTER_DUSK,
            -> {
                "${getLocalizedTimeString(context, secondsFromMark)} " +
                    context.getString(titleResource).lowercase(Locale.getDefault())
            }
        }
    }

    /** A localized time in text description or null if [secondsFromMark] is not set. */
    fun getLocalizedTimeString(context: Context, secondsFromMark: Long?): String? {
        // A null offset short-circuits to null before any formatting.
        return (secondsFromMark?.let { offsetInSeconds ->
            val absOffsetInSeconds = offsetInSeconds.absoluteValue
            // The sign is dropped because the option's title already says before or after. For
            // example, -5430 becomes 5430, which gives 1 hour and 30 minutes (5430 % 3600 = 1830,
            // and 1830 / 60 = 30); the remaining 30 seconds are dropped.
            val offsetInHours = (absOffsetInSeconds / 3600).toInt()
            val offsetInMinutes = (absOffsetInSeconds % 3600 / 60).toInt()

            when {
                // This branch is tested first, so the `this != AT_A_SPECIFIC_TIME` checks below
                // are reached only for offset-based options.
                this == AT_A_SPECIFIC_TIME -> {
                    getDayTimeLocalizedString(context, offsetInHours, offsetInMinutes)
                }
                // Display both units if hours > 0 and minutes > 0.
                this != AT_A_SPECIFIC_TIME && offsetInHours != 0 && offsetInMinutes != 0 -> {
                    context.getString(R.string.x_h_x_min, offsetInHours, offsetInMinutes)
                }

                // Only display the hours unit if hours > 0 and minutes == 0
                this != AT_A_SPECIFIC_TIME && offsetInHours != 0 && offsetInMinutes == 0 -> {
                    // The first count picks the plural form and the second fills the placeholder.
                    context.resources.getQuantityString(
                        R.plurals.x_hour,
                        offsetInHours,
                        offsetInHours,
                    )
                }

                // Only display the minutes unit if hours == 0 and minutes > 0
                this != AT_A_SPECIFIC_TIME && offsetInHours == 0 && offsetInMinutes != 0 -> {
                    context.resources.getQuantityString(
                        R.plurals.x_minute,
                        offsetInMinutes,
                        offsetInMinutes,
                    )
                }

                else -> {
                    // Offset below one minute has no description.
                    null
                }
            }
        })
    }

    /**
     * Builds a UTC instant on the epoch day and formats only its time, so the clock reading does
     * not shift with the device's zone. For example, 7 h 30 min is 450 minutes, or 27,000,000 ms,
     * which shows as 7:30. A new Formatter is used on each call, so no earlier output is carried
     * into the result.
     */
    private fun getDayTimeLocalizedString(context: Context, hours: Int, minutes: Int): String {
        val millis = ((hours * 60 + minutes) * 60000).toLong()
        return DateUtils.formatDateRange(
            context, Formatter(StringBuilder(50)), millis, millis,
            DateUtils.FORMAT_SHOW_TIME, "UTC"
        ).toString()
    }
}
