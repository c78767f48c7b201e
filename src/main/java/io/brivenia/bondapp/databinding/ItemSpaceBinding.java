/*
 * Connects the layout item_space, whose root is its only bound view. The root is exposed both
 * through getRoot and as parentLayout. bind does no child lookups; it checks for null and casts
 * the root.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import io.brivenia.bondapp.R;

/**
 * Binder of the parent layout of a space item view
 */
@SuppressWarnings({"unused", "checkstyle:Indentation", "checkstyle:RedundantModifier"})
public final class ItemSpaceBinding implements ViewBinding {
    // The private root, returned by getRoot. It is the same object as parentLayout.
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * Parent layout of a space item view
     */
    @NonNull
    public final ConstraintLayout parentLayout;

    private ItemSpaceBinding(@NonNull ConstraintLayout rootView,
            @NonNull ConstraintLayout parentLayout) {
        this.rootView = rootView;
        this.parentLayout = parentLayout;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemSpaceBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root is inflated without parent layout params and left detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemSpaceBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // parent supplies layout params while attach stays false. Adding to parent is done below
        // only when asked.
        View root = inflater.inflate(R.layout.item_space, parent, false);
        if (attachToParent) {
            // parent must be non-null when attachToParent is true.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemSpaceBinding bind(@NonNull View rootView) {
        // A cast of null succeeds in Java, so without this check a null root would be stored and
        // fail later. Here it fails at once with the message rootView.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // The root is itself the parent layout, so no lookup is needed. A root that is not a
        // ConstraintLayout throws ClassCastException.
        ConstraintLayout parentLayout = (ConstraintLayout) rootView;

        return new ItemSpaceBinding((ConstraintLayout) rootView, parentLayout);
    }
}
