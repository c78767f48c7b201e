/*
 * Shows a full-screen upsell screen after a Firefly pairing. The lazily inflated layout becomes
 * the content view in onCreate, and setupView then wires the two buttons. "Learn more" logs an
 * analytics event and opens a help article. Every way out (the close button, the toolbar home
 * arrow and the system back key) goes through closeUpsell, so the close event is logged before the
 * activity finishes. Callers start it through buildIntent, which adds no extras.
 */
package io.brivenia.bondapp.modules.adddevice.addfirefly.pairingupsell

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import io.brivenia.bondapp.databinding.ActivityFireflyPairingUpsellBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.helpers.ZendeskHelper
import io.brivenia.bondapp.shared.constants.ZendeskConstants

class FireflyPairingUpsellActivity : BaseActivity(Screens.FIREFLY_PAIRING_UPSELL) {

    /**
     * The layout is inflated on first access, which is the setContentView call in onCreate, so
     * setupView's binding lookups find views that are already on screen.
     */
    private val binding by lazy(LazyThreadSafetyMode.NONE) { ActivityFireflyPairingUpsellBinding.inflate(layoutInflater) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        setupView()
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        // Setting an empty string keeps the toolbar free of the default activity label.
        title = ""
        showBackAsClose = true
        showBackButton()

        binding.learnMoreButton.setOnClickListener {
            AnalyticsHelper.logFireflyPairingUpsellLearnMoreTapped()
            ZendeskHelper.showArticle(this, ZendeskConstants.CONTROL_FIREFLY_MATE_ARTICLE_ID)
        }

        binding.closeButton.setOnClickListener {
            closeUpsell()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow arrives as android.R.id.home. Returning true consumes it, so only
        // closeUpsell handles it.
        if (item.itemId == android.R.id.home) {
            closeUpsell()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * super is not called, so finishing relies entirely on closeUpsell, and a back press logs the
     * same close event as the buttons.
     */
    override fun onBackPressed() {
        closeUpsell()
    }

    private fun closeUpsell() {
        AnalyticsHelper.logFireflyPairingUpsellCloseTapped()
        finish()
    }

    companion object {
        fun buildIntent(context: Context) = Intent(context, FireflyPairingUpsellActivity::class.java)
    }
}
