/*
 * Binds item_common_button, whose FrameLayout root contains one AppCompatButton, commonButton. The
 * inflate overloads create the tree and route it through bind, which looks up the button among the
 * root's descendants. If the button is missing, bind throws NullPointerException with its resource
 * name.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;

/**
 * Typed handles to the views of R.layout.item_common_button.
 */
public final class ItemCommonButtonBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final AppCompatButton commonButton;

  private ItemCommonButtonBinding(@NonNull FrameLayout rootView,
      @NonNull AppCompatButton commonButton) {
    this.rootView = rootView;
    this.commonButton = commonButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCommonButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCommonButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument is false even when attaching, so inflate returns the row root; the
    // explicit addView then adds it to parent.
    View root = inflater.inflate(R.layout.item_common_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCommonButtonBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.commonButton;
      AppCompatButton commonButton = ViewBindings.findChildViewById(rootView, id);
      if (commonButton == null) {
        break missingId;
      }

      return new ItemCommonButtonBinding((FrameLayout) rootView, commonButton);
    }
    // Only reached on a failed lookup. id still holds R.id.commonButton here, so the message ends
    // with ":id/commonButton".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
