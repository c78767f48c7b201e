/*
 * Binds the bond_widget layout, whose FrameLayout root holds ten required descendants: device and
 * home text and image views, three LinearLayout containers, error title and message text views, a
 * feedback FrameLayout and a progress bar. Callers either inflate through the two overloads or
 * pass an existing root to bind, and every path ends in bind. bind resolves the children one at a
 * time in a fixed order and stops at the first absent one with a NullPointerException. Because the
 * constructor is private and called only after all checks pass, a binding never holds a null view.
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

public final class BondWidgetBinding implements ViewBinding {
    
    /**
     * Reachable only through getRoot. None of the public fields can refer to it, because every
     * field comes from a child lookup under this root.
     */
    private final FrameLayout rootView;
    
    public final TextView deviceNameTextView;
    
    public final ImageView deviceTypeImageView;
    
    public final TextView homeNameTextView;
    
    public final LinearLayout widgetContainer;
    
    public final LinearLayout widgetControlsContainer;
    
    public final LinearLayout widgetErrorContainer;
    
    public final TextView widgetErrorMessageTextView;
    
    public final TextView widgetErrorTitleTextView;
    
    public final FrameLayout widgetFeedbackView;
    
    public final ProgressBar widgetProgressBar;
    
    private BondWidgetBinding(FrameLayout rootView, TextView deviceNameTextView,
            ImageView deviceTypeImageView, TextView homeNameTextView,
            LinearLayout widgetContainer, LinearLayout widgetControlsContainer,
            LinearLayout widgetErrorContainer, TextView widgetErrorMessageTextView,
            TextView widgetErrorTitleTextView, FrameLayout widgetFeedbackView,
            ProgressBar widgetProgressBar) {
        this.rootView = rootView;
        this.deviceNameTextView = deviceNameTextView;
        this.deviceTypeImageView = deviceTypeImageView;
        this.homeNameTextView = homeNameTextView;
        this.widgetContainer = widgetContainer;
        this.widgetControlsContainer = widgetControlsContainer;
        this.widgetErrorContainer = widgetErrorContainer;
        this.widgetErrorMessageTextView = widgetErrorMessageTextView;
        this.widgetErrorTitleTextView = widgetErrorTitleTextView;
        this.widgetFeedbackView = widgetFeedbackView;
        this.widgetProgressBar = widgetProgressBar;
    }
    
    @Override
    public FrameLayout getRoot() {
        return rootView;
    }
    
    /**
     * Form with no parent: the inflated root gets no layout params from a container and is left
     * detached.
     */
    public static BondWidgetBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }
    
    /**
     * The layout is inflated with attachToRoot false, and attaching is a separate addView step. A
     * true attachToParent therefore needs a non-null parent.
     */
    public static BondWidgetBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.bond_widget, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
    
    public static BondWidgetBinding bind(View rootView) {
        // id holds the first view that could not be found
        int id;
        missingId: {
            // Setting id before each lookup is what lets the shared error path name the failing
            // view. Reordering these pairs would change which ID is reported when several views
            // are missing.
            id = R.id.device_name_text_view;
            TextView deviceNameTextView = ViewBindings.findChildViewById(rootView, id);
            if (deviceNameTextView == null) {
                break missingId;
            }
            id = R.id.device_type_image_view;
            ImageView deviceTypeImageView = ViewBindings.findChildViewById(rootView, id);
            if (deviceTypeImageView == null) {
                break missingId;
            }
            id = R.id.home_name_text_view;
            TextView homeNameTextView = ViewBindings.findChildViewById(rootView, id);
            if (homeNameTextView == null) {
                break missingId;
            }
            id = R.id.widget_container;
            LinearLayout widgetContainer = ViewBindings.findChildViewById(rootView, id);
            if (widgetContainer == null) {
                break missingId;
            }
            id = R.id.widget_controls_container;
            LinearLayout widgetControlsContainer = ViewBindings.findChildViewById(rootView, id);
            if (widgetControlsContainer == null) {
                break missingId;
            }
            id = R.id.widget_error_container;
            LinearLayout widgetErrorContainer = ViewBindings.findChildViewById(rootView, id);
            if (widgetErrorContainer == null) {
                break missingId;
            }
            id = R.id.widget_error_message_text_view;
            TextView widgetErrorMessageTextView = ViewBindings.findChildViewById(rootView, id);
            if (widgetErrorMessageTextView == null) {
                break missingId;
            }
            id = R.id.widget_error_title_text_view;
            TextView widgetErrorTitleTextView = ViewBindings.findChildViewById(rootView, id);
            if (widgetErrorTitleTextView == null) {
                break missingId;
            }
            id = R.id.widget_feedback_view;
            FrameLayout widgetFeedbackView = ViewBindings.findChildViewById(rootView, id);
            if (widgetFeedbackView == null) {
                break missingId;
            }
            id = R.id.widget_progress_bar;
            ProgressBar widgetProgressBar = ViewBindings.findChildViewById(rootView, id);
            if (widgetProgressBar == null) {
                break missingId;
            }
            // The root is cast to FrameLayout only here, after all ten lookups succeed. A wrong
            // root type therefore surfaces as ClassCastException only when every child was found.
            return new BondWidgetBinding((FrameLayout) rootView, deviceNameTextView, deviceTypeImageView, homeNameTextView, widgetContainer, widgetControlsContainer, widgetErrorContainer, widgetErrorMessageTextView, widgetErrorTitleTextView, widgetFeedbackView, widgetProgressBar);
        }
        // Example: if widget_feedback_view and widget_progress_bar are both absent, the break
        // after the ninth lookup leaves id at R.id.widget_feedback_view. Only that name appears in
        // the message, and the progress bar is never searched for.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
