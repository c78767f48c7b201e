/*
 * Binds bond_widget_row, whose root LinearLayout is itself the row container. No child lookups are
 * needed, so bind only null-checks and casts the root and exposes it twice.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;

import io.brivenia.bondapp.R;

public final class BondWidgetRowBinding implements ViewBinding {
    
    private final LinearLayout rootView;
    
    /**
     * Same object as rootView: bind assigns the cast root to both fields.
     */
    public final LinearLayout widgetRowContainer;
    
    private BondWidgetRowBinding(LinearLayout rootView, LinearLayout widgetRowContainer) {
        this.rootView = rootView;
        this.widgetRowContainer = widgetRowContainer;
    }
    
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }
    
    public static BondWidgetRowBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }
    
    public static BondWidgetRowBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Inflated unattached; parent only lends layout params until the optional addView below.
        View root = inflater.inflate(R.layout.bond_widget_row, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
    
    public static BondWidgetRowBinding bind(View rootView) {
        // Explicit check, since nothing else in bind would fail on a null root before the
        // constructor.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }
        
        // A root that is not a LinearLayout throws ClassCastException here.
        LinearLayout widgetRowContainer = (LinearLayout) rootView;
        return new BondWidgetRowBinding((LinearLayout) rootView, widgetRowContainer);
    }
}
