/*
 * Holds one device action with an optional argument descriptor and raw argument value, so it can
 * be passed between Android components as a Parcelable. A subtitle is built only when an argument
 * is set. Equality and hashing both read the argument through its string form.
 */
package io.brivenia.bondapp.shared.pokos

import android.content.Context
import android.os.Parcelable
import androidx.compose.runtime.Immutable

import io.brivenia.bondapp.shared.helpers.ActionArgument
import io.brivenia.bondapp.shared.helpers.ActionsHelper

import kotlinx.parcelize.Parcelize
import kotlinx.parcelize.RawValue

import brivenia.io.bondcommons.dataclasses.DeviceActionType

@Parcelize
@Immutable
data class BondAction(
    val action: DeviceActionType,
    val actionArgument: ActionArgument? = null,
    var argument: @RawValue Any? = null,
) : Parcelable {
    /**
     * Returns null when there is no argument; otherwise ActionsHelper formats the action with it.
     */
    fun buildSubtitle(context: Context) =
        argument?.let { ActionsHelper.getActionWithArgument(context, action, it) }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires the exact same class, not just a subtype.
        if (other?.javaClass != javaClass) return false

        other as BondAction
        if (action != other.action) return false
        if (actionArgument != other.actionArgument) return false
        // Arguments are compared by their string form
        if (argument.toString() != other.argument.toString()) return false

        return true
    }

    override fun hashCode(): Int {
        var result = action.hashCode()
        result = 31 * result + (actionArgument?.hashCode() ?: 0)
        // Hashes the same string form that equals compares, so equal actions get equal hashes; a
        // null argument hashes as the text null.
        result = 31 * result + argument.toString().hashCode()
        return result
    }
}
