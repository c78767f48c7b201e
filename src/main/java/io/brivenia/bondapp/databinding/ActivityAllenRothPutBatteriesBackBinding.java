/*
 * Binds the views of the put-batteries-back screen: a CoordinatorLayout root with collapsing app
 * bar, toolbar, nested scroll view, two images, an instructions text and confirm and retry
 * buttons. Callers inflate the layout through an inflate method or give bind an existing tree;
 * inflate itself ends by calling bind. bind resolves each required id in turn and throws at the
 * first absent one, naming it, so an instance exists only when all views are present. The private
 * root field and the public rootView field end up holding the same object.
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

public final class ActivityAllenRothPutBatteriesBackBinding implements ViewBinding {
    /**
     * Returned by getRoot; it is the same CoordinatorLayout as the public rootView field.
     */
    @NonNull
    private final CoordinatorLayout rootView_;

    @NonNull
    public final AppBarLayout appBar;

    @NonNull
    public final ImageView deviceImageView;

    @NonNull
    public final ImageView pairingImageView;

    @NonNull
    public final TextView pairingInstructionsTextView;

    @NonNull
    public final AppCompatButton pairingPositiveButton;

    @NonNull
    public final AppCompatButton retryButton;

    /**
     * The root itself, passed in from bind's cast, not a child looked up by id.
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
     * Private, called only from bind; keep parameter order in step with bind's call, because the
     * two ImageView parameters and the two button parameters share types and a swap would compile.
     */
    private ActivityAllenRothPutBatteriesBackBinding(@NonNull CoordinatorLayout rootView_,
            @NonNull AppBarLayout appBar, @NonNull ImageView deviceImageView,
            @NonNull ImageView pairingImageView, @NonNull TextView pairingInstructionsTextView,
            @NonNull AppCompatButton pairingPositiveButton, @NonNull AppCompatButton retryButton,
            @NonNull CoordinatorLayout rootView, @NonNull NestedScrollView scrollView,
            @NonNull Toolbar toolbar, @NonNull CollapsingToolbarLayout toolbarLayout) {
        this.rootView_ = rootView_;
        this.appBar = appBar;
        this.deviceImageView = deviceImageView;
        this.pairingImageView = pairingImageView;
        this.pairingInstructionsTextView = pairingInstructionsTextView;
        this.pairingPositiveButton = pairingPositiveButton;
        this.retryButton = retryButton;
        this.rootView = rootView;
        this.scrollView = scrollView;
        this.toolbar = toolbar;
        this.toolbarLayout = toolbarLayout;
    }

    /**
     * Returns the root view the layout was inflated or bound from.
     */
    @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView_;
    }

    @NonNull
    public static ActivityAllenRothPutBatteriesBackBinding inflate(
            @NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityAllenRothPutBatteriesBackBinding inflate(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Handing over parent yields layout params suited to it; false keeps the inflater from
        // adding the root so the flag below decides.
        View root = inflater.inflate(R.layout.activity_allen_roth_put_batteries_back, parent, false);
        // parent must be non-null when this is true, since addView is called on it.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityAllenRothPutBatteriesBackBinding bind(@NonNull View rootView) {
        // Holds the id being looked up, so once a lookup fails it still names that view for the
        // error message.
        int id;
        // Any failed lookup breaks out of this block to the throw; the return is reached only when
        // all ids resolved.
        missingId: {
            id = R.id.appBar;
            // Returns null when no view under rootView has this id; a view of another class under
            // the id throws ClassCastException at this assignment.
            AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
            if (appBar == null) {
                break missingId;
            }

            id = R.id.deviceImageView;
            ImageView deviceImageView = ViewBindings.findChildViewById(rootView, id);
            if (deviceImageView == null) {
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

            id = R.id.retryButton;
            // The retry button is required like every other view here; a layout without it fails
            // at this lookup.
            AppCompatButton retryButton = ViewBindings.findChildViewById(rootView, id);
            if (retryButton == null) {
                break missingId;
            }

            // ClassCastException here if the root is not a CoordinatorLayout; the ids after this
            // point are not yet checked.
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

            // The root is cast again for the private field while the earlier cast becomes the
            // public rootView, so both hold one object.
            return new ActivityAllenRothPutBatteriesBackBinding((CoordinatorLayout) rootView, appBar, deviceImageView, pairingImageView, pairingInstructionsTextView, pairingPositiveButton, retryButton, rootView_, scrollView, toolbar, toolbarLayout);
        }
        // Maps the failing int id to its full package, type and entry name, e.g. a missing
        // scrollView passes six lookups, breaks at the seventh and is reported by that name.
        String missingId = rootView.getResources().getResourceName(id);
        // Unchecked, so callers of bind and inflate need no throws clause.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
