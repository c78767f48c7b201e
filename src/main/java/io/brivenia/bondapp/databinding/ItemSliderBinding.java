/*
 * Connects the layout item_slider to typed fields for a title, a subtitle, a Slider, and a text
 * input layout with its edit text. Callers either inflate the layout or pass an existing root to
 * bind. bind finds every child by id and builds the binding only when all five are found.
 * Otherwise it throws and names the first id it could not find.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.slider.Slider;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import io.brivenia.bondapp.R;

/**
 * Binding for the slider item layout
 */
@SuppressWarnings({"unused", "checkstyle:Indentation", "checkstyle:RedundantModifier"})
public final class ItemSliderBinding implements ViewBinding {
    // The root ConstraintLayout of the item, returned by getRoot. No public field exposes it.
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * Subtitle of the slider
     */
    @NonNull
    public final TextView sliderSubtitleTextView;

    /**
     * Title of the slider
     */
    @NonNull
    public final TextView sliderTitleTextView;

    /**
     * Shows the value of the slider in the form of an editable text input
     */
    @NonNull
    public final TextInputEditText sliderValueEditText;

    /**
     * Input layout that encloses the #sliderValueEditText
     */
    @NonNull
    public final TextInputLayout sliderValueInputLayout;

    /**
     * Slider that helps to specify the desired value
     */
    @NonNull
    public final Slider sliderView;

    private ItemSliderBinding(@NonNull ConstraintLayout rootView,
            @NonNull TextView sliderSubtitleTextView, @NonNull TextView sliderTitleTextView,
            @NonNull TextInputEditText sliderValueEditText,
            @NonNull TextInputLayout sliderValueInputLayout, @NonNull Slider sliderView) {
        this.rootView = rootView;
        this.sliderSubtitleTextView = sliderSubtitleTextView;
        this.sliderTitleTextView = sliderTitleTextView;
        this.sliderValueEditText = sliderValueEditText;
        this.sliderValueInputLayout = sliderValueInputLayout;
        this.sliderView = sliderView;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemSliderBinding inflate(@NonNull LayoutInflater inflater) {
        // Calls the three-argument form with no parent and no attach, so the root is created
        // without parent layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemSliderBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent while attachToParent stays false gives the inflater layout params to
        // apply, but leaves the adding to the code below.
        View root = inflater.inflate(R.layout.item_slider, parent, false);
        // A true attachToParent with a null parent fails here with NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemSliderBinding bind(@NonNull View rootView) {
        // Looks up each required child view; the first missing one is reported by its id.
        int id;
        // Each lookup sets id first, so a break carries the id that failed out to the throw. For
        // example, if the two text views are found but sliderValueEditText is not, the message
        // names sliderValueEditText and the remaining lookups are skipped.
        missingId: {
            id = R.id.sliderSubtitleTextView;
            TextView sliderSubtitleTextView = ViewBindings.findChildViewById(rootView, id);
            if (sliderSubtitleTextView == null) {
                break missingId;
            }

            id = R.id.sliderTitleTextView;
            TextView sliderTitleTextView = ViewBindings.findChildViewById(rootView, id);
            if (sliderTitleTextView == null) {
                break missingId;
            }

            id = R.id.sliderValueEditText;
            // The generic lookup result is cast to TextInputEditText when it is assigned. A plain
            // view with this id throws ClassCastException instead of returning null.
            TextInputEditText sliderValueEditText = ViewBindings.findChildViewById(rootView, id);
            if (sliderValueEditText == null) {
                break missingId;
            }

            id = R.id.sliderValueInputLayout;
            // Each child is searched for from the same root, in the order listed.
            TextInputLayout sliderValueInputLayout = ViewBindings.findChildViewById(rootView, id);
            if (sliderValueInputLayout == null) {
                break missingId;
            }

            id = R.id.sliderView;
            Slider sliderView = ViewBindings.findChildViewById(rootView, id);
            if (sliderView == null) {
                break missingId;
            }

            // All five children are found before this point. The root must be a ConstraintLayout,
            // or the cast throws ClassCastException.
            return new ItemSliderBinding((ConstraintLayout) rootView, sliderSubtitleTextView, sliderTitleTextView, sliderValueEditText, sliderValueInputLayout, sliderView
            );
        }
        // The numeric id is turned into its resource name for the error message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
