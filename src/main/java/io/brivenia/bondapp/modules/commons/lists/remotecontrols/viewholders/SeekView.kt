/*
 * Wraps either a SeekArc or a platform SeekBar behind one View type, so callers can read and set
 * progress, max, tints, activation and visibility without knowing which one is held. Each property
 * dispatches on the runtime type of the wrapped view. With any other view, or none, getters return
 * a fixed default and setters do nothing. The listener is stored untyped and attached only when
 * its type matches the wrapped view.
 */
package io.brivenia.bondapp.modules.commons.lists.remotecontrols.viewholders

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.View
import android.widget.SeekBar

import io.brivenia.bondapp.shared.views.SeekArc

/**
 * SeekBar or SeekArc
 */
class SeekView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    val view: View? = null,
    val seekViewListener: Any? = null,
) : View(context, attrs, defStyleAttr) {
    /**
     * Reads and writes pass straight through to the wrapped view with no caching; with nothing
     * matching, reads give 0 and writes are dropped.
     */
    var progress: Int
        get() {
            when (view) {
                is SeekArc -> return view.progress
                is SeekBar -> return view.progress
            }
            return 0
        }
        set(value) {
            when (view) {
                is SeekArc -> view.progress = value
                is SeekBar -> view.progress = value
            }
        }

    /**
     * Same pass-through as progress; with nothing matching, max reads as 0.
     */
    var max: Int
        get() {
            when (view) {
                is SeekArc -> return view.max
                is SeekBar -> return view.max
            }
            return 0
        }
        set(value) {
            when (view) {
                is SeekArc -> view.max = value
                is SeekBar -> view.max = value
            }
        }

    /**
     * With nothing matching, the tint reads as null and assignments are dropped.
     */
    var thumbTintList: ColorStateList?
        get() {
            when (view) {
                is SeekArc -> return view.thumbTintList
                is SeekBar -> return view.thumbTintList
            }
            return null
        }
        set(value) {
            when (view) {
                is SeekArc -> view.thumbTintList = value
                is SeekBar -> view.thumbTintList = value
            }
        }

    var progressTintList: ColorStateList?
        get() {
            when (view) {
                is SeekArc -> return view.progressTintList
                is SeekBar -> return view.progressTintList
            }
            return null
        }
        set(value) {
            when (view) {
                is SeekArc -> view.progressTintList = value
                is SeekBar -> view.progressTintList = value
            }
        }

    /**
     * Reads and writes the wrapped view's activated flag, not this wrapper's own.
     */
    var isViewActivated: Boolean
        get() {
            when (view) {
                is SeekArc -> return view.isActivated
                is SeekBar -> return view.isActivated
            }
            return false
        }
        set(value) {
            when (view) {
                is SeekArc -> view.isActivated = value
                is SeekBar -> view.isActivated = value
            }
        }

    /**
     * Reports GONE when nothing matching is wrapped; the wrapper's own visibility is never
     * touched.
     */
    var seekViewVisibility: Int
        get() {
            when (view) {
                is SeekArc -> return view.visibility
                is SeekBar -> return view.visibility
            }
            return View.GONE
        }
        set(value) {
            when (view) {
                is SeekArc -> view.visibility = value
                is SeekBar -> view.visibility = value
            }
        }

    /**
     * The listener is attached only when this is called, not at construction. A null listener or
     * one of the wrong type is ignored, and any listener already attached stays in place.
     */
    fun setSeekViewListener() {
        when (view) {
            is SeekArc -> {
                seekViewListener.takeIf { it is SeekArc.OnSeekArcChangeListener }?.let { seekArcChangeListener ->
                    view.setOnSeekArcChangeListener(seekArcChangeListener as SeekArc.OnSeekArcChangeListener)
                }
            }

            is SeekBar -> {
                seekViewListener.takeIf { it is SeekBar.OnSeekBarChangeListener }?.let { seekBarChangeListener ->
                    view.setOnSeekBarChangeListener(seekBarChangeListener as SeekBar.OnSeekBarChangeListener)
                }
            }
        }
    }

    /**
     * Detaches whatever listener the wrapped view has; calling setSeekViewListener again
     * reattaches the stored one.
     */
    fun clearSeekViewListener() {
        when (view) {
            is SeekArc -> view.setOnSeekArcChangeListener(null)
            is SeekBar -> view.setOnSeekBarChangeListener(null)
        }
    }
}
