/*
 * Shows the screen for choosing a device's actions while building a scene, reusing the shared
 * select-actions screen and drawing each option as a checkable list row. buildIntent puts the
 * scene flow data in the intent under "scene_data", and onCreate passes that intent to the view
 * model. When the view model asks for a delete confirmation, a removal dialog appears, and
 * confirming it calls the view model's onSaveConfirmation.
 */
package io.brivenia.bondapp.modules.scenes.actions

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.lifecycle.ViewModelProvider

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.base.selectactions.BaseSelectActionsActivity
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.removeSceneActorConfirmationDialog
import io.brivenia.bondapp.shared.pokos.SceneFlowData

class SceneDeviceActionsActivity : BaseSelectActionsActivity(Screens.SCENE_DEVICE_ACTIONS) {
    // The created model is also registered as the activity's base view model.
    override val viewModel: SceneDeviceActionsViewModel by lazy {
        ViewModelProvider(this).get(SceneDeviceActionsViewModel::class.java)
            .also { baseViewModel = it }
    }
    override val titleRes: Int = R.string.define_actions

    companion object {
        fun buildIntent(context: Context, sceneFlowData: SceneFlowData): Intent {
            return BaseActivity.buildIntent(context, SceneDeviceActionsActivity::class.java)
                .apply { putExtra("scene_data", sceneFlowData) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs after super.onCreate, so the base activity's setup is done before the view
        // model reads the intent.
        viewModel.setupWithIntent(intent)
    }

    override fun registerObservers() {
        super.registerObservers()
        // Each emission is a pair, split into the current item and the scene, and both go to the
        // shared removal dialog.
        viewModel.showDeleteConfirmationLiveData.observe(this)
        { (current, scene) ->
            MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme).removeSceneActorConfirmationDialog(
                this,
                current,
                true,
                scene,
                viewModel::onSaveConfirmation
            ).show()
        }
    }

    /**
     * The title is turned into a String, so any span styling is lost, while the subtitle stays a
     * CharSequence.
     */
    override fun buildItem(
        title: CharSequence,
        subtitle: CharSequence?,
        isSelected: Boolean,
        clickListener: (() -> Unit)
    ): CommonListItem.Checkable {
        return CommonListItem.Checkable(
            title = title.toString(),
            subtitle = subtitle,
            isChecked = isSelected,
            clickListener = clickListener
        )
    }
}
