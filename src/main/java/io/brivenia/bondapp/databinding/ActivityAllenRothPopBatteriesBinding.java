/*
 * Binds the views of the battery pop-out screen, a CoordinatorLayout root holding a collapsing app
 * bar with toolbar, a nested scroll view, two images, an instructions text and two buttons. Either
 * inflate method creates the layout and then hands it to bind, which can also be called on a tree
 * the caller already has. bind checks each required id in a fixed order and throws on the first
 * one it cannot find, so a returned binding never carries a null view. The private constructor
 * only stores what bind passes in.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import io.brivenia.bondapp.R;

public final class ActivityAllenRothPopBatteriesBinding implements ViewBinding {
    /**
     * Backs getRoot; bind puts the same CoordinatorLayout here and in the public rootView field.
     */
    @NonNull
    private final CoordinatorLayout rootView_;

    @NonNull
    public final AppBarLayout appBar;

    @NonNull
    public final ImageView deviceImageView;

    @NonNull
    public final AppCompatButton pairingHelpButton;

    @NonNull
    public final ImageView pairingImageView;

    @NonNull
    public final TextView pairingInstructionsTextView;

    @NonNull
    public final AppCompatButton pairingPositiveButton;

    /**
     * The root view itself, not a looked-up child; it is the same object as rootView_.
     */
    @NonNull
    public final CoordinatorLayout rootView;

    @NonNull
    public final NestedScrollView scrollView;

    @NonNull
    public final Toolbar toolbar;

    @NonNull
    public final CollapsingToolbarLayout toolbarLayout;

    /**
     * Reachable only from bind; arguments must stay in the order bind passes them, since the two
     * ImageView and two button parameters could be swapped without a compile error.
     */
    private ActivityAllenRothPopBatteriesBinding(@NonNull CoordinatorLayout rootView_,
            @NonNull AppBarLayout appBar, @NonNull ImageView deviceImageView,
            @NonNull AppCompatButton pairingHelpButton, @NonNull ImageView pairingImageView,
            @NonNull TextView pairingInstructionsTextView,
            @NonNull AppCompatButton pairingPositiveButton, @NonNull CoordinatorLayout rootView,
            @NonNull NestedScrollView scrollView, @NonNull Toolbar toolbar,
            @NonNull CollapsingToolbarLayout toolbarLayout) {
        this.rootView_ = rootView_;
        this.appBar = appBar;
        this.deviceImageView = deviceImageView;
        this.pairingHelpButton = pairingHelpButton;
        this.pairingImageView = pairingImageView;
        this.pairingInstructionsTextView = pairingInstructionsTextView;
        this.pairingPositiveButton = pairingPositiveButton;
        this.rootView = rootView;
        this.scrollView = scrollView;
        this.toolbar = toolbar;
        this.toolbarLayout = toolbarLayout;
    }

    /**
     * Returns the CoordinatorLayout the views were bound from, for the caller to attach or show.
     */
    @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView_;
    }

    @NonNull
    public static ActivityAllenRothPopBatteriesBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityAllenRothPopBatteriesBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is used only to give the root matching layout params; attaching is left to
        // the explicit addView below.
        View root = inflater.inflate(R.layout.activity_allen_roth_pop_batteries, parent, false);
        // A true flag with a null parent fails at addView, so callers that attach must supply a
        // parent.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityAllenRothPopBatteriesBinding bind(@NonNull View rootView) {
        // Updated before each lookup so that, on a failed lookup, it still holds that id when the
        // block is left.
        int id;
        // Breaking out of this block is the only way to reach the throw; falling through to its
        // return means all lookups succeeded.
        missingId: {
            id = R.id.appBar;
            // Null means no view with this id under rootView; a view of a different class under
            // the id fails with ClassCastException at this assignment instead.
            AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
            if (appBar == null) {
                break missingId;
            }

            id = R.id.deviceImageView;
            ImageView deviceImageView = ViewBindings.findChildViewById(rootView, id);
            if (deviceImageView == null) {
                break missingId;
            }

            id = R.id.pairingHelpButton;
            AppCompatButton pairingHelpButton = ViewBindings.findChildViewById(rootView, id);
            if (pairingHelpButton == null) {
                break missingId;
            }

            id = R.id.pairingImageView;
            ImageView pairingImageView = ViewBindings.findChildViewById(rootView, id);
            if (pairingImageView == null) {
                break missingId;
            }

            id = R.id.pairingInstructionsTextView;
            TextView pairingInstructionsTextView = ViewBindings.findChildViewById(rootView, id);
            if (pairingInstructionsTextView == null) {
                break missingId;
            }

            id = R.id.pairingPositiveButton;
            AppCompatButton pairingPositiveButton = ViewBindings.findChildViewById(rootView, id);
            if (pairingPositiveButton == null) {
                break missingId;
            }

            // A root that is not a CoordinatorLayout throws ClassCastException here, after the
            // first six ids have passed.
            CoordinatorLayout rootView_ = (CoordinatorLayout) rootView;

            id = R.id.scrollView;
            NestedScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
            if (scrollView == null) {
                break missingId;
            }

            id = R.id.toolbar;
            Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            id = R.id.toolbarLayout;
            CollapsingToolbarLayout toolbarLayout = ViewBindings.findChildViewById(rootView, id);
            if (toolbarLayout == null) {
                break missingId;
            }

            // The second cast fills the private root field and the local rootView_ becomes the
            // public rootView, so both refer to the same object.
            return new ActivityAllenRothPopBatteriesBinding((CoordinatorLayout) rootView, appBar,
                    deviceImageView, pairingHelpButton, pairingImageView, pairingInstructionsTextView,
                    pairingPositiveButton, rootView_, scrollView, toolbar, toolbarLayout);
        }
        // Converts the failing int id to its full resource name; if toolbarLayout is the missing
        // view, eight lookups pass, the ninth breaks and the message names toolbarLayout.
        String missingId = rootView.getResources().getResourceName(id);
        // Unchecked, so neither bind nor inflate declares it.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
