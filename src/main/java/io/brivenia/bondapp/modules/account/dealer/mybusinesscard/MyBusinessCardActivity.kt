/*
 * Shows the signed-in user's own business card and its QR code. onCreate inflates the binding and
 * gets MyBusinessCardViewModel, which loads the card as it is created, and stores it as
 * baseViewModel. It then sets up the toolbar and card view before observing. Taps on the card view
 * come back through BusinessCardListener; each logs analytics and then forwards to the view model
 * with this activity.
 */
package io.brivenia.bondapp.modules.account.dealer.mybusinesscard

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityMyBusinessCardBinding
import io.brivenia.bondapp.modules.account.dealer.base.BaseDealerActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.listeners.BusinessCardListener
import io.brivenia.bondapp.shared.pokos.ImageSource
import io.brivenia.bondapp.shared.views.BusinessCardViewType
import io.brivenia.bondcommons.helpers.FitType
import io.brivenia.bondcommons.helpers.ImageLoader
import brivenia.io.bondcommons.dataclasses.BusinessCard

class MyBusinessCardActivity: BaseDealerActivity(Screens.MY_BUSINESS_CARD), BusinessCardListener {

    /**
     * Created on first access in onCreate and used only on the main thread, so no locking is
     * needed.
     */
    private val binding: ActivityMyBusinessCardBinding by lazy(mode = LazyThreadSafetyMode.NONE) {
        ActivityMyBusinessCardBinding.inflate(layoutInflater)
    }

    private var viewModel: MyBusinessCardViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        viewModel = ViewModelProvider(this).get(MyBusinessCardViewModel::class.java).also { baseViewModel = it }

        setupView()
        registerObservers()
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        title = getString(R.string.my_business_card)

        // Passing this makes the activity the card view's listener; the share drawable is the
        // top-right icon whose tap reaches onTopRightClicked.
        binding.businessCardView.setupView(this, BusinessCardViewType.MY_BUSINESS_CARD, ImageSource.DrawableResource(R.drawable.ic_share_azure))
    }

    override fun registerObservers() {
        super.registerObservers()

        // Null values are skipped, so the content view only becomes visible once a card has
        // arrived.
        viewModel?.businessCardLiveData?.observe(this) {
            it?.let { card ->

                binding.businessCardView.setup(card)
                ImageLoader.loadImage(binding.qrCodeImageView, card.qrCode, R.drawable.bg_qrcode, FitType.FIT_CENTER)

                binding.contentView.visibility = View.VISIBLE
            }
        }
    }


    override fun seeMyReviewsClicked(businessCard: BusinessCard) {
        AnalyticsHelper.logMyReviewsTapped()
        viewModel?.onSeeMyReviewsClicked(businessCard, this)
    }

    /**
     * The card argument is ignored; editing always opens the same external page.
     */
    override fun editMyInformation(businessCard: BusinessCard) {
        AnalyticsHelper.logEditMyInformationTapped()
        viewModel?.onEditMyInformationClicked(this)
    }

    /**
     * Because this card normally carries the user's own email, the share gets the own-card
     * message.
     */
    override fun onTopRightClicked(businessCard: BusinessCard) {
        AnalyticsHelper.logShareDealersTapped(businessCard.email)
        viewModel?.onShareContactClicked(businessCard, this)
    }


    companion object {
        /**
         * No extras are needed, because the screen reads the card from the backend account itself.
         */
        fun buildIntent(context: Context): Intent {
            return Intent(context, MyBusinessCardActivity::class.java)
        }
    }

}
