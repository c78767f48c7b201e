/*
 * Shows a device's light settings as a list of toggles plus a low-end trim row, and passes each
 * change the user makes to the view model's onFeatureUpdated with the matching DeviceProperties
 * key. onCreate inflates the layout, gets the view model, gives it the launching intent,
 * configures the list and pull-to-refresh, and then registers observers. Each emission of
 * propertiesLiveData rebuilds the whole list from scratch, and refreshingLiveData drives the
 * refresh spinner.
 */
package io.brivenia.bondapp.modules.remote.sbb.managelights

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityManageLightsBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.commons.lists.common.CommonItemDecoration
import io.brivenia.bondapp.modules.commons.lists.common.CommonListAdapter
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.adjustScrollableViewHeight
import io.brivenia.bondapp.shared.extensions.animateListChanges
import io.brivenia.bondapp.shared.extensions.indexOfOrZero
import io.brivenia.bondapp.shared.extensions.numberPicker
import io.brivenia.bondapp.shared.pokos.ImageSource
import brivenia.io.bondcommons.dataclasses.DeviceProperties

class ManageLightsActivity : BaseActivity(Screens.MANAGE_LIGHTS) {

    companion object {

        /**
         * Puts the bond and device IDs under the "bond_id" and "device_id" extras; onCreate hands
         * the whole intent to the view model through setupWithIntent.
         */
        fun buildIntent(context: Context, bondID: String, deviceID: String): Intent {
            return Intent(context, ManageLightsActivity::class.java).apply {
                putExtra("bond_id", bondID)
                putExtra("device_id", deviceID)
            }
        }
    }

    /**
     * Assigned once in onCreate and also stored as baseViewModel, so BaseActivity works with this
     * same instance; every use here is null-safe.
     */
    var viewModel: ManageLightsViewModel? = null

    /**
     * Created on first access, which happens on the main thread in onCreate, so no locking is
     * needed.
     */
    private val binding: ActivityManageLightsBinding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityManageLightsBinding.inflate(layoutInflater)
    }

    /**
     * This single instance is attached to the RecyclerView in setupView, and its contents are
     * replaced on every rebuild in buildListItems.
     */
    private var adapter = CommonListAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // The view model is fetched, shared with the base class and given the intent before
        // observers are registered, so observer callbacks reach a configured instance.
        viewModel = ViewModelProvider(this).get(ManageLightsViewModel::class.java)
        baseViewModel = viewModel
        viewModel?.setupWithIntent(intent)
        setupView()
        registerObservers()
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        // Height is fitted here for the empty list and again after every rebuild, because the
        // number of rows depends on which properties are present.
        adjustScrollableViewHeight(binding.appBar, binding.scrollView)
        binding.recyclerView.apply {
            layoutManager = LinearLayoutManager(this@ManageLightsActivity)
            adapter = this@ManageLightsActivity.adapter
            animateListChanges(false)
            addItemDecoration(CommonItemDecoration(this@ManageLightsActivity))
        }
        // A pull logs an analytics event and asks the view model to observe the device shadow
        // again; the spinner is turned off only through refreshingLiveData.
        binding.refreshLayout.setOnRefreshListener {
            AnalyticsHelper.logPullToRefreshTriggered()
            viewModel?.observeDeviceShadow()
        }
    }

    override fun registerObservers() {
        super.registerObservers()
        // Every new DeviceProperties value rebuilds the list, so the rows always match the latest
        // emission.
        viewModel?.propertiesLiveData?.observe(this) { propertiesNonNull ->
            buildListItems(propertiesNonNull)
        }
        viewModel?.refreshingLiveData?.observe(this) { refreshingNonNull ->
            binding.refreshLayout.isRefreshing = refreshingNonNull
        }
    }

    /**
     * Builds one section: a header, then up to four rows, each added only when its property is
     * non-null. For example, featureLight=true, featureBrightness=false and everything else null
     * gives the header, an enabled-light toggle that is on and a dimming toggle that is off.
     */
    private fun buildListItems(properties: DeviceProperties) {
        mutableListOf<CommonListItem>().apply {
            add(CommonListItem.Header(getString(R.string.manage_light_dimmer_subtitle)))
            properties.featureLight?.also { lightNonNull ->
                add(
                    CommonListItem.Toggle(
                        title = getString(R.string.enable_light),
                        description = null,
                        state = lightNonNull,
                        listener = CommonListItem.Toggle.Listener(onToggleChanged = { value ->
                            viewModel?.onFeatureUpdated(DeviceProperties.Keys.FEATURE_LIGHT, value)
                        })
                    )
                )
            }
            properties.featureUpDown?.also { upDownLightNonNull ->
                add(
                    CommonListItem.Toggle(
                        title = getString(R.string.enable_separate_up_light),
                        description = null,
                        state = upDownLightNonNull,
                        listener = CommonListItem.Toggle.Listener(onToggleChanged = { value ->
                            viewModel?.onFeatureUpdated(DeviceProperties.Keys.FEATURE_UP_DOWN_LIGHT, value)
                        })
                    )
                )
            }
            properties.featureBrightness?.also { brightnessNonNull ->
                add(
                    CommonListItem.Toggle(
                        title = getString(R.string.enable_dimming),
                        description = null,
                        state = brightnessNonNull,
                        listener = CommonListItem.Toggle.Listener(onToggleChanged = { value ->
                            viewModel?.onFeatureUpdated(DeviceProperties.Keys.FEATURE_BRIGHTNESS, value)
                        })
                    )
                )
            }
            // The trim row shows its value as a percentage, so 10 becomes "10%". The info icon
            // opens an explanatory dialog, and tapping the row opens a picker with values 1 to 33,
            // starting at the current value.
            properties.lowEndTrim?.also { lowEndTrimNonNull ->
                add(
                    CommonListItem.Routing(
                        title = getString(R.string.low_end_trim),
                        value = "$lowEndTrimNonNull%",
                        identifier = "low_end_trim",
                        iconSource = ImageSource.DrawableResource(R.drawable.ic_info),
                        iconCallback = {
                            MaterialAlertDialogBuilder(this@ManageLightsActivity, R.style.CustomDialogTheme)
                                .setTitle(R.string.optimize_dimming_performance_title)
                                .setMessage(R.string.optimize_dimming_performance_message)
                                .setPositiveButton(R.string.ok, null).create().show()
                        },
                        callback = {
                            showArgumentDialog(
                                titleRes = R.string.low_end_trim,
                                arguments = (1..33).toList(),
                                selectedArgument = lowEndTrimNonNull,
                                callback = { lowTrimMode ->
                                    viewModel?.onFeatureUpdated(DeviceProperties.Keys.LOW_END_TRIM, lowTrimMode)
                                }
                            )
                        }
                    )
                )
            }
            // The rows are wrapped as a single section, and assigning them replaces whatever the
            // adapter showed before.
            adapter.sectionedItems = listOf(this)
        }
        adjustScrollableViewHeight(binding.appBar, binding.scrollView)
    }

    /**
     * The picker works with indexes, so the values are shown as strings and the chosen index is
     * mapped back to its value. For example, with arguments 1..33 and a selected value of 10, the
     * picker opens at index 9, and picking index 0 calls callback(1).
     */
    private fun showArgumentDialog(
        titleRes: Int,
        arguments: List<Int>,
        selectedArgument: Int,
        callback: (argument: Int) -> Unit
    ) {
        val selectedArgumentIndex = arguments.indexOfOrZero(selectedArgument)
        MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme).setTitle(titleRes)
            .numberPicker(
                layoutInflater,
                arguments.map { it.toString() }.toTypedArray(),
                selectedArgumentIndex,
                { argumentIndex ->
                    callback(arguments[argumentIndex])
                }).show()
    }
}
