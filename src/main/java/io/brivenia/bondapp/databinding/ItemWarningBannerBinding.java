/*
 * Connects the layout item_warning_banner, a FrameLayout root that holds a single
 * AppCompatTextView. bind casts the root into the warningBannerLayout field and looks up the one
 * text view by id. The inflate overloads create the tree and pass its root to bind.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;

/**
 * This view represents a warning banner item
 */
@SuppressWarnings({"unused", "checkstyle:Indentation", "checkstyle:RedundantModifier"})
public final class ItemWarningBannerBinding implements ViewBinding {
    // The private root returned by getRoot. warningBannerLayout is the same object.
    @NonNull
    private final FrameLayout rootView;

    /**
     * Root {@link FrameLayout} of the banner that holds the
     * {@link R.id#warningBannerTextView}
     */
    @NonNull
    public final FrameLayout warningBannerLayout;

    /**
     * Text view that holds the warning message
     */
    @NonNull
    public final AppCompatTextView warningBannerTextView;

    private ItemWarningBannerBinding(@NonNull FrameLayout rootView,
            @NonNull FrameLayout warningBannerLayout,
            @NonNull AppCompatTextView warningBannerTextView) {
        this.rootView = rootView;
        this.warningBannerLayout = warningBannerLayout;
        this.warningBannerTextView = warningBannerTextView;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemWarningBannerBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and no attach, so the root has no parent layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemWarningBannerBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // parent supplies layout params only. Attaching is done below when asked.
        View root = inflater.inflate(R.layout.item_warning_banner, parent, false);
        // When attachToParent is true, parent must be non-null, or addView throws.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemWarningBannerBinding bind(@NonNull View rootView) {
        // The root is cast before the child lookup, so a root that is not a FrameLayout throws
        // ClassCastException before the text view is checked.
        FrameLayout warningBannerLayout = (FrameLayout) rootView;

        // With only one lookup, a plain if is enough and no labeled block is needed to carry the
        // failing id.
        int id = R.id.warningBannerTextView;
        AppCompatTextView warningBannerTextView = ViewBindings.findChildViewById(rootView, id);
        if (warningBannerTextView == null) {
            // The id is resolved to its resource name for the error message.
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }

        // Both FrameLayout arguments are the same root view.
        return new ItemWarningBannerBinding((FrameLayout) rootView, warningBannerLayout, warningBannerTextView
        );
    }
}
