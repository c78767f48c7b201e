/*
 * Connects the layout item_selectable_with_action to typed fields for its button, check mark,
 * inner ConstraintLayout and title. Both inflate overloads create the views and then hand the root
 * to bind. bind finds each child by id and fails on the first one that is absent. The resulting
 * object holds its view references in final fields and never changes them.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;

/**
 * Bindings for the title and action button of each item
 */
@SuppressWarnings({"unused", "checkstyle:Indentation", "checkstyle:RedundantModifier"})
public final class ItemSelectableWithActionBinding implements ViewBinding {
    // The outermost FrameLayout of the layout. It is private and reached only through getRoot.
    @NonNull
    private final android.widget.FrameLayout root;

    @NonNull
    public final AppCompatButton actionButton;

    @NonNull
    public final ImageView checkMark;

    // This is a ConstraintLayout found under the root by the id rootView, so it is a different
    // view from the private root field.
    @NonNull
    public final ConstraintLayout rootView;

    @NonNull
    public final TextView titleTextView;

    private ItemSelectableWithActionBinding(@NonNull android.widget.FrameLayout root,
            @NonNull AppCompatButton actionButton, @NonNull ImageView checkMark,
            @NonNull ConstraintLayout rootView, @NonNull TextView titleTextView) {
        this.root = root;
        this.actionButton = actionButton;
        this.checkMark = checkMark;
        this.rootView = rootView;
        this.titleTextView = titleTextView;
    }

    @Override
    @NonNull
    public android.widget.FrameLayout getRoot() {
        return root;
    }

    @NonNull
    public static ItemSelectableWithActionBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the inflater has no parent to build layout params for the root from, and
        // nothing attaches the view.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemSelectableWithActionBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is passed while attach stays false, so the inflater can size the root for
        // parent without adding it. Attaching happens by hand below.
        View root = inflater.inflate(R.layout.item_selectable_with_action, parent, false);
        // When attachToParent is true, parent must be non-null, or addView throws
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemSelectableWithActionBinding bind(@NonNull View rootView) {
        // Looks up each required child view; the first missing one is reported by its id.
        int id;
        // A failed lookup breaks out of this labeled block to the throw below, and id still holds
        // the id that failed. For example, if checkMark and titleTextView are both absent, id is
        // R.id.checkMark at the break, so only checkMark is named.
        missingId: {
            id = R.id.action_button;
            AppCompatButton actionButton = ViewBindings.findChildViewById(rootView, id);
            if (actionButton == null) {
                break missingId;
            }

            id = R.id.checkMark;
            ImageView checkMark = ViewBindings.findChildViewById(rootView, id);
            if (checkMark == null) {
                break missingId;
            }

            id = R.id.rootView;
            // The name rootView2 avoids a clash with the parameter rootView. This is the child
            // layout, not the parameter.
            ConstraintLayout rootView2 = ViewBindings.findChildViewById(rootView, id);
            if (rootView2 == null) {
                break missingId;
            }

            id = R.id.title_text_view;
            TextView titleTextView = ViewBindings.findChildViewById(rootView, id);
            if (titleTextView == null) {
                break missingId;
            }

            // The cast runs only after all four lookups succeed. A root that is not a FrameLayout
            // throws ClassCastException here.
            return new ItemSelectableWithActionBinding((android.widget.FrameLayout) rootView, actionButton, checkMark, rootView2, titleTextView
            );
        }
        // getResourceName turns the numeric id into its full package:type/entry name for the
        // message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
