/*
 * Shows the settings screen for one home, named by the "home_id" extra, as a sectioned list
 * rebuilt from the view model's LiveData. onCreate wires the view model, passes it the id, sets up
 * the list and then registers observers. Each change to the home or member count rebuilds the
 * rows, and a home change also refreshes the options menu. Whether the current user owns the home
 * decides between editable and read-only rows, and between deleting and leaving. Dialogs are
 * triggered by Boolean LiveData, and address edits return through onActivityResult.
 */
package io.brivenia.bondapp.modules.homes.homesettings

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.Menu
import android.view.MenuItem
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityGenericListBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.commons.lists.common.CommonItemDecoration
import io.brivenia.bondapp.modules.commons.lists.common.CommonListAdapter
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.homes.membersaccess.MembersAccessActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.changeTextColor
import io.brivenia.bondapp.shared.extensions.copyToClipboard
import io.brivenia.bondapp.shared.extensions.validatedInputField
import io.brivenia.bondapp.shared.extensions.withCodeChecksum
import io.brivenia.bondapp.shared.helpers.AddressAutocompleteHelper
import io.brivenia.bondapp.shared.helpers.HomesHelper
import brivenia.io.bondcommons.dataclasses.Home
import kotlin.LazyThreadSafetyMode
import io.brivenia.bondapp.shared.constants.RequestCodes

class HomeSettingsActivity : BaseActivity(Screens.HOME_SETTINGS) {

    /**
     * Inflated on first access, which is setContentView in onCreate. NONE skips locking, so the
     * binding must only be touched from the main thread.
     */
    private val binding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityGenericListBinding.inflate(layoutInflater)
    }
    /**
     * Created with the activity but only attached to the RecyclerView in setupView.
     */
    private val adapter = CommonListAdapter()
    /**
     * Null until onCreate, and every use goes through ?., so earlier calls do nothing.
     */
    private var viewModel: HomeSettingsViewModel? = null

    companion object {
        /**
         * The "home_id" key must match the key read in onCreate and onMembersTapped.
         */
        fun buildIntent(context: Context, homeID: String): Intent {
            val intent = Intent(context, HomeSettingsActivity::class.java)
            intent.putExtra("home_id", homeID)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // ViewModelProvider returns the same instance across configuration changes, so setup runs
        // again with the same id after a rotation. Assigning baseViewModel lets BaseActivity use
        // the same instance.
        val model = ViewModelProvider(this)[HomeSettingsViewModel::class.java]
        baseViewModel = model
        viewModel = model
        // A missing extra becomes an empty string and is passed to setup unchanged.
        val homeID = intent.getStringExtra("home_id").orEmpty()
        viewModel?.setup(homeID)
        // setupView runs before registerObservers so the adapter is attached before any
        // observer-triggered rebuild writes items.
        setupView()
        registerObservers()
    }

    override fun onResume() {
        super.onResume()
        viewModel?.onResume()
    }

    // region menu

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.home_settings_menu, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // A null view model counts as not owner, so the item then reads as leave rather than
        // delete.
        val isOwner = viewModel?.isCurrentUserOwner() == true
        menu.findItem(R.id.delete_home)?.apply {
            setTitle(if (isOwner) R.string.delete_home else R.string.leave_home)
            // The red colour is applied whichever title is chosen.
            changeTextColor(ContextCompat.getColor(this@HomeSettingsActivity, R.color.orangey_red))
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The back arrow enabled by showBackButton simply closes the screen.
                finish(); return true
            }
            R.id.delete_home -> {
                // Repeats the ownership check from onPrepareOptionsMenu. Because the menu is
                // invalidated on each home update, the title shown and the action taken agree.
                if (viewModel?.isCurrentUserOwner() == true) {
                    AnalyticsHelper.logDeleteHomeTapped()
                    viewModel?.onDeleteHomeTapped()
                } else {
                    AnalyticsHelper.logLeaveHomeTapped()
                    viewModel?.onLeaveHomeTapped()
                }
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    // endregion

    // region result

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the address autocomplete result is handled here, and for it super is not called.
        if (requestCode == RequestCodes.ADDRESS_AUTOCOMPLETE) {
            val result = AddressAutocompleteHelper.parseResult(resultCode, data)
            // A null parse result leaves the address unchanged and logs nothing.
            if (result != null) {
                AnalyticsHelper.logHomeAddressSelected("home_settings")
                viewModel?.updateAddress(result.address, result.latitude, result.longitude)
            }
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    // endregion

    // region observers

    override fun registerObservers() {
        super.registerObservers()

        viewModel?.homeLiveData?.observe(this) {
            // Makes onPrepareOptionsMenu run again, so the delete/leave title follows the latest
            // ownership state.
            invalidateOptionsMenu()
            rebuild()
        }

        // rebuild reads both values itself. A count that has not arrived yet shows as 0, and rows
        // wait until the home exists.
        viewModel?.memberCountLiveData?.observe(this) {
            rebuild()
        }

        viewModel?.showCannotDeleteLiveData?.observe(this) {
            // Only true opens the dialog. False and null emissions are ignored, as in the
            // observers below.
            if (it == true) showCannotDeleteDialog()
        }

        viewModel?.showOnlyHomeLiveData?.observe(this) {
            if (it == true) showOnlyHomeDialog()
        }

        viewModel?.confirmDeleteLiveData?.observe(this) {
            if (it == true) showConfirmDeleteDialog()
        }

        viewModel?.confirmLeaveLiveData?.observe(this) {
            if (it == true) showConfirmLeaveDialog()
        }

        viewModel?.homeRemovedLiveData?.observe(this) {
            // The screen closes once the home is deleted or left.
            if (it == true) finish()
        }
    }

    // endregion

    // region view

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        title = getString(R.string.home_settings)

        // The adapter is given the RecyclerView before being set as its adapter.
        adapter.recyclerView = binding.recyclerView
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.addItemDecoration(CommonItemDecoration(this))
        binding.recyclerView.adapter = adapter
    }

    private fun rebuild() {
        // Without a loaded home the current list is kept as is.
        val home = viewModel?.homeLiveData?.value ?: return
        val memberCount = viewModel?.memberCountLiveData?.value ?: 0
        val isOwner = viewModel?.isCurrentUserOwner() == true

        // The first section holds the name and, when present, the home code.
        val homeSection = mutableListOf<CommonListItem>()

        // Name (tap to edit for owner)
        if (isOwner) {
            // The owner gets a tappable row that opens the rename dialog. Other members get a
            // plain info row.
            homeSection.add(CommonListItem.Routing(
                title = getString(R.string.name),
                value = home.name,
                identifier = "name",
                callback = {
                    AnalyticsHelper.logRenameHomeTapped()
                    showRenameDialog(home)
                }
            ))
        } else {
            homeSection.add(CommonListItem.Info(
                title = getString(R.string.name),
                value = home.name
            ))
        }

        // Home code
        val code = home.homeCode
        // A null or blank code drops the row entirely.
        if (!code.isNullOrBlank()) {
            // The formatted value is both displayed and handed to copyHomeCode, which strips its
            // spaces.
            val formattedCode = code.withCodeChecksum()
            homeSection.add(CommonListItem.Info(
                title = getString(R.string.home_code),
                value = formattedCode,
                onTapped = { copyHomeCode(formattedCode) }
            ))
        }

        // Each element is one section. After the home section come single-row sections for
        // members, address and, optionally, the map.
        val items = mutableListOf<List<CommonListItem>>(homeSection)

        // Members & access
        items.add(listOf(
            CommonListItem.Routing(
                title = getString(R.string.members_and_access),
                value = resources.getQuantityString(
                    R.plurals.homes_member_count, memberCount, memberCount
                ),
                identifier = "members",
                callback = { onMembersTapped() }
            )
        ))

        // Address (tap to edit for owner, copy for member)
        if (isOwner) {
            // The owner's address row opens autocomplete. Members get an info row that copies the
            // address on tap.
            items.add(listOf(
                CommonListItem.Routing(
                    title = getString(R.string.address),
                    value = home.address,
                    identifier = "address",
                    callback = {
                        AnalyticsHelper.logEditHomeAddressTapped()
                        onAddressTapped()
                    }
                )
            ))
        } else {
            items.add(listOf(
                CommonListItem.Info(
                    title = getString(R.string.address),
                    value = home.address,
                    onTapped = { copyHomeAddress(home.address) }
                )
            ))
        }

        // Map
        home.placeCoordinate?.let { location ->
            items.add(listOf(
                CommonListItem.Map(
                    latitude = location.lat,
                    longitude = location.lng,
                    zoom = 15f,
                    onTapped = { onMapTapped(home) }
                )
            ))
        }

        // Assigning replaces every section at once.
        adapter.sectionedItems = items
    }

    private fun copyHomeCode(formattedCode: String) {
        // Removes every space, so "AB12 CD34" is copied as "AB12CD34".
        val raw = formattedCode.replace(" ", "")
        this@HomeSettingsActivity.copyToClipboard(getString(R.string.home_code), raw)
        AnalyticsHelper.logHomeCodeCopied()
        showMessageInSnackbar(getString(R.string.home_code_copied))
    }

    private fun copyHomeAddress(address: String?) {
        // A null or blank address copies nothing and shows no snackbar.
        if (address.isNullOrBlank()) return
        this@HomeSettingsActivity.copyToClipboard(getString(R.string.address), address)
        AnalyticsHelper.logHomeAddressCopied()
        showMessageInSnackbar(getString(R.string.home_address_copied))
    }

    // endregion

    // region actions

    private fun showRenameDialog(home: Home) {
        // The validator checks the trimmed text and returns an error string, or null when the name
        // is acceptable.
        MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(R.string.name)
            .validatedInputField(
                messageRes = R.string.home_rename_message,
                defaultText = home.name.orEmpty(),
                hint = getString(R.string.home_name_hint),
                inputType = InputType.TYPE_TEXT_FLAG_CAP_WORDS,
                positiveTextRes = R.string.save,
                validator = {
                    if (HomesHelper.isHomeNameTooLong(it.trim())) {
                        // HOME_NAME_MAX_CODE_POINTS fills the limit into the error message.
                        getString(
                            R.string.home_name_length_error,
                            HomesHelper.HOME_NAME_MAX_CODE_POINTS
                        )
                    } else null
                },
                positiveCallback = { newName ->
                    val trimmed = newName.trim()
                    if (trimmed.isNotEmpty()) viewModel?.renameHome(trimmed)
                }
            ).show()
    }

    private fun onMembersTapped() {
        // The id is read from the intent again, with the same empty-string default as in onCreate.
        val homeID = intent.getStringExtra("home_id").orEmpty()
        val homeName = viewModel?.homeLiveData?.value?.name
        startActivity(MembersAccessActivity.buildIntent(this, homeID, homeName))
    }

    private fun onAddressTapped() {
        // The current address, possibly null, prefills the autocomplete query.
        val currentAddress = viewModel?.homeLiveData?.value?.address
        AddressAutocompleteHelper.present(
            activity = this,
            requestCode = RequestCodes.ADDRESS_AUTOCOMPLETE,
            initialQuery = currentAddress
        )
    }

    private fun onMapTapped(home: Home) {
        // The map opens by address text, not by the stored coordinates. A null or blank address
        // makes the tap do nothing.
        val address = home.address?.takeIf { it.isNotBlank() } ?: return
        // Uri.encode escapes the address for the query, so a space becomes %20.
        val mapsUri = Uri.parse("geo:0,0?q=" + Uri.encode(address))
        val mapsIntent = Intent(Intent.ACTION_VIEW, mapsUri)
        // If no installed app handles the geo URI, the same search is opened as a web URL instead.
        if (mapsIntent.resolveActivity(packageManager) != null) {
            startActivity(mapsIntent)
            return
        }
        startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://www.google.com/maps/search/?api=1&query=" + Uri.encode(address))
            )
        )
    }

    // endregion

    // region dialogs

    private fun showCannotDeleteDialog() {
        // Informational only: OK just dismisses, with no view model call.
        MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(R.string.home_cannot_delete_title)
            .setMessage(R.string.home_cannot_delete_message)
            .setPositiveButton(R.string.ok, null)
            .show()
    }

    /**
     * Informational only, like the cannot-delete dialog.
     */
    private fun showOnlyHomeDialog() {
        MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(R.string.home_only_delete_title)
            .setMessage(R.string.home_only_delete_message)
            .setPositiveButton(R.string.ok, null)
            .show()
    }

    private fun showConfirmDeleteDialog() {
        // deleteHome runs only on the positive button. Cancel dismisses without calling the view
        // model.
        MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(R.string.home_delete_confirm_title)
            .setMessage(R.string.home_delete_confirm_message)
            .setPositiveButton(R.string.delete_home) { _, _ ->
                viewModel?.deleteHome()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun showConfirmLeaveDialog() {
        // leaveHome runs only on confirmation. Cancel just dismisses.
        MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(R.string.home_leave_confirm_title)
            .setMessage(R.string.home_leave_confirm_message)
            .setPositiveButton(R.string.leave_home) { _, _ ->
                viewModel?.leaveHome()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    // endregion
}
