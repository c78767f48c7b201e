/*
 * Wraps the bond_remote_chip_button_view layout, either inflating it or taking an already-inflated
 * root, and resolves its animation view, text view and progress chip into final fields. Both
 * inflate overloads end in bind. bind checks each required child in a fixed order and throws on
 * the first one that is absent, so a returned binding never holds a null view. The root also
 * serves as the action button container.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;

import io.brivenia.bondapp.R;
import io.brivenia.bondapp.shared.views.ProgressChipButton;

public final class BondRemoteChipButtonViewBinding implements ViewBinding {
    
    private final ConstraintLayout rootView;
    
    /**
     * Same object as rootView: bind casts the root itself instead of looking up a child for this
     * field.
     */
    public final ConstraintLayout actionButtonContainer;
    
    public final LottieAnimationView buttonAnimationView;
    
    public final TextView buttonTextView;
    
    public final ProgressChipButton progress;
    
    private BondRemoteChipButtonViewBinding(ConstraintLayout rootView, ConstraintLayout actionButtonContainer, LottieAnimationView buttonAnimationView, TextView buttonTextView, ProgressChipButton progress) {
        this.rootView = rootView;
        this.actionButtonContainer = actionButtonContainer;
        this.buttonAnimationView = buttonAnimationView;
        this.buttonTextView = buttonTextView;
        this.progress = progress;
    }
    
    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }
    
    public static BondRemoteChipButtonViewBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }
    
    /**
     * The layout is always inflated with attachToRoot false, so parent only supplies layout params
     * and attaching is done by the addView below. If attachToParent is true, parent must be
     * non-null, or addView fails.
     */
    public static BondRemoteChipButtonViewBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.bond_remote_chip_button_view, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
    
    public static BondRemoteChipButtonViewBinding bind(View rootView) {
        // id holds the first view that could not be found
        int id;
        missingId: {
            // The cast runs before any lookup, so a root that is not a ConstraintLayout throws
            // ClassCastException rather than the missing-view error.
            ConstraintLayout actionButtonContainer = (ConstraintLayout) rootView;
            id = R.id.buttonAnimationView;
            // id is assigned before each lookup so that a break leaves it holding the ID of the
            // view that was not found.
            LottieAnimationView buttonAnimationView = ViewBindings.findChildViewById(rootView, id);
            if (buttonAnimationView == null) {
                break missingId;
            }
            id = R.id.buttonTextView;
            TextView buttonTextView = ViewBindings.findChildViewById(rootView, id);
            if (buttonTextView == null) {
                break missingId;
            }
            id = R.id.progress;
            ProgressChipButton progress = ViewBindings.findChildViewById(rootView, id);
            if (progress == null) {
                break missingId;
            }
            return new BondRemoteChipButtonViewBinding((ConstraintLayout) rootView, actionButtonContainer, buttonAnimationView, buttonTextView, progress);
        }
        // Reached only through a break. If the text view is absent, id still holds
        // R.id.buttonTextView and the message names it, and progress is never searched for.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
