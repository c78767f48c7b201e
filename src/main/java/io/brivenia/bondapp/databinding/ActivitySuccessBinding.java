/*
 * Binds the activity_success layout, a LinearLayout root holding a toolbar, a platform ScrollView,
 * two text views, an image inside a frame and a done button. inflate creates the tree and passes
 * it to bind. bind resolves seven children by id and builds the binding, or throws an exception
 * naming the first id it could not find. Only getRoot exposes the root.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;

public final class ActivitySuccessBinding implements ViewBinding {
  /**
   * Returned by getRoot; there is no public alias for the root here.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView descriptionTextView;

  @NonNull
  public final AppCompatButton doneButton;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final FrameLayout ringLayout;

  /**
   * This is the platform ScrollView, not the NestedScrollView used by the coordinator-rooted
   * bindings. If the layout used the other class under this id, bind would throw
   * ClassCastException.
   */
  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final TextView titleTextView;

  @NonNull
  public final Toolbar toolbar;

  private ActivitySuccessBinding(@NonNull LinearLayout rootView,
      @NonNull TextView descriptionTextView, @NonNull AppCompatButton doneButton,
      @NonNull ImageView imageView, @NonNull FrameLayout ringLayout,
      @NonNull ScrollView scrollView, @NonNull TextView titleTextView, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.descriptionTextView = descriptionTextView;
    this.doneButton = doneButton;
    this.imageView = imageView;
    this.ringLayout = ringLayout;
    this.scrollView = scrollView;
    this.titleTextView = titleTextView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySuccessBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySuccessBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is never attached by the inflater itself. addView attaches it when attachToParent
    // is true, and that path requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_success, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySuccessBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first one missing is reported by its id.
    int id;
    // id is set before each of the seven lookups, so on a break it holds the failed one. The
    // checks run from descriptionTextView through toolbar, so the earliest missing id in that
    // order is the one reported.
    missingId: {
      id = R.id.descriptionTextView;
      TextView descriptionTextView = ViewBindings.findChildViewById(rootView, id);
      if (descriptionTextView == null) {
        break missingId;
      }

      id = R.id.doneButton;
      AppCompatButton doneButton = ViewBindings.findChildViewById(rootView, id);
      if (doneButton == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.ringLayout;
      FrameLayout ringLayout = ViewBindings.findChildViewById(rootView, id);
      if (ringLayout == null) {
        break missingId;
      }

      id = R.id.scrollView;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.titleTextView;
      TextView titleTextView = ViewBindings.findChildViewById(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after every lookup succeeds. A missing child is
      // therefore reported before a wrong root type is.
      return new ActivitySuccessBinding((LinearLayout) rootView, descriptionTextView, doneButton,
          imageView, ringLayout, scrollView, titleTextView, toolbar);
    }
    // Example: without a doneButton child, the message ends with
    // io.brivenia.bondapp:id/doneButton.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
