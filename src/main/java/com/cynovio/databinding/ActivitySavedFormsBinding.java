/*
 * Connects the activity_saved_forms layout to typed fields for the back button, the drafts list,
 * the empty-state container and the count text. Either inflate method creates the tree and passes
 * the root to bind. bind resolves every ID before it builds the object, so callers never receive a
 * partly filled binding.
 */
package com.cynovio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cynovio.R;

public final class ActivitySavedFormsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final ListView draftsList;

  @NonNull
  public final LinearLayout emptyDrafts;

  @NonNull
  public final TextView tvDraftCount;

  private ActivitySavedFormsBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnBack,
      @NonNull ListView draftsList, @NonNull LinearLayout emptyDrafts,
      @NonNull TextView tvDraftCount) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.draftsList = draftsList;
    this.emptyDrafts = emptyDrafts;
    this.tvDraftCount = tvDraftCount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySavedFormsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySavedFormsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps inflate returning the inflated root, which bind needs, while parent still
    // supplies layout params. An attachToParent of true requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_saved_forms, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySavedFormsBinding bind(@NonNull View rootView) {
    // Breaks out on the first missing view so its ID can be reported.
    int id;
    missingId: {
      // If both draftsList and tvDraftCount are absent, only draftsList is reported, because it is
      // checked first.
      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.draftsList;
      ListView draftsList = ViewBindings.findChildViewById(rootView, id);
      if (draftsList == null) {
        break missingId;
      }

      id = R.id.emptyDrafts;
      LinearLayout emptyDrafts = ViewBindings.findChildViewById(rootView, id);
      if (emptyDrafts == null) {
        break missingId;
      }

      id = R.id.tvDraftCount;
      TextView tvDraftCount = ViewBindings.findChildViewById(rootView, id);
      if (tvDraftCount == null) {
        break missingId;
      }

      // This point is reached only after all four lookups succeed. The cast throws
      // ClassCastException if rootView is not a LinearLayout.
      return new ActivitySavedFormsBinding((LinearLayout) rootView, btnBack, draftsList,
          emptyDrafts, tvDraftCount);
    }
    // id still holds the ID that failed, because each check assigns id before its lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
