/*
 * Holds the state of a color picker cell and publishes it through three RxJava subjects.
 * refreshState reads a light on/off flag and an hsv map from a device state map. It emits the
 * light flag on every call, but the color and shade alpha only when the color changes. The
 * subjects start empty, so subscribers see nothing until the first refresh; the factory can run
 * that refresh when it creates the cell.
 */
package io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.enums.RemoteControlCellType
import io.brivenia.bondapp.shared.pokos.HSV
import io.reactivex.subjects.BehaviorSubject
import brivenia.io.bondcommons.extensions.getAsInt

class RemoteColorPicker(val action: String) : RemoteControlCell() {
    override val indentifier get() = action

    override val cellType = RemoteControlCellType.COLOR_PICKER
    override var category: String? = null
    override var activatedColorResource = R.color.transparent

    var value: HSV? = null

    val shadeAlphaSubject = BehaviorSubject.create<Float>()
    val hsvValueSubject = BehaviorSubject.create<HSV>()
    val lightOnSubject = BehaviorSubject.create<Boolean>()

    override fun refreshState(newState: HashMap<String, Any>) {
        // Only a value that getAsInt turns into 1 means on; a missing key, 0 or any other number
        // means off.
        val lightOn = (newState["light"]?.getAsInt() ?: 0) == 1
        lightOnSubject.onNext(lightOn)
        val hsvMap = (newState["hsv"] as? Map<String, Any?>)
        val h = hsvMap?.get("h")?.getAsInt()
        val s = hsvMap?.get("s")?.getAsInt()
        val v = hsvMap?.get("v")?.getAsInt()
        // All three components are needed; a partial or absent hsv map, or one that is not a map,
        // leaves the stored color and both subjects unchanged.
        if (h != null && s != null && v != null) {
            val hsv = HSV(h, s, v)
            if (hsv != value) {
                value = hsv
                // Alpha falls as brightness rises: v 0 gives 0.5, v 50 gives 0.25 and v 100 gives
                // 0.
                shadeAlphaSubject.onNext(0.5f - value!!.v / 200f)
                hsvValueSubject.onNext(value!!)
            }
        }
    }
    /**
     * Compares only identity fields, so two pickers holding different current colors are still
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RemoteColorPicker) return false

        if (cellType != other.cellType) return false
        if (category != other.category) return false
        if (action != other.action) return false
        return activatedColorResource == other.activatedColorResource
    }

    override fun hashCode(): Int {
        var result = cellType.hashCode()
        result = 31 * result + (category?.hashCode() ?: 0)
        result = 31 * result + action.hashCode()
        result = 31 * result + activatedColorResource
        return result
    }

    override fun toString(): String {
        return "HSV: h: ${value?.h}, s: ${value?.s}, v: ${value?.v}"
    }

    companion object {
        fun fromAction(action: String, state: HashMap<String, Any>? = null): RemoteColorPicker {
            val control = RemoteColorPicker(action)
            state?.let {
                control.refreshState(it)
            }
            return control
        }
    }
}
