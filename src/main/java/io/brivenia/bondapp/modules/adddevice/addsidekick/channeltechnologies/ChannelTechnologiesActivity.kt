/*
 * Shows the channels of a device being added, each with its transmitter technology, and forwards
 * taps and results to ChannelTechnologiesViewModel. onCreate gets the view model and configures it
 * from the launching intent, then builds the view and subscribes to its LiveData, and only then
 * creates the permission helper that onResume hands to the view model. Observed values rebuild the
 * list, toggle the continue button and show or dismiss an apply-to-all dialog. The isSetupFlow
 * flag switches rows between a technology-first layout with an image header and a channel-first
 * layout.
 */
package io.brivenia.bondapp.modules.adddevice.addsidekick.channeltechnologies

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.DynamicDrawableSpan
import android.view.View
import androidx.annotation.StringRes
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityGenericListBottomButtonBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceViewModel
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.commons.lists.common.CommonItemDecoration
import io.brivenia.bondapp.modules.commons.lists.common.CommonListAdapter
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.sidekick.logApplyTechToAllTapped
import io.brivenia.bondapp.modules.sidekick.logChannelTechnologyTapped
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.animateListChanges
import io.brivenia.bondapp.shared.extensions.mateChannelTechImageRes
import io.brivenia.bondapp.shared.extensions.withTextColor
import io.brivenia.bondapp.shared.helpers.BluetoothHelper
import io.brivenia.bondapp.shared.helpers.NativePermissionHelper
import io.brivenia.bondapp.shared.pokos.ChannelTechnology
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondapp.shared.pokos.ImageSource
import io.brivenia.bondcommons.pokos.SupportedDeviceTransmitter
import brivenia.io.bondcommons.enums.BondBlueColor
import io.brivenia.bondapp.shared.constants.RequestCodes
import io.brivenia.bondapp.shared.constants.ResultCodes

class ChannelTechnologiesActivity : AddDeviceActivity(Screens.CHANNEL_TECHNOLOGIES) {

    /**
     * Inflated on first access in onCreate; NONE skips locking because the binding is only touched
     * from lifecycle and UI callbacks.
     */
    private val binding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityGenericListBottomButtonBinding.inflate(layoutInflater)
    }

    private val adapter = CommonListAdapter()
    private var viewModel: ChannelTechnologiesViewModel? = null
    private var permissionHelper: NativePermissionHelper? = null
    /**
     * Starts as true, so rows use the technology-first layout until the view model reports
     * otherwise.
     */
    private var isSetupFlow = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        // Reuse the shared add-device view model when one is already set
        val model: BaseViewModel = if (AddDeviceViewModel::class.java.isAssignableFrom(ChannelTechnologiesViewModel::class.java)) {
            // When ChannelTechnologiesViewModel is an AddDeviceViewModel subtype, an existing
            // addBaseViewModel is reused as is. Otherwise a new one is created and stored in both
            // base fields, and baseSetupWithIntent runs only for that newly created instance.
            addBaseViewModel as ChannelTechnologiesViewModel?
                ?: ViewModelProvider(this)[ChannelTechnologiesViewModel::class.java].also { created ->
                    baseViewModel = created
                    (created as? AddDeviceViewModel)?.let {
                        addBaseViewModel = it
                        addBaseViewModel?.baseSetupWithIntent(intent)
                    }
                }
        } else {
            // This path stores the model only in baseViewModel, and no base intent setup runs.
            ViewModelProvider(this)[ChannelTechnologiesViewModel::class.java].also { baseViewModel = it }
        }
        viewModel = model as ChannelTechnologiesViewModel
        // Runs on every onCreate, whether the model was reused or newly created.
        viewModel?.setupWithIntent(intent)

        setupView()
        registerObservers()

        // onResume runs after onCreate, so the view model receives a non-null helper there.
        permissionHelper = NativePermissionHelper(this)
    }

    override fun onResume() {
        super.onResume()
        viewModel?.onResume(this, permissionHelper)
    }

    override fun onPause() {
        viewModel?.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        BluetoothHelper.clear(this)
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled technology pick matches neither of the first two branches, so it falls
        // through to BluetoothHelper along with every other unmatched request.
        if (requestCode == RequestCodes.SELECT_TECHNOLOGY && resultCode == RESULT_OK) {
            data?.getStringExtra("selected_technology")?.let { jsonString ->
                val selectedTechnology = SupportedDeviceTransmitter.fromJsonString(jsonString)
                selectedTechnology?.let { technology ->
                    viewModel?.onTechnologySelected(technology)
                }
            }
        } else if (resultCode == ResultCodes.CLOSE_FLOW) {
            // Pass the result on to the caller and close
            setResult(resultCode, data)
            finish()
        } else {
            BluetoothHelper.onActivityResult(this, requestCode, resultCode)
        }
    }

    override fun registerObservers() {
        super.registerObservers()

        // This only stores the flag and does not rebuild the list, so rows reflect the value it
        // held when the latest list arrived.
        viewModel?.isSetupFlowLiveData?.observe(this) { isSetup ->
            isSetupFlow = isSetup
        }

        viewModel?.channelTechnologiesLiveData?.observe(this) { channelTechnologies ->
            updateRecyclerView(channelTechnologies)
        }

        viewModel?.showContinueButtonLiveData?.observe(this) { showButton ->
            binding.bottomButton.visibility = if (showButton) View.VISIBLE else View.GONE
        }

        // A non-null technology opens the prompt, and null closes whatever dialog is currently
        // shown.
        viewModel?.showApplyToAllLiveData?.observe(this) { technology ->
            if (technology != null) {
                showFirstTimeSelectionDialog(technology)
            } else {
                dialog?.dismiss()
            }
        }
    }

    private fun setupView() {
        binding.toolbar.setBackgroundColor(resources.getColor(R.color.transparent, theme))
        setSupportActionBar(binding.toolbar)
        showBackButton()

        // A missing or zero title extra gives an empty title instead of a resource lookup with ID
        // 0.
        setTitle(intent.getIntExtra("title", 0).takeIf { it != 0 }?.let { getString(it) } ?: "")

        adapter.recyclerView = binding.recyclerView
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.addItemDecoration(CommonItemDecoration(this, binding.bottomButton))
        binding.recyclerView.animateListChanges(false)
        binding.recyclerView.adapter = adapter

        binding.bottomButton.setText(R.string.button_continue)
        binding.bottomButton.setOnClickListener {
            AnalyticsHelper.logContinueTapped()
            viewModel?.onContinueButtonTapped(this)
        }
    }

    /**
     * Builds the sections from scratch on each emission and replaces the adapter's whole list: an
     * optional header section, then one section holding every channel row.
     */
    private fun updateRecyclerView(channelTechnologies: List<ChannelTechnology>) {
        val sections = mutableListOf<List<CommonListItem>>()

        // IMAGE HEADER SECTION (only in setup flow)
        if (isSetupFlow) {
            val headerSection = listOf(
                CommonListItem.ImageHeader(
                    getString(R.string.channel_technologies),
                    getString(R.string.channel_technologies_subtitle),
                    ImageSource.DrawableResource(BondBlueColor.BLACK.mateChannelTechImageRes)
                )
            )
            sections.add(headerSection)
        }

        // For example, in setup flow a channel with ID 3 and no technology gets the no-technology
        // text as its title and no trailing value. Outside setup flow, a channel named "Fan" on ID
        // 3 gets "Fan" as its title and the technology name as its trailing value. Both keep the
        // formatted channel_xx text for ID 3 as the secondary value.
        val channelItems = channelTechnologies.map { channelTechnology ->
            val leadingTitle = if (isSetupFlow) {
                // Technologies mode: show technology name
                channelTechnology.technology?.name ?: getString(R.string.no_technology_selected)
            } else {
                // Channel mode: show channel name
                buildChannelName(channelTechnology)
            }

            val trailingText = if (!isSetupFlow) {
                // Channel mode: show technology name as trailing text
                channelTechnology.technology?.name
                    ?: getString(R.string.no_technology_selected).withTextColor(getColor(R.color.silver))
            } else {
                // Technologies mode: no trailing text
                null
            }

            // The identifier is built from channelID, so rows are told apart only if channel IDs
            // are unique.
            CommonListItem.Routing(
                secondaryValue = getString(R.string.channel_xx, channelTechnology.channelID),
                title = leadingTitle,
                identifier = "channel_technology_${channelTechnology.channelID}",
                value = trailingText,
                callback = { AnalyticsHelper.logChannelTechnologyTapped(channelTechnology); viewModel?.onChannelTapped(this, channelTechnology) },
            )
        }
        sections.add(channelItems)

        adapter.sectionedItems = sections
    }

    /**
     * An empty or null name is replaced by a silver placeholder. An eye-off icon is appended only
     * when the channel is explicitly disabled.
     */
    private fun buildChannelName(channelTechnology: ChannelTechnology): CharSequence {
        val isChannelNameEmpty = channelTechnology.channelName.isNullOrEmpty()
        val channelName = if (isChannelNameEmpty) getString(R.string.name_this_channel).withTextColor(getColor(R.color.silver)) else channelTechnology.channelName!!

        // channelIsEnabled is nullable, and null counts as enabled here, so only false falls
        // through to the icon branch.
        if (channelTechnology.channelIsEnabled != false) return channelName

        // The builder is copied into an immutable SpannedString so later changes to the builder
        // cannot affect the returned text.
        return SpannedString(SpannableStringBuilder().apply {
            append(channelName)

            // Add eye-slash icon for disabled channels
            getDrawable(R.drawable.ic_eye_off_small)?.let { iconDrawable ->
                append(" ")

                // The icon is sized to the text: getSize sets square bounds equal to the paint's
                // text size, so 42px text gives a 42 by 42 icon. It also caches that size for
                // getDrawable.
                val imageSpan = object : DynamicDrawableSpan(DynamicDrawableSpan.ALIGN_CENTER) {
                    private var cachedSize: Int = 0

                    override fun getSize(
                        paint: Paint,
                        text: CharSequence?,
                        start: Int,
                        end: Int,
                        fm: Paint.FontMetricsInt?
                    ): Int {
                        val textSize = paint.textSize.toInt()
                        // The cached value lets getDrawable reapply the same bounds when the span
                        // draws.
                        cachedSize = textSize
                        drawable.bounds = android.graphics.Rect(0, 0, textSize, textSize)
                        return super.getSize(paint, text, start, end, fm)
                    }

                    override fun getDrawable(): Drawable {
                        val drawable = iconDrawable as Drawable

                        // Before the first measure, cachedSize is 0, and the drawable keeps
                        // whatever bounds it already has.
                        if (cachedSize > 0) {
                            drawable.bounds = android.graphics.Rect(0, 0, cachedSize, cachedSize)
                        }

                        // The icon is tinted only beside the placeholder, so it matches the greyed
                        // placeholder text.
                        if (isChannelNameEmpty) {
                            drawable.setTint(getColor(R.color.light_blue_grey))
                        }

                        return drawable
                    }
                }

                // The span covers exactly the one object replacement character appended next,
                // which the icon is drawn in place of.
                val drawableStart = length
                append("\uFFFC") // Unicode object replacement character

                // INCLUSIVE_EXCLUSIVE widens the span over text inserted at its start.
                setSpan(imageSpan, drawableStart, length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            }
        })
    }

    private fun showFirstTimeSelectionDialog(technology: SupportedDeviceTransmitter) {
        // The dialog goes into the inherited dialog field so that a null from
        // showApplyToAllLiveData can dismiss it.
        dialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(R.string.apply_technology_to_all_title)
            .setMessage(R.string.apply_technology_to_all_message)
            .setNeutralButton(R.string.ignore) { dialog, _ ->
                AnalyticsHelper.logIgnoreTapped()
                // Dismissing here also fires the dismiss listener below, so ignoring reports
                // onApplyToAllDismissed.
                dialog.dismiss()
            }
            .setPositiveButton(R.string.apply_to_all) { dialog, _ ->
                AnalyticsHelper.logApplyTechToAllTapped(technology)
                // Confirmation is sent before dismiss. As a result, the view model receives
                // onApplyToAllConfirmed and then onApplyToAllDismissed for the same technology.
                viewModel?.onApplyToAllConfirmed(technology)
                dialog.dismiss()
            }
            .setOnDismissListener {
                // This runs on every dismissal: either button, back, an outside tap or a dismiss
                // from the observer.
                viewModel?.onApplyToAllDismissed(technology)
            }
            .show()
    }

    companion object {

        /**
         * Flow data travels as a JSON string under device_add_flow_data. The title extra can be
         * absent, and onCreate then shows an empty title.
         */
        fun buildIntent(
            context: Context,
            flowData: DeviceAddFlowData,
            @StringRes titleRes: Int? = null
        ): Intent {
            return Intent(context, ChannelTechnologiesActivity::class.java).apply {
                putExtra("device_add_flow_data", flowData.toJsonString())
                putExtra("title", titleRes)
            }
        }
    }
}
