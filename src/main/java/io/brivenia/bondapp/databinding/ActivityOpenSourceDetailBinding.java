/*
 * Binds the activity_open_source_detail layout, a LinearLayout root with a TextView and a Toolbar,
 * to typed fields. Both inflate overloads funnel into bind, which either returns a fully populated
 * instance or throws.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;

/**
 * Typed handles to the views of R.layout.activity_open_source_detail.
 */
public final class ActivityOpenSourceDetailBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView bodyTextView;

  @NonNull
  public final Toolbar toolbar;

  private ActivityOpenSourceDetailBinding(@NonNull LinearLayout rootView,
      @NonNull TextView bodyTextView, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.bodyTextView = bodyTextView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityOpenSourceDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityOpenSourceDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent here only lets its LayoutParams type shape the root. Attaching is left to the
    // addView below, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_open_source_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityOpenSourceDetailBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // bodyTextView is checked before toolbar, so if both are missing the exception names
      // bodyTextView.
      id = R.id.bodyTextView;
      TextView bodyTextView = ViewBindings.findChildViewById(rootView, id);
      if (bodyTextView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root is cast last, after both children are found. A root that is not a LinearLayout
      // throws ClassCastException here rather than the missing-view exception.
      return new ActivityOpenSourceDetailBinding((LinearLayout) rootView, bodyTextView, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
