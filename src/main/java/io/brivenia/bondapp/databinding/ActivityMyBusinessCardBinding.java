/*
 * Holds typed references to the business card view, content container, QR code image and toolbar
 * of the my-business-card layout. Inflating feeds the root into bind. bind checks the four IDs in
 * order and throws with the first missing ID's resource name, or returns an instance whose fields
 * are set once and never reassigned.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;
import io.brivenia.bondapp.shared.views.BusinessCardView;

/**
 * Typed handles to the views of R.layout.activity_my_business_card.
 */
public final class ActivityMyBusinessCardBinding implements ViewBinding {
  /**
   * Typed as LinearLayout because bind casts the root to that class.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * The lookup result is assigned to this custom type, so a view with this ID but another class
   * throws a ClassCastException in bind.
   */
  @NonNull
  public final BusinessCardView businessCardView;

  @NonNull
  public final LinearLayout contentView;

  @NonNull
  public final ImageView qrCodeImageView;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Private; bind is the only caller, and it passes only non-null views.
   */
  private ActivityMyBusinessCardBinding(@NonNull LinearLayout rootView,
      @NonNull BusinessCardView businessCardView, @NonNull LinearLayout contentView,
      @NonNull ImageView qrCodeImageView, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.businessCardView = businessCardView;
    this.contentView = contentView;
    this.qrCodeImageView = qrCodeImageView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMyBusinessCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMyBusinessCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; when attachToParent is true, root is added to parent below,
    // which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_my_business_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMyBusinessCardBinding bind(@NonNull View rootView) {
    int id;
    // id is written before each lookup, so if qrCodeImageView is missing, businessCardView and
    // contentView are found first and the message names qrCodeImageView.
    missingId: {
      id = R.id.businessCardView;
      BusinessCardView businessCardView = ViewBindings.findChildViewById(rootView, id);
      if (businessCardView == null) {
        break missingId;
      }

      id = R.id.contentView;
      LinearLayout contentView = ViewBindings.findChildViewById(rootView, id);
      if (contentView == null) {
        break missingId;
      }

      id = R.id.qrCodeImageView;
      ImageView qrCodeImageView = ViewBindings.findChildViewById(rootView, id);
      if (qrCodeImageView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new ActivityMyBusinessCardBinding((LinearLayout) rootView, businessCardView,
          contentView, qrCodeImageView, toolbar);
    }
    // Resolves the missing integer ID to its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
