/*
 * Binds an image-card item: title, an optional description, the image, colors chosen by darkMode,
 * an optional height derived from the width, and an optional tap callback. unbind drops the image
 * and the click listener so a recycled card holds neither.
 */
package io.brivenia.bondapp.modules.commons.lists.common.viewholders

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.doOnLayout
import androidx.core.view.isVisible
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ItemImageCardBinding
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.shared.extensions.setImageSource
import kotlin.math.roundToInt

class ImageCardViewHolder(val binding: ItemImageCardBinding) : CommonBaseViewHolder(binding.root) {

    constructor(parent: ViewGroup) : this(
        ItemImageCardBinding.inflate(LayoutInflater.from(parent.context), parent, false)
    )

    /**
     * A dark card shows white text on a dark band over the image; a light one black text on a
     * white band. With heightToWidth the image height follows its width.
     */
    override fun setup(listItem: CommonListItem) {
        // Items of any other CommonListItem type return at once and leave the views as they were.
        val card = listItem as? CommonListItem.ImageCard ?: return
        with(binding) {
            titleTextView.text = card.title
            descriptionTextView.text = card.description
            descriptionTextView.isVisible = card.description != null
            imageView.setImageSource(card.imageSource)

            val context = itemView.context
            val textColor = context.getColor(if (card.darkMode) R.color.white else R.color.black)
            titleTextView.setTextColor(textColor)
            descriptionTextView.setTextColor(textColor)
            textBackground.setBackgroundColor(context.getColor(if (card.darkMode) R.color.black_60 else R.color.white))

            // The height waits until the image has been laid out and has a width; for example, a
            // width of 300px with ratio 0.5 gives 150px. A null ratio leaves the height as earlier
            // binds set it.
            card.heightToWidth?.let { ratio ->
                imageView.doOnLayout { view ->
                    val height = (view.width * ratio).roundToInt()
                    if (view.layoutParams.height != height) {
                        view.layoutParams.height = height
                        view.requestLayout()
                    }
                }
            }

            // A card without onTapped gets its listener cleared, so a recycled card never fires an
            // earlier callback.
            card.onTapped?.let { callback ->
                cardView.setOnClickListener { callback() }
            } ?: cardView.setOnClickListener(null)
        }
    }

    override fun unbind() {
        binding.imageView.setImageDrawable(null)
        binding.cardView.setOnClickListener(null)
    }
}
