/*
 * Describes, as a parcelable sealed hierarchy, the value an action takes: a bounded stepped number
 * with optional unit and prefix, a time step, forward and reverse codes, or an HSV color.
 */
package io.brivenia.bondapp.shared.helpers

import android.os.Parcelable
import io.brivenia.bondapp.shared.pokos.HSV
import kotlinx.parcelize.Parcelize

sealed class ActionArgument : Parcelable {

    @Parcelize
    class Default(val min: Int, val max: Int, val step: Int, val unit: String?, val prefix: String? = null) : ActionArgument()

    @Parcelize
    class Time(val step: Int, val unit: String) : ActionArgument()

    @Parcelize
    class Direction(val forward: Int, val reverse: Int) : ActionArgument()

    @Parcelize
    class Color(val hsv: HSV) : ActionArgument()
}
