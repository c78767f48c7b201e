/*
 * Shows the first screen for adding a sidekick: a single-section list of two image cards, shades
 * and scene keypad, each of which passes its SidekickType to the view model on tap. The companion
 * builds the launching intent with either a bare bond ID or the whole flow data serialized to
 * JSON. onCreate hands that intent to the view model before it builds the list.
 */
package io.brivenia.bondapp.modules.adddevice.addsidekick.choosesidekicktype

import android.content.Context
import android.content.Intent
import android.os.Bundle

import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityGenericListCollapsableBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.commons.lists.common.CommonListAdapter
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.setCollapsible
import io.brivenia.bondapp.shared.extensions.setupFlowBannerRes
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondapp.shared.pokos.ImageSource

import kotlin.LazyThreadSafetyMode

import brivenia.io.bondcommons.enums.SidekickType

class ChooseSidekickTypeActivity : AddDeviceActivity(Screens.CHOOSE_SIDEKICK_TYPE) {

    companion object {
        /**
         * Stores only the bond ID under "bond_id"; the other overload carries the full flow data
         * instead.
         */
        fun buildIntent(context: Context, bondID: String): Intent {
            val intent = Intent(context, ChooseSidekickTypeActivity::class.java)
            intent.putExtra("bond_id", bondID)
            return intent
        }

        fun buildIntent(
            context: Context,
            addFlowData: DeviceAddFlowData
        ): Intent {
            val intent = Intent(context, ChooseSidekickTypeActivity::class.java)
            intent.putExtra("device_add_flow_data", addFlowData.toJsonString())
            return intent
        }
    }

    /**
     * The lazy value is not synchronized, because the binding is touched only from onCreate and
     * setupView on the main thread.
     */
    private val binding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityGenericListCollapsableBinding.inflate(layoutInflater)
    }
    private var viewModel: ChooseSidekickTypeViewModel? = null
    private var adapter = CommonListAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // The view model is set up from the intent before setupView, so card taps reach a
        // configured view model; the card lambdas use safe calls because the field is nullable.
        viewModel = getViewModel<ChooseSidekickTypeViewModel>()
        viewModel?.setupWithIntent(intent)
        setupView()
        registerObservers()
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        setAppBarStyle(false)
        setTitle(R.string.add_sidekick)
        binding.appBar.setCollapsible(false)
        binding.recyclerView.adapter = adapter

        val items = arrayOf(
            CommonListItem.ImageCard(
                title = getString(R.string.sidekick_for_shades),
                imageSource = ImageSource.DrawableResource(
                    SidekickType.SHADES.setupFlowBannerRes
                ),
                false,
                onTapped = {
                    viewModel?.onSidekickTypeTapped(this, SidekickType.SHADES)
                }
            ),
            CommonListItem.ImageCard(
                title = getString(R.string.scene_keypad),
                imageSource = ImageSource.DrawableResource(
                    SidekickType.KEYSTREAM.setupFlowBannerRes
                ),
                false,
                onTapped = {
                    viewModel?.onSidekickTypeTapped(this, SidekickType.KEYSTREAM)
                }
            )
        )
        // Each inner list is one section, so both cards go into a single section.
        adapter.sectionedItems = listOf(arrayListOf(*items))
    }
}
