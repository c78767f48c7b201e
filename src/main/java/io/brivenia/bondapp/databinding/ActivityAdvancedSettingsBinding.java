/*
 * Holds typed references to the views of the advanced settings layout, whose root is a
 * LinearLayout, so callers reach the toolbar, switch, buttons and value text views without their
 * own findViewById calls. A caller either inflates the layout through one of the two inflate
 * methods or hands an existing view tree to bind. Both paths end in bind, which looks up each
 * required child by id and only then builds the object through the private constructor. If any
 * required id is missing, bind throws instead of returning a partly filled binding, so every
 * public field of an instance holds a found view.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;

public final class ActivityAdvancedSettingsBinding implements ViewBinding {
    /**
     * Root returned by getRoot; bind fills this field and the public rootView field with the same
     * LinearLayout, so both names reach one object.
     */
    @NonNull
    private final LinearLayout rootView_;

    @NonNull
    public final LinearLayout frequencyContainer;

    @NonNull
    public final TextView frequencyTextView;

    @NonNull
    public final TextView frequencyValueTextView;

    @NonNull
    public final AppCompatButton helpButton;

    /**
     * Not a child found by id but the root itself, cast once in bind and passed in as this
     * argument.
     */
    @NonNull
    public final LinearLayout rootView;

    @NonNull
    public final AppCompatButton saveButton;

    @NonNull
    public final ScrollView scrollView;

    @NonNull
    public final LinearLayout searchRemoteContainer;

    @NonNull
    public final SwitchCompat searchRemoteSwitch;

    @NonNull
    public final LinearLayout signalTypeContainer;

    @NonNull
    public final TextView signalTypeValueTextView;

    @NonNull
    public final Toolbar toolbar;

    /**
     * Private, so instances come only from bind, which has already checked each argument;
     * parameter order must match bind's return statement, since several parameters share a type
     * and a swap would still compile.
     */
    private ActivityAdvancedSettingsBinding(@NonNull LinearLayout rootView_,
            @NonNull LinearLayout frequencyContainer, @NonNull TextView frequencyTextView,
            @NonNull TextView frequencyValueTextView, @NonNull AppCompatButton helpButton,
            @NonNull LinearLayout rootView, @NonNull AppCompatButton saveButton,
            @NonNull ScrollView scrollView, @NonNull LinearLayout searchRemoteContainer,
            @NonNull SwitchCompat searchRemoteSwitch, @NonNull LinearLayout signalTypeContainer,
            @NonNull TextView signalTypeValueTextView, @NonNull Toolbar toolbar) {
        this.rootView_ = rootView_;
        this.frequencyContainer = frequencyContainer;
        this.frequencyTextView = frequencyTextView;
        this.frequencyValueTextView = frequencyValueTextView;
        this.helpButton = helpButton;
        this.rootView = rootView;
        this.saveButton = saveButton;
        this.scrollView = scrollView;
        this.searchRemoteContainer = searchRemoteContainer;
        this.searchRemoteSwitch = searchRemoteSwitch;
        this.signalTypeContainer = signalTypeContainer;
        this.signalTypeValueTextView = signalTypeValueTextView;
        this.toolbar = toolbar;
    }

    /**
     * Gives back the view the layout was inflated or bound from, which the caller attaches or
     * shows; the other fields sit inside it.
     */
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView_;
    }

    @NonNull
    public static ActivityAdvancedSettingsBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the root gets no layout params from a container and the
        // caller must attach it itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityAdvancedSettingsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent lets the inflater build layout params that fit it, while false stops the
        // inflater from attaching, so the add below happens only when asked.
        View root = inflater.inflate(R.layout.activity_advanced_settings, parent, false);
        // When attachToParent is true, parent must be non-null, because addView is called on it
        // directly.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityAdvancedSettingsBinding bind(@NonNull View rootView) {
        // Set before every lookup and left alone when one fails, so after the break it names the
        // first missing view for the message below.
        int id;
        // A labeled block in place of early returns: any failed lookup breaks out to the throw,
        // and reaching the return means every view was found.
        missingId: {
            id = R.id.frequencyContainer;
            // findChildViewById returns null when the id is absent under rootView; a view of
            // another class under this id instead fails with ClassCastException at this
            // assignment.
            LinearLayout frequencyContainer = ViewBindings.findChildViewById(rootView, id);
            if (frequencyContainer == null) {
                break missingId;
            }

            id = R.id.frequencyTextView;
            TextView frequencyTextView = ViewBindings.findChildViewById(rootView, id);
            if (frequencyTextView == null) {
                break missingId;
            }

            id = R.id.frequencyValueTextView;
            TextView frequencyValueTextView = ViewBindings.findChildViewById(rootView, id);
            if (frequencyValueTextView == null) {
                break missingId;
            }

            id = R.id.helpButton;
            AppCompatButton helpButton = ViewBindings.findChildViewById(rootView, id);
            if (helpButton == null) {
                break missingId;
            }

            // The root is cast rather than looked up, so a root that is not a LinearLayout throws
            // ClassCastException here, before the remaining ids are checked.
            LinearLayout rootView_ = (LinearLayout) rootView;

            id = R.id.saveButton;
            AppCompatButton saveButton = ViewBindings.findChildViewById(rootView, id);
            if (saveButton == null) {
                break missingId;
            }

            id = R.id.scrollView;
            ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
            if (scrollView == null) {
                break missingId;
            }

            id = R.id.searchRemoteContainer;
            LinearLayout searchRemoteContainer = ViewBindings.findChildViewById(rootView, id);
            if (searchRemoteContainer == null) {
                break missingId;
            }

            id = R.id.searchRemoteSwitch;
            SwitchCompat searchRemoteSwitch = ViewBindings.findChildViewById(rootView, id);
            if (searchRemoteSwitch == null) {
                break missingId;
            }

            id = R.id.signalTypeContainer;
            LinearLayout signalTypeContainer = ViewBindings.findChildViewById(rootView, id);
            if (signalTypeContainer == null) {
                break missingId;
            }

            id = R.id.signalTypeValueTextView;
            TextView signalTypeValueTextView = ViewBindings.findChildViewById(rootView, id);
            if (signalTypeValueTextView == null) {
                break missingId;
            }

            id = R.id.toolbar;
            Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            // The root is cast again for the private root field while the earlier cast goes in as
            // the public rootView, so both fields receive the same object.
            return new ActivityAdvancedSettingsBinding((LinearLayout) rootView, frequencyContainer,
                    frequencyTextView, frequencyValueTextView, helpButton, rootView_, saveButton,
                    scrollView, searchRemoteContainer, searchRemoteSwitch, signalTypeContainer, signalTypeValueTextView, toolbar);
        }
        // getResourceName turns the int id into its full name of package, type and entry; a layout
        // lacking signalTypeValueTextView gets past nine lookups, breaks at that one and reports
        // its name.
        String missingId = rootView.getResources().getResourceName(id);
        // An unchecked exception, so callers of bind and inflate need no throws clause.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
