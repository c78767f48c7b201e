package io.brivenia.bondapp.modules.homes.invite.share

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.MenuItem
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityInviteShareBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.dashboard.DashboardActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.dpToPx
import io.brivenia.bondapp.shared.extensions.analyticsValue
import io.brivenia.bondapp.shared.helpers.QrCodeGenerator
import io.brivenia.bondapp.shared.helpers.ShareHelper
import io.brivenia.bondcommons.extensions.gone
import io.brivenia.bondcommons.extensions.visible
import brivenia.io.bondcommons.dataclasses.HomeMember
import brivenia.io.bondcommons.dataclasses.HomeRole
import brivenia.io.bondcommons.helpers.GsonHelper

/**
 * Invite sharing screen. Shows the role icon, the QR code, a copyable link and a share button for
 * an invite. The same layout is used for two flows:
 * - **Fresh invite:** close icon in the toolbar and a Done button.
 * - **Managing a pending invite:** a Revoke button, and a Regenerate button once the invite has expired.
 *
 * The share payload is supplied via intent extras.
 */
class InviteShareActivity : BaseActivity(Screens.INVITE_SHARE) {

    companion object {
        const val EXTRA_HOME_ROLE = "home_role"
        const val EXTRA_HOME_NAME = "home_name"

        /** Invite link shown in the link row, copied and shared. */
        const val EXTRA_SHARE_URL = "invite_share_url"

        /** Payload encoded in the QR code. */
        const val EXTRA_QR_PAYLOAD = "invite_qr_payload"

        /** Invite expiry time (shown under the QR). */
        const val EXTRA_EXPIRES_AT = "invite_expires_at"

        /** Invitee name when known — switches the linkless text to the named variant. */
        const val EXTRA_INVITEE_NAME = "invite_invitee_name"

        /** True when opened to manage a pending invite. Adds the Revoke button and the Regenerate action. */
        const val EXTRA_IS_MANAGING_PENDING_INVITE = "invite_is_managing_pending"

        /** Home id of the managed pending invite (for the revoke and regenerate calls). */
        const val EXTRA_HOME_ID = "home_id"

        /** Invite id of the managed pending invite. */
        const val EXTRA_INVITE_ID = "invite_id"

        /** Gson-serialized [HomeMember] of the managed pending invite. Null in fresh-invite flows. */
        const val EXTRA_PENDING_MEMBER = "invite_pending_member"

        /** `resultCode` set whenever the screen returns to the members screen. */
        const val RESULT_INVITE_REVOKED = 8271

        fun buildIntent(
            context: Context,
            role: HomeRole,
            homeName: String,
            shareUrl: String,
            qrPayload: String,
            expiresAt: Long,
            inviteeName: String? = null,
            isManagingPendingInvite: Boolean = false,
            homeID: String? = null,
            inviteID: String? = null,
            pendingMember: HomeMember? = null
        ): Intent {
            return Intent(context, InviteShareActivity::class.java).apply {
                // The role is passed by enum name and parsed back with valueOf in onCreate, so
                // renaming an enum constant breaks intents built with the old name.
                putExtra(EXTRA_HOME_ROLE, role.name)
                putExtra(EXTRA_HOME_NAME, homeName)
                putExtra(EXTRA_SHARE_URL, shareUrl)
                putExtra(EXTRA_QR_PAYLOAD, qrPayload)
                putExtra(EXTRA_EXPIRES_AT, expiresAt)
                putExtra(EXTRA_INVITEE_NAME, inviteeName)
                putExtra(EXTRA_IS_MANAGING_PENDING_INVITE, isManagingPendingInvite)
                putExtra(EXTRA_HOME_ID, homeID)
                putExtra(EXTRA_INVITE_ID, inviteID)
                // A null member still stores the key with a null string, which onCreate reads back
                // as no member.
                putExtra(
                    EXTRA_PENDING_MEMBER,
                    pendingMember?.let { GsonHelper.gson().toJson(it) }
                )
            }
        }
    }

    private val binding by lazy(LazyThreadSafetyMode.NONE) { ActivityInviteShareBinding.inflate(layoutInflater) }
    private var viewModel: InviteShareViewModel? = null

    private lateinit var role: HomeRole
    private lateinit var homeName: String
    private lateinit var shareUrl: String
    private lateinit var qrPayload: String
    private var expiresAt: Long = 0L
    private var inviteeName: String? = null
    private var isManagingPendingInvite: Boolean = false
    /**
     * Empty strings stand in for a missing id, and they are passed to the revoke and regenerate
     * calls as they are.
     */
    private var homeID: String = ""
    private var inviteID: String = ""
    private var pendingMember: HomeMember? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        baseViewModel = ViewModelProvider(this)[InviteShareViewModel::class.java]
        viewModel = baseViewModel as InviteShareViewModel
        // HomeRole.valueOf throws for a missing (empty) or unknown name, and that case falls back
        // to MEMBER.
        role = runCatching {
            HomeRole.valueOf(intent.getStringExtra(EXTRA_HOME_ROLE).orEmpty())
        }.getOrDefault(HomeRole.MEMBER)
        homeName = intent.getStringExtra(EXTRA_HOME_NAME).orEmpty()
        shareUrl = intent.getStringExtra(EXTRA_SHARE_URL).orEmpty()
        qrPayload = intent.getStringExtra(EXTRA_QR_PAYLOAD).orEmpty()
        expiresAt = intent.getLongExtra(EXTRA_EXPIRES_AT, 0L)
        inviteeName = intent.getStringExtra(EXTRA_INVITEE_NAME)
        isManagingPendingInvite = intent.getBooleanExtra(EXTRA_IS_MANAGING_PENDING_INVITE, false)
        homeID = intent.getStringExtra(EXTRA_HOME_ID).orEmpty()
        inviteID = intent.getStringExtra(EXTRA_INVITE_ID).orEmpty()
        // Malformed JSON yields null here. With no pendingMember, regenerate() and
        // showRevokeConfirmation() return without doing anything.
        pendingMember = intent.getStringExtra(EXTRA_PENDING_MEMBER)?.let {
            runCatching { GsonHelper.gson().fromJson(it, HomeMember::class.java) }.getOrNull()
        }
        setupView()
        registerObservers()
    }

    override fun registerObservers() {
        super.registerObservers()
        viewModel?.revokedLiveData?.observe(this) { revoked ->
            if (revoked == true) returnToMembersAccess()
        }
        viewModel?.regeneratedLiveData?.observe(this) { regenerated ->
            if (regenerated == null) return@observe
            // Swap to the fresh link + QR and expiry, and keep the intent in sync with them.
            pendingMember = regenerated.invite
            // The regenerated invite replaces the old one, so a later revoke or regenerate targets
            // the new invite id.
            inviteID = regenerated.invite.id
            shareUrl = regenerated.result.shareUrl
            qrPayload = regenerated.result.qrPayload
            expiresAt = regenerated.result.expiresAt
            // onCreate reads all state from the intent, and a recreated activity gets the same
            // intent back. Writing the regenerated values into it keeps the new link, QR and
            // expiry after recreation.
            intent.putExtra(EXTRA_SHARE_URL, shareUrl)
            intent.putExtra(EXTRA_QR_PAYLOAD, qrPayload)
            intent.putExtra(EXTRA_EXPIRES_AT, expiresAt)
            intent.putExtra(EXTRA_INVITE_ID, inviteID)
            intent.putExtra(EXTRA_PENDING_MEMBER, GsonHelper.gson().toJson(regenerated.invite))
            renderShareSection()
            applyRegenerateVisibility()
            showMessageInSnackbar(getString(R.string.invite_share_regenerated))
        }
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Fresh invites get a close icon; managing a pending invite keeps the default up arrow.
        if (!isManagingPendingInvite) {
            supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_black)
        }
        title = getString(
            when (role) {
                HomeRole.OWNER -> R.string.invite_share_title_owner
                HomeRole.MEMBER -> R.string.invite_share_title_member
                HomeRole.DEALER -> R.string.invite_share_title_dealer
            }
        )
        binding.headerIconImageView.setImageResource(
            when (role) {
                HomeRole.OWNER -> R.drawable.ic_role_owner
                HomeRole.MEMBER -> R.drawable.ic_role_member
                HomeRole.DEALER -> R.drawable.ic_role_dealer
            }
        )
        binding.linkRow.setOnClickListener { copyLink() }
        binding.shareButton.setOnClickListener { share() }
        // Without a link, show the linkless text and hide the QR, link, share and expiry views.
        if (shareUrl.isBlank()) {
            binding.bodyTextView.text = buildLinklessText()
            binding.qrImageView.gone()
            binding.linkRow.gone()
            binding.shareButton.gone()
            binding.expiryTextView.gone()
        } else {
            renderShareSection()
        }
        if (role == HomeRole.OWNER) {
            binding.ownershipNoteTextView.text = getString(R.string.invite_share_owner_note)
            binding.ownershipNoteTextView.visible()
        }

        if (isManagingPendingInvite) {
            // The bottom action becomes Regenerate (visible only once the invite has expired),
            // and the Revoke button is shown.
            binding.doneButton.text = getString(R.string.invite_share_regenerate)
            binding.revokeButton.visible()
            applyRegenerateVisibility()
        }
        binding.doneButton.setOnClickListener {
            // In the managing flow this button is visible only after expiry (see
            // applyRegenerateVisibility), so the regenerate branch runs only for an expired
            // invite.
            if (isManagingPendingInvite) {
                // Regenerate a fresh invite in place (only reachable once the invite has expired).
                AnalyticsHelper.logRegenerateInviteTapped()
                regenerate()
            } else returnToMembersAccess()
        }
        binding.revokeButton.setOnClickListener { showRevokeConfirmation() }
    }

    /** Shows the QR, the invite link/share row and the expiry line for the current invite. */
    private fun renderShareSection() {
        binding.bodyTextView.text = buildBodyText()

        // Generate the QR for the current QR payload.
        QrCodeGenerator.generate(qrPayload, 220.dpToPx().toInt())?.let { qr ->
            // When managing a pending invite that has expired, grey out the code as "disabled".
            // Fresh invites always show the full code.
            val isExpired = isManagingPendingInvite && viewModel?.isExpired(expiresAt) == true
            binding.qrImageView.setImageBitmap(if (isExpired) qr.grayedDisabled() else qr)
        }
        binding.qrImageView.visible()
        // The scheme is stripped for display only. Copy and share use the full shareUrl.
        binding.linkValueTextView.text = shareUrl.removePrefix("https://").removePrefix("http://")
        binding.linkRow.visible()
        binding.shareButton.visible()
        val countdown = viewModel?.expiryText(expiresAt)
        if (countdown != null) {
            binding.expiryTextView.text = countdown
            binding.expiryTextView.visible()
        } else {
            binding.expiryTextView.gone()
        }
    }

    /**
     * Pending-invite Regenerate visibility. Regenerate (which swaps a fresh QR in place) is shown
     * only once the invite has expired; before that the button is hidden.
     */
    private fun applyRegenerateVisibility() {
        if (!isManagingPendingInvite) return
        // Expiry is checked only at setup and after a regenerate. If the invite expires while the
        // screen stays open, the button does not appear until one of those runs again.
        val expired = viewModel?.isExpired(expiresAt) == true
        if (expired) binding.doneButton.visible() else binding.doneButton.gone()
    }

    /** Copying or sharing an expired invite asks whether to regenerate it. */
    private fun promptExpiredRegenerate() {
        MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(R.string.invite_share_expired_alert_title)
            .setMessage(R.string.invite_share_expired_alert_message)
            .setPositiveButton(R.string.invite_share_regenerate) { _, _ ->
                AnalyticsHelper.logRegenerateInviteTapped()
                regenerate()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun regenerate() {
        val member = pendingMember ?: return
        viewModel?.regenerate(homeID, member)
    }

    /** "Disabled" look for the QR: scales RGB to 35% and lifts it by 166, leaving alpha unchanged. */
    private fun Bitmap.grayedDisabled(): Bitmap {
        // Draws into a new bitmap, so the generated QR passed in is left untouched.
        val out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // Each RGB channel becomes 0.35 × c + 166, so black (0) → 166 and white (255) → 255.25,
        // clamped to 255. Dark modules turn light grey on white, and alpha is copied unchanged.
        val matrix = ColorMatrix(
            floatArrayOf(
                0.35f, 0f, 0f, 0f, 166f,
                0f, 0.35f, 0f, 0f, 166f,
                0f, 0f, 0.35f, 0f, 166f,
                0f, 0f, 0f, 1f, 0f
            )
        )
        val paint = Paint().apply { colorFilter = ColorMatrixColorFilter(matrix) }
        Canvas(out).drawBitmap(this, 0f, 0f, paint)
        return out
    }

    /** Pending-invite revoke — logs the tap and asks for confirmation before revoking. */
    private fun showRevokeConfirmation() {
        val member = pendingMember ?: return
        // Logged before the dialog, so cancelled revokes are counted as well.
        AnalyticsHelper.logRevokeMemberTapped(member.role.analyticsValue, member.status.analyticsValue)
        MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(R.string.members_revoke_invite_title)
            .setMessage(R.string.members_revoke_invite_message)
            .setPositiveButton(R.string.members_revoke_invite) { _, _ ->
                viewModel?.revoke(homeID, member)
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Back always returns to the caller. Unlike the up arrow in the fresh flow, it never routes to
     * the dashboard.
     */
    override fun onBackPressed() {
        returnToMembersAccess()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // In the managing flow the up arrow returns to the caller with a result. The fresh
            // flow jumps to the dashboard, and no result is set there.
            if (isManagingPendingInvite) returnToMembersAccess()
            else {
                // Exit returns to the dashboard, clearing the activities above it.
                val dashboardIntent = DashboardActivity.buildIntent(this)
                // CLEAR_TOP finishes the activities above an existing dashboard. SINGLE_TOP then
                // hands this intent to that dashboard instead of creating a new instance.
                dashboardIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                startActivity(dashboardIntent)
                finish()
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun returnToMembersAccess() {
        // Every exit through here reports RESULT_INVITE_REVOKED, including Back, Done and the up
        // arrow in the managing flow, not only a completed revoke.
        setResult(RESULT_INVITE_REVOKED)
        finish()
    }

    /**
     * Role sentence with the role name and home name in bold.
     */
    private fun buildBodyText(): CharSequence {
        val roleName = getString(roleTextRes())
        val full = getString(R.string.invite_share_body, roleName, homeName)
        val spannable = SpannableString(full)
        // indexOf bolds only the first match. If the role name also appears earlier in the
        // template or inside the home name, that earlier text is the part that turns bold.
        listOf(roleName, homeName).forEach { fragment ->
            val start = full.indexOf(fragment)
            if (start >= 0) {
                spannable.setSpan(StyleSpan(Typeface.BOLD), start, start + fragment.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        return spannable
    }

    private fun roleTextRes(): Int = when (role) {
        HomeRole.OWNER -> R.string.invite_share_role_owner
        HomeRole.MEMBER -> R.string.invite_share_role_member
        HomeRole.DEALER -> R.string.invite_share_role_dealer
    }

    /** Text shown when there is no invite link. */
    private fun buildLinklessText(): CharSequence {
        // Use the named variant when the invitee's name is known.
        val knownInvitee = inviteeName?.takeIf { it.isNotBlank() }
        return if (knownInvitee != null) {
            getString(R.string.invite_share_linkless_named, knownInvitee)
        } else {
            getString(R.string.invite_share_linkless)
        }
    }

    private fun copyLink() {
        AnalyticsHelper.logCopyInviteLinkTapped()
        // An expired invite's link no longer works — prompt to regenerate instead of copying it.
        if (viewModel?.isExpired(expiresAt) == true) { promptExpiredRegenerate(); return }
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("Bond invite", shareUrl))
        showMessageInSnackbar(getString(R.string.invite_share_link_copied))
    }

    private fun share() {
        AnalyticsHelper.logShareInviteTapped()
        // An expired invite can't be shared — prompt to regenerate instead of sharing a dead link.
        if (viewModel?.isExpired(expiresAt) == true) { promptExpiredRegenerate(); return }
        val roleName = getString(roleTextRes())
        val text = getString(R.string.invite_share_message, roleName, homeName, shareUrl)
        ShareHelper.shareText(
            this,
            text,
            getString(R.string.invite_share_subject, homeName)
        )
    }
}
