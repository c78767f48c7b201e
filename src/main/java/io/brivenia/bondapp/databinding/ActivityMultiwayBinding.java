/*
 * Holds a typed reference to the single circular progress indicator of the multiway layout, under
 * a FrameLayout root. bind looks up that one ID and throws with its resource name when it is
 * absent.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.progressindicator.CircularProgressIndicator;

import io.brivenia.bondapp.R;

/**
 * Typed handles to the views of R.layout.activity_multiway.
 */
public final class ActivityMultiwayBinding implements ViewBinding {
  /**
   * bind casts the root to FrameLayout, so a different outermost element fails with a
   * ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final CircularProgressIndicator circularProgressIndicator;

  private ActivityMultiwayBinding(@NonNull FrameLayout rootView,
      @NonNull CircularProgressIndicator circularProgressIndicator) {
    this.rootView = rootView;
    this.circularProgressIndicator = circularProgressIndicator;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMultiwayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMultiwayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is done by hand below, so parent must be non-null whenever attachToParent is
    // true.
    View root = inflater.inflate(R.layout.activity_multiway, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMultiwayBinding bind(@NonNull View rootView) {
    int id;
    // With only one lookup, the error path can only ever report circularProgressIndicator.
    missingId: {
      id = R.id.circularProgressIndicator;
      CircularProgressIndicator circularProgressIndicator = ViewBindings.findChildViewById(rootView, id);
      if (circularProgressIndicator == null) {
        break missingId;
      }

      return new ActivityMultiwayBinding((FrameLayout) rootView, circularProgressIndicator);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
