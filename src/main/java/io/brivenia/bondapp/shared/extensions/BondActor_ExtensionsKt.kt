/*
 * Derives display and behaviour data for a BondActor: labels, section titles, icons, string
 * resources, action lists and sort order. The name getter switches on the concrete actor subclass,
 * and nameBoldIfNeeded and nameOrId are built on top of it. getIconImage and the Type extensions
 * switch on the Type enum instead, so a plain BondActor still gets a type-based result from them.
 * actions and properties read from a device or group shadow and throw for other actors.
 * supportedActions crosses the action names with the remote-config action list.
 */
package io.brivenia.bondapp.shared.extensions

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import androidx.annotation.StringRes
import io.brivenia.bondapp.R
import io.brivenia.bondapp.shared.helpers.AppContextProvider
import io.brivenia.bondapp.shared.pokos.ImageSource
import io.brivenia.bondapp.shared.views.StackedDrawables
import io.brivenia.bondcommons.helpers.remoteconfig.RemoteConfigsHelper
import io.brivenia.bondcommons.pokos.SupportedAction
import brivenia.io.bondcommons.dataclasses.BondActor
import brivenia.io.bondcommons.dataclasses.ChannelBondActor
import brivenia.io.bondcommons.dataclasses.DeviceActionType
import brivenia.io.bondcommons.dataclasses.DeviceBondActor
import brivenia.io.bondcommons.dataclasses.DeviceProperties
import brivenia.io.bondcommons.dataclasses.GroupBondActor
import brivenia.io.bondcommons.dataclasses.SceneBondActor
import brivenia.io.bondcommons.enums.DeviceType

val BondActor.name: String?
    get() = when (this) {
        is DeviceBondActor -> this.deviceShadow.name ?: this.deviceShadow.id
        is GroupBondActor -> this.groupShadow.name ?: this.groupShadow.id
        is SceneBondActor -> this.sceneShadow.name ?: this.sceneShadow.id
        is ChannelBondActor -> {
            // Pads a one-digit channel ID to two characters, so channel "5" named "Fan" becomes
            // "05 Fan". Longer IDs such as "12" are left as they are.
            val channelID = this.channelInfo.channelID.padStart(2, '0')
            val channelName = if (this.channelInfo.channelID == "0") {
                // An unnamed channel "0" is labelled with the generic "all" string
                if (this.channelInfo.name.isNullOrEmpty()) {
                    AppContextProvider.getString(R.string.all)
                } else {
                    this.channelInfo.name
                }
            } else {
                this.channelInfo.name
            }

            "$channelID $channelName"
        }

        else -> if (this.type === BondActor.Type.CHANNEL && this.actorID.id == "-1") {
            // A plain actor of type CHANNEL whose ID is "-1" gets the "current channel" label.
            // Every other unmatched actor has no name.
            AppContextProvider.getString(R.string.current_channel)
        } else {
            null
        }
    }

val BondActor.nameBoldIfNeeded: CharSequence?
    get() {
        if (this is ChannelBondActor) {
            val subject = SpannableString(this.name)
            // Bolds the first two characters, which for a channel is the zero-padded number from
            // name, such as "05" in "05 Fan". Strings shorter than two characters get no styling.
            if (subject.length >= 2) {
                subject.setSpan(StyleSpan(Typeface.BOLD), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            return subject
        } else {
            return this.name
        }
    }

val BondActor.nameOrId: String
    get() {
        // Falls back to the raw actor ID, so plain actors that name leaves null still get a label.
        return this.name ?: this.actorID.id
    }

/**
 * Devices are sectioned by their own location, which may be null. Groups, scenes and channels each
 * share one fixed title, and any other actor falls under "not set".
 */
fun BondActor.getSectionName(context: Context): String? {
    return when (this) {
        is DeviceBondActor -> {
            this.deviceShadow.location
        }

        is GroupBondActor -> {
            context.getString(R.string.groups)
        }

        is SceneBondActor -> {
            context.getString(R.string.scenes)
        }

        is ChannelBondActor -> {
            context.getString(R.string.channels)
        }

        else -> {
            context.getString(R.string.not_set)
        }
    }
}

/**
 * The icon is chosen by Type, not by subclass. A plain DEVICE actor therefore gets the generic
 * device icon, and a plain GROUP actor gets a stack of two generic icons. The optional dp sizes
 * are passed through unchanged.
 */
fun BondActor.getIconImage(
    context: Context,
    widthInDp: Int? = null,
    heightInDp: Int? = null
): ImageSource {
    return when (this.type) {
        BondActor.Type.DEVICE -> {
            ImageSource.DrawableResource(
                res = ((this as? DeviceBondActor)?.deviceShadow?.type ?: DeviceType.GENERIC)
                    .iconImageResource,
                widthInDp,
                heightInDp
            )
        }

        BondActor.Type.GROUP -> {
            // A group icon is built at runtime by stacking the icons of its device types, which is
            // why a context is needed.
            ImageSource.Drawable(
                drawable = ((this as? GroupBondActor)?.groupShadow?.types ?: listOf(
                    DeviceType.GENERIC,
                    DeviceType.GENERIC
                )).let {
                    StackedDrawables.fromDeviceTypes(it, context)
                },
                widthInDp,
                heightInDp
            )
        }

        BondActor.Type.SCENE -> {
            ImageSource.DrawableResource(
                res = R.drawable.ic_scene,
                widthInDp,
                heightInDp
            )
        }

        BondActor.Type.CHANNEL -> {
            ImageSource.DrawableResource(
                res = R.drawable.ic_mate,
                widthInDp,
                heightInDp
            )
        }
    }
}

val BondActor.Type.titleResource: Int
    @StringRes
    get() = when (this) {
        BondActor.Type.DEVICE -> R.string.device
        BondActor.Type.GROUP -> R.string.group
        BondActor.Type.SCENE -> R.string.scene
        BondActor.Type.CHANNEL -> R.string.channel
    }

val BondActor.Type.pluralResource: Int
    @StringRes
    get() = when (this) {
        BondActor.Type.DEVICE -> R.string.devices
        BondActor.Type.GROUP -> R.string.groups
        BondActor.Type.SCENE -> R.string.scenes
        BondActor.Type.CHANNEL -> R.string.channels
    }

val BondActor.actions: List<String>?
    get() = if (this.isDevice()) {
        (this as? DeviceBondActor)?.deviceShadow?.actions
    } else if (this.isGroup()) {
        (this as? GroupBondActor)?.groupShadow?.actions
    } else {
        // Any actor that both isDevice and isGroup reject throws here instead of returning null.
        // Null comes only from a matching actor that is not the expected subclass or has no
        // actions.
        throw Throwable("Actor is not a device or a group")
    }

val BondActor.supportedActions: List<SupportedAction>?
    get() {
        // Remote-config actions whose isHidden is true are dropped. A null isHidden counts as
        // visible.
        val visibleActions = RemoteConfigsHelper.getSupportedActions()
            .filter { action ->
                action.isHidden != true
            }
        // Each action name is parsed with DeviceActionType.fromString and matched to the first
        // visible config entry. Names with no visible match are dropped, so the result can be
        // shorter than actions. The result is null when actions is null.
        return this.actions?.mapNotNull { actionName ->
            visibleActions.firstOrNull { it.action == DeviceActionType.fromString(actionName) }
        }
    }

val BondActor.properties: DeviceProperties?
    get() = if (this.isDevice()) {
        (this as? DeviceBondActor)?.deviceShadow?.properties
    } else if (this.isGroup()) {
        (this as? GroupBondActor)?.groupShadow?.properties
    } else {
        // Same rule as actions: an actor that is neither a device nor a group throws.
        throw Throwable("Actor is not a device or a group")
    }

/**
 * Sort rank for actor types: scenes come first, then groups, then channels, with devices last.
 */
val BondActor.Type.order: Int
    get() = when (this) {
        BondActor.Type.SCENE -> 0
        BondActor.Type.GROUP -> 1
        BondActor.Type.CHANNEL -> 2
        BondActor.Type.DEVICE -> 3
    }

val BondActor.Type.scheduleSectionTitleRes: Int
    @StringRes
    get() = when (this) {
        BondActor.Type.DEVICE -> R.string.devices
        BondActor.Type.GROUP -> R.string.groups
        BondActor.Type.SCENE -> R.string.scenes
        // Unlike pluralResource, schedule lists title the channel section with the accessories
        // string.
        BondActor.Type.CHANNEL -> R.string.accessories
    }
