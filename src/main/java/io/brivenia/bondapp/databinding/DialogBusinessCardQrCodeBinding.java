/*
 * Binds the dialog_business_card_qr_code layout, whose ScrollView root holds a BusinessCardView, a
 * QR code image view and a text view. Both inflate overloads delegate to bind. bind resolves the
 * three children in order and throws a NullPointerException naming the first missing ID. A binding
 * is returned only when every child is found.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;
import io.brivenia.bondapp.shared.views.BusinessCardView;

public final class DialogBusinessCardQrCodeBinding implements ViewBinding {
    
    /**
     * ScrollView root; it is cast only in the final constructor call, after all child lookups
     * succeed.
     */
    private final ScrollView rootView;
    
    public final BusinessCardView businessCardView;
    
    public final AppCompatImageView qrCodeImageView;
    
    public final TextView scanToAddMeTextView;
    
    private DialogBusinessCardQrCodeBinding(ScrollView rootView, BusinessCardView businessCardView,
            AppCompatImageView qrCodeImageView, TextView scanToAddMeTextView) {
        this.rootView = rootView;
        this.businessCardView = businessCardView;
        this.qrCodeImageView = qrCodeImageView;
        this.scanToAddMeTextView = scanToAddMeTextView;
    }
    
    @Override
    public ScrollView getRoot() {
        return rootView;
    }
    
    public static DialogBusinessCardQrCodeBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }
    
    /**
     * The layout is inflated unattached so parent only provides layout params; the addView below
     * attaches it when asked, which requires a non-null parent.
     */
    public static DialogBusinessCardQrCodeBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.dialog_business_card_qr_code, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
    
    public static DialogBusinessCardQrCodeBinding bind(View rootView) {
        // id holds the first view that could not be found
        int id;
        missingId: {
            // id is set before each lookup so that a break leaves it pointing at the view that was
            // not found.
            id = R.id.businessCardView;
            BusinessCardView businessCardView = ViewBindings.findChildViewById(rootView, id);
            if (businessCardView == null) {
                break missingId;
            }
            id = R.id.qrCodeImageView;
            AppCompatImageView qrCodeImageView = ViewBindings.findChildViewById(rootView, id);
            if (qrCodeImageView == null) {
                break missingId;
            }
            id = R.id.scanToAddMeTextView;
            TextView scanToAddMeTextView = ViewBindings.findChildViewById(rootView, id);
            if (scanToAddMeTextView == null) {
                break missingId;
            }
            // A root that is not a ScrollView throws ClassCastException here, and only after all
            // three children were found.
            return new DialogBusinessCardQrCodeBinding((ScrollView) rootView, businessCardView, qrCodeImageView, scanToAddMeTextView);
        }
        // Example: if qrCodeImageView is absent, id holds R.id.qrCodeImageView, the message names
        // it, and scanToAddMeTextView is never looked up.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
