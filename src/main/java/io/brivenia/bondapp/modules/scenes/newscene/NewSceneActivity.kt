/*
 * Screen for composing a new scene. It creates its view model and stores that same instance in the
 * base classes' shared view-model fields. Each emitted state becomes sectioned list items and sets
 * whether the create button is enabled. Create taps, confirmed exits and results from a child
 * screen that saved a scene action all go to the view model. onCreate must assign the view model
 * before registerObservers runs, because the observers read it.
 */
package io.brivenia.bondapp.modules.scenes.newscene

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.commons.lists.common.CommonItemDecoration
import io.brivenia.bondapp.modules.scenes.base.BaseSceneActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.animateListChanges
import io.brivenia.bondapp.shared.constants.ResultCodes

class NewSceneActivity : BaseSceneActivity(Screens.NEW_SCENE) {

    private lateinit var viewModel: NewSceneViewModel

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Result code sent back when a scene action has been saved
        if (resultCode == ResultCodes.SCENE_ACTION_SAVED) {
            // Returning here skips the superclass handling for this result code only. Every other
            // result falls through to super.
            viewModel.onSceneActionSaved(data)
            return
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(binding.root)

        viewModel = ViewModelProvider(this)[NewSceneViewModel::class.java]
        // All three fields hold one instance, so base-class code reading these fields acts on this
        // screen's view model.
        baseViewModel = viewModel
        baseSceneViewModel = viewModel

        setupView()
        registerObservers()
    }

    override fun registerObservers() {
        super.registerObservers()
        // Every emission rebuilds the whole sectioned list from the state's name and actions, and
        // the button's enabled flag follows state.createEnabled.
        viewModel.stateLiveData.observe(this) { state ->
            adapter.sectionedItems = (
                buildSceneDetailsItems(
                    null,
                    state.name,
                    state.sceneActions
                )
            )
            binding.bottomButton.isEnabled = state.createEnabled
        }
    }

    /**
     * Back never closes the screen directly. Only the dialog's exit button leads to closing,
     * through the view model.
     */
    override fun onBackPressed() =
        showCloseConfirmationDialog()

    private fun setupView() = with(binding) {
        setSupportActionBar(toolbar)
        showBackAsClose = true
        showBackButton()

        setTitle(getString(R.string.new_scene))

        bottomButton.apply {
            visibility = View.GONE
            setText(R.string.create_scene)
            contentDescription = "Create Scene Button"
            setOnClickListener { viewModel.onCreateSceneTapped(this@NewSceneActivity) }
        }
        bottomButton.visibility = View.VISIBLE

        recyclerView.apply {
            adapter = this@NewSceneActivity.adapter
            animateListChanges(false)
            addItemDecoration(CommonItemDecoration(this@NewSceneActivity, bottomButton))
        }
    }

    private fun showCloseConfirmationDialog() {
        AnalyticsHelper.logExitNewSceneTapped()
        // Dismissing the earlier dialog before replacing the reference keeps repeated back presses
        // from stacking dialogs.
        baseDialog?.dismiss()
        baseDialog =
            MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
                .setTitle(R.string.exit_new_scene)
                .setMessage(R.string.exit_new_scene_message)
                .setNegativeButton(R.string.exit) { _, _ ->
                    AnalyticsHelper.logExitNewSceneConfirmationTapped(true)
                    // Here this is the activity, not the dialog, because the listener is a lambda.
                    viewModel.onCloseConfirmed(this)
                }
                .setNeutralButton(R.string.cancel) { _, _ ->
                    AnalyticsHelper.logExitNewSceneConfirmationTapped(false)
                }
                .show()
    }

    companion object {
        /**
         * Other screens start this one with the intent built here.
         */
        fun buildIntent(context: Context): Intent =
            BaseActivity.buildIntent(
                context,
                NewSceneActivity::class.java
            )
    }
}
