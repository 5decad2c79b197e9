/*
 * Connects the item_form_picker layout, one row in the form list, to its form ID and title text
 * fields. inflate creates the row and passes it to bind. bind accepts any view whose root is this
 * layout, and it throws if either text view is missing.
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

public final class ItemFormPickerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvFormId;

  @NonNull
  public final TextView tvFormTitle;

  private ItemFormPickerBinding(@NonNull LinearLayout rootView, @NonNull TextView tvFormId,
      @NonNull TextView tvFormTitle) {
    this.rootView = rootView;
    this.tvFormId = tvFormId;
    this.tvFormTitle = tvFormTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFormPickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFormPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Layout params come from parent, but the row is added only when attachToParent is true. In
    // that case parent must not be null.
    View root = inflater.inflate(R.layout.item_form_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFormPickerBinding bind(@NonNull View rootView) {
    // Breaks out on the first missing view so its ID can be reported.
    int id;
    missingId: {
      // tvFormId is checked before tvFormTitle, so if both are missing, tvFormId is reported.
      id = R.id.tvFormId;
      TextView tvFormId = ViewBindings.findChildViewById(rootView, id);
      if (tvFormId == null) {
        break missingId;
      }

      id = R.id.tvFormTitle;
      TextView tvFormTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvFormTitle == null) {
        break missingId;
      }

      // rootView must be a LinearLayout, or the cast throws ClassCastException after both lookups
      // have succeeded.
      return new ItemFormPickerBinding((LinearLayout) rootView, tvFormId, tvFormTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
