/*
 * Wraps an AppCompat SearchView in a FrameLayout with a fixed background drawable and an optional
 * height taken from XML. It forwards the query hint, setting and clearing the query, and the
 * RxJava stream of text changes to the inner SearchView.
 */
package io.brivenia.bondapp.shared.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import com.jakewharton.rxbinding3.appcompat.queryTextChanges
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ViewSearchBarBinding
import io.reactivex.Observable

class SearchBarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): FrameLayout(context, attrs, defStyleAttr) {
    private val binding: ViewSearchBarBinding
    var queryHint: CharSequence?
        get() = searchView.queryHint
        set(value) {
            searchView.queryHint = value
        }

    val searchView: SearchView
        get() = binding.searchView

    init {
        binding = ViewSearchBarBinding.inflate(LayoutInflater.from(context), this)
        background = ContextCompat.getDrawable(context, R.drawable.bg_search_view)
        // The styled array must be recycled before it is dropped, which is why the height is read
        // into a local first.
        val attributes = context.obtainStyledAttributes(attrs, R.styleable.SearchBarView, 0, 0)
        // First attribute of the SearchBarView styleable: the search bar height
        val height = attributes.getDimensionPixelSize(0, 0)
        attributes.recycle()

        // A missing attribute reads as 0, so the layout's own height is kept unless XML sets a
        // positive size.
        if (height > 0) {
            searchView.layoutParams.apply {
                this.height = height
                // Setting the params again makes the SearchView request a new layout, so the new
                // height takes effect.
                searchView.layoutParams = this
            }
        }
    }

    /**
     * RxBinding's stream emits the current query as soon as it is subscribed, then each later
     * change.
     */
    fun queryTextChanges(): Observable<CharSequence> {
        return searchView.queryTextChanges()
    }

    fun setQuery(query: CharSequence?, submit: Boolean = false) {
        searchView.setQuery(query, submit)
    }

    fun clearQuery() {
        searchView.setQuery("", false)
    }
}
