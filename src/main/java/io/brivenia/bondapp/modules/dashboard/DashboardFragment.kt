/*
 * Base for dashboard screens: it keeps an item ID across recreation through the saved-state
 * bundle, puts an add button on a toolbar that calls onAddTapped, and leaves the activation hooks
 * to subclasses.
 */
package io.brivenia.bondapp.modules.dashboard

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.MenuItemCompat
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseFragment
import io.brivenia.bondapp.shared.enums.Screens

abstract class DashboardFragment(
    layoutResID: Int,
    val fragmentID: FragmentID,
    screen: Screens
) : BaseFragment(layoutResID, screen, false) {

    var itemID: Int? = null

    override fun onSaveInstanceState(outState: Bundle) {
        // Written only when set, so a null ID leaves no key behind.
        itemID?.let { outState.putInt("itemID", it) }
        super.onSaveInstanceState(outState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A value assigned before onCreate wins over the saved one.
        if (itemID == null) {
            // Null when there is no saved state; Bundle.getInt gives 0 if the key was never
            // written.
            itemID = savedInstanceState?.getInt("itemID")
        }
    }

    fun setupToolbar(toolbar: Toolbar, isWhite: Boolean = false) {
        toolbar.inflateMenu(R.menu.add_menu)

        // Only the add item is tinted black; other menu items keep their tint.
        if (isWhite) {
            val addItem = toolbar.menu.findItem(R.id.add)
            addItem?.let {
                MenuItemCompat.setIconTintList(
                    it,
                    ContextCompat.getColorStateList(requireContext(), R.color.black)
                )
            }
        }

        toolbar.setOnMenuItemClickListener {
            if (it.itemId == R.id.add) {
                onAddTapped()
                return@setOnMenuItemClickListener true
            }

            // Any other item is reported as unhandled.
            return@setOnMenuItemClickListener false
        }
    }

    abstract fun onAddTapped()

    abstract fun onFragmentActive()

    abstract fun onFragmentHidden()
}
