/*
 * Connects the layout item_wifi_view_holder, whose root is itself a TextView. bind checks for null
 * and casts the root, with no child lookups. That one view is returned by getRoot and also exposed
 * as itemTextView.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import io.brivenia.bondapp.R;

/**
 * Binding for a Wi-Fi list item, which is a single text view
 */
@SuppressWarnings({"unused", "checkstyle:Indentation", "checkstyle:RedundantModifier"})
public final class ItemWifiViewHolderBinding implements ViewBinding {
    // The root, which is the same object as itemTextView.
    @NonNull
    private final TextView rootView;

    /**
     * The text view of the item, which is also its root
     */
    @NonNull
    public final TextView itemTextView;

    private ItemWifiViewHolderBinding(@NonNull TextView rootView, @NonNull TextView itemTextView) {
        this.rootView = rootView;
        this.itemTextView = itemTextView;
    }

    @Override
    @NonNull
    public TextView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemWifiViewHolderBinding inflate(@NonNull LayoutInflater inflater) {
        // Uses no parent and no attach, so no parent layout params are applied.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemWifiViewHolderBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // parent is passed only so the inflater can build layout params. attachToParent decides
        // below whether to add the view.
        View root = inflater.inflate(R.layout.item_wifi_view_holder, parent, false);
        // With attachToParent true, parent must be non-null, or addView throws
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemWifiViewHolderBinding bind(@NonNull View rootView) {
        // Casting null would succeed, so this check stops a null root from being stored in both
        // fields. It throws with the message rootView.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // A root that is not a TextView throws ClassCastException here.
        TextView itemTextView = (TextView) rootView;

        return new ItemWifiViewHolderBinding((TextView) rootView, itemTextView
        );
    }
}
