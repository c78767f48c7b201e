/*
 * Shows the user's saved dealer business cards in a pull-to-refresh list and turns taps on them
 * into view-model calls and dialogs. onCreate binds one MyDealersInfoViewModel to the base slots,
 * passes it the launch intent, builds the views and then subscribes to its LiveData. Card-list
 * updates drive the empty state, the search button and the toolbar search icon. Confirmation and
 * QR-code LiveData values open dialogs. All dialogs share the single dialog field, so each new one
 * first dismisses the previous one.
 */
package io.brivenia.bondapp.modules.account.dealer.mydealersinfo

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityMyDealerInfoBinding
import io.brivenia.bondapp.modules.account.dealer.base.BaseDealerActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.cells.businesscard.BusinessCardAdapter
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.businessCardConfirmationDialog
import io.brivenia.bondapp.shared.extensions.businessCardQrCodeDialog
import io.brivenia.bondapp.shared.extensions.contactDealerDialog
import io.brivenia.bondapp.shared.extensions.dealerMoreOptionsDialog
import io.brivenia.bondapp.shared.listeners.BusinessCardListener
import io.brivenia.bondapp.shared.listeners.DealerMoreOptionsListener
import io.brivenia.bondapp.shared.views.BusinessCardViewType
import kotlin.LazyThreadSafetyMode
import brivenia.io.bondcommons.dataclasses.BusinessCard

class MyDealersInfoActivity : BaseDealerActivity(Screens.MY_DEALER_INFO), BusinessCardListener,
    DealerMoreOptionsListener {

    companion object {
        /**
         * @param email Optional dealer email, passed on as the "email" extra
         */
        fun buildIntent(context: Context, email: String? = null): Intent {
            val intent = Intent(context, MyDealersInfoActivity::class.java)
            // A null email still stores the "email" key, with a null value.
            intent.putExtra("email", email)
            return intent
        }
    }

    /**
     * Stays null until onCreate assigns it; every use goes through ?., so a call before then does
     * nothing.
     */
    private var viewModel: MyDealersInfoViewModel? = null

    /**
     * Unsynchronized lazy inflation is enough because the binding is only touched from activity
     * callbacks on the main thread.
     */
    private val binding: ActivityMyDealerInfoBinding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityMyDealerInfoBinding.inflate(layoutInflater)
    }

    /**
     * Built during construction with this activity as the click listener, before onCreate runs.
     */
    private val adapter = BusinessCardAdapter(this, BusinessCardViewType.DEALER_CARD)

    /**
     * Read by onCreateOptionsMenu, so it must be set before invalidateOptionsMenu rebuilds the
     * menu.
     */
    private var showSearchIcon: Boolean = false

    /**
     * The one dialog this activity tracks; each show path dismisses it before replacing it.
     */
    private var dialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        // The same view model also backs the base activity and the contact-installer flow
        val model = ViewModelProvider(this)[MyDealersInfoViewModel::class.java]
        // All three assignments happen before setup and registerObservers, which read the model
        // through these fields.
        baseViewModel = model
        contactInstallerBaseViewModel = model
        viewModel = model
        viewModel?.setup(intent)

        setupView()

        registerObservers()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any successful result from a started screen reloads the cards. Other result codes leave
        // the list as it is.
        if (resultCode == RESULT_OK) {
            viewModel?.onRefresh()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun registerObservers() {
        super.registerObservers()

        // The base spinner shows only when exactly one of isLoading and isRefreshing is true, so
        // while a pull-to-refresh is running and loading is true, only the pull-to-refresh spinner
        // stays visible. Loading that ends, also on a failed fetch, ends any pull-to-refresh.
        viewModel?.baseLoadingLiveData?.observe(this, { isLoading ->
            if (!isLoading) binding.refreshLayout.isRefreshing = false
            // Example: isLoading true with no pull in progress gives true xor false, so the base
            // spinner shows; during a pull it gives true xor true, so it hides.
            super.showBaseLoading(isLoading xor binding.refreshLayout.isRefreshing)
        })

        viewModel?.businessCardsLiveData?.observe(this, { cards ->
            binding.refreshLayout.isRefreshing = false

            binding.emptyStateLayout.visibility = if (cards.isEmpty()) View.VISIBLE else View.GONE
            // The search button and the toolbar icon are never both shown. With 0 cards the empty
            // state and the button are visible and the icon is hidden; with 3 cards only the icon
            // shows.
            binding.searchButton.visibility = if (cards.isNotEmpty()) View.GONE else View.VISIBLE
            showSearchIcon = cards.isNotEmpty()
            invalidateOptionsMenu()
            adapter.businessCards = cards
        })

        // The null checks matter because LiveData replays its latest value to a new observer, such
        // as after rotation, and the delete-cancel path resets its value to null to stop a replay.
        viewModel?.addConfirmationLiveData?.observe(this, { card ->
            if (card != null) {
                showAddConfirmationDialog(card)
            }
        })

        viewModel?.deleteConfirmationLiveData?.observe(this, { card ->
            if (card != null) {
                showDeleteConfirmationDialog(card)
            }
        })

        viewModel?.showDealersQRCodeLiveData?.observe(this, { card ->
            if (card != null) {
                showQRCodeDialog(card)
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(
            R.menu.my_installer_info_menu,
            menu
        )
        val searchIcon = menu?.findItem(R.id.searchInstaller)
        // The menu item follows showSearchIcon, which the card observer sets.
        searchIcon?.isVisible = showSearchIcon
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the search item is handled here; every other item, such as the back arrow, goes to
        // the superclass.
        return if (item.itemId == R.id.searchInstaller) {
            AnalyticsHelper.logSearchForDealerTapped()
            viewModel?.onSearchInstallerTapped(this)
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    ////////////////////////
    //// onClickListener

    override fun onWriteAReviewClicked(businessCard: BusinessCard) {
        AnalyticsHelper.logWriteAReviewTapped(businessCard.email)
        viewModel?.onWriteReviewsClicked(businessCard, this)
    }

    override fun onContactInstallerClicked(businessCard: BusinessCard) {
        AnalyticsHelper.logContactDealerTapped(businessCard.email)
        // Closes whatever sheet or dialog is open, for example the QR dialog that forwards here,
        // before showing the contact sheet.
        dialog?.dismiss()
        dialog = BottomSheetDialog(this).contactDealerDialog(businessCard, this)
        dialog?.show()
    }

    override fun onTopRightClicked(businessCard: BusinessCard) {
        AnalyticsHelper.logDealerOverflowMenuTapped(businessCard.email)
        dialog?.dismiss()
        dialog = BottomSheetDialog(this).dealerMoreOptionsDialog(businessCard, this)
        dialog?.show()
    }

    override fun shareDealersContact(businessCard: BusinessCard) {
        AnalyticsHelper.logShareDealersTapped(businessCard.email)
        viewModel?.onShareContactClicked(businessCard, this@MyDealersInfoActivity)
    }

    override fun seeDealersQrCode(businessCard: BusinessCard) {
        AnalyticsHelper.logSeeDealersQRCodeTapped(businessCard.email)
        showQRCodeDialog(businessCard)
    }

    override fun deleteDealersCard(businessCard: BusinessCard) {
        AnalyticsHelper.logDeleteCardTapped(businessCard.email)
        viewModel?.onDeleteDealerCardTapped(businessCard)
    }

    ///////////////////
    //// Setup / dialogs

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        // The adapter header is set before the adapter is attached to the RecyclerView.
        title = getString(R.string.my_dealer_info)
        adapter.header = getString(R.string.keep_your_shades_dealer_s_info_here)

        // A pull reloads through the view model; the spinner stops when a card list arrives or
        // loading ends.
        binding.refreshLayout.setOnRefreshListener {
            AnalyticsHelper.logPullToRefreshTriggered()
            viewModel?.onRefresh()
        }
        binding.recyclerView.adapter = adapter

        binding.scanButton.setOnClickListener {
            AnalyticsHelper.logScanQrCodeTapped()
            viewModel?.onScanQrCodeRequested(this)
        }

        binding.searchButton.setOnClickListener {
            AnalyticsHelper.logSearchForDealerTapped()
            viewModel?.onSearchInstallerTapped(this)
        }
    }

    private fun showQRCodeDialog(businessCard: BusinessCard) {
        dialog?.dismiss()
        AnalyticsHelper.logShowBusinessCardQRCodeDialog(businessCard.email)
        dialog =
            MaterialAlertDialogBuilder(
                this,
                R.style.CustomDialogTheme
            ).businessCardQrCodeDialog(
                this,
                businessCard,
                object : BusinessCardListener {
                    // Review and contact taps inside the QR dialog go to the activity's own
                    // handlers. The top-right tap closes the dialog instead of opening the
                    // more-options sheet.
                    override fun onWriteAReviewClicked(businessCard: BusinessCard) {
                        this@MyDealersInfoActivity.onWriteAReviewClicked(businessCard)
                    }

                    override fun onContactInstallerClicked(businessCard: BusinessCard) {
                        this@MyDealersInfoActivity.onContactInstallerClicked(businessCard)
                    }

                    override fun onTopRightClicked(businessCard: BusinessCard) {
                        dialog?.dismiss()
                    }
                }
            )
                .setOnDismissListener {
                    // Runs on every dismissal, including when another dialog replaces this one
                    // through dialog?.dismiss().
                    viewModel?.onDealersQRCodeDismissed()
                }.show()
    }

    private fun showAddConfirmationDialog(businessCard: BusinessCard) {
        dialog?.dismiss()
        AnalyticsHelper.logAddDealerFromQRCode(businessCard.email)
        dialog = MaterialAlertDialogBuilder(
            this,
            R.style.CustomDialogTheme
        ).businessCardConfirmationDialog(
            this,
            businessCard,
            R.string.add_card_confirmation_message,
            R.string.add_to_list,
            onConfirm = {
                viewModel?.onAddCardConfirmation(businessCard)
                dialog?.dismiss()
            }, onCancel = {
                dialog?.dismiss()
            }
        ).show()
    }

    private fun showDeleteConfirmationDialog(businessCard: BusinessCard) {
        dialog?.dismiss()
        AnalyticsHelper.logShowDeleteConfirmationTapped(businessCard.email)
        dialog = MaterialAlertDialogBuilder(
            this,
            R.style.CustomDialogTheme
        ).businessCardConfirmationDialog(
            this,
            businessCard,
            R.string.delete_card_confirmation_message,
            R.string.delete,
            onConfirm = {
                viewModel?.onDeleteCardConfirmation(businessCard)
                dialog?.dismiss()
            }, onCancel = {
                viewModel?.deleteConfirmationLiveData?.value = null
                dialog?.dismiss()
            }
        ).show()
    }
}
