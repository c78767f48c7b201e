/*
 * Shows a dealer's contact details as a one-section list, where tapping a row opens the matching
 * email, phone, web or map app. A caller builds the launch intent with buildIntent, which copies
 * DealerInfo fields into string extras. onCreate then sets up the toolbar and list in setupView,
 * and rebuild turns those extras back into rows. The extras are the only state passed between the
 * companion and the activity, so the key strings must match on both sides.
 */
package io.brivenia.bondapp.modules.homes.dealerprofile

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityGenericListBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.commons.lists.common.CommonItemDecoration
import io.brivenia.bondapp.modules.commons.lists.common.CommonListAdapter
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.shared.enums.Screens
import kotlin.LazyThreadSafetyMode
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.DealerInfo

class DealerProfileActivity : BaseActivity(Screens.DEALER_PROFILE) {
    /**
     * LazyThreadSafetyMode.NONE skips locking, so the binding is inflated on first use in onCreate
     * and must only be touched from the main thread.
     */
    private val binding by lazy(LazyThreadSafetyMode.NONE) { ActivityGenericListBinding.inflate(layoutInflater) }
    private val adapter = CommonListAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        setupView()
        rebuild()
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()

        // Prefer the dealer's company name, fall back to the home name
        title =
            intent.getStringExtra("dealer_company_name")?.takeIf { it.isNotBlank() }
                ?: intent.getStringExtra("home_name")
                ?: ""

        adapter.recyclerView = binding.recyclerView
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.addItemDecoration(CommonItemDecoration(this))
        binding.recyclerView.adapter = adapter
    }

    private fun rebuild() {
        // A missing email becomes an empty string. The row is skipped only when it is empty, while
        // the other fields below are skipped when blank.
        val email = intent.getStringExtra("dealer_email").orEmpty()
        val items = mutableListOf<CommonListItem>()

        if (email.isNotEmpty()) items.add(
            CommonListItem.Info(
                title = getString(R.string.business_contact_email),
                value = email,
                linkStyle = true,
                onTapped = { open("mailto:$email") },
            )
        )
        // Rows are always added in the order email, phone, website, address. Absent fields add
        // nothing, so the list can end up empty.
        intent.getStringExtra("dealer_phone")?.takeIf { it.isNotBlank() }?.let { phone ->
            items.add(
                CommonListItem.Info(
                    title = getString(R.string.business_contact_phone),
                    value = phone,
                    linkStyle = true,
                    onTapped = { open("tel:$phone") },
                )
            )
        }
        intent.getStringExtra("dealer_website")?.takeIf { it.isNotBlank() }?.let { website ->
            items.add(
                CommonListItem.Info(
                    title = getString(R.string.business_contact_website),
                    value = website,
                    linkStyle = true,
                    onTapped = {
                        open(if (website.startsWith("http")) website else "https://$website")
                    },
                )
            )
        }
        // The address is URL-encoded into a geo query. For example, "1 Main St" becomes
        // "geo:0,0?q=1%20Main%20St".
        intent.getStringExtra("dealer_company_address")?.takeIf { it.isNotBlank() }
            ?.let { address ->
                items.add(
                    CommonListItem.Info(
                        title = getString(R.string.business_contact_company_address),
                        value = address,
                        linkStyle = true,
                        onTapped = { open("geo:0,0?q=${Uri.encode(address)}") },
                    )
                )
            }

        // All rows go into a single section.
        adapter.sectionedItems = listOf(items)
    }

    private fun open(uri: String) {
        // If starting the activity throws, for instance when no app handles the URI, the error is
        // logged and the screen stays open.
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri))) }
            .onFailure { BondLogger.logError("DealerProfile: no handler for $uri") }
    }

    companion object {
        /**
         * Null DealerInfo fields are stored as null extras and read back as null, so their rows
         * are skipped. dealerName serves as the title when the company name is missing or blank.
         */
        fun buildIntent(
            context: Context,
            dealerName: String,
            info: DealerInfo,
        ): Intent = Intent(context, DealerProfileActivity::class.java).apply {
            putExtra("home_name", dealerName)
            putExtra("dealer_email", info.email)
            putExtra("dealer_phone", info.phone)
            putExtra("dealer_website", info.website)
            putExtra("dealer_company_name", info.companyName)
            putExtra("dealer_company_address", info.companyAddress)
        }
    }
}
