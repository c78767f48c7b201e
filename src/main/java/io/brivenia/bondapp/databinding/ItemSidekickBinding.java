/*
 * Connects the layout item_sidekick to typed fields for a battery icon, card, icon, name, online
 * badge and the root frame. The inflate overloads create the view tree and pass the root to bind.
 * bind looks up five children by id in a fixed order and throws on the first one that is missing.
 * Once built, the binding holds only final references to views.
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
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;
import io.brivenia.bondapp.shared.views.OnlineBadgeView;

/**
 * This view is used to display a sidekick entity item
 */
@SuppressWarnings({"unused", "checkstyle:Indentation", "checkstyle:RedundantModifier"})
public final class ItemSidekickBinding implements ViewBinding {
    // The root frame, returned by getRoot. The public rootView field refers to this same object.
    @NonNull
    private final android.widget.FrameLayout root;

    /**
     * Battery icon
     */
    @NonNull
    public final ImageView batteryIcon;

    @NonNull
    public final CardView cardView;

    /**
     * Icon of the sidekick
     */
    @NonNull
    public final ImageView iconImageView;

    /**
     * Name of the sidekick
     */
    @NonNull
    public final TextView nameTextView;

    /**
     * Indicates the online status of the sidekick
     */
    @NonNull
    public final OnlineBadgeView onlineBadgeView;

    // This field is filled by casting the root rather than by an id lookup, so it is always the
    // same object as root.
    @NonNull
    public final FrameLayout rootView;

    private ItemSidekickBinding(@NonNull android.widget.FrameLayout root,
            @NonNull ImageView batteryIcon, @NonNull CardView cardView,
            @NonNull ImageView iconImageView, @NonNull TextView nameTextView,
            @NonNull OnlineBadgeView onlineBadgeView, @NonNull FrameLayout rootView) {
        this.root = root;
        this.batteryIcon = batteryIcon;
        this.cardView = cardView;
        this.iconImageView = iconImageView;
        this.nameTextView = nameTextView;
        this.onlineBadgeView = onlineBadgeView;
        this.rootView = rootView;
    }

    @Override
    @NonNull
    public android.widget.FrameLayout getRoot() {
        return root;
    }

    @NonNull
    public static ItemSidekickBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent, the root gets no layout params from a parent and stays detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemSidekickBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with attach set to false lets the inflater use parent for the root's
        // layout params without adding the view to it.
        View root = inflater.inflate(R.layout.item_sidekick, parent, false);
        // If attachToParent is true, parent must not be null, or addView throws
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemSidekickBinding bind(@NonNull View rootView) {
        // Looks up each required child view; the first missing one is reported by its id.
        int id;
        // Five lookups run in field order, and the first null one leaves id set to its own id. For
        // example, if batteryIcon, cardView and iconImageView are found but nameTextView is not,
        // the break happens with id equal to R.id.nameTextView.
        missingId: {
            id = R.id.batteryIcon;
            ImageView batteryIcon = ViewBindings.findChildViewById(rootView, id);
            if (batteryIcon == null) {
                break missingId;
            }

            id = R.id.cardView;
            CardView cardView = ViewBindings.findChildViewById(rootView, id);
            if (cardView == null) {
                break missingId;
            }

            id = R.id.iconImageView;
            ImageView iconImageView = ViewBindings.findChildViewById(rootView, id);
            if (iconImageView == null) {
                break missingId;
            }

            id = R.id.nameTextView;
            TextView nameTextView = ViewBindings.findChildViewById(rootView, id);
            if (nameTextView == null) {
                break missingId;
            }

            id = R.id.onlineBadgeView;
            // findChildViewById is generic, so the result is cast to OnlineBadgeView when it is
            // assigned. A view of another type under this id throws ClassCastException.
            OnlineBadgeView onlineBadgeView = ViewBindings.findChildViewById(rootView, id);
            if (onlineBadgeView == null) {
                break missingId;
            }

            // The root is cast here instead of looked up, so it can never take the missing-id
            // path. A root of another type fails with ClassCastException.
            FrameLayout rootView2 = (FrameLayout) rootView;

            return new ItemSidekickBinding((android.widget.FrameLayout) rootView, batteryIcon, cardView, iconImageView, nameTextView, onlineBadgeView, rootView2
            );
        }
        // The integer id is resolved to its resource name so the message shows which view is
        // missing.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
