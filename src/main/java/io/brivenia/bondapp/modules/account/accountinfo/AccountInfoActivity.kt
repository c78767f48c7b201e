/*
 * Shows the signed-in user's name, e-mail and account code as one sectioned list, and offers
 * sign-out, change-password and delete-account actions. onCreate inflates the binding, obtains
 * AccountInfoViewModel and also hands it to the base class as baseViewModel. It then wires the
 * toolbar, list and sign-out button before registering the observer. Each AccountInfo published
 * through infoLiveData is turned by updateView into list rows for the adapter. Menu taps and the
 * sign-out button log an analytics event first and then delegate to the view model.
 */
package io.brivenia.bondapp.modules.account.accountinfo

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.snackbar.Snackbar
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityAccountInfoBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.commons.lists.common.CommonItemDecoration
import io.brivenia.bondapp.modules.commons.lists.common.CommonListAdapter
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.changeTextColor
import io.brivenia.bondapp.shared.pokos.ImageSource
import kotlin.LazyThreadSafetyMode

/**
 * Screen to show account info of the current user
 */
class AccountInfoActivity : BaseActivity(screen = Screens.ACCOUNT_INFO) {

    companion object {

        /**
         * Builds an explicit intent with no extras; callers start it themselves.
         */
        fun buildIntent(context: Context): Intent {
            return Intent(context, AccountInfoActivity::class.java)
        }
    }

    /** View model */
    private var viewModel: AccountInfoViewModel? = null

    /** Adapter */
    private val adapter = CommonListAdapter()

    /** View binding */
    private val binding: ActivityAccountInfoBinding by lazy(LazyThreadSafetyMode.NONE) {
        // Inflated on first access, which is the setContentView call in onCreate; NONE skips
        // locking because the binding is only used from lifecycle callbacks and listeners on the
        // main thread.
        ActivityAccountInfoBinding.inflate(this.layoutInflater)
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        /* ViewModel for the activity */
        val viewModel = ViewModelProvider(this).get(AccountInfoViewModel::class.java)
        // The same instance goes to the base class and to the local field. ViewModelProvider
        // returns the retained instance after a configuration change, so the data read in its init
        // is not read again.
        baseViewModel = viewModel
        this.viewModel = viewModel

        /* Setup the view */
        setupView()

        // Runs after setupView so the adapter is attached before the first AccountInfo arrives.
        // LiveData delivers its current value to a new observer once the activity is started.
        registerObservers()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.account_info_menu, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Recolours the delete item red each time the menu is prepared; a null menu or missing
        // item is skipped.
        menu?.findItem(R.id.delete_account)?.let { item ->
            item.changeTextColor(Color.RED)
        }
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Both handled items log the tap and start the next screen through the view model, then still
     * return the base class result rather than true.
     */
    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        R.id.change_password -> {
            /* Log user did tap on change password button */
            AnalyticsHelper.logChangePasswordTapped()
            viewModel?.showChangePassword(this)
            super.onOptionsItemSelected(item)
        }
        R.id.delete_account -> {
            /* Log user did tap on delete account button */
            AnalyticsHelper.logDeleteAccountTapped()
            viewModel?.showDeleteAccount(this)
            super.onOptionsItemSelected(item)
        }
        else -> super.onOptionsItemSelected(item)
    }

    private fun setupView() {

        setSupportActionBar(binding.toolbar)
        showBackButton()

        setTitle(R.string.account_info)

        /* Setup list */
        val itemDecorator = CommonItemDecoration(this)
        binding.recyclerView.addItemDecoration(itemDecorator)
        binding.recyclerView.adapter = adapter

        /* Setup the sign out button */
        binding.signOutButton.setOnClickListener {
            AnalyticsHelper.logSignOutTapped()
            viewModel?.signOut(this)
        }
    }

    override fun registerObservers() {

        super.registerObservers()
        viewModel?.infoLiveData?.observe(this, { info ->
            updateView(info)
        })
    }

    /**
     * Builds one section from the non-null fields in the order name, e-mail, account code; a null
     * field produces no row.
     */
    private fun updateView(info: AccountInfo) {
        val data = ArrayList<List<CommonListItem>>()
        val rows = ArrayList<CommonListItem>()

        /* Name */
        info.name?.let { name ->
            val type = getString(R.string.name)
            val description = name
            rows.add(
                CommonListItem.Info(
                    title = type,
                    value = description,
                    titleIconSource = ImageSource.DrawableResource(R.drawable.ic_person)
                )
            )
        }

        /* Email */
        info.email?.let { email ->
            val type = getString(R.string.email)
            val description = email
            rows.add(
                CommonListItem.Info(
                    title = type,
                    value = description,
                    titleIconSource = ImageSource.DrawableResource(R.drawable.ic_email)
                )
            )
        }

        /* Account code */
        info.accountCode?.let { accountCode ->
            val type = getString(R.string.account_code)
            val description = accountCode
            // Tapping the code row copies it with spaces removed, so the grouped display "1A20 D"
            // is copied as "1A20D", then confirms with a long snackbar.
            rows.add(
                CommonListItem.Info(
                    title = type,
                    value = description,
                    titleIconSource = ImageSource.DrawableResource(R.drawable.ic_account_code),

                    onTapped = {
                        AnalyticsHelper.logAccountCodeCopied()

                        /* copy code to clipboard */
                        val clipboard =
                            getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                        val clip =
                            ClipData.newPlainText(
                                getString(R.string.account_code),
                                accountCode.replace(" ", "")
                            )


                        clipboard.setPrimaryClip(clip)


                        /* show snack bar */
                        Snackbar.make(
                            binding.rootView,
                            R.string.account_code_copied_to_clipboard,
                            Snackbar.LENGTH_LONG
                        ).show()
                    }
                )
            )
        }

        // A section is added only if it has rows, so an AccountInfo with all three fields null
        // leaves the list with no sections.
        if (rows.isNotEmpty()) {
            data.add(rows)
        }

        // Assigns the full section list on each update rather than adding to it.
        adapter.sectionedItems = data
    }
}
