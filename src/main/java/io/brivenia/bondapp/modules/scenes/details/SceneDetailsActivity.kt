/*
 * Shows one scene's details as a sectioned list with pull-to-refresh, a play button and a delete
 * menu item. onCreate wires the view model into both base classes, registers observers, and only
 * then passes it the launching intent. Each state emission rebuilds the adapter items, drives the
 * refresh spinner and caches the scene id and name that the delete flow needs. Results from child
 * screens either forward a SCENE_DELETED result to this screen's caller and finish it, or trigger
 * a reload.
 */
package io.brivenia.bondapp.modules.scenes.details

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.appcompat.content.res.AppCompatResources
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.commons.lists.common.CommonItemDecoration
import io.brivenia.bondapp.modules.scenes.base.BaseSceneActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.animateListChanges
import io.brivenia.bondapp.shared.extensions.changeTextColor
import io.brivenia.bondapp.shared.extensions.getText
import io.brivenia.bondapp.shared.constants.ResultCodes

class SceneDetailsActivity : BaseSceneActivity(Screens.SCENE_DETAILS) {

    companion object {
        /**
         * A null sceneID is still put under "scene_id", just with a null value.
         */
        fun buildIntent(context: Context, sceneID: String? = null): Intent {
            val intent = BaseActivity.buildIntent(context, SceneDetailsActivity::class.java)
            intent.putExtra("scene_id", sceneID)
            return intent
        }
    }

    private lateinit var viewModel: SceneDetailsViewModel
    /**
     * Both are copied from the latest state and stay null until the first emission, so the delete
     * analytics and the delete dialog do nothing before then.
     */
    private var sceneID: String? = null
    private var name: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        viewModel = ViewModelProvider(this).get(SceneDetailsViewModel::class.java)

        // The same instance goes to both base classes, so shared base behaviour acts on this
        // screen's view model.
        baseViewModel = viewModel
        baseSceneViewModel = viewModel

        setupView()
        registerObservers()

        // Called last, after the views and observers are ready to receive the state it produces.
        viewModel.setupWithIntent(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A deleted scene passes the same code and data up to whoever started this screen, then
        // the screen closes.
        if (resultCode == ResultCodes.SCENE_DELETED) {
            setResult(resultCode, data)
            finish()
        }
        // Any other result, including a cancel, shows the spinner and reloads, because the child
        // screen may have changed the scene.
        binding.swipeRefreshLayout.isRefreshing = true
        viewModel.onRefresh()
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Each time the menu is prepared, the item from delete_menu is made visible, retitled and
        // coloured red.
        menu?.findItem(R.id.delete)?.run {
            isVisible = true
            title = getText(R.string.delete_scene)
            changeTextColor(Color.RED)
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.delete) {
            // Analytics only fire once a state has supplied an id, but the dialog call runs either
            // way and checks the name itself.
            sceneID?.let { AnalyticsHelper.logSceneDeleteTapped(it) }
            showDeleteConfirmationDialog()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.delete_menu, menu)
        return true
    }

    override fun registerObservers() {
        super.registerObservers()
        viewModel.stateLiveData.observe(this) { state ->
            sceneID = state.id
            name = state.name
            // The whole list is rebuilt from the state on every emission, not patched.
            adapter.sectionedItems = (
                buildSceneDetailsItems(
                    state.id,
                    state.name,
                    state.sceneActions,
                    state.onlineStatus,
                    state.schedules,
                    state.importedFrom,
                    state.imageSource
                )
            )

            // The spinner follows isLoading, so the next state turns off a spinner started by
            // pull-to-refresh or by a returning result.
            binding.swipeRefreshLayout.isRefreshing = state.isLoading
        }
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        title = getString(R.string.scene_details)

        binding.swipeRefreshLayout.isEnabled = true
        binding.swipeRefreshLayout.setOnRefreshListener {
            viewModel.onRefresh()
        }

        binding.bottomButton.run {
            visibility = View.VISIBLE
            text = getString(R.string.play_scene)
            contentDescription = "Play Scene Button"
            // bottomButton is an AppCompatButton in this layout, so the icon goes in as a start drawable
            setCompoundDrawablesRelativeWithIntrinsicBounds(AppCompatResources.getDrawable(this@SceneDetailsActivity, R.drawable.ic_play_circle_white), null, null, null)
            setOnClickListener {
                viewModel.onPlaySceneTapped()
            }
        }

        binding.recyclerView.run {
            this.adapter = this@SceneDetailsActivity.adapter
            animateListChanges(false)
            // The decoration is given the bottom button, which setupView has just made visible.
            addItemDecoration(CommonItemDecoration(this@SceneDetailsActivity, binding.bottomButton))
        }
    }

    private fun showDeleteConfirmationDialog() {
        // Without a cached name no dialog is shown. Delete sits on the negative button, and the
        // neutral Cancel button only logs.
        name?.let { name ->
            MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
                .setTitle(R.string.delete_scene)
                .setMessage(getText(R.string.delete_scene_message, name))
                .setNegativeButton(R.string.delete) { _, _ ->
                    viewModel.onSceneDelete(this@SceneDetailsActivity)
                }
                .setNeutralButton(R.string.cancel) { _, _ ->
                    AnalyticsHelper.logCancelTapped()
                }
                .create()
                .show()
        }
    }
}
