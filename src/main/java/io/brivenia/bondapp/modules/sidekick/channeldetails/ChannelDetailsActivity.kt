/*
 * Shows one channel's details as a sectioned list: a name row, a technology row and, when the
 * technology has a button-mapping image URL, a second section holding that image. The caller
 * builds the launch intent with buildIntent, and onCreate hands that intent to the ViewModel. The
 * list is rebuilt from channelTechnologyLiveData each time it emits. Tapping the name row opens a
 * rename dialog whose text goes to onNameChanged. Tapping the technology row calls
 * onTechnologyTapped, and a result tagged SELECT_TECHNOLOGY comes back through onActivityResult as
 * a parsed SupportedDeviceTransmitter. Views are set up before observers are registered.
 */
package io.brivenia.bondapp.modules.sidekick.channeldetails

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityGenericListBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.commons.lists.common.CommonItemDecoration
import io.brivenia.bondapp.modules.commons.lists.common.CommonListAdapter
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.sidekick.logChannelTechnologyTapped
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.inputField
import io.brivenia.bondapp.shared.extensions.animateListChanges
import io.brivenia.bondapp.shared.extensions.withTextColor
import io.brivenia.bondapp.shared.pokos.ChannelTechnology
import io.brivenia.bondapp.shared.pokos.ImageSource
import io.brivenia.bondcommons.helpers.FitType
import io.brivenia.bondcommons.pokos.SupportedDeviceTransmitter
import io.brivenia.bondapp.shared.constants.RequestCodes
import io.brivenia.bondapp.shared.constants.ResultCodes

class ChannelDetailsActivity : AddDeviceActivity(
    Screens.CHANNEL_DETAILS
) {

    companion object {
        /**
         * The extra keys "bond_id" and "channel" must match what setupView reads here and what the
         * ViewModel reads in setupWithIntent.
         */
        fun buildIntent(context: Context, bondID: String, channel: Int): Intent {
            val intent = Intent(context, ChannelDetailsActivity::class.java)
            intent.putExtra("bond_id", bondID)
            intent.putExtra("channel", channel)
            return intent
        }
    }

    /**
     * Inflation happens on first access, which is the setContentView call in onCreate; NONE skips
     * locking because only the main thread touches it.
     */
    private val binding by lazy(LazyThreadSafetyMode.NONE) { ActivityGenericListBinding.inflate(layoutInflater) }

    // ViewModel
    private var viewModel: ChannelDetailsViewModel? = null

    // The adapter
    private val adapter = CommonListAdapter()

    // region Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Inflate the binding
        setContentView(binding.root)

        // Setup the ViewModel
        viewModel = getViewModel<ChannelDetailsViewModel>()
        // The ViewModel receives the intent before observers are attached, so its state exists
        // before any list update arrives.
        viewModel?.setupWithIntent(intent)

        // Setup views and register observers
        setupView()
        registerObservers()
    }

    override fun onResume() {
        super.onResume()
        // Lifecycle calls are forwarded to the ViewModel: after super on resume, and before super
        // on pause.
        viewModel?.onResume()
    }

    override fun onPause() {
        viewModel?.onPause()
        super.onPause()
    }

    // endregion

    // region Activity Result

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only an OK result from technology selection is used; if the extra is missing or
        // fromJsonString returns null, nothing happens.
        if (requestCode == RequestCodes.SELECT_TECHNOLOGY && resultCode == Activity.RESULT_OK) {
            data?.getStringExtra("selected_technology")?.let { json ->
                SupportedDeviceTransmitter.fromJsonString(json)?.let { technology ->
                    viewModel?.onTechnologySelected(technology)
                }
            }
        } else if (resultCode == ResultCodes.CLOSE_FLOW) {
            // Propagate the cancel result to the caller and close
            setResult(resultCode, data)
            finish()
        } else {
            // Any other request or result is handled by the base activity.
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    // endregion

    // region Observers

    override fun registerObservers() {
        super.registerObservers()
        // Each emission replaces the whole list through updateRecyclerView rather than patching
        // single rows.
        viewModel?.channelTechnologyLiveData?.observe(this) { channelTechnology ->
            updateRecyclerView(channelTechnology)
        }
    }

    // endregion

    // region View Setup

    private fun setupView() {
        // Setup the toolbar
        setSupportActionBar(binding.toolbar)
        showBackButton()

        // Setup the title
        val channel = intent.getIntExtra("channel", -1)
        // Because of the -1 default, a missing extra gives the generic title, while channel 0 is
        // valid. For example, channel 3 is formatted into channel_xx. The title is overwritten
        // again once data arrives.
        title = if (channel >= 0) {
            getString(R.string.channel_xx, channel)
        } else {
            getString(R.string.channel_details)
        }

        // Setup the recycler view
        adapter.recyclerView = binding.recyclerView
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.addItemDecoration(CommonItemDecoration(this))
        // Animations are off, likely because each update swaps in an entirely new list.
        binding.recyclerView.animateListChanges(false)
        binding.recyclerView.adapter = adapter
    }

    /**
     * The Name row shows channelName unless it is null or empty. In that case the
     * name_this_channel placeholder is shown, and only the placeholder is tinted silver, since
     * withTextColor binds to getString before the elvis applies. The result is one section with
     * two rows, or two sections when buttonMappingImageUrl is non-null.
     */
    private fun updateRecyclerView(channelTechnology: ChannelTechnology) {
        // Update the title
        title = getString(R.string.channel_xx, channelTechnology.channelID)

        // Build the list items
        val items = mutableListOf<CommonListItem>()

        // Name
        items.add(
            CommonListItem.Routing(
                title = getString(R.string.name),
                value = channelTechnology.channelName?.ifEmpty { null } ?: getString(R.string.name_this_channel)
                    .withTextColor(getColor(R.color.silver)),
                identifier = "name"
            ) {
                AnalyticsHelper.logNameTapped()
                // A null name is passed as "", so the dialog opens with an empty field.
                showNameDialog(channelTechnology.channelName ?: "")
            }
        )

        // Technology
        items.add(
            CommonListItem.Routing(
                title = getString(R.string.technology),
                value = channelTechnology.technology?.name ?: getString(R.string.no_technology_selected),
                identifier = "technology"
            ) {
                AnalyticsHelper.logChannelTechnologyTapped(channelTechnology)
                // The activity is passed as the context from which the ViewModel continues the
                // technology selection.
                viewModel?.onTechnologyTapped(this)
            }
        )

        // Build the sectioned items list
        val sectionedItems = mutableListOf<MutableList<CommonListItem>>(items)

        // Technology image (if available)
        channelTechnology.technology?.buttonMappingImageUrl?.let { url ->
            sectionedItems.add(
                mutableListOf(
                    CommonListItem.ImageListItem(
                        imageSource = ImageSource.Url(
                            url = url,
                            fit = FitType.FIT_CENTER
                        )
                    )
                )
            )
        }

        // Update the adapter with sectioned items
        adapter.sectionedItems = sectionedItems
    }

    // endregion

    // region Name Dialog

    private fun showNameDialog(name: String) {
        // The entered text is trimmed, and a null value becomes "", before being sent to
        // onNameChanged. The field uses cap-words input, and the helper text shows the naming
        // rules.
        MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .inputField(
                messageRes = R.string.rename_your_channel,
                defaultText = name,
                hint = getString(R.string.name),
                positiveCallback = { newName ->
                    viewModel?.onNameChanged(newName?.trim()?.toString() ?: "")
                },
                inputType = InputType.TYPE_TEXT_FLAG_CAP_WORDS,
                helperText = getText(R.string.channel_name_rules),
                positiveTextRes = R.string.save
            ).setTitle(R.string.name)
            .show()
    }

    // endregion
}
