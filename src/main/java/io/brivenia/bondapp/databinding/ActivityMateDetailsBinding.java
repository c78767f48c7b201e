/*
 * Holds typed references to the mate-details layout, including two app-specific view classes,
 * MateDetailsHeaderView and SectionMessageBanner, next to the toolbar, tabs, list, refresh layout
 * and view-all button. Inflation always finishes in bind, which looks up the seven IDs in order.
 * It returns an instance only when all seven are present, and otherwise throws with the first
 * missing ID.
 */
package io.brivenia.bondapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.tabs.TabLayout;

import io.brivenia.bondapp.R;
import io.brivenia.bondapp.modules.mate.details.MateDetailsHeaderView;
import io.brivenia.bondapp.shared.views.SectionMessageBanner;

/**
 * Typed handles to the views of R.layout.activity_mate_details.
 */
public final class ActivityMateDetailsBinding implements ViewBinding {
  /**
   * bind casts the root to LinearLayout, so the layout's outermost element must be of that class.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * The lookup result is assigned straight to this custom type, so a view with this ID but a
   * different class throws a ClassCastException in bind rather than producing a null.
   */
  @NonNull
  public final MateDetailsHeaderView mateDetailsHeaderView;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final SwipeRefreshLayout refreshLayout;

  @NonNull
  public final SectionMessageBanner sectionMessageBanner;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final AppCompatButton viewAllButton;

  /**
   * Private; bind is the only caller, and it has null-checked each view.
   */
  private ActivityMateDetailsBinding(@NonNull LinearLayout rootView,
      @NonNull MateDetailsHeaderView mateDetailsHeaderView, @NonNull RecyclerView recyclerView,
      @NonNull SwipeRefreshLayout refreshLayout, @NonNull SectionMessageBanner sectionMessageBanner,
      @NonNull TabLayout tabLayout, @NonNull Toolbar toolbar,
      @NonNull AppCompatButton viewAllButton) {
    this.rootView = rootView;
    this.mateDetailsHeaderView = mateDetailsHeaderView;
    this.recyclerView = recyclerView;
    this.refreshLayout = refreshLayout;
    this.sectionMessageBanner = sectionMessageBanner;
    this.tabLayout = tabLayout;
    this.toolbar = toolbar;
    this.viewAllButton = viewAllButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMateDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the result is not attached to anything.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMateDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; when attachToParent is true, the next lines add root to parent,
    // which must therefore be non-null.
    View root = inflater.inflate(R.layout.activity_mate_details, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMateDetailsBinding bind(@NonNull View rootView) {
    int id;
    // id is set before every lookup so that, after an early break, it names the view that failed;
    // for example, with only viewAllButton absent, the first six lookups succeed and the message
    // names viewAllButton.
    missingId: {
      id = R.id.mateDetailsHeaderView;
      MateDetailsHeaderView mateDetailsHeaderView = ViewBindings.findChildViewById(rootView, id);
      if (mateDetailsHeaderView == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.refreshLayout;
      SwipeRefreshLayout refreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (refreshLayout == null) {
        break missingId;
      }

      id = R.id.sectionMessageBanner;
      // As with the header view, the result is cast to SectionMessageBanner on assignment, so an
      // ID match on another class fails here.
      SectionMessageBanner sectionMessageBanner = ViewBindings.findChildViewById(rootView, id);
      if (sectionMessageBanner == null) {
        break missingId;
      }

      id = R.id.tabLayout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.viewAllButton;
      AppCompatButton viewAllButton = ViewBindings.findChildViewById(rootView, id);
      if (viewAllButton == null) {
        break missingId;
      }

      return new ActivityMateDetailsBinding((LinearLayout) rootView, mateDetailsHeaderView,
          recyclerView, refreshLayout, sectionMessageBanner, tabLayout, toolbar, viewAllButton);
    }
    // Resolves the stored ID into a readable resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
