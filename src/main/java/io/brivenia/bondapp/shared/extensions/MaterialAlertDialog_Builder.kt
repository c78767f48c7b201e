/*
 * Builds app-specific dialogs on MaterialAlertDialogBuilder: a PIN entry dialog and a confirmation
 * for removing an actor from a scene. The removal dialog logs analytics for each button before any
 * callback runs. It returns an already created AlertDialog, so callers only need to show it.
 */
package io.brivenia.bondapp.shared.extensions

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.brivenia.bondapp.R
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import brivenia.io.bondcommons.dataclasses.BondActor

fun MaterialAlertDialogBuilder.pinCodeDialog(callback: ((value: String) -> Unit)?): AlertDialog.Builder =
    inputField(
        R.string.pin_code_message,
        null,
        hint = context.getString(R.string.pin_code),
        positiveCallback = callback,
    )
        .setTitle(R.string.pin_code)

fun MaterialAlertDialogBuilder.removeSceneActorConfirmationDialog(
    activity: Activity,
    actor: BondActor,
    isLastActor: Boolean,
    sceneID: String?,
    onRemoveActorTapped: (activity: Activity, actor: BondActor) -> Unit
): AlertDialog {
    // The actor type's title, lowercased, is put into the message text.
    val category = activity.getString(actor.type.titleResource).lowercase()
    // For the last actor, a different message is used that also takes the actor's name.
    val message = if (isLastActor) activity.getText(
        R.string.remove_actor_and_delete_scene_message,
        category,
        actor.nameOrId
    ) else activity.getText(R.string.remove_actor_from_scene_message, category)

    return setTitle(activity.getString(R.string.remove_actor, actor.nameOrId))
        .setMessage(message)
        .setNegativeButton(R.string.remove) { _, _ ->
            AnalyticsHelper.logSceneActorDeleteTapped(actor.actorID, sceneID)
            // Runs after the analytics log; the removal itself is left to the caller.
            onRemoveActorTapped(activity, actor)
        }
        .setNeutralButton(R.string.cancel) { _, _ ->
            AnalyticsHelper.logCancelTapped()
        }
        .create()
}
