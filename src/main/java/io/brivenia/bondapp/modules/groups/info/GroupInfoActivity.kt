/*
 * Shows a group-naming screen: the current group name appears as one tappable row under a header,
 * and the user can rename it, continue, or discard. onCreate inflates the layout, gets a
 * GroupInfoViewModel, wires the views and the observer, and then needs a group ID extra or it
 * finishes. A name typed into the input dialog goes to the view model, and its groupNameLiveData
 * rebuilds the list. Back presses open a discard confirmation, and each choice is logged with the
 * group ID.
 */
package io.brivenia.bondapp.modules.groups.info

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityGenericListCollapsableBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceViewModel
import io.brivenia.bondapp.modules.commons.lists.common.CommonItemDecoration
import io.brivenia.bondapp.modules.commons.lists.common.CommonListAdapter
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.groups.logExitGroupCreationConfirmedTapped
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.animateListChanges
import io.brivenia.bondapp.shared.extensions.inputField
import io.brivenia.bondcommons.extensions.visible
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.exceptions.LoggerFakeException

class GroupInfoActivity : AddDeviceActivity(Screens.GROUP_INFO) {

    /**
     * Inflated on first access, which happens in onCreate. No locking is used.
     */
    private val binding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityGenericListCollapsableBinding.inflate(layoutInflater)
    }
    private var adapter = CommonListAdapter()
    /**
     * Lazy because getString needs the activity's resources, which are not available while the
     * instance is being constructed.
     */
    private val headerSection by lazy { listOf(CommonListItem.Header(getString(R.string.group_name_header))) }

    /**
     * Assigned in onCreate before setupView and registerObservers, which both dereference it.
     */
    lateinit var viewModel: GroupInfoViewModel
    /**
     * Set only when the intent carries KEY_GROUP_ID. The exit dialog reads it when logging.
     */
    private lateinit var groupID: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        // The isAssignableFrom check asks whether GroupInfoViewModel is a subtype of
        // AddDeviceViewModel. If it is, an existing addBaseViewModel is cast and reused; otherwise
        // a new instance comes from the provider.
        viewModel =
            if (AddDeviceViewModel::class.java.isAssignableFrom(GroupInfoViewModel::class.java)) {
                addBaseViewModel as GroupInfoViewModel? ?: ViewModelProvider(this)[GroupInfoViewModel::class.java].also {
                    baseViewModel = it
                    if (it is AddDeviceViewModel) {
                        addBaseViewModel = it
                        // Only a newly created view model gets baseSetupWithIntent; a reused one
                        // keeps its earlier setup.
                        addBaseViewModel?.baseSetupWithIntent(intent)
                    }
                }
            } else {
                ViewModelProvider(this)[GroupInfoViewModel::class.java].also {
                    baseViewModel = it
                }
            }

        // Must follow the view model assignment above, since both calls use viewModel.
        setupView()
        registerObservers()

        val groupIDFromIntent = intent?.getStringExtra(KEY_GROUP_ID)

        // Without a group ID, the error is reported, setupWithIntent never runs, and the screen
        // closes.
        if (groupIDFromIntent != null) {
            groupID = groupIDFromIntent
            viewModel.setupWithIntent(intent)
        } else {
            BondLogger.reportError(
                msg = "groupID is null onCreate!!",
                throwable = LoggerFakeException("groupID is null onCreate!!"),
            )
            finish()
        }
    }

    override fun onBackPressed() {
        // Replaces the default back behaviour, so the screen is not left until the user answers
        // the dialog.
        showExitConfirmationDialog()
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_black)
        title = getString(R.string.group_name)
        binding.swipeRefreshLayout.isRefreshing = false
        // Refresh is turned off because the list comes only from the group name LiveData.
        binding.swipeRefreshLayout.isEnabled = false
        binding.bottomButton.text = getText(R.string.button_continue)
        binding.bottomButton.visible()
        binding.bottomButton.setOnClickListener { viewModel.onContinueButtonTapped(this) }
        // Row-direction flexbox lays the items out horizontally and wraps them.
        binding.recyclerView.layoutManager = FlexboxLayoutManager(this, FlexDirection.ROW)
        binding.recyclerView.adapter = adapter
        binding.recyclerView.animateListChanges(animate = false)
        binding.recyclerView.addItemDecoration(CommonItemDecoration(this))
    }

    override fun registerObservers() {
        super.registerObservers()
        viewModel.groupNameLiveData.observe(this) { groupName ->
            val sections = arrayListOf<List<CommonListItem>>(headerSection).apply {
                add(
                    listOf(
                        CommonListItem.Routing(
                            title = getString(R.string.group_name),
                            value = groupName,
                            identifier = "name",
                            callback = {
                                AnalyticsHelper.logNameTapped()
                                showNameDialog(groupName!!)
                            },
                        ),
                    ),
                )
            }
            adapter.sectionedItems = sections
        }
    }

    private fun showNameDialog(name: String) {
        // Dismissing any earlier dialog keeps at most one dialog tracked in the shared field.
        dialog?.dismiss()
        dialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .inputField(
                R.string.rename_this_group,
                name,
                getString(R.string.name),
                { input ->
                    if (!input.isNullOrBlank()) {
                        // Null or blank input is ignored, so the group name stays as it was.
                        viewModel.onGroupNameChange(input)
                    }
                },
            )
            .setTitle(R.string.group_name)
            .show()
    }

    private fun showExitConfirmationDialog() {
        dialog?.dismiss()
        dialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(R.string.discard_changes)
            .setMessage(R.string.discard_changes_message)
            .setNegativeButton(R.string.confirm) { _, _ ->
                AnalyticsHelper.logExitGroupCreationConfirmedTapped(
                    groupID = groupID,
                    confirm = true
                )
                viewModel.onExitConfirmation(this)
            }
            .setNeutralButton(R.string.no) { _, _ ->
                AnalyticsHelper.logExitGroupCreationConfirmedTapped(
                    groupID = groupID,
                    confirm = false
                )
            }
            .show()
    }

    companion object {
        private const val KEY_GROUP_ID = "group_id"
        /**
         * Only buildIntent writes this key. The activity itself reads just the ID, but it passes
         * the whole intent to the view model.
         */
        private const val KEY_GROUP_NAME = "group_name"

        /**
         * Packs the group ID and name under the keys above; the ID is required for the screen to
         * stay open.
         */
        fun buildIntent(context: Context, groupID: String, groupName: String): Intent {
            return Intent(context, GroupInfoActivity::class.java)
                .apply {
                    putExtra(KEY_GROUP_ID, groupID)
                    putExtra(KEY_GROUP_NAME, groupName)
                }
        }
    }
}
