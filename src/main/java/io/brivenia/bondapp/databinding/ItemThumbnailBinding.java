/*
 * Connects the layout item_thumbnail to typed fields for an image, title, value and description
 * labels, and its root ConstraintLayout. The inflate overloads create the view tree and defer to
 * bind. bind looks up four children by id and casts the root for the parentLayout field. If any
 * lookup fails, it throws with the name of that id.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;

/**
 * A view that represents a thumbnail view which has an image and three text labels
 *
 */
@SuppressWarnings({"unused", "checkstyle:Indentation", "checkstyle:RedundantModifier"})
public final class ItemThumbnailBinding implements ViewBinding {
    // The root ConstraintLayout returned by getRoot. parentLayout refers to the same object.
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * Description text label for additional information
     */
    @NonNull
    public final TextView descriptionTextView;

    /**
     * Image of the thumbnail view
     */
    @NonNull
    public final ImageView imageView;

    /**
     * The constraint layout that is the root of the thumbnail view
     */
    @NonNull
    public final ConstraintLayout parentLayout;

    /**
     * Title text label that serves as a title label for the thumbnail view
     */
    @NonNull
    public final TextView titleTextView;

    /**
     * Value text
     */
    @NonNull
    public final TextView valueTextView;

    private ItemThumbnailBinding(@NonNull ConstraintLayout rootView,
            @NonNull TextView descriptionTextView, @NonNull ImageView imageView,
            @NonNull ConstraintLayout parentLayout, @NonNull TextView titleTextView,
            @NonNull TextView valueTextView) {
        this.rootView = rootView;
        this.descriptionTextView = descriptionTextView;
        this.imageView = imageView;
        this.parentLayout = parentLayout;
        this.titleTextView = titleTextView;
        this.valueTextView = valueTextView;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemThumbnailBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with no parent and no attach, so no parent layout params are applied.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemThumbnailBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates against parent only for layout params. The attach flag is handled by hand
        // below.
        View root = inflater.inflate(R.layout.item_thumbnail, parent, false);
        // With attachToParent true and a null parent, addView throws NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemThumbnailBinding bind(@NonNull View rootView) {
        // Looks up each required child view; the first missing one is reported by its id.
        int id;
        // The lookups run in field order, and a break leaves id on the first failure. For example,
        // if descriptionTextView is found but imageView is missing, id is R.id.imageView and the
        // title and value lookups never run.
        missingId: {
            id = R.id.descriptionTextView;
            TextView descriptionTextView = ViewBindings.findChildViewById(rootView, id);
            if (descriptionTextView == null) {
                break missingId;
            }

            id = R.id.imageView;
            ImageView imageView = ViewBindings.findChildViewById(rootView, id);
            if (imageView == null) {
                break missingId;
            }

            // This cast sits between two lookups, but it uses the root itself and does not change
            // id, so it cannot trigger the missing-id path. A root of another type throws
            // ClassCastException before the title lookup.
            ConstraintLayout parentLayout = (ConstraintLayout) rootView;

            id = R.id.titleTextView;
            TextView titleTextView = ViewBindings.findChildViewById(rootView, id);
            if (titleTextView == null) {
                break missingId;
            }

            id = R.id.valueTextView;
            TextView valueTextView = ViewBindings.findChildViewById(rootView, id);
            if (valueTextView == null) {
                break missingId;
            }

            // By now all four children were found and the root was already cast once above.
            return new ItemThumbnailBinding((ConstraintLayout) rootView, descriptionTextView, imageView, parentLayout, titleTextView, valueTextView
            );
        }
        // The resource name of the failing id replaces the bare integer in the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
