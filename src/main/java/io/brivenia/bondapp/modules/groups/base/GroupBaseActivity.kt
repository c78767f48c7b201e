/*
 * Binds a group screen to a GroupsBaseViewModel and forwards the activity's resume and pause
 * events to it.
 */
package io.brivenia.bondapp.modules.groups.base

import androidx.lifecycle.ViewModelProvider
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.shared.enums.Screens

abstract class GroupBaseActivity(screen: Screens) : BaseActivity(screen) {

    open val viewModel: GroupsBaseViewModel by lazy {
        // Also assigns baseViewModel, then casts it back; this runs once, on first access.
        baseViewModel = ViewModelProvider(this).get(GroupsBaseViewModel::class.java)
        baseViewModel as GroupsBaseViewModel
    }

    override fun onResume() {
        super.onResume()
        viewModel.onResume()
    }

    override fun onPause() {
        super.onPause()
        viewModel.onPause()
    }
}
