/*
 * Binds the bond_widget_button_control layout, a LinearLayout root holding a progress bar, a text
 * view, a FrameLayout touch container and an icon ImageView. Both inflate overloads delegate to
 * bind. bind looks up the four children in a fixed order and throws on the first missing one,
 * naming its resource ID. A binding is only constructed once all four are found.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;

public final class BondWidgetButtonControlBinding implements ViewBinding {
    
    /**
     * Root of the layout, separate from the four child fields; it is returned by getRoot and cast
     * only at construction.
     */
    private final LinearLayout rootView;
    
    public final ProgressBar widgetButtonProgressBar;
    
    public final TextView widgetButtonTextView;
    
    public final FrameLayout widgetControlTouchContainer;
    
    public final ImageView widgetIconImageView;
    
    private BondWidgetButtonControlBinding(LinearLayout rootView,
            ProgressBar widgetButtonProgressBar, TextView widgetButtonTextView,
            FrameLayout widgetControlTouchContainer, ImageView widgetIconImageView) {
        this.rootView = rootView;
        this.widgetButtonProgressBar = widgetButtonProgressBar;
        this.widgetButtonTextView = widgetButtonTextView;
        this.widgetControlTouchContainer = widgetControlTouchContainer;
        this.widgetIconImageView = widgetIconImageView;
    }
    
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }
    
    public static BondWidgetButtonControlBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }
    
    /**
     * parent only provides layout params during inflation; attachment, when requested, is the
     * explicit addView afterwards, so parent must be non-null in that case.
     */
    public static BondWidgetButtonControlBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.bond_widget_button_control, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
    
    public static BondWidgetButtonControlBinding bind(View rootView) {
        // id holds the first view that could not be found
        int id;
        missingId: {
            // id is written before each lookup so that a break leaves it at the first view not
            // found; the lookups after it are skipped.
            id = R.id.widget_button_progress_bar;
            ProgressBar widgetButtonProgressBar = ViewBindings.findChildViewById(rootView, id);
            if (widgetButtonProgressBar == null) {
                break missingId;
            }
            id = R.id.widget_button_text_view;
            TextView widgetButtonTextView = ViewBindings.findChildViewById(rootView, id);
            if (widgetButtonTextView == null) {
                break missingId;
            }
            id = R.id.widget_control_touch_container;
            FrameLayout widgetControlTouchContainer = ViewBindings.findChildViewById(rootView, id);
            if (widgetControlTouchContainer == null) {
                break missingId;
            }
            id = R.id.widget_icon_image_view;
            ImageView widgetIconImageView = ViewBindings.findChildViewById(rootView, id);
            if (widgetIconImageView == null) {
                break missingId;
            }
            // The LinearLayout cast happens only after every lookup succeeds, so a root of another
            // type fails with ClassCastException at this point.
            return new BondWidgetButtonControlBinding((LinearLayout) rootView, widgetButtonProgressBar, widgetButtonTextView, widgetControlTouchContainer, widgetIconImageView);
        }
        // Example: with widget_button_text_view absent, the second break fires, the message names
        // that ID, and the touch container and icon are never looked up.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
