/*
 * Wraps the inflated device-group list item, holding direct references to the child views it
 * needs, including a nested RecyclerView. inflate builds the view tree and passes its root to
 * bind. bind finds each required child by ID in a fixed order, throws on the first absent one, and
 * gives the references to the private constructor. The root itself is not looked up and must be a
 * FrameLayout.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;

/**
 * Binding for item_device_group.xml
 */
public final class ItemDeviceGroupBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final CardView cardView;

    @NonNull
    public final TextView deviceCountTextView;

    @NonNull
    public final ImageView deviceIconImageView;

    /**
     * Held as a plain View, so bind accepts any view class under this ID.
     */
    @NonNull
    public final View divider;

    @NonNull
    public final TextView groupNameTextView;

    @NonNull
    public final ImageView optionsMenu;

    @NonNull
    public final RecyclerView recyclerView;

    @NonNull
    public final ImageView scheduleBadge;

    /**
     * Called only from bind once every lookup has succeeded, so each field is non-null.
     */
    private ItemDeviceGroupBinding(@NonNull FrameLayout rootView,
            @NonNull CardView cardView,
            @NonNull TextView deviceCountTextView,
            @NonNull ImageView deviceIconImageView,
            @NonNull View divider,
            @NonNull TextView groupNameTextView,
            @NonNull ImageView optionsMenu,
            @NonNull RecyclerView recyclerView,
            @NonNull ImageView scheduleBadge) {
        this.rootView = rootView;
        this.cardView = cardView;
        this.deviceCountTextView = deviceCountTextView;
        this.deviceIconImageView = deviceIconImageView;
        this.divider = divider;
        this.groupNameTextView = groupNameTextView;
        this.optionsMenu = optionsMenu;
        this.recyclerView = recyclerView;
        this.scheduleBadge = scheduleBadge;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemDeviceGroupBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root gets no parent-derived layout params and stays detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemDeviceGroupBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        int layoutId = R.layout.item_device_group;
        View root = inflater.inflate(layoutId, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemDeviceGroupBinding bind(@NonNull View rootView) {
        int id = R.id.cardView;
        CardView cardView = ViewBindings.findChildViewById(rootView, id);
        if (cardView == null) {
            throw missingView(rootView, id);
        }

        id = R.id.deviceCountTextView;
        TextView deviceCountTextView = ViewBindings.findChildViewById(rootView, id);
        if (deviceCountTextView == null) {
            throw missingView(rootView, id);
        }

        id = R.id.deviceIconImageView;
        ImageView deviceIconImageView = ViewBindings.findChildViewById(rootView, id);
        if (deviceIconImageView == null) {
            throw missingView(rootView, id);
        }

        id = R.id.divider;
        View divider = ViewBindings.findChildViewById(rootView, id);
        if (divider == null) {
            throw missingView(rootView, id);
        }

        id = R.id.groupNameTextView;
        TextView groupNameTextView = ViewBindings.findChildViewById(rootView, id);
        if (groupNameTextView == null) {
            throw missingView(rootView, id);
        }

        id = R.id.optionsMenu;
        ImageView optionsMenu = ViewBindings.findChildViewById(rootView, id);
        if (optionsMenu == null) {
            throw missingView(rootView, id);
        }

        id = R.id.recyclerView;
        RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
        if (recyclerView == null) {
            throw missingView(rootView, id);
        }

        id = R.id.scheduleBadge;
        ImageView scheduleBadge = ViewBindings.findChildViewById(rootView, id);
        if (scheduleBadge == null) {
            throw missingView(rootView, id);
        }

        // The FrameLayout cast runs only after all eight lookups succeed, so a root of another
        // type fails here with ClassCastException.
        return new ItemDeviceGroupBinding((FrameLayout) rootView,
                cardView,
                deviceCountTextView,
                deviceIconImageView,
                divider,
                groupNameTextView,
                optionsMenu,
                recyclerView,
                scheduleBadge);
    }

    /**
     * Builds the exception and returns it, so each call site uses throw and the compiler treats
     * that branch as ending. The message carries the full resource name of the missing ID.
     */
    private static NullPointerException missingView(View rootView, int id) {
        String resourceName = rootView.getResources().getResourceName(id);
        return new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
