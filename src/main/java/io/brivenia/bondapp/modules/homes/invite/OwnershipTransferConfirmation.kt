/*
 * Shows a confirmation dialog for transferring home ownership. onConfirm runs only when the
 * positive button is tapped; the cancel button has a null listener, so it just dismisses the
 * dialog.
 */
package io.brivenia.bondapp.modules.homes.invite

import android.content.Context

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import io.brivenia.bondapp.R

/**
 * Asks the user to confirm transferring ownership of the home.
 */
object OwnershipTransferConfirmation {
    fun show(context: Context, onConfirm: () -> Unit) {
        MaterialAlertDialogBuilder(context, R.style.CustomDialogTheme)
            .setTitle(R.string.transfer_ownership_title)
            .setMessage(R.string.transfer_ownership_message)
            .setPositiveButton(R.string.transfer_ownership_action) { _, _ -> onConfirm() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
