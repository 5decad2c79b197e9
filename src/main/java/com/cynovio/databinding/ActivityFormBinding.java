/*
 * Gives typed, non-null handles to the root and the seven child views of the activity_form layout.
 * The inflate overloads turn that layout into a view tree and pass it to bind, and a caller that
 * already holds an inflated tree can call bind directly. bind finds every child by id before the
 * private constructor runs, so an instance exists only when all seven were found; otherwise the
 * call ends in an exception naming the first id that was absent.
 */
package com.cynovio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cynovio.R;

public final class ActivityFormBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnFormBack;

  @NonNull
  public final Button btnSaveDraft;

  @NonNull
  public final Button btnSubmitForm;

  @NonNull
  public final LinearLayout formContainer;

  @NonNull
  public final TextView tvFormActivityTitle;

  @NonNull
  public final TextView tvFormDesc;

  @NonNull
  public final TextView tvFormTitle;

  /**
   * Private, so bind is the only way in, which means every field above is known to be non-null.
   */
  private ActivityFormBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnFormBack,
      @NonNull Button btnSaveDraft, @NonNull Button btnSubmitForm,
      @NonNull LinearLayout formContainer, @NonNull TextView tvFormActivityTitle,
      @NonNull TextView tvFormDesc, @NonNull TextView tvFormTitle) {
    this.rootView = rootView;
    this.btnFormBack = btnFormBack;
    this.btnSaveDraft = btnSaveDraft;
    this.btnSubmitForm = btnSubmitForm;
    this.formContainer = formContainer;
    this.tvFormActivityTitle = tvFormActivityTitle;
    this.tvFormDesc = tvFormDesc;
    this.tvFormTitle = tvFormTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Same as the three-argument form with no parent, so the inflated root has no layout params from
   * a container and stays detached.
   */
  @NonNull
  public static ActivityFormBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent must be non-null whenever attachToParent is true, since addView is called on it
   * directly.
   */
  @NonNull
  public static ActivityFormBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater build the root's layout params from the parent
    // without attaching it; attachment, if asked for, happens only after that, through addView.
    View root = inflater.inflate(R.layout.activity_form, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFormBinding bind(@NonNull View rootView) {
    // id always holds the view currently looked up, so a missing one can be reported by name.
    int id;
    // Each lookup leaves the block at the first null, so only one id is ever reported: if both
    // btnSaveDraft and tvFormDesc are absent, the message names btnSaveDraft because it is checked
    // earlier.
    missingId: {
      id = R.id.btnFormBack;
      ImageButton btnFormBack = ViewBindings.findChildViewById(rootView, id);
      if (btnFormBack == null) {
        break missingId;
      }

      id = R.id.btnSaveDraft;
      Button btnSaveDraft = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveDraft == null) {
        break missingId;
      }

      id = R.id.btnSubmitForm;
      Button btnSubmitForm = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmitForm == null) {
        break missingId;
      }

      id = R.id.formContainer;
      LinearLayout formContainer = ViewBindings.findChildViewById(rootView, id);
      if (formContainer == null) {
        break missingId;
      }

      id = R.id.tvFormActivityTitle;
      TextView tvFormActivityTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvFormActivityTitle == null) {
        break missingId;
      }

      id = R.id.tvFormDesc;
      TextView tvFormDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvFormDesc == null) {
        break missingId;
      }

      id = R.id.tvFormTitle;
      TextView tvFormTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvFormTitle == null) {
        break missingId;
      }

      // Reached only after all seven lookups returned views; the cast throws ClassCastException if
      // the root passed in is not a LinearLayout.
      return new ActivityFormBinding((LinearLayout) rootView, btnFormBack, btnSaveDraft,
          btnSubmitForm, formContainer, tvFormActivityTitle, tvFormDesc, tvFormTitle);
    }
    // Converts the numeric id of the failed lookup into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
