/*
 * Connects the layout item_usage_history to typed fields for an image and date, title and subtitle
 * labels inside a LinearLayout root. Inflation produces the root and hands it to bind. bind looks
 * up the four children by id in a fixed order. It builds the binding only when every one is found,
 * and otherwise throws naming the first missing id.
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
 * A single item of the usage history. This will have an image, a title text label, a subtitle and
 * date text labels as well
 *
 */
@SuppressWarnings({"unused", "checkstyle:Indentation", "checkstyle:RedundantModifier"})
public final class ItemUsageHistoryBinding implements ViewBinding {
    // The root LinearLayout, returned by getRoot and not exposed as a public field.
    @NonNull
    private final LinearLayout rootView;

    /**
     * Date text label of the usage entry
     */
    @NonNull
    public final TextView dateTextView;

    /**
     * Image of the usage entry
     */
    @NonNull
    public final ImageView imageView;

    /**
     * Subtitle text label of the usage entry
     */
    @NonNull
    public final TextView subtitleTextView;

    /**
     * Title text label of the usage entry
     */
    @NonNull
    public final TextView titleTextView;

    private ItemUsageHistoryBinding(@NonNull LinearLayout rootView,
            @NonNull TextView dateTextView, @NonNull ImageView imageView,
            @NonNull TextView subtitleTextView, @NonNull TextView titleTextView) {
        this.rootView = rootView;
        this.dateTextView = dateTextView;
        this.imageView = imageView;
        this.subtitleTextView = subtitleTextView;
        this.titleTextView = titleTextView;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemUsageHistoryBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root is inflated without parent layout params and stays detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemUsageHistoryBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Giving parent while attach is false lets the inflater use parent's layout params without
        // adding the view.
        View root = inflater.inflate(R.layout.item_usage_history, parent, false);
        // parent must be non-null whenever attachToParent is true.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemUsageHistoryBinding bind(@NonNull View rootView) {
        // Looks up each required child view; the first missing one is reported by its id.
        int id;
        // The first lookup that returns null breaks out with id holding its id. For example, if
        // dateTextView is found but imageView is not, the error names imageView and the subtitle
        // and title are not searched.
        missingId: {
            id = R.id.dateTextView;
            TextView dateTextView = ViewBindings.findChildViewById(rootView, id);
            if (dateTextView == null) {
                break missingId;
            }

            id = R.id.imageView;
            ImageView imageView = ViewBindings.findChildViewById(rootView, id);
            if (imageView == null) {
                break missingId;
            }

            id = R.id.subtitleTextView;
            TextView subtitleTextView = ViewBindings.findChildViewById(rootView, id);
            if (subtitleTextView == null) {
                break missingId;
            }

            id = R.id.titleTextView;
            TextView titleTextView = ViewBindings.findChildViewById(rootView, id);
            if (titleTextView == null) {
                break missingId;
            }

            // The cast to LinearLayout happens only after all four children are found. A root of
            // any other type throws ClassCastException.
            return new ItemUsageHistoryBinding((LinearLayout) rootView, dateTextView, imageView, subtitleTextView, titleTextView
            );
        }
        // The resource name of the failing id makes the message readable.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
