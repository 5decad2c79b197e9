/*
 * Connects the dialog_form_picker layout to typed fields for a cancel view and the list of forms.
 * inflate creates the tree and passes its root to bind. bind looks up both children and fails if
 * either one is missing.
 */
package com.cynovio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cynovio.R;

public final class DialogFormPickerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as TextView, so callers get the TextView API for this view, including click listeners,
   * but no Button-specific methods.
   */
  @NonNull
  public final TextView btnDialogCancel;

  @NonNull
  public final ListView formPickerList;

  private DialogFormPickerBinding(@NonNull LinearLayout rootView, @NonNull TextView btnDialogCancel,
      @NonNull ListView formPickerList) {
    this.rootView = rootView;
    this.btnDialogCancel = btnDialogCancel;
    this.formPickerList = formPickerList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogFormPickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFormPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the returned view as the layout's root, while parent still shapes its layout
    // params. An attachToParent of true needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_form_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogFormPickerBinding bind(@NonNull View rootView) {
    // Breaks out on the first missing view so its ID can be reported.
    int id;
    missingId: {
      // btnDialogCancel is looked up first, so if both views are absent it is the one the
      // exception names.
      id = R.id.btnDialogCancel;
      TextView btnDialogCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnDialogCancel == null) {
        break missingId;
      }

      id = R.id.formPickerList;
      ListView formPickerList = ViewBindings.findChildViewById(rootView, id);
      if (formPickerList == null) {
        break missingId;
      }

      // Reached only after both lookups succeed. rootView must be a LinearLayout, or the cast
      // throws ClassCastException.
      return new DialogFormPickerBinding((LinearLayout) rootView, btnDialogCancel, formPickerList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
