/*
 * Binds centered_list_item, a layout whose root is a single TextView. bind null-checks and casts
 * that root and exposes it both through getRoot and as text1.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import io.brivenia.bondapp.R;

public final class CenteredListItemBinding implements ViewBinding {
    
    private final TextView rootView;
    
    /**
     * Same object as rootView, not a child found by lookup.
     */
    public final TextView text1;
    
    private CenteredListItemBinding(TextView rootView, TextView text1) {
        this.rootView = rootView;
        this.text1 = text1;
    }
    
    @Override
    public TextView getRoot() {
        return rootView;
    }
    
    public static CenteredListItemBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }
    
    public static CenteredListItemBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // parent is used for layout params only; attachment is done by addView when attachToParent
        // is true, which then requires a non-null parent.
        View root = inflater.inflate(R.layout.centered_list_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
    
    public static CenteredListItemBinding bind(View rootView) {
        if (rootView == null) {
            // Without this check a null root would only fail later in an unrelated place; the
            // message is the parameter name.
            throw new NullPointerException("rootView");
        }
        
        // Throws ClassCastException if the root is not a TextView.
        TextView text1 = (TextView) rootView;
        return new CenteredListItemBinding((TextView) rootView, text1);
    }
}
