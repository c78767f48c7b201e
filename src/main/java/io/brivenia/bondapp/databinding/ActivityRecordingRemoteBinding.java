/*
 * Gives typed access to the six children of the activity_recording_remote layout under a
 * CoordinatorLayout root, including a CircularProgressView and a TextView. Either inflate overload
 * builds the tree and passes it to bind, which is the only caller of the private constructor. bind
 * resolves appBar, cancelButton, progressBar, progressTextView, scrollView and toolbar in that
 * order, so a missing view is always reported by the earliest failing id.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.google.android.material.appbar.AppBarLayout;

import io.brivenia.bondapp.R;

/**
 * Typed handles to the views of R.layout.activity_recording_remote.
 */
public final class ActivityRecordingRemoteBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final AppCompatButton cancelButton;

  /**
   * Declared as CircularProgressView, so the view with id progressBar must be that class or a
   * subclass. Any other class fails the typed assignment in bind with ClassCastException.
   */
  @NonNull
  public final CircularProgressView progressBar;

  @NonNull
  public final TextView progressTextView;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final Toolbar toolbar;

  private ActivityRecordingRemoteBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout appBar, @NonNull AppCompatButton cancelButton,
      @NonNull CircularProgressView progressBar, @NonNull TextView progressTextView,
      @NonNull NestedScrollView scrollView, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.cancelButton = cancelButton;
    this.progressBar = progressBar;
    this.progressTextView = progressTextView;
    this.scrollView = scrollView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRecordingRemoteBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent and no attach, so the root comes back detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRecordingRemoteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is fixed to false. When attachToParent is true the root is added after inflation, and
    // a null parent then throws on addView.
    View root = inflater.inflate(R.layout.activity_recording_remote, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRecordingRemoteBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.appBar;
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.cancelButton;
      AppCompatButton cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      // If progressBar is absent, the break leaves id at R.id.progressBar, so the message names it
      // even when progressTextView is missing too.
      id = R.id.progressBar;
      CircularProgressView progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.progressTextView;
      TextView progressTextView = ViewBindings.findChildViewById(rootView, id);
      if (progressTextView == null) {
        break missingId;
      }

      id = R.id.scrollView;
      NestedScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new ActivityRecordingRemoteBinding((CoordinatorLayout) rootView, appBar, cancelButton,
          progressBar, progressTextView, scrollView, toolbar);
    }
    // Reached only by a break. The resolved name, such as package:id/progressBar, is appended to
    // the fixed prefix.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
