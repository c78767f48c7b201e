/*
 * Shows the user's push-notification settings as a list of toggles, with an empty state offering
 * to allow notifications when there are none. AccountNotificationsViewModel owns the list: it is
 * seeded from the optional intent extra in onCreate, and checked again on every onResume and
 * pull-to-refresh. Each emission of notificationsLiveData rebuilds the adapter sections and sets
 * the empty-state and refresh widgets. Flipping a toggle sends the item's type key and new value
 * back to the view model.
 */
package io.brivenia.bondapp.modules.accountnotifications

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityGenericListBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.commons.lists.common.CommonItemDecoration
import io.brivenia.bondapp.modules.commons.lists.common.CommonListAdapter
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondcommons.extensions.inflate
import brivenia.io.bondcommons.dataclasses.UserAccountSettings

class AccountNotificationsActivity : BaseActivity(Screens.ACCOUNT_NOTIFICATIONS) {

    companion object {
        /**
         * The settings extra is optional; without it the list starts empty until
         * checkNotifications loads it.
         */
        fun buildIntent(context: Context, userAccountSettings: UserAccountSettings? = null): Intent {
            val intent = BaseActivity.buildIntent(context, AccountNotificationsActivity::class.java)
            userAccountSettings?.let { intent.putExtra("user_account_settings", it) }
            return intent
        }
    }

    private lateinit var viewModel: AccountNotificationsViewModel
    var adapter = CommonListAdapter()

    /**
     * NONE skips locking because the binding is only touched from main-thread lifecycle and UI
     * callbacks.
     */
    val binding by lazy(LazyThreadSafetyMode.NONE) { ActivityGenericListBinding.inflate(layoutInflater) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        // The view model must be assigned before registerObservers, which reads its LiveData at
        // once; it is also handed to the base class as baseViewModel.
        viewModel = ViewModelProvider(this).get(AccountNotificationsViewModel::class.java).also { baseViewModel = it }
        viewModel.setupWithIntent(intent)

        setupView()

        registerObservers()
    }

    override fun onResume() {
        super.onResume()

        viewModel.checkNotifications(this)
    }

    override fun registerObservers() {
        super.registerObservers()

        viewModel.notificationsLiveData.observe(this, {
            adapter.sectionedItems = buildItems(it)

            // Pull-to-refresh is offered only while items exist, and every emission stops the
            // spinner, so the view model re-emits even when a fetch fails.
            binding.swipeRefreshLayout.isEnabled = it.isNotEmpty()
            binding.swipeRefreshLayout.isRefreshing = false
            binding.emptyStateLayout.visibility = if (it.isNotEmpty()) View.GONE else View.VISIBLE
        })
    }

    //region View
    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        setTitle(getString(R.string.account_notifications))

        binding.emptyStateLayout.inflate(R.layout.part_notifications_empty, true)
                .findViewById<AppCompatButton>(R.id.allowNotificationButton)
                .setOnClickListener {
                    viewModel.allowNotifications(this)
                }

        binding.swipeRefreshLayout.isEnabled = true
        binding.swipeRefreshLayout.setOnRefreshListener {
            viewModel.refreshData(this)
        }

        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.addItemDecoration(CommonItemDecoration(this))
        binding.recyclerView.adapter = adapter
    }

    /**
     * Builds the adapter's sections: a header section only when there are items, followed by one
     * toggle section. Example: a single BATTERY item gives two sections, the header and then one
     * toggle; an empty list gives a single empty section.
     */
    private fun buildItems(notifications: List<NotificationItem>): ArrayList<List<CommonListItem>> {
        return ArrayList<List<CommonListItem>>().apply {
            if (notifications.isNotEmpty()) {
                add(listOf(CommonListItem.Header(getString(R.string.push_notifications))))
            }

            // Each toggle reports its change under the item's type key, the same key the backend
            // settings map uses.
            add(notifications.map { notification ->
                CommonListItem.Toggle(
                    title = getString(notification.titleRes),
                    description = getString(notification.descriptionRes),
                    state = notification.enabled,
                    listener = CommonListItem.Toggle.Listener { newValue ->
                        viewModel.updateNotification(notification.type.key, newValue)
                    }
                )
            })
        }
    }
    //endregion
}
