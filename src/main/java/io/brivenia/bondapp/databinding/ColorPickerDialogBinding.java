/*
 * Binds the color_picker_dialog layout: a ConstraintLayout root with one required RecyclerView
 * descendant. Both inflate overloads delegate to bind, which looks up the RecyclerView and throws
 * a NullPointerException naming its ID if it is absent. Otherwise bind returns a binding holding
 * the root and the list.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;

public final class ColorPickerDialogBinding implements ViewBinding {
    
    private final ConstraintLayout rootView;
    
    public final RecyclerView recyclerView;
    
    private ColorPickerDialogBinding(ConstraintLayout rootView, RecyclerView recyclerView) {
        this.rootView = rootView;
        this.recyclerView = recyclerView;
    }
    
    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }
    
    public static ColorPickerDialogBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }
    
    /**
     * Inflation always passes attachToRoot false; parent only shapes layout params, and the
     * addView below does any attaching.
     */
    public static ColorPickerDialogBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.color_picker_dialog, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
    
    public static ColorPickerDialogBinding bind(View rootView) {
        int id;
        missingId: {
            // Assigning id first lets the error path below report this exact ID when the lookup
            // returns null.
            id = R.id.recyclerView;
            RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
            if (recyclerView == null) {
                break missingId;
            }
            // The root is cast to ConstraintLayout only after the lookup succeeds, so a wrong root
            // type fails here with ClassCastException.
            return new ColorPickerDialogBinding((ConstraintLayout) rootView, recyclerView);
        }
        // Reached only when recyclerView was not found. getResourceName produces the
        // package:type/entry form of the ID used in the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
