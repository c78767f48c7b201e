/*
 * Connects the layout item_tip to typed fields for a tip icon, title, subtitle and separator,
 * under a LinearLayout root. Inflation creates the tree and passes its root to bind. bind finds
 * the four children by id in turn and builds the binding only when all of them are present.
 * Otherwise it throws and names the first missing id.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;

/**
 * A single view for a tip
 */
@SuppressWarnings({"unused", "checkstyle:Indentation", "checkstyle:RedundantModifier"})
public final class ItemTipBinding implements ViewBinding {
    // The root LinearLayout, returned by getRoot and not exposed as a field.
    @NonNull
    private final LinearLayout rootView;

    /**
     * A separator to the next tip
     */
    @NonNull
    public final View separator;

    /**
     * Icon of the tip
     */
    @NonNull
    public final ImageView tipIcon;

    /**
     * Subtitle text of the tip
     */
    @NonNull
    public final TextView tipSubtitle;

    /**
     * Title text of the tip
     */
    @NonNull
    public final TextView tipTitle;

    private ItemTipBinding(@NonNull LinearLayout rootView, @NonNull View separator,
            @NonNull ImageView tipIcon, @NonNull TextView tipSubtitle,
            @NonNull TextView tipTitle) {
        this.rootView = rootView;
        this.separator = separator;
        this.tipIcon = tipIcon;
        this.tipSubtitle = tipSubtitle;
        this.tipTitle = tipTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemTipBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with a null parent and no attach, so the root is created without parent layout
        // params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemTipBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // parent is given to the inflater for layout params only. Whether the view is added
        // depends on attachToParent below.
        View root = inflater.inflate(R.layout.item_tip, parent, false);
        // When this is true, parent must be non-null, or addView throws.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemTipBinding bind(@NonNull View rootView) {
        // Looks up each required child view; the first missing one is reported by its id.
        int id;
        // A null result breaks out with id still set to that lookup's id. For example, if
        // separator and tipIcon are found but tipSubtitle is not, the message names tipSubtitle.
        missingId: {
            id = R.id.separator;
            // The separator is typed as plain View, so any kind of view with this id passes.
            View separator = ViewBindings.findChildViewById(rootView, id);
            if (separator == null) {
                break missingId;
            }

            id = R.id.tipIcon;
            ImageView tipIcon = ViewBindings.findChildViewById(rootView, id);
            if (tipIcon == null) {
                break missingId;
            }

            id = R.id.tipSubtitle;
            TextView tipSubtitle = ViewBindings.findChildViewById(rootView, id);
            if (tipSubtitle == null) {
                break missingId;
            }

            id = R.id.tipTitle;
            TextView tipTitle = ViewBindings.findChildViewById(rootView, id);
            if (tipTitle == null) {
                break missingId;
            }

            // The root is cast to LinearLayout only after the four lookups succeed. Another root
            // type throws ClassCastException.
            return new ItemTipBinding((LinearLayout) rootView, separator, tipIcon, tipSubtitle, tipTitle
            );
        }
        // getResourceName gives the readable name of the id that failed.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
