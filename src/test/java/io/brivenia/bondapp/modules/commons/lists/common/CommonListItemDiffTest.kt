/*
 * Checks CommonListItem.DIFF_CALLBACK: which rows count as the same item, and which content
 * changes count. The test runs with a plain Application, so the app's own start-up is skipped,
 * since only a View needs a context.
 */
package io.brivenia.bondapp.modules.commons.lists.common

import android.app.Application
import android.view.View
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** How the common lists tell a moved or changed row from a new one (CommonListItem.DIFF_CALLBACK). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CommonListItemDiffTest {

    /**
     * One shared callback instance, used for both kinds of comparison.
     */
    private val diff = CommonListItem.DIFF_CALLBACK

    @Test
    fun rowsAreMatchedByTheirClassExceptGenericItemsWhichMatchByID() {
        // Two hints with other texts are still the same row; a hint never matches a header.
        assertTrue(diff.areItemsTheSame(CommonListItem.Hint("old"), CommonListItem.Hint("new")))
        // Equal text in another row class still counts as a different item.
        assertFalse(diff.areItemsTheSame(CommonListItem.Hint("text"), CommonListItem.Header("text")))

        val view = View(RuntimeEnvironment.getApplication())
        // Both items share the id "a" and the same view, so they match.
        assertTrue(diff.areItemsTheSame(CommonListItem.GenericItem("a", view), CommonListItem.GenericItem("a", view)))
        assertFalse(diff.areItemsTheSame(CommonListItem.GenericItem("a", view), CommonListItem.GenericItem("b", view)))
    }

    @Test
    fun aNewCallbackAloneIsNoContentChangeButANewSelectionIs() {
        val choice = CommonListItem.Choice("Speed", listOf("1", "2"), 0, "speed") {}
        // The copy holds a new lambda instance, so callbacks take no part in the content
        // comparison.
        assertTrue(diff.areContentsTheSame(choice, choice.copy(onOptionSelected = { })))
        // Changing the selected index alone is a content change.
        assertFalse(diff.areContentsTheSame(choice, choice.copy(selectedIndex = 1)))
    }
}
