/*
 * Displays one business card: setupView fixes the card's mode, button labels and click handlers,
 * and setup fills the texts, image, review summary and accessibility descriptions from a
 * BusinessCard. setupView has to run before setup, because setup reads the mode. The click
 * handlers read the stored card only when tapped, so a later setup call points them at the new
 * card without registering them again.
 */
package io.brivenia.bondapp.shared.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ViewBusinessCardBinding
import io.brivenia.bondapp.shared.listeners.BusinessCardListener
import io.brivenia.bondapp.shared.pokos.ImageSource
import io.brivenia.bondcommons.helpers.ImageLoader
import brivenia.io.bondcommons.dataclasses.BusinessCard

class BusinessCardView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(
    context, attrs, defStyleAttr
) {

    /**
     * Inflates the layout straight into this view (attachToParent true), so every child view
     * exists once construction ends.
     */
    val binding = ViewBusinessCardBinding.inflate(LayoutInflater.from(context), this, true)

    /**
     * Set only by setup; a tap before setup reads it uninitialized and throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var businessCard: BusinessCard
    /**
     * Set only by setupView and read by setup to decide whether the list button is refreshed.
     */
    private lateinit var type: BusinessCardViewType

    fun setupView(listener: BusinessCardListener, type: BusinessCardViewType, topRightIcon: ImageSource? = null) {
        this.type = type
        // Without an icon the top-right view is GONE, taking no layout space, and this call gives
        // it no click handler.
        if (topRightIcon != null) {
            binding.topRightImageView.isVisible = true
            topRightIcon.loadInImageView(binding.topRightImageView)
            binding.topRightImageView.setOnClickListener { listener.onTopRightClicked(businessCard) }
        } else binding.topRightImageView.isVisible = false

        // Each mode labels the first two buttons and sets their handlers; DEALER_CARD and
        // MY_BUSINESS_CARD hide the third button, and only DEALER_SEARCH gives it a label and a
        // handler.
        when (type) {
            BusinessCardViewType.DEALER_CARD -> {
                binding.firstButton.text = context.getString(R.string.write_a_review)
                binding.secondButton.text = context.getString(R.string.contact_dealer)
                binding.firstButton.setOnClickListener { listener.onWriteAReviewClicked(businessCard) }
                binding.secondButton.setOnClickListener { listener.onContactInstallerClicked(businessCard) }
                binding.thirdButton.isVisible = false
            }
            BusinessCardViewType.MY_BUSINESS_CARD -> {
                binding.firstButton.text = context.getString(R.string.see_my_reviews)
                binding.secondButton.text = context.getString(R.string.edit_my_info)
                binding.firstButton.setOnClickListener { listener.seeMyReviewsClicked(businessCard) }
                binding.secondButton.setOnClickListener { listener.editMyInformation(businessCard) }
                binding.thirdButton.isVisible = false
            }
            BusinessCardViewType.DEALER_SEARCH -> {
                binding.firstButton.text = context.getString(R.string.see_reviews)
                binding.secondButton.text = context.getString(R.string.contact)
                binding.thirdButton.text = context.getString(R.string.add_to_list)
                binding.firstButton.setOnClickListener { listener.seeReviewsClicked(businessCard) }
                binding.secondButton.setOnClickListener { listener.onContactInstallerClicked(businessCard) }
                binding.thirdButton.setOnClickListener { listener.onAddToListClicked(businessCard) }
            }
        }
    }

    /**
     * The default description comes from the card name; a name of X gives "Business card of X".
     */
    fun setup(businessCard: BusinessCard, description: String = "Business card of ${businessCard.name}") {
        this.businessCard = businessCard
        this.contentDescription = description

        ImageLoader.loadImage(binding.profileImageView, businessCard.profilePicture, R.drawable.profile_placeholder, circleCrop = true)
        binding.topRightImageView.contentDescription = "Top right button of ${businessCard.name}"
        binding.nameTextView.text = businessCard.name
        binding.nameTextView.contentDescription = "Name of ${businessCard.name}"
        binding.companyTextView.text = businessCard.businessName
        binding.companyTextView.contentDescription = "Company of ${businessCard.name}"
        binding.addressTextView.text = businessCard.businessAddress
        binding.addressTextView.contentDescription = "Address of ${businessCard.name}"
        binding.phoneTextView.text = businessCard.formattedPhone
        binding.phoneTextView.contentDescription = "Phone number of ${businessCard.name}"
        binding.emailTextView.text = businessCard.email
        binding.emailTextView.contentDescription = "Email of ${businessCard.name}"
        binding.websiteTextView.text = businessCard.businessWebsiteUrl
        binding.websiteTextView.contentDescription = "Website of ${businessCard.name}"

        // Without a Google URL, the score, stars and count become INVISIBLE and keep their space,
        // while the first button becomes GONE in every mode.
        if (businessCard.hasGoogleUrl) {
            // When reviews is null none of these views are touched, so they keep the state an
            // earlier setup call left.
            businessCard.reviews?.let {
                // Formats to one decimal in the default locale; a score of 3.76 shows as 3.8.
                binding.reviewsScoreTextView.text = "%.1f".format(it.score)
                binding.ratingBar.rating = it.score
                binding.reviewsCountTextView.text = "(${it.total})"
                binding.reviewsScoreTextView.isInvisible = false
                binding.ratingBar.isInvisible = false
                binding.reviewsCountTextView.isInvisible = false
                binding.firstButton.isVisible = true
            }
        } else {
            binding.reviewsScoreTextView.isInvisible = true
            binding.ratingBar.isInvisible = true
            binding.reviewsCountTextView.isInvisible = true
            binding.firstButton.isVisible = false
        }

        // Only search mode shows list membership, and this read throws if setupView has not run
        // yet.
        if (type == BusinessCardViewType.DEALER_SEARCH) {
            binding.thirdButton.text = if (businessCard.isAddedToList) binding.thirdButton.context.getString(R.string.added)
            else binding.thirdButton.context.getString(R.string.add_to_list)
            // A zero resource id means no drawable, so the check icon appears on the right only
            // for a card already in the list.
            binding.thirdButton.setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                if (businessCard.isAddedToList) R.drawable.ic_check_small_white else 0,
                0
            )
            // compoundDrawablePadding is in pixels, so this gap is 8 px on every screen density.
            binding.thirdButton.compoundDrawablePadding = 8
            // Disabling the button once the card is added stops onAddToListClicked from firing
            // again for that card.
            binding.thirdButton.isEnabled = !businessCard.isAddedToList
        }

        binding.reviewsScoreTextView.contentDescription = "Reviews score of ${businessCard.name}"
        binding.reviewsCountTextView.contentDescription = "Reviews count of ${businessCard.name}"
        binding.firstButton.contentDescription = "First button of ${businessCard.name}"
        binding.secondButton.contentDescription = "Second button of ${businessCard.name}"
        binding.thirdButton.contentDescription = "Third button of ${businessCard.name}"
    }
}
