/*
 * Connects the activity_my_submissions layout to typed fields. The two inflate methods build the
 * view tree and pass its root to bind. bind looks up the back button, the empty-state container,
 * the list and the count text by ID, and creates the object only when all four are found. The
 * fields are final and are set once.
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

public final class ActivityMySubmissionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final LinearLayout emptySubmissions;

  @NonNull
  public final ListView submissionsList;

  @NonNull
  public final TextView tvSubmissionCount;

  private ActivityMySubmissionsBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnBack, @NonNull LinearLayout emptySubmissions,
      @NonNull ListView submissionsList, @NonNull TextView tvSubmissionCount) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.emptySubmissions = emptySubmissions;
    this.submissionsList = submissionsList;
    this.tvSubmissionCount = tvSubmissionCount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMySubmissionsBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given here, so the root gets no layout params from a container and is not
    // attached to one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMySubmissionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater create matching layout params, while false keeps inflate
    // returning the layout's own root instead of parent. Attaching is done by hand below; with
    // attachToParent true and a null parent, addView throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_my_submissions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMySubmissionsBinding bind(@NonNull View rootView) {
    // Breaks out on the first missing view so its ID can be reported.
    int id;
    missingId: {
      // The lookups run in this order and stop at the first null, so when several views are
      // missing only the earliest one is named.
      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.emptySubmissions;
      LinearLayout emptySubmissions = ViewBindings.findChildViewById(rootView, id);
      if (emptySubmissions == null) {
        break missingId;
      }

      id = R.id.submissionsList;
      ListView submissionsList = ViewBindings.findChildViewById(rootView, id);
      if (submissionsList == null) {
        break missingId;
      }

      id = R.id.tvSubmissionCount;
      TextView tvSubmissionCount = ViewBindings.findChildViewById(rootView, id);
      if (tvSubmissionCount == null) {
        break missingId;
      }

      return new ActivityMySubmissionsBinding((LinearLayout) rootView, btnBack, emptySubmissions,
          submissionsList, tvSubmissionCount);
    }
    // getResourceName gives the full resource name, package, type and entry, so the message ends
    // with id/ and the entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
