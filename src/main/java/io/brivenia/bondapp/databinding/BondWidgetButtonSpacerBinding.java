/*
 * Binds bond_widget_button_spacer, a layout consisting of a single TextView with no children to
 * resolve, so the binding only carries the root.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import io.brivenia.bondapp.R;

public final class BondWidgetButtonSpacerBinding implements ViewBinding {
    
    private final TextView rootView;
    
    private BondWidgetButtonSpacerBinding(TextView rootView) {
        this.rootView = rootView;
    }
    
    @Override
    public TextView getRoot() {
        return rootView;
    }
    
    public static BondWidgetButtonSpacerBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }
    
    public static BondWidgetButtonSpacerBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // parent, when given, only supplies layout params; attaching is the separate addView step
        // and requires parent to be non-null.
        View root = inflater.inflate(R.layout.bond_widget_button_spacer, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
    
    public static BondWidgetButtonSpacerBinding bind(View rootView) {
        // An explicit null check is needed because there is no child lookup that would otherwise
        // reject a null root. The message is just the parameter name.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }
        
        // Throws ClassCastException if the view passed in is not a TextView.
        return new BondWidgetButtonSpacerBinding((TextView) rootView);
    }
}
