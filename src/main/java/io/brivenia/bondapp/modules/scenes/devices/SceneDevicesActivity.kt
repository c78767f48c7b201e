/*
 * Lists the actors that can be picked for a scene, as checkable rows, and hosts the hand-off to
 * the per-device actions screen. The view model is created lazily and registers itself as
 * baseViewModel on first access, and onCreate gives it the launching intent. Results carrying one
 * of four specific codes go back into the view model and are also set as this screen's own result.
 * Any other result goes to the base class.
 */
package io.brivenia.bondapp.modules.scenes.devices

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.lifecycle.ViewModelProvider

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.base.selectdevice.BaseSelectActorsActivity
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.pokos.ImageSource
import io.brivenia.bondapp.shared.pokos.SceneFlowData
import io.brivenia.bondapp.shared.constants.ResultCodes

class SceneDevicesActivity : BaseSelectActorsActivity(Screens.SCENE_DEVICES) {

    companion object {
        fun buildIntent(context: Context, sceneFlowData: SceneFlowData): Intent {
            val intent = BaseActivity.buildIntent(context, SceneDevicesActivity::class.java)
            // The view model reads the flow data back under this same "scene_data" key, and closes
            // the screen if it is missing.
            intent.putExtra("scene_data", sceneFlowData)
            return intent
        }
    }

    /**
     * baseViewModel is only assigned when viewModel is first read, which onCreate does right after
     * super.onCreate.
     */
    override val viewModel: SceneDevicesViewModel by lazy {
        ViewModelProvider(this).get(SceneDevicesViewModel::class.java).also {
            baseViewModel = it
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.setupWithIntent(intent)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // For those four codes, a partial save also shows a snackbar. The returned data is fed
        // back into the view model, and the same code is set as this screen's result so it travels
        // further up. setResult returns Unit, so the return just ends the method.
        val fromSceneActions = listOf(7126, 7128, 7127, 7125).contains(resultCode)
        if (fromSceneActions) {
            if (resultCode == ResultCodes.SCENE_PARTIALLY_SAVED) {
                showErrorInSnackbar(getString(R.string.scene_partially_saved))
            }
            viewModel.setupWithIntent(data, this, resultCode)
            return setResult(resultCode, data)
        }
        return super.onActivityResult(requestCode, resultCode, data)
    }

    override fun buildItem(
        title: CharSequence,
        subtitle: CharSequence?,
        isSelected: Boolean,
        imageSource: ImageSource?,
        isEnabled: Boolean,
        clickListener: () -> Unit
    ): CommonListItem {
        // Rows are checkable, and the title is flattened to a String, which drops any text
        // styling.
        return CommonListItem.Checkable(title.toString(), subtitle, isSelected, imageSource, isEnabled, clickListener)
    }
}
