/*
 * Shows the signed-in user's name, email and account code as a single-section list, and offers
 * change-password and sign-out from the toolbar menu. On creation it inflates the view binding,
 * obtains the view model, sets up the toolbar and list, then observes the view model's account
 * info. Every emission rebuilds the list through updateView. Menu choices are logged to analytics
 * before being passed to the view model, which does the navigation and sign-out. Tapping the
 * account code row copies the code without its grouping spaces and confirms with a snackbar.
 */
package io.brivenia.bondapp.modules.accountinfo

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

class AccountInfoActivity : BaseActivity(Screens.ACCOUNT_INFO) {

    /**
     * Nullable and set only in onCreate, so the menu handlers and the observer reach it through
     * safe calls.
     */
    private var viewModel: AccountInfoViewModel? = null
    private var adapter = CommonListAdapter()
    /**
     * Inflated on first access from the main thread, so no synchronisation is needed;
     * setContentView in onCreate triggers it.
     */
    private val binding by lazy(LazyThreadSafetyMode.NONE) { ActivityAccountInfoBinding.inflate(layoutInflater) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        // The same instance goes into baseViewModel for BaseActivity and, cast, into the typed
        // field. After a configuration change the provider returns the existing instance, so the
        // account data is not read again.
        baseViewModel = ViewModelProvider(this).get(AccountInfoViewModel::class.java)
        viewModel = baseViewModel as AccountInfoViewModel

        // The adapter is attached before observers are registered, so the value the view model
        // already set in its init lands on a ready list.
        setupView()
        registerObservers()
    }

    companion object {
        fun buildIntent(context: Context): Intent = Intent(context, AccountInfoActivity::class.java)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.account_info_menu, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Runs each time the menu is about to be shown, and recolours the sign-out entry red
        // through an extension on every call.
        menu?.findItem(R.id.sign_out)?.changeTextColor(Color.RED)
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.change_password -> {
                AnalyticsHelper.logChangePasswordTapped()
                viewModel?.showChangePassword(this)
            }

            R.id.sign_out -> {
                AnalyticsHelper.logSignOutTapped()
                viewModel?.signOut(this)
            }
            else -> return super.onOptionsItemSelected(item)
        }
        // Both handled items also return the superclass result here rather than a fixed true.
        return super.onOptionsItemSelected(item)
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()

        setTitle(R.string.account_info)

        binding.recyclerView.addItemDecoration(CommonItemDecoration(this))
        binding.recyclerView.adapter = adapter
    }

    override fun registerObservers() {
        super.registerObservers()

        viewModel?.infoLiveData?.observe(this) {
            updateView(it)
        }
    }

    /**
     * Builds at most three rows, skipping any null field, and wraps them in one section. If all
     * three fields are null, the adapter receives an empty section list and shows nothing.
     */
    private fun updateView(info: AccountInfo) {
        val sections = mutableListOf<List<CommonListItem>>()
        val items = arrayListOf<CommonListItem>()

        with(info) {

            name?.let {
                items.add(
                    CommonListItem.Info(
                        getString(R.string.name),
                        it,
                        ImageSource.DrawableResource(R.drawable.ic_person)
                    )
                )
            }

            email?.let {
                items.add(
                    CommonListItem.Info(
                        getString(R.string.email),
                        it,
                        ImageSource.DrawableResource(R.drawable.ic_email)
                    )
                )
            }

            // Only this row gets a tap action, passed as the trailing lambda of the Info item.
            accountCode?.let {
                items.add(
                    CommonListItem.Info(
                        getString(R.string.account_code),
                        it,
                        ImageSource.DrawableResource(R.drawable.ic_account_code)
                    ) {
                        AnalyticsHelper.logAccountCodeCopied()

                        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        // The displayed code is grouped in fours, for example "1A2B 18". Removing
                        // the spaces puts "1A2B18" on the clipboard.
                        val clip = ClipData.newPlainText(
                            getString(R.string.account_code),
                            it.replace(" ", "")
                        )
                        clipboard.setPrimaryClip(clip)
                        Snackbar.make(binding.rootView, R.string.account_code_copied_to_clipboard, Snackbar.LENGTH_LONG).show()
                    }
                )
            }
        }

        if (items.isNotEmpty()) {
            sections.add(items)
        }

        // Replaces the whole list on each emission; nothing is merged with the previous content.
        adapter.sectionedItems = sections
    }
}
