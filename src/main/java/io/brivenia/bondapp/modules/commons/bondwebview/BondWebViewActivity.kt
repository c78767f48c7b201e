/*
 * Hosts a WebView whose page and toolbar title come from BondWebViewViewModel. buildIntent stores
 * the url and title extras. onCreate sets up the WebView and observers, then passes the intent to
 * the view model, whose LiveData values become the title and a loadUrl call.
 */
package io.brivenia.bondapp.modules.commons.bondwebview

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebViewClient
import io.brivenia.bondapp.databinding.ActivityBondWebViewBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.shared.enums.Screens

class BondWebViewActivity: BaseActivity(Screens.BOND_WEB_VIEW) {

    // region Properties

    private val binding by lazy(mode = LazyThreadSafetyMode.NONE) { ActivityBondWebViewBinding.inflate(layoutInflater) }
    private var viewModel: BondWebViewViewModel? = null

    // endregion

    // region Activity life cycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // set view
        setContentView(binding.root)

        viewModel = getViewModel()

        setupView()
        registerObservers()

        // The view model reads the "url" and "title" extras that buildIntent wrote.
        viewModel?.setupWithIntent(intent)
    }

    // endregion

    // region Setup

    private fun setupView(){
        // --- NAVIGATION
        showBackAsClose = true
        setSupportActionBar(binding.toolbar)
        showBackButton()

        // --- WEB VIEW
        val webView = binding.webView
        // JavaScript is on so page scripts run. A plain WebViewClient keeps link navigation inside
        // this WebView.
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
    }

    override fun registerObservers() {
        super.registerObservers()

        // The title only changes if the view model posts one, which it does only when a title
        // extra is present.
        viewModel?.titleLiveData?.observe(this) { title = it }
        viewModel?.urlLiveData?.observe(this) { url ->
            binding.webView.loadUrl(url)
        }
    }

    // endregion

    // region Companion

    companion object {
        fun buildIntent(context: Context, url: String, title: String?): Intent {
            return Intent(context, BondWebViewActivity::class.java).apply {
                // These keys must match the ones read in setupWithIntent.
                putExtra("url", url)
                putExtra("title", title)
            }
        }
    }

    // endregion
}
