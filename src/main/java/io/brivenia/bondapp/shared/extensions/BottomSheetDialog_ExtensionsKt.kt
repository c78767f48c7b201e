/*
 * Extension builders that fill a BottomSheetDialog with one of three inflated layouts and wire up
 * its controls. Each builder inflates its binding from the dialog's own layoutInflater, installs
 * it with setContentView, binds text or an image, and attaches click handlers. The action handlers
 * close the sheet first and then pass the BusinessCard to the caller's listener. Each builder
 * returns the same dialog, so the caller can chain a call such as show() after setup.
 */
package io.brivenia.bondapp.shared.extensions

import com.google.android.material.bottomsheet.BottomSheetDialog
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.DialogButtonMappingBinding
import io.brivenia.bondapp.databinding.DialogDealerContactBinding
import io.brivenia.bondapp.databinding.DialogDealerMoreOptionsBinding
import io.brivenia.bondapp.shared.listeners.ContactInstallerListener
import io.brivenia.bondapp.shared.listeners.DealerMoreOptionsListener
import io.brivenia.bondapp.shared.pokos.ImageSource
import io.brivenia.bondcommons.helpers.FitType
import brivenia.io.bondcommons.dataclasses.BusinessCard

fun BottomSheetDialog.contactDealerDialog(businessCard: BusinessCard, listener: ContactInstallerListener): BottomSheetDialog {
    // Calling a builder again on the same dialog replaces the earlier content view, so only the
    // latest layout and its handlers are shown.
    val binding = DialogDealerContactBinding.inflate(layoutInflater)
    setContentView(binding.root)

    binding.nameTextView.text = businessCard.name

    // The call and message labels both insert formattedPhone through a format resource, and the
    // same number also goes into the accessibility descriptions below.
    binding.callButton.text = context.getString(R.string.call, businessCard.formattedPhone)
    binding.messageButton.text = context.getString(R.string.message, businessCard.formattedPhone)

    binding.callButton.setOnClickListener {
        dismiss()
        listener.callInstaller(businessCard)
    }
    binding.callButton.contentDescription = "Call ${businessCard.formattedPhone}"

    binding.messageButton.setOnClickListener {
        dismiss()
        listener.messageInstaller(businessCard)
    }
    binding.messageButton.contentDescription = "Message ${businessCard.formattedPhone}"

    binding.emailButton.setOnClickListener {
        dismiss()
        listener.emailInstaller(businessCard)
    }
    binding.emailButton.contentDescription = "Send email"

    return this
}

fun BottomSheetDialog.dealerMoreOptionsDialog(
    businessCard: BusinessCard,
    listener: DealerMoreOptionsListener
): BottomSheetDialog {
    val binding = DialogDealerMoreOptionsBinding.inflate(layoutInflater)
    setContentView(binding.root)

    binding.nameTextView.text = businessCard.name

    binding.shareContactButton.setOnClickListener {
        dismiss()
        listener.shareDealersContact(businessCard)
    }

    binding.seeQrCodeButton.setOnClickListener {
        dismiss()
        listener.seeDealersQrCode(businessCard)
    }

    binding.deleteButton.setOnClickListener {
        dismiss()
        listener.deleteDealersCard(businessCard)
    }

    return this
}

fun BottomSheetDialog.buttonMappingDialog(imageUrl: String): BottomSheetDialog {
    val binding = DialogButtonMappingBinding.inflate(layoutInflater)
    setContentView(binding.root)

    val imageView = binding.imageView
    // The image is loaded from the given URL and scaled to fit, centred, inside the view.
    imageView.setImageSource(
        ImageSource.Url(
            url = imageUrl,
            fit = FitType.FIT_CENTER,
        )
    )

    binding.toolbar.setNavigationOnClickListener {
        dismiss()
    }
    // Any menu item closes the sheet, and returning true marks the click as handled.
    binding.toolbar.setOnMenuItemClickListener {
        dismiss()
        true
    }

    return this
}
