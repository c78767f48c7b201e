/*
 * Gives typed access to the activity_fixture_commissioning_success layout: a done button, an
 * add-another button, and a fixture address text inside its own container, all under a
 * LinearLayout root. Unlike the sibling screens, it has no toolbar. inflate builds the tree and
 * passes its root to bind, which finds the four children in a fixed order and throws naming the
 * first absent one. A binding returned from bind always has all four references set.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;

/**
 * Typed handles to the views of R.layout.activity_fixture_commissioning_success.
 */
public final class ActivityFixtureCommissioningSuccessBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatButton addAnotherButton;

  @NonNull
  public final AppCompatButton doneButton;

  /**
   * A LinearLayout nested under the root and distinct from rootView. fixtureAddressTextView is
   * looked up separately, so it is found whether or not it sits inside this container.
   */
  @NonNull
  public final LinearLayout fixtureAddressContainer;

  @NonNull
  public final TextView fixtureAddressTextView;

  /**
   * Private: the only caller is bind, after every lookup has returned a view.
   */
  private ActivityFixtureCommissioningSuccessBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatButton addAnotherButton, @NonNull AppCompatButton doneButton,
      @NonNull LinearLayout fixtureAddressContainer, @NonNull TextView fixtureAddressTextView) {
    this.rootView = rootView;
    this.addAnotherButton = addAnotherButton;
    this.doneButton = doneButton;
    this.fixtureAddressContainer = fixtureAddressContainer;
    this.fixtureAddressTextView = fixtureAddressTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFixtureCommissioningSuccessBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no container, so no parent layout parameters are applied and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFixtureCommissioningSuccessBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated unattached, so bind gets the layout's own root. If attachToParent is true,
    // parent must be non-null because addView is called on it.
    View root = inflater.inflate(R.layout.activity_fixture_commissioning_success, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFixtureCommissioningSuccessBinding bind(@NonNull View rootView) {
    int id;
    // The order is addAnotherButton, doneButton, fixtureAddressContainer, fixtureAddressTextView,
    // and id holds the current ID at each step. If doneButton is missing, the break leaves id at
    // R.id.doneButton and the address views are never searched.
    missingId: {
      id = R.id.addAnotherButton;
      AppCompatButton addAnotherButton = ViewBindings.findChildViewById(rootView, id);
      if (addAnotherButton == null) {
        break missingId;
      }

      id = R.id.doneButton;
      AppCompatButton doneButton = ViewBindings.findChildViewById(rootView, id);
      if (doneButton == null) {
        break missingId;
      }

      id = R.id.fixtureAddressContainer;
      LinearLayout fixtureAddressContainer = ViewBindings.findChildViewById(rootView, id);
      if (fixtureAddressContainer == null) {
        break missingId;
      }

      id = R.id.fixtureAddressTextView;
      TextView fixtureAddressTextView = ViewBindings.findChildViewById(rootView, id);
      if (fixtureAddressTextView == null) {
        break missingId;
      }

      // Only reached when all four lookups found their views. The cast requires the root to be a
      // LinearLayout.
      return new ActivityFixtureCommissioningSuccessBinding((LinearLayout) rootView,
          addAnotherButton, doneButton, fixtureAddressContainer, fixtureAddressTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The reported name comes from the resources of rootView, resolved from the ID left in id.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
