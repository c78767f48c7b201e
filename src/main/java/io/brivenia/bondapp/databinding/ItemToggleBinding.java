/*
 * Connects the layout item_toggle to typed fields for an icon, title, description and a
 * SwitchCompat under a ConstraintLayout root. The inflate overloads build the views and call bind.
 * bind checks each of the four children by id in order and throws on the first one missing. The
 * binding only holds the references; it does not read or set the switch state.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;

/**
 * Binding for a layout item that has a {@link SwitchCompat}.
 *
 */
@SuppressWarnings({"unused", "checkstyle:Indentation", "checkstyle:RedundantModifier"})
public final class ItemToggleBinding implements ViewBinding {
    // The root ConstraintLayout, returned by getRoot and kept private.
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * Subtitle
     */
    @NonNull
    public final TextView descriptionTextView;

    /**
     * Icon of the item
     */
    @NonNull
    public final ImageView iconImageView;

    /**
     * Switch that toggles the item on/off
     */
    @NonNull
    public final SwitchCompat switchView;

    /**
     * Title
     */
    @NonNull
    public final TextView titleTextView;

    private ItemToggleBinding(@NonNull ConstraintLayout rootView,
            @NonNull TextView descriptionTextView, @NonNull ImageView iconImageView,
            @NonNull SwitchCompat switchView, @NonNull TextView titleTextView) {
        this.rootView = rootView;
        this.descriptionTextView = descriptionTextView;
        this.iconImageView = iconImageView;
        this.switchView = switchView;
        this.titleTextView = titleTextView;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemToggleBinding inflate(@NonNull LayoutInflater inflater) {
        // Uses no parent and no attach, so the root gets no layout params from a parent.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemToggleBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater sees parent only to build layout params. Attaching is decided by
        // attachToParent below.
        View root = inflater.inflate(R.layout.item_toggle, parent, false);
        // attachToParent true with a null parent throws NullPointerException at addView.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemToggleBinding bind(@NonNull View rootView) {
        // Looks up each required child view; the first missing one is reported by its id.
        int id;
        // Each lookup sets id before searching, so the throw reports the first failure in this
        // order. For example, if descriptionTextView and iconImageView are found but switchView is
        // not, the message names switchView.
        missingId: {
            id = R.id.descriptionTextView;
            TextView descriptionTextView = ViewBindings.findChildViewById(rootView, id);
            if (descriptionTextView == null) {
                break missingId;
            }

            id = R.id.iconImageView;
            ImageView iconImageView = ViewBindings.findChildViewById(rootView, id);
            if (iconImageView == null) {
                break missingId;
            }

            id = R.id.switchView;
            // The generic result is cast to SwitchCompat on assignment. A view of another type
            // under this id throws ClassCastException.
            SwitchCompat switchView = ViewBindings.findChildViewById(rootView, id);
            if (switchView == null) {
                break missingId;
            }

            id = R.id.titleTextView;
            TextView titleTextView = ViewBindings.findChildViewById(rootView, id);
            if (titleTextView == null) {
                break missingId;
            }

            // The root must be a ConstraintLayout, or this cast throws ClassCastException after
            // all lookups pass.
            return new ItemToggleBinding((ConstraintLayout) rootView, descriptionTextView, iconImageView, switchView, titleTextView
            );
        }
        // The id is turned into its resource name for a readable error.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
