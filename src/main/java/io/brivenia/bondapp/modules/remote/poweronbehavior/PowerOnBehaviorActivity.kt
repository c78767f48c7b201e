/*
 * Shows a device's power-on behavior as a sectioned list and sends the user's choices to
 * PowerOnBehaviorViewModel. onCreate gets the view model, passes it the launching intent, attaches
 * the adapter and then observes two LiveData streams. Device properties are only cached in a
 * field, to be read later when a dialog opens. Each power-cycle state update rebuilds the whole
 * list. Picker dialogs report the chosen values through onCustomStateSelected, and the view model
 * handles save and back.
 */
package io.brivenia.bondapp.modules.remote.poweronbehavior

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityGenericListBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.commons.lists.common.CommonItemDecoration
import io.brivenia.bondapp.modules.commons.lists.common.CommonListAdapter
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.numberPicker
import kotlin.LazyThreadSafetyMode
import brivenia.io.bondcommons.dataclasses.DeviceProperties
import brivenia.io.bondcommons.dataclasses.PowerCycleState
import brivenia.io.bondcommons.extensions.getAsInt

class PowerOnBehaviorActivity : BaseActivity(Screens.POWER_ON_BEHAVIOR) {
    /**
     * Created lazily on first access, which happens in setContentView inside onCreate. NONE skips
     * locking, so the binding is only touched from the main thread.
     */
    private val binding: ActivityGenericListBinding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityGenericListBinding.inflate(layoutInflater)
    }

    /**
     * Null until onCreate runs, which is why every use goes through a safe call.
     */
    private var viewModel: PowerOnBehaviorViewModel? = null
    /**
     * Cached from devicePropertiesLiveData and null until its first emission. The color
     * temperature dialog will not open without it, and the fan dialog falls back to a maximum
     * speed of 3.
     */
    private var deviceProperties: DeviceProperties? = null

    private var adapter = CommonListAdapter()

    companion object {
        // Sets only the "bond_id" extra. Callers should build the intent here so that key stays
        // consistent.
        fun buildIntent(context: Context, bondID: String): Intent {
            val intent = Intent(context, PowerOnBehaviorActivity::class.java)
            intent.putExtra("bond_id", bondID)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // The ViewModelProvider is scoped to this activity, so the same view model instance
        // survives configuration changes.
        viewModel = ViewModelProvider(this).get(PowerOnBehaviorViewModel::class.java)
        // Given to BaseActivity before super.registerObservers runs.
        baseViewModel = viewModel
        viewModel?.setupWithIntent(intent)
        // The adapter has to be attached before registerObservers, because an observer can call
        // updateList straight away with a value it already holds.
        setupView()
        registerObservers()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.save_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Returning true consumes the tap. Other menu items go on to the superclass.
            R.id.save -> {
                AnalyticsHelper.logSaveTapped()
                viewModel?.onSaveTapped()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * super is not called, so pressing back does not finish the activity here. The view model
     * decides what happens.
     */
    override fun onBackPressed() {
        viewModel?.onBackPressed()
    }

    private fun setupView() {
        title = getString(R.string.power_on_state)
        setSupportActionBar(binding.toolbar)
        showBackButton()

        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = adapter
        binding.recyclerView.addItemDecoration(
            CommonItemDecoration(this)
        )
    }

    override fun registerObservers() {
        super.registerObservers()

        viewModel?.apply {
            // Storing the value does not refresh the list. Dialogs read whatever properties
            // arrived most recently at the moment they are tapped.
            devicePropertiesLiveData.observe(this@PowerOnBehaviorActivity) {
                this@PowerOnBehaviorActivity.deviceProperties = it
            }
            // Every emission replaces all sections, including those built for earlier states.
            powerCycleStateLiveData.observe(this@PowerOnBehaviorActivity) {
                updateList(it)
            }
        }
    }

    /**
     * Builds a list of sections. The header section is always present. Its two selectable rows are
     * mutually exclusive: enabled == true selects the specific-state row, and false or null
     * selects restore-previous.
     */
    private fun updateList(powerCycleState: PowerCycleState) {
        val uiItems = mutableListOf<List<CommonListItem>>()
        // Header section
        val headerSection = listOf(
            CommonListItem.Header(
                title = getString(R.string.power_on_state_description_header)
            ),
            CommonListItem.Selectable(
                title = getString(R.string.restore_previous_state),
                subtitle = getString(R.string.restore_previous_state_description),
                isSelected = powerCycleState.enabled != true, // enabled == false OR enabled == null
                clickListener = {
                    AnalyticsHelper.logRestorePreviousStateTapped()
                    viewModel?.restorePreviousStateSelected()
                }
            ),
            CommonListItem.Selectable(
                title = getString(R.string.always_restore_a_specific_state),
                subtitle = getString(R.string.always_restore_a_specific_state_description),
                isSelected = powerCycleState.enabled == true,
                clickListener = {
                    AnalyticsHelper.logUseCustomStateTapped()
                    viewModel?.useCustomStateSelected()
                }
            )
        )
        uiItems.add(headerSection)

        // Only show device-specific sections if custom state is enabled
        if (powerCycleState.enabled == true) {
            // Device-specific sections
            val deviceSpecificSections = createCustomStateSections(powerCycleState)
            // Custom sections go after the header. If the state map has no matching keys, only the
            // header section is shown.
            uiItems.addAll(deviceSpecificSections)
        }

        // Assigning a new list replaces all content, so the adapter never holds stale rows.
        adapter.sectionedItems = uiItems
    }

    /**
     * Adds a light section when the "light" key is present. A fan section needs both "power" and
     * "speed". For example, a state of {light, brightness} yields one section, and {power, speed}
     * yields only a fan section.
     */
    private fun createCustomStateSections(powerCycleState: PowerCycleState): List<List<CommonListItem>> {
        val sections = mutableListOf<List<CommonListItem>>()

        // Check for light capability
        if (powerCycleState.state?.containsKey("light") == true) {
            val lightSection = createLightSection(powerCycleState)
            sections.add(lightSection)
        }

        // Check for fan capability
        if (powerCycleState.state?.containsKey("power") == true &&
            powerCycleState.state?.containsKey("speed") == true) {
            val fanSection = createFanSection(powerCycleState)
            sections.add(fanSection)
        }
        return sections
    }

    /**
     * Each row is added only when its key is present and getAsInt returns non-null. A section can
     * therefore be just a title. Row callbacks capture the values from this build. Brightness
     * picker entries run from "1%" to "100%", so the current index is brightness - 1; a brightness
     * of 50 starts the picker at index 49.
     */
    private fun createLightSection(powerCycleState: PowerCycleState): List<CommonListItem> {
        val lightItems = mutableListOf<CommonListItem>()

        // Section title
        lightItems.add(
            CommonListItem.SectionTitle(
                title = getString(R.string.light)
            )
        )

        // Light state
        powerCycleState.state?.get("light")?.let { it.getAsInt() }?.let { lightState ->
            lightItems.add(
                CommonListItem.Routing(
                    identifier = "light_state",
                    title = getString(R.string.state),
                    value = getString(if (lightState == 1) R.string.on else R.string.off),
                    callback = {
                        AnalyticsHelper.logCustomLightStateTapped()
                        showStateSelectionDialog(
                            stateKey = "light",
                            title = getString(R.string.state),
                            values = mapOf(
                                getString(R.string.off) to 0,
                                getString(R.string.on) to 1
                            ),
                            currentValue = lightState
                        )
                    }
                )
            )
        }

        // Brightness
        powerCycleState.state?.get("brightness")?.let { it.getAsInt() }?.let { brightness ->
            lightItems.add(
                CommonListItem.Routing(
                    identifier = "light_brightness",
                    title = getString(R.string.brightness),
                    value = "$brightness%",
                    callback = {
                        AnalyticsHelper.logCustomBrightnessTapped()
                        showStateSelectionDialog(
                            stateKey = "brightness",
                            title = getString(R.string.brightness),
                            values = (1..100).associateBy { "$it%" },
                            currentValue = brightness - 1
                        )
                    }
                )
            )
        }

        // Color temperature
        powerCycleState.state?.get("color_temp")?.let { it.getAsInt() }?.let { colorTemp ->
            lightItems.add(
                CommonListItem.Routing(
                    identifier = "light_color_temp",
                    title = getString(R.string.color_temperature),
                    value = "$colorTemp K",
                    callback = {
                        AnalyticsHelper.logCustomColorTempTapped()
                        val min = deviceProperties?.minColorTemp
                        val max = deviceProperties?.maxColorTemp
                        
                        if (min != null && max != null) {
                            // Steps by 100 from min, and the last entry can fall below max. For
                            // example, 2700..6550 gives 2700, 2800 … 6500, which is 39 entries.
                            // The starting index is the position of colorTemp within this
                            // sequence.
                            val progression = (min..max).step(100)
                            // Runs only when both bounds are known. Otherwise tapping the row does
                            // nothing.
                            showStateSelectionDialog(
                                stateKey = "color_temp",
                                title = getString(R.string.color_temperature),
                                values = progression.associateBy { "$it K" },
                                currentValue = progression.indexOf(colorTemp)
                            )
                        }
                    }
                )
            )
        }

        // Rows appear in this order: title, then state, brightness and color temperature, each
        // included only if present.
        return lightItems
    }

    /**
     * Contains a title row plus one state row. The state row is added only when both "power" and
     * "speed" exist.
     */
    private fun createFanSection(powerCycleState: PowerCycleState): List<CommonListItem> {
        val fanItems = mutableListOf<CommonListItem>()

        // Section title
        fanItems.add(
            CommonListItem.SectionTitle(
                title = getString(R.string.fan)
            )
        )

        // Fan state
        if (powerCycleState.state?.containsKey("power") == true &&
            powerCycleState.state?.containsKey("speed") == true
        ) {
            val fanPower = powerCycleState.state?.get("power")?.let { it.getAsInt() }
            val fanSpeed = powerCycleState.state?.get("speed")?.let { it.getAsInt() }

            // Power 1 with speed 2 shows the speed_value text for 2. Power 0, a missing power
            // value, or a non-integer speed shows Off.
            val stateDescription = if (fanPower == 1) {
                // If fan is on (power = 1), show the speed
                fanSpeed?.let { getString(R.string.speed_value, it) } ?: getString(R.string.off)
            } else {
                // Otherwise show "Off"
                getString(R.string.off)
            }

            // A single row covers both power and speed. Its dialog merges them into one picker.
            fanItems.add(
                CommonListItem.Routing(
                    identifier = "fan_state",
                    title = getString(R.string.state),
                    value = stateDescription,
                    callback = {
                        AnalyticsHelper.logCustomFanStateTapped()
                        showFanSelectionDialog(powerCycleState)
                    }
                )
            )
        }

        return fanItems
    }

    /**
     * Picker position maps back to a map key and then to the map value. Index order must match the
     * map's iteration order. The mapOf and associateBy maps used by callers keep insertion order.
     */
    private fun showStateSelectionDialog(
        stateKey: String,
        title: String,
        values: Map<String, Any>,
        currentValue: Int
    ) {
        // Captured once so that the picker labels and the index lookup share the same ordering.
        val titles = values.keys.toTypedArray()

        MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(title)
            .numberPicker(
                inflater = this.layoutInflater,
                values = titles,
                selectedIndex = currentValue
            ) { index ->
                val selectedTitle = titles[index]
                // The value is typed Any, so it is passed through to analytics and the view model
                // without conversion.
                val selectedValue = values[selectedTitle]
                AnalyticsHelper.logCustomPowerOnStateSelected(stateKey, selectedValue)
                viewModel?.onCustomStateSelected(stateKey, selectedValue)
            }
            .show()
    }

    /**
     * Builds choices from Off through maxSpeed, so the picker index equals the speed value.
     */
    private fun showFanSelectionDialog(powerCycleState: PowerCycleState) {
        // Maximum fan speed from the device, 3 when unknown
        val maxFanSpeed = deviceProperties?.maxSpeed ?: 3
        maxFanSpeed.let { maxSpeed ->
            val values = mutableMapOf<String, Int>()

            // "Off" for 0, then speed options from 1 to max
            for (i in 0..maxSpeed) {
                // With maxSpeed 3, entries are inserted in this order: Off→0, speed 1→1, speed
                // 2→2, speed 3→3. That insertion order is what keeps index and value aligned.
                values[if (i == 0) getString(R.string.off) else getString(R.string.speed_value, i)] = i
            }

            val titles = values.keys.toTypedArray()

            // Get current fan power and speed from state
            val fanPower = powerCycleState.state?.get("power")?.let { it.getAsInt() }
            // Read again from the state captured when the row was built, rather than from the
            // row's label.
            val fanSpeed = powerCycleState.state?.get("speed")?.let { it.getAsInt() }

            // Determine current value based on power and speed
            val currentValue = if (fanPower == 1 && fanSpeed != null) {
                // If power is on, use the speed value
                fanSpeed
            } else {
                // If power is off, select "Off" option
                0
            }

            // The starting index is the speed itself, or 0 for Off, because of the index-to-speed
            // alignment set up above.
            MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
                .setTitle(R.string.state)
                .numberPicker(
                    inflater = this.layoutInflater,
                    values = titles,
                    selectedIndex = currentValue
                ) { index ->
                    val selectedTitle = titles[index]
                    val selectedValue = values[selectedTitle]
                    
                    // If "Off" is selected (index 0), set power to 0
                    // If a speed is selected, set power to 1 and speed to selectedValue
                    AnalyticsHelper.logCustomFanStateSelected(selectedValue)
                    // Off sends only power 0 and leaves speed unchanged. Any other choice sends
                    // power 1 first and then the speed.
                    if (index == 0) {
                        viewModel?.onCustomStateSelected("power", 0)
                    } else {
                        viewModel?.onCustomStateSelected("power", 1)
                        viewModel?.onCustomStateSelected("speed", selectedValue)
                    }
                }
                .show()
        }
    }
}
