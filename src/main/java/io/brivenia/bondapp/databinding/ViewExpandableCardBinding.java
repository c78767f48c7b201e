/*
 * Binds the expandable card layout, whose CardView root holds a header with a title and an arrow,
 * a RecyclerView for the expandable content, and a spacer view. The inflate methods create the
 * tree and defer to bind, which confirms that all five children exist and then fixes them into
 * final fields. Whatever the card does when it expands or collapses happens in other code; this
 * class only gives that code the views.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.brivenia.bondapp.R;

/**
 * The fields mirror the layout's ids one to one, and getRoot returns the card itself rather than
 * any child.
 */
public final class ViewExpandableCardBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final AppCompatImageView arrowImageView;

  @NonNull
  public final RecyclerView expandableRecyclerView;

  @NonNull
  public final ConstraintLayout headerLayout;

  @NonNull
  public final View spacerView;

  @NonNull
  public final AppCompatTextView titleTextView;

  /**
   * Reached only from bind, once all five lookups have returned non-null views.
   */
  private ViewExpandableCardBinding(@NonNull CardView rootView,
      @NonNull AppCompatImageView arrowImageView, @NonNull RecyclerView expandableRecyclerView,
      @NonNull ConstraintLayout headerLayout, @NonNull View spacerView,
      @NonNull AppCompatTextView titleTextView) {
    this.rootView = rootView;
    this.arrowImageView = arrowImageView;
    this.expandableRecyclerView = expandableRecyclerView;
    this.headerLayout = headerLayout;
    this.spacerView = spacerView;
    this.titleTextView = titleTextView;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewExpandableCardBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the inflated card gets no layout parameters from a container and
    // stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewExpandableCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A non-null parent supplies layout parameters, but the view is not attached here; the check
    // below adds it only when asked, and asking with a null parent makes addView fail.
    View root = inflater.inflate(R.layout.view_expandable_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewExpandableCardBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    // On the first lookup that returns null the block exits with id set to that view's resource
    // id. The checks go arrow, recycler, header, spacer, title, so a missing header is reported
    // even when the title is also gone.
    missingId: {
      id = R.id.arrowImageView;
      AppCompatImageView arrowImageView = ViewBindings.findChildViewById(rootView, id);
      if (arrowImageView == null) {
        break missingId;
      }

      id = R.id.expandableRecyclerView;
      RecyclerView expandableRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (expandableRecyclerView == null) {
        break missingId;
      }

      id = R.id.headerLayout;
      ConstraintLayout headerLayout = ViewBindings.findChildViewById(rootView, id);
      if (headerLayout == null) {
        break missingId;
      }

      id = R.id.spacerView;
      // The spacer is held as a plain View, so the lookup accepts any view type with this id.
      View spacerView = ViewBindings.findChildViewById(rootView, id);
      if (spacerView == null) {
        break missingId;
      }

      id = R.id.titleTextView;
      AppCompatTextView titleTextView = ViewBindings.findChildViewById(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      // The root must be a CardView for this cast to succeed, otherwise ClassCastException is
      // thrown.
      return new ViewExpandableCardBinding((CardView) rootView, arrowImageView, expandableRecyclerView,
          headerLayout, spacerView, titleTextView);
    }
    // getResourceName turns the failing id into a readable name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
