/*
 * Supplies a view binding on demand: each call inflates the generic list layout with the given
 * activity's layout inflater and returns it.
 */
package io.brivenia.bondapp.modules.homes.membersaccess

import android.app.Activity

import androidx.viewbinding.ViewBinding

import io.brivenia.bondapp.databinding.ActivityGenericListBinding

/**
 * Binding factory implementation.
 */
class MembersAccessBindingFactory(
    private val activity: Activity,
) : () -> ViewBinding {
    override fun invoke(): ViewBinding {
        ActivityGenericListBinding.inflate(activity.layoutInflater)
        // Inflated without a parent, so the returned root is not yet attached to any view
        // hierarchy.
        return ActivityGenericListBinding.inflate(activity.layoutInflater)
    }
}
