package io.brivenia.bondapp.shared.extensions

import brivenia.io.bondcommons.dataclasses.HomeRole
import brivenia.io.bondcommons.dataclasses.ReceivedInvite

// If the role on the received invite is `HomeRole.OWNER` then it is a transfer invite for the home.
val ReceivedInvite.isOwnershipTransfer: Boolean
    get() = role == HomeRole.OWNER

/**
 * An invite counts only while pending and with time left, so zero seconds remaining is not
 * actionable.
 */
val ReceivedInvite.isActionable: Boolean
    get() = status == ReceivedInvite.Status.PENDING && secondsRemaining > 0
