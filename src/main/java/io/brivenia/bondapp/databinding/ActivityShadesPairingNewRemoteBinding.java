/*
 * Wraps the inflated shades-pairing screen in one object whose final fields hold direct references
 * to its views, so callers need no repeated lookups. Either inflate method inflates the layout and
 * passes the root to bind. bind looks up each required child by ID in a fixed order, throws on the
 * first one absent, and hands all references to the private constructor. The root
 * CoordinatorLayout is stored twice, once in the private field returned by getRoot and once in the
 * public rootView field, and both hold the same object.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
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

/**
 * Binding for activity_shades_pairing_new_remote.xml
 */
public final class ActivityShadesPairingNewRemoteBinding implements ViewBinding {
    @NonNull
    private final CoordinatorLayout rootView_;

    @NonNull
    public final TextView actionTextView;

    @NonNull
    public final AppBarLayout appBar;

    @NonNull
    public final ImageView deviceImageView;

    @NonNull
    public final FrameLayout pairButton;

    @NonNull
    public final AppCompatButton pairingHelpButton;

    @NonNull
    public final TextView pairingInstructionsTextView;

    @NonNull
    public final AppCompatButton pairingPositiveButton;

    @NonNull
    public final TextView pairingQuestionTextView;

    @NonNull
    public final ProgressBar progressBar;

    /**
     * Not looked up by ID: bind casts the root itself and assigns it here, so this field always
     * equals getRoot().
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
     * Called only from bind after every lookup has succeeded, so no field is ever null.
     */
    private ActivityShadesPairingNewRemoteBinding(@NonNull CoordinatorLayout rootView_,
            @NonNull TextView actionTextView,
            @NonNull AppBarLayout appBar,
            @NonNull ImageView deviceImageView,
            @NonNull FrameLayout pairButton,
            @NonNull AppCompatButton pairingHelpButton,
            @NonNull TextView pairingInstructionsTextView,
            @NonNull AppCompatButton pairingPositiveButton,
            @NonNull TextView pairingQuestionTextView,
            @NonNull ProgressBar progressBar,
            @NonNull CoordinatorLayout rootView,
            @NonNull NestedScrollView scrollView,
            @NonNull Toolbar toolbar,
            @NonNull CollapsingToolbarLayout toolbarLayout) {
        this.rootView_ = rootView_;
        this.actionTextView = actionTextView;
        this.appBar = appBar;
        this.deviceImageView = deviceImageView;
        this.pairButton = pairButton;
        this.pairingHelpButton = pairingHelpButton;
        this.pairingInstructionsTextView = pairingInstructionsTextView;
        this.pairingPositiveButton = pairingPositiveButton;
        this.pairingQuestionTextView = pairingQuestionTextView;
        this.progressBar = progressBar;
        this.rootView = rootView;
        this.scrollView = scrollView;
        this.toolbar = toolbar;
        this.toolbarLayout = toolbarLayout;
    }

    @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView_;
    }

    @NonNull
    public static ActivityShadesPairingNewRemoteBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root gets no parent-derived layout params and stays detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityShadesPairingNewRemoteBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        int layoutId = R.layout.activity_shades_pairing_new_remote;
        View root = inflater.inflate(layoutId, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityShadesPairingNewRemoteBinding bind(@NonNull View rootView) {
        // One id variable is reused for every lookup, so each throw reports the ID that just
        // failed.
        int id = R.id.actionTextView;
        TextView actionTextView = ViewBindings.findChildViewById(rootView, id);
        if (actionTextView == null) {
            throw missingView(rootView, id);
        }

        id = R.id.appBar;
        AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
        if (appBar == null) {
            throw missingView(rootView, id);
        }

        id = R.id.deviceImageView;
        ImageView deviceImageView = ViewBindings.findChildViewById(rootView, id);
        if (deviceImageView == null) {
            throw missingView(rootView, id);
        }

        id = R.id.pairButton;
        FrameLayout pairButton = ViewBindings.findChildViewById(rootView, id);
        if (pairButton == null) {
            throw missingView(rootView, id);
        }

        id = R.id.pairingHelpButton;
        AppCompatButton pairingHelpButton = ViewBindings.findChildViewById(rootView, id);
        if (pairingHelpButton == null) {
            throw missingView(rootView, id);
        }

        id = R.id.pairingInstructionsTextView;
        TextView pairingInstructionsTextView = ViewBindings.findChildViewById(rootView, id);
        if (pairingInstructionsTextView == null) {
            throw missingView(rootView, id);
        }

        id = R.id.pairingPositiveButton;
        AppCompatButton pairingPositiveButton = ViewBindings.findChildViewById(rootView, id);
        if (pairingPositiveButton == null) {
            throw missingView(rootView, id);
        }

        id = R.id.pairingQuestionTextView;
        TextView pairingQuestionTextView = ViewBindings.findChildViewById(rootView, id);
        if (pairingQuestionTextView == null) {
            throw missingView(rootView, id);
        }

        id = R.id.progressBar;
        ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
        if (progressBar == null) {
            throw missingView(rootView, id);
        }

        // The root view itself is the rootView layout
        CoordinatorLayout rootLayout = (CoordinatorLayout) rootView;

        id = R.id.scrollView;
        NestedScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
        if (scrollView == null) {
            throw missingView(rootView, id);
        }

        id = R.id.toolbar;
        Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
        if (toolbar == null) {
            throw missingView(rootView, id);
        }

        id = R.id.toolbarLayout;
        CollapsingToolbarLayout toolbarLayout = ViewBindings.findChildViewById(rootView, id);
        if (toolbarLayout == null) {
            throw missingView(rootView, id);
        }

        // rootLayout is passed twice, once as the getRoot value and once as the public rootView
        // field.
        return new ActivityShadesPairingNewRemoteBinding(rootLayout,
                actionTextView,
                appBar,
                deviceImageView,
                pairButton,
                pairingHelpButton,
                pairingInstructionsTextView,
                pairingPositiveButton,
                pairingQuestionTextView,
                progressBar,
                rootLayout,
                scrollView,
                toolbar,
                toolbarLayout);
    }

    /**
     * Returns the exception instead of throwing it, so call sites write throw missingView(...) and
     * the compiler sees that the branch ends. The message appends the full resource name from the
     * root's Resources, in package:type/entry form.
     */
    private static NullPointerException missingView(View rootView, int id) {
        String resourceName = rootView.getResources().getResourceName(id);
        return new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
