/*
 * Holds a colour as a whole-number hue in degrees, with saturation and value on a 0–100 scale. It
 * converts to and from Android's packed ARGB ints through the platform's Color HSV functions.
 * Instances can also be built from a Parcel, a Gson JsonObject or an untyped map. Parcel writing
 * and reading both use the order h, s, v.
 */
package io.brivenia.bondapp.shared.pokos

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.JsonObject
import brivenia.io.bondcommons.extensions.asIntOrNull

data class HSV(
    var h: Int,
    var s: Int,
    var v: Int
): Parcelable{

    fun toRGB(): Int {
        // Value is ignored and brightness is forced to 1.0, while s is scaled to 0..1; for example
        // h=120, s=50, v=10 gives a half-saturated green at full brightness.
        return Color.HSVToColor(floatArrayOf(h.toFloat(), s.toFloat()/100, 1.0f))
    }

    fun toColor(): Int {
        return Color.HSVToColor(floatArrayOf(h.toFloat(), s.toFloat()/100, v.toFloat()/100))
    }

    override fun toString(): String {
        return hashMapOf("h" to h, "s" to s, "v" to v).toString()
    }

    override fun describeContents(): Int {
        return 0
    }


    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The order h, s, v written here must match the three reads in createFromParcel.
        dest.writeInt(h)
        dest.writeInt(s)
        dest.writeInt(v)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<HSV> = object : Parcelable.Creator<HSV> {
            override fun createFromParcel(parcel: Parcel): HSV {
                return HSV(
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt()
                )
            }

            override fun newArray(size: Int): Array<HSV?> {
                return arrayOfNulls(size)
            }
        }

        fun fromRGB(rgb: Int): HSV {
            val values = FloatArray(3)
            Color.colorToHSV(rgb, values)

            // Hue stays in degrees while saturation and value are multiplied by 100 and truncated
            // rather than rounded, so a saturation of 0.505 becomes 50.
            return HSV(values[0].toInt(), (values[1]*100).toInt(), (values[2]*100).toInt())
        }

        fun fromJson(json: JsonObject):HSV? {
            val h = json["h"]?.asIntOrNull()
            val s = json["s"]?.asIntOrNull()
            val v = json["v"]?.asIntOrNull()
            // A missing key or a value that asIntOrNull cannot read makes the whole result null,
            // with no partial defaults.
            if (h != null && s != null && v != null) {
                return HSV(h, s, v)
            }

            return null
        }
        fun fromArgument(argument: Any?): HSV? {
            when (argument) {
                is HSV -> {
                    return argument
                }
                is JsonObject -> {
                    return HSV.fromJson(argument)
                }
                is Map<*, *> -> {
                    // Non-Number values become null and reject the map, while fractional Numbers
                    // are truncated by toInt, so 12.7 becomes 12.
                    val h = argument.get("h") as? Number
                    val s = argument.get("s") as? Number
                    val v = argument.get("v") as? Number
                    if (h != null && s != null && v != null) {
                        return HSV(h.toInt(), s.toInt(), v.toInt())
                    }
                }
            }
            return null
        }
    }
}
