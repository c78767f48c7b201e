/*
 * Shows one location name as a list row and marks it with a check when it matches the shared
 * selection. The holder observes the selection LiveData from construction, so a change redraws the
 * row at once, and setup reapplies the last seen selection when the row is rebound to another
 * name. Taps pass the row's name to the listener.
 */
package io.brivenia.bondapp.modules.locationselector

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView

import io.brivenia.bondapp.databinding.ItemLocationBinding

class LocationViewHolder(
    val binding: ItemLocationBinding,
    private val selectedLiveData: MutableLiveData<String>?,
    private val lifecycleOwner: LifecycleOwner,
    val listener: LocationSelectorClickListener?
) : RecyclerView.ViewHolder(binding.root) {

    init {
        registerObservers()
    }

    /**
     * Inflates the row by calling the binding's static inflate method through reflection, without
     * attaching it to the parent.
     */
    constructor(
        parent: ViewGroup,
        selectedLiveData: MutableLiveData<String>?,
        lifecycleOwner: LifecycleOwner,
        listener: LocationSelectorClickListener?
    ) : this(
        ItemLocationBinding::class.java
            .getMethod("inflate", LayoutInflater::class.java, ViewGroup::class.java, Boolean::class.javaPrimitiveType)
            .invoke(null, LayoutInflater.from(parent.context), parent, false) as ItemLocationBinding,
        selectedLiveData,
        lifecycleOwner,
        listener
    )

    private var selectedLocation: String? = null

    private fun registerObservers() {
        selectedLiveData?.observe(lifecycleOwner) {
            selectedLocation = it

            // Compares with the text currently shown, so a recycled row updates against its latest
            // name.
            selectCell(binding.itemTextView.text == it)
        }
    }

    fun setup(item: String?) {
        // A null item leaves the earlier text and click listener in place.
        if (item == null) return
        binding.itemTextView.text = item
        itemView.contentDescription = item
        itemView.setOnClickListener {
            listener?.onLocationSelected(item)
        }

        // Until the selection first emits, the check state left from an earlier bind is kept.
        selectedLocation?.let {
            selectCell(item == it)
        }
    }

    private fun selectCell(shouldSelect: Boolean) {
        binding.checkImageView.visibility = if (shouldSelect) View.VISIBLE else View.INVISIBLE
        binding.itemTextView.isSelected = shouldSelect
    }
}
