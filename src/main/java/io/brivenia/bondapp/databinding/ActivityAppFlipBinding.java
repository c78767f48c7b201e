/*
 * Binds the views of a consent screen with a LinearLayout root: an account line, three auth text
 * lines, description, privacy policy and unlink texts, a card, a title and agree and cancel
 * buttons. Callers get an instance from an inflate method, which creates the layout and passes it
 * to bind, or from bind on an existing tree. bind checks all eleven child ids in order and throws
 * at the first missing one, so each field of an instance is set. Unlike the root-level rootView
 * fields elsewhere, the root is kept only in the private field read by getRoot.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;

public final class ActivityAppFlipBinding implements ViewBinding {
    /**
     * The root LinearLayout, stored only here and reached through getRoot; no public field repeats
     * it.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView accountTextView;

    @NonNull
    public final AppCompatButton agreeButton;

    @NonNull
    public final TextView auth1TextView;

    @NonNull
    public final TextView auth2TextView;

    @NonNull
    public final TextView auth3TextView;

    @NonNull
    public final AppCompatButton cancelButton;

    @NonNull
    public final TextView descriptionTextView;

    @NonNull
    public final TextView privacyPolicyTextView;

    @NonNull
    public final CardView roundCardView;

    @NonNull
    public final TextView titleTextView;

    @NonNull
    public final TextView unlinkTextView;

    /**
     * Private, so instances come only from bind after every lookup passed; the order of the eight
     * TextView parameters must match bind's call exactly, as a swap among them would compile.
     */
    private ActivityAppFlipBinding(@NonNull LinearLayout rootView,
            @NonNull TextView accountTextView, @NonNull AppCompatButton agreeButton,
            @NonNull TextView auth1TextView, @NonNull TextView auth2TextView,
            @NonNull TextView auth3TextView, @NonNull AppCompatButton cancelButton,
            @NonNull TextView descriptionTextView, @NonNull TextView privacyPolicyTextView,
            @NonNull CardView roundCardView, @NonNull TextView titleTextView,
            @NonNull TextView unlinkTextView) {
        this.rootView = rootView;
        this.accountTextView = accountTextView;
        this.agreeButton = agreeButton;
        this.auth1TextView = auth1TextView;
        this.auth2TextView = auth2TextView;
        this.auth3TextView = auth3TextView;
        this.cancelButton = cancelButton;
        this.descriptionTextView = descriptionTextView;
        this.privacyPolicyTextView = privacyPolicyTextView;
        this.roundCardView = roundCardView;
        this.titleTextView = titleTextView;
        this.unlinkTextView = unlinkTextView;
    }

    /**
     * Returns the LinearLayout the views were bound from, for the caller to show or attach.
     */
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityAppFlipBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityAppFlipBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // parent only shapes the root's layout params here; attaching is done by the explicit
        // addView below.
        View root = inflater.inflate(R.layout.activity_app_flip, parent, false);
        // Requires a non-null parent when true, since addView is called on it directly.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityAppFlipBinding bind(@NonNull View rootView) {
        // Set ahead of each lookup and left as is on failure, so after the break it names the view
        // that was not found.
        int id;
        // Leaving this block by break is the only path to the throw; reaching the return means all
        // eleven views were found.
        missingId: {
            id = R.id.accountTextView;
            // Null means the id is absent under rootView; a view of a different class under the id
            // throws ClassCastException at this assignment.
            TextView accountTextView = ViewBindings.findChildViewById(rootView, id);
            if (accountTextView == null) {
                break missingId;
            }

            id = R.id.agreeButton;
            AppCompatButton agreeButton = ViewBindings.findChildViewById(rootView, id);
            if (agreeButton == null) {
                break missingId;
            }

            id = R.id.auth1TextView;
            TextView auth1TextView = ViewBindings.findChildViewById(rootView, id);
            if (auth1TextView == null) {
                break missingId;
            }

            id = R.id.auth2TextView;
            TextView auth2TextView = ViewBindings.findChildViewById(rootView, id);
            if (auth2TextView == null) {
                break missingId;
            }

            id = R.id.auth3TextView;
            TextView auth3TextView = ViewBindings.findChildViewById(rootView, id);
            if (auth3TextView == null) {
                break missingId;
            }

            id = R.id.cancelButton;
            AppCompatButton cancelButton = ViewBindings.findChildViewById(rootView, id);
            if (cancelButton == null) {
                break missingId;
            }

            id = R.id.descriptionTextView;
            TextView descriptionTextView = ViewBindings.findChildViewById(rootView, id);
            if (descriptionTextView == null) {
                break missingId;
            }

            id = R.id.privacyPolicyTextView;
            TextView privacyPolicyTextView = ViewBindings.findChildViewById(rootView, id);
            if (privacyPolicyTextView == null) {
                break missingId;
            }

            id = R.id.roundCardView;
            // roundCardView must be a CardView; another view class under this id fails here with
            // ClassCastException, not with the missing-view message.
            CardView roundCardView = ViewBindings.findChildViewById(rootView, id);
            if (roundCardView == null) {
                break missingId;
            }

            id = R.id.titleTextView;
            TextView titleTextView = ViewBindings.findChildViewById(rootView, id);
            if (titleTextView == null) {
                break missingId;
            }

            id = R.id.unlinkTextView;
            TextView unlinkTextView = ViewBindings.findChildViewById(rootView, id);
            if (unlinkTextView == null) {
                break missingId;
            }

            // The root is cast here only after all lookups; a root that is not a LinearLayout
            // throws ClassCastException at this point.
            return new ActivityAppFlipBinding((LinearLayout) rootView, accountTextView, agreeButton, auth1TextView, auth2TextView, auth3TextView, cancelButton, descriptionTextView, privacyPolicyTextView, roundCardView, titleTextView, unlinkTextView);
        }
        // Turns the int id into its full resource name; if auth3TextView is absent, four lookups
        // pass, the fifth breaks and the message names auth3TextView.
        String missingId = rootView.getResources().getResourceName(id);
        // Unchecked, so neither bind nor inflate declares it.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
