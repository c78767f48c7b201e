/*
 * Mutable holder for a scene ID, selected actor and actions; @Parcelize generates its Parcelable
 * code, and every field has a default.
 */
package io.brivenia.bondapp.shared.pokos

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import brivenia.io.bondcommons.dataclasses.ActorID
import brivenia.io.bondcommons.dataclasses.SceneAction

@Parcelize
data class SceneFlowData(
        var sceneID: String? = null,
        var selectedActorID: ActorID? = null,
        var actions: List<SceneAction> = emptyList()
) : Parcelable
