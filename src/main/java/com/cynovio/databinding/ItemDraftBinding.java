/*
 * Connects the item_draft layout, one row for a draft, to four text fields: enumerator, form ID,
 * status and time. inflate creates the row and passes it to bind. bind can also be called on a row
 * view that already exists, so its children are resolved again without inflating. Any missing
 * child makes bind throw.
 */
package com.cynovio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cynovio.R;

public final class ItemDraftBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * These four TextViews are the row's only bound views. The layout root is kept privately and
   * returned by getRoot.
   */
  @NonNull
  public final TextView tvDraftEnumerator;

  @NonNull
  public final TextView tvDraftFormId;

  @NonNull
  public final TextView tvDraftStatus;

  @NonNull
  public final TextView tvDraftTime;

  private ItemDraftBinding(@NonNull LinearLayout rootView, @NonNull TextView tvDraftEnumerator,
      @NonNull TextView tvDraftFormId, @NonNull TextView tvDraftStatus,
      @NonNull TextView tvDraftTime) {
    this.rootView = rootView;
    this.tvDraftEnumerator = tvDraftEnumerator;
    this.tvDraftFormId = tvDraftFormId;
    this.tvDraftStatus = tvDraftStatus;
    this.tvDraftTime = tvDraftTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDraftBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDraftBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent false, the row gets layout params from parent but is not added to it.
    // This is the form a list adapter needs, since the list adds the rows itself.
    View root = inflater.inflate(R.layout.item_draft, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDraftBinding bind(@NonNull View rootView) {
    // Breaks out on the first missing view so its ID can be reported.
    int id;
    missingId: {
      // The order matters only for the error message: the first missing view in this sequence is
      // the one named.
      id = R.id.tvDraftEnumerator;
      TextView tvDraftEnumerator = ViewBindings.findChildViewById(rootView, id);
      if (tvDraftEnumerator == null) {
        break missingId;
      }

      id = R.id.tvDraftFormId;
      TextView tvDraftFormId = ViewBindings.findChildViewById(rootView, id);
      if (tvDraftFormId == null) {
        break missingId;
      }

      id = R.id.tvDraftStatus;
      TextView tvDraftStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvDraftStatus == null) {
        break missingId;
      }

      id = R.id.tvDraftTime;
      TextView tvDraftTime = ViewBindings.findChildViewById(rootView, id);
      if (tvDraftTime == null) {
        break missingId;
      }

      // Reached once all four lookups return non-null. The row root must be a LinearLayout, or the
      // cast throws ClassCastException.
      return new ItemDraftBinding((LinearLayout) rootView, tvDraftEnumerator, tvDraftFormId,
          tvDraftStatus, tvDraftTime);
    }
    // Turns the failing ID into its full resource name, which then becomes part of the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
