/*
 * Shows device subtypes in titled sections for the user to pick one, for shades and lights.
 * buildIntent packs the device type and optional default and selected subtypes as string extras.
 * onCreate hands the intent to SelectSubtypeViewModel, then sets up the toolbar, save button and
 * list, and only then observes the view model. Each emitted item list is regrouped by section
 * title, sorted and handed to the adapter. Taps on items and on save are passed back to the view
 * model, which decides whether the save button shows.
 */
package io.brivenia.bondapp.modules.commons.selectsubtype

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityGenericListCollapsableBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.commons.lists.common.CommonItemDecoration
import io.brivenia.bondapp.modules.commons.lists.common.CommonListAdapter
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.commons.selectsubtype.SelectSubtypeViewModel.SelectableSubtype
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.animateListChanges
import io.brivenia.bondapp.shared.extensions.getSectionTitle
import io.brivenia.bondapp.shared.extensions.iconRes
import io.brivenia.bondapp.shared.extensions.titleRes
import io.brivenia.bondapp.shared.extensions.titleWithDefault
import io.brivenia.bondapp.shared.pokos.ImageSource
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.enums.DeviceSubtype
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.exceptions.LoggerFakeException

class SelectSubtypeActivity : BaseActivity(Screens.SELECT_SUBTYPE) {
  companion object {

    /**
     * The subtype extras are added only when the subtype and its value are non-null, so on the
     * receiving side they are absent rather than null.
     */
    fun buildIntent(
      context: Context,
      deviceType: DeviceType,
      defaultSubtype: DeviceSubtype? = null,
      selectedSubtype: DeviceSubtype? = null
    ): Intent {
      return Intent(context, SelectSubtypeActivity::class.java).apply {
        putExtra("device_type", deviceType.value)
        defaultSubtype?.value?.let {
          putExtra("device_default_subtype", it)
        }
        selectedSubtype?.value?.let {
          putExtra("device_subtype", it)
        }
      }
    }

  }

  private val binding by lazy(LazyThreadSafetyMode.NONE) {
    ActivityGenericListCollapsableBinding.inflate(layoutInflater)
  }

  private var viewModel: SelectSubtypeViewModel? = null

  private val adapter = CommonListAdapter()

  /**
   * Built once, on the first reload. A missing or unrecognised device_type falls back to GENERIC,
   * which is reported and yields an empty header section, while the subtype sections are still
   * built.
   */
  private val headerSection: List<CommonListItem> by lazy {
    val deviceTypeRaw = intent.getStringExtra("device_type")
    val deviceType = deviceTypeRaw
      ?.let { DeviceType.from(it) }
      ?: DeviceType.GENERIC

    val titleRes = when (deviceType) {
      DeviceType.SHADES -> R.string.edit_subtype_shades_header
      DeviceType.LIGHT -> R.string.edit_subtype_light_header
      else -> {
        // The location passed is the file and line of the Throwable created here, taken from its
        // first stack frame.
        BondLogger.reportError("Unsupported device type: $deviceType", LoggerFakeException("Unsupported device type: $deviceType"), Throwable().stackTrace[0].let { "${it.fileName}:${it.lineNumber}" })
        return@lazy emptyList()
      }
    }

    listOf(
      CommonListItem.Header(
        title = getString(titleRes)
      )
    )
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(binding.root)

    // The same instance is also assigned to the base class's baseViewModel.
    viewModel = ViewModelProvider(this).get(SelectSubtypeViewModel::class.java)
      .also { baseViewModel = it }

    // The intent reaches the view model before any observer is attached.
    viewModel?.setupWithIntent(intent)

    setupView()

    registerObservers()
  }

  /**
   * Either LiveData may be null, in which case that observation is skipped.
   */
  override fun registerObservers() {
    super.registerObservers()

    viewModel?.let { vm ->
      vm.itemsLiveData?.observe(this) {
        reloadItems(it)
      }
    }

    viewModel?.let { vm ->
      vm.showSaveButtonLiveData?.observe(this) {
        binding.bottomButton.visibility = if (it) View.VISIBLE else View.GONE
      }
    }
  }

  private fun setupView() {
    setSupportActionBar(binding.toolbar)
    showBackButton()

    // Parsed the same way as in headerSection. An unsupported type returns early, before the
    // adapter is attached, so the list stays empty.
    val deviceTypeRaw = intent.getStringExtra("device_type")
    val deviceType = deviceTypeRaw
      ?.let { DeviceType.from(it) }
      ?: DeviceType.GENERIC

    when (deviceType) {
      DeviceType.SHADES,
      DeviceType.LIGHT -> {
        title = getString(R.string.device_subtype)

        binding.bottomButton.text = getText(R.string.save)
        binding.bottomButton.setOnClickListener {
          AnalyticsHelper.logSaveTapped()
          viewModel?.onSaveButtonTapped(this)
        }
      }
      else -> {
        BondLogger.reportError("Unsupported device type: $deviceType", LoggerFakeException("Unsupported device type: $deviceType"), Throwable().stackTrace[0].let { "${it.fileName}:${it.lineNumber}" })
        return
      }
    }

    binding.recyclerView.adapter = adapter
    binding.recyclerView.animateListChanges(false)
    binding.recyclerView.addItemDecoration(CommonItemDecoration(this, binding.bottomButton))
  }

  private fun reloadItems(selectableItems: List<SelectableSubtype>) {
    val items: MutableList<List<CommonListItem>> = mutableListOf()

    items.add(headerSection)

    // The map keeps first-appearance order, and a null title is a key of its own whose section
    // gets no header.
    val sectionedMap = mutableMapOf<String?, MutableList<SelectableSubtype>>()

    selectableItems.forEach {
      val sectionTitle = it.subtype.getSectionTitle(it.deviceType, this)
      sectionedMap.getOrPut(sectionTitle) { mutableListOf() }.add(it)
    }

    // If any item is not a light, sections are ordered by item count, largest first, e.g. sizes 2
    // and 5 give the 5-item section first. Otherwise, and also for an empty list, only the section
    // titled with R.string.indoor moves to the front: compareValues(false, true) is negative, so
    // an indoor a sorts before a non-indoor b.
    val useSubtypeCountComparison = sectionedMap.values.flatten().any { it.deviceType != DeviceType.LIGHT }

    val comparator = if (useSubtypeCountComparison) {
      compareByDescending<String?> { sectionedMap[it]?.size ?: 0  }
    } else {
      Comparator { a: String?, b: String? ->
        compareValues(
          b == getString(R.string.indoor),
          a == getString(R.string.indoor)
        )
      }
    }

    // ties keep their grouping order so that no section is merged away by the sorted map
    sectionedMap
      .toSortedMap(comparator.thenBy { sectionedMap.keys.indexOf(it) })
      .forEach { entry ->
        val itemSection = mutableListOf<CommonListItem>()

        // add section header (might be null)
        entry.key?.let { title ->
          itemSection.add(
            CommonListItem.Header(
              title = title
            )
          )
        }

        // A default subtype gets the title from titleWithDefault, and every other subtype gets its
        // plain title resource.
        val sectionItems = entry.value.map { item ->
          val itemTitleChar = if (item.isDefault) {
            item.subtype.titleWithDefault(this)
          } else {
            getText(item.subtype.titleRes)
          }

          val commonListItem = CommonListItem.Selectable(
            itemTitleChar,
            null,
            item.isSelected,
            ImageSource.DrawableResource(item.subtype.iconRes),
            true
          ) {
            // Analytics records the state the tap asks for, the negation of the current selection.
            // The view model then handles the click, and any new item list it emits is rebuilt
            // through reloadItems.
            AnalyticsHelper.logSubtypeSelected(item.subtype, item.deviceType, !item.isSelected)
            viewModel?.onSubtypeClicked(item)
          }

          commonListItem
        }
        itemSection.addAll(sectionItems)

        items.add(itemSection)
      }

    // Every emission replaces the adapter's whole sectioned list, with the header section always
    // first.
    adapter.sectionedItems = items
  }

}
