/*
 * Shows one pairing instruction step: instruction text, a question, a positive button, an optional
 * help button and an image, all pushed from the view model's live data. onCreate inflates the
 * binding, sets the content view, gets the view model, passes it the launching intent, then wires
 * the views and registers observers. The banner flag switches between a collapsing and a fixed
 * toolbar, making the visible one the action bar. Button taps go back to the view model along with
 * this activity.
 */
package io.brivenia.bondapp.modules.pairing.pairinginstructions

import android.os.Bundle
import io.brivenia.bondapp.databinding.ActivityPairingInstructionsBinding
import io.brivenia.bondapp.modules.pairing.DevicePairingActivity
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.adjustScrollableViewHeight
import io.brivenia.bondcommons.extensions.gone
import io.brivenia.bondcommons.extensions.visible
import io.brivenia.bondcommons.helpers.FitType
import io.brivenia.bondcommons.helpers.ImageLoader
import kotlin.LazyThreadSafetyMode

class PairingInstructionsActivity : DevicePairingActivity(Screens.PAIRING_INSTRUCTIONS) {

    private var viewModel: PairingInstructionsViewModel? = null

    // region Lifecycle
    private val binding by lazy(LazyThreadSafetyMode.NONE) { ActivityPairingInstructionsBinding.inflate(layoutInflater).also { devicePairingBinding = it } }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        viewModel = getViewModel<PairingInstructionsViewModel>()
        viewModel?.setupWithIntent(intent, this)
        setupView()
        registerObservers()
    }
    // endregion

    override fun registerObservers() {
        super.registerObservers()
        viewModel?.titleLiveData?.observe(this) {
            // The title is copied to both toolbars, so whichever one is visible shows it.
            title = it
            binding.collapsingToolbarLayout.title = title
            binding.fixedToolbar.title = title
        }
        viewModel?.showBannerLiveData?.observe(this) { showBanner ->
            if (showBanner) {
                binding.fixedToolbar.gone()
                binding.collapsingToolbarLayout.visible()
                setSupportActionBar(binding.collapsingToolbar)
                // The back button is shown again after each setSupportActionBar call, because each
                // call installs a different toolbar as the action bar.
                showBackButton()
                // The title is set again here because the title observer may have run before this
                // toolbar became visible.
                binding.collapsingToolbarLayout.title = title
            } else {
                binding.fixedToolbar.visible()
                binding.collapsingToolbarLayout.gone()
                setSupportActionBar(binding.fixedToolbar)
                showBackButton()
                binding.fixedToolbar.title = title
            }
        }
        viewModel?.pairScreenLiveData?.observe(this) { model ->
            binding.pairingInstructionsTextView.text = model.text
            binding.pairingQuestionTextView.text = model.question
            binding.pairingPositiveButton.text = model.positiveAnswer
            // A null negative answer hides the help button instead of showing stale text.
            model.negativeAnswer?.let {
                binding.pairingHelpButton.text = it
                binding.pairingHelpButton.visible()
            } ?: binding.pairingHelpButton.gone()
            ImageLoader.loadImage(imageView = binding.pairingImageView, imageUrl = model.imageUrl, fit = FitType.FIT_CENTER)
        }

    }

    private fun setupView() {
        // The collapsing toolbar serves as the action bar until the banner flag chooses one.
        setSupportActionBar(binding.collapsingToolbar)
        showBackButton()

        adjustScrollableViewHeight(appBarLayout = binding.appBar, scrollableView = binding.scrollView)

        binding.pairingPositiveButton.setOnClickListener { viewModel?.onStepCompletedTapped(this) }
        binding.pairingHelpButton.setOnClickListener { viewModel?.onHelpTapped(this) }
    }

}
