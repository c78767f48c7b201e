/*
 * Shows the help center screen and sends taps on its three rows to HelpViewModel, logging an
 * analytics event for each tap. onCreate sets the content view and gets the view model, storing it
 * both as baseViewModel and in the typed field. Only after that does setupView attach the click
 * listeners.
 */
package io.brivenia.bondapp.modules.help

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityHelpBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.helpers.MessagingHelper
import kotlin.LazyThreadSafetyMode

class HelpActivity : BaseActivity(Screens.HELP) {

    /**
     * Inflated on first access. LazyThreadSafetyMode.NONE skips locking, so the binding must only
     * be touched from the UI thread.
     */
    private val binding: ActivityHelpBinding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityHelpBinding.inflate(layoutInflater)
    }

    /**
     * Stays null until onCreate assigns it; the listeners use ?. so a null view model makes a tap
     * do nothing.
     */
    private var viewModel: HelpViewModel? = null

    companion object {
        fun buildIntent(context: Context): Intent {
            return Intent(context, HelpActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        val vm = ViewModelProvider(this).get(HelpViewModel::class.java)
        // The same instance is kept in the inherited baseViewModel and in the typed field used by
        // the listeners.
        baseViewModel = vm
        viewModel = vm

        setupView()
        registerObservers()
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        title = getString(R.string.help_center)
        showBackButton()

        binding.knowledgeBaseContainer.setOnClickListener {
            AnalyticsHelper.logKnowledgeBaseTapped()
            viewModel?.openKnowledgeBase(this)
        }

        binding.myTicketsContainer.setOnClickListener {
            AnalyticsHelper.logMyTicketsTapped()
            viewModel?.openMyTickets(this)
        }

        binding.chatContainer.setOnClickListener {
            // Checked on every tap, so the row opens messaging when MessagingHelper.hasMessaging
            // is true and Zendesk chat otherwise.
            if (MessagingHelper.hasMessaging) {
                AnalyticsHelper.logMessagingTapped()
                viewModel?.openMessaging(this)
            } else {
                AnalyticsHelper.logChatTapped()
                viewModel?.openChat(this)
            }
        }
    }
}
