/*
 * Binds the dialog_business_card_confirmation layout: a ConstraintLayout root with cancel and
 * confirm AppCompatButtons, company, message and name text views, and a profile ImageView. Both
 * inflate overloads funnel into bind, which resolves the six children in a fixed order. The first
 * missing child stops resolution with a NullPointerException naming its resource ID. A binding is
 * built only when all six are present.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;

public final class DialogBusinessCardConfirmationBinding implements ViewBinding {
    
    /**
     * Root of the layout; no public field refers to it, since each field comes from a lookup among
     * its descendants.
     */
    private final ConstraintLayout rootView;
    
    public final AppCompatButton cancelButton;
    
    public final TextView companyTextView;
    
    public final AppCompatButton confirmButton;
    
    public final TextView messageTextView;
    
    public final TextView nameTextView;
    
    public final ImageView profileImageView;
    
    private DialogBusinessCardConfirmationBinding(ConstraintLayout rootView,
            AppCompatButton cancelButton, TextView companyTextView, AppCompatButton confirmButton,
            TextView messageTextView, TextView nameTextView, ImageView profileImageView) {
        this.rootView = rootView;
        this.cancelButton = cancelButton;
        this.companyTextView = companyTextView;
        this.confirmButton = confirmButton;
        this.messageTextView = messageTextView;
        this.nameTextView = nameTextView;
        this.profileImageView = profileImageView;
    }
    
    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }
    
    public static DialogBusinessCardConfirmationBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }
    
    /**
     * parent only lends layout params during inflation, and attaching is an explicit addView when
     * attachToParent is true, so parent must be non-null then.
     */
    public static DialogBusinessCardConfirmationBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.dialog_business_card_confirmation, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
    
    public static DialogBusinessCardConfirmationBinding bind(View rootView) {
        // id holds the first view that could not be found
        int id;
        missingId: {
            // Each id assignment precedes its lookup, so a break leaves id naming the view that is
            // missing. The order of these pairs decides which ID is reported when several views
            // are absent.
            id = R.id.cancelButton;
            AppCompatButton cancelButton = ViewBindings.findChildViewById(rootView, id);
            if (cancelButton == null) {
                break missingId;
            }
            id = R.id.companyTextView;
            TextView companyTextView = ViewBindings.findChildViewById(rootView, id);
            if (companyTextView == null) {
                break missingId;
            }
            id = R.id.confirmButton;
            AppCompatButton confirmButton = ViewBindings.findChildViewById(rootView, id);
            if (confirmButton == null) {
                break missingId;
            }
            id = R.id.messageTextView;
            TextView messageTextView = ViewBindings.findChildViewById(rootView, id);
            if (messageTextView == null) {
                break missingId;
            }
            id = R.id.nameTextView;
            TextView nameTextView = ViewBindings.findChildViewById(rootView, id);
            if (nameTextView == null) {
                break missingId;
            }
            id = R.id.profileImageView;
            ImageView profileImageView = ViewBindings.findChildViewById(rootView, id);
            if (profileImageView == null) {
                break missingId;
            }
            // The ConstraintLayout cast is reached only after all six lookups succeed, so a root
            // of the wrong type throws ClassCastException only at this point.
            return new DialogBusinessCardConfirmationBinding((ConstraintLayout) rootView, cancelButton, companyTextView, confirmButton, messageTextView, nameTextView, profileImageView);
        }
        // Example: if both nameTextView and profileImageView are absent, the break after the fifth
        // lookup leaves id at R.id.nameTextView. Only that name is reported, and profileImageView
        // is never searched for.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
