/*
 * Connects the activity_settings layout to typed fields: three buttons, the password toggle, four
 * text inputs and two status texts. inflate creates the tree from the layout and passes the root
 * to bind. bind resolves all ten IDs in a fixed order and builds the object only when every one is
 * found. Any missing view makes bind throw instead of returning a partial binding.
 */
package com.cynovio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cynovio.R;

public final class ActivitySettingsBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnLogin;

  @NonNull
  public final Button btnSaveSettings;

  @NonNull
  public final Button btnSyncNow;

  @NonNull
  public final ImageButton btnTogglePassword;

  @NonNull
  public final EditText etEnumeratorName;

  @NonNull
  public final EditText etPassword;

  @NonNull
  public final EditText etServerUrl;

  @NonNull
  public final EditText etUsername;

  @NonNull
  public final TextView tvLoginStatus;

  @NonNull
  public final TextView tvStats;

  private ActivitySettingsBinding(@NonNull ScrollView rootView, @NonNull Button btnLogin,
      @NonNull Button btnSaveSettings, @NonNull Button btnSyncNow,
      @NonNull ImageButton btnTogglePassword, @NonNull EditText etEnumeratorName,
      @NonNull EditText etPassword, @NonNull EditText etServerUrl, @NonNull EditText etUsername,
      @NonNull TextView tvLoginStatus, @NonNull TextView tvStats) {
    this.rootView = rootView;
    this.btnLogin = btnLogin;
    this.btnSaveSettings = btnSaveSettings;
    this.btnSyncNow = btnSyncNow;
    this.btnTogglePassword = btnTogglePassword;
    this.etEnumeratorName = etEnumeratorName;
    this.etPassword = etPassword;
    this.etServerUrl = etServerUrl;
    this.etUsername = etUsername;
    this.tvLoginStatus = tvLoginStatus;
    this.tvStats = tvStats;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and leaves the root detached; the caller decides where it goes, for
    // example as the activity's content view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the layout's root, which bind requires. Passing true
    // would make inflate return parent instead. A null parent combined with attachToParent true
    // fails at addView with NullPointerException.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Breaks out on the first missing view so its ID can be reported.
    int id;
    missingId: {
      // Each step records its ID before the lookup, so a null result lets the code below name
      // exactly the view that failed.
      id = R.id.btnLogin;
      Button btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.btnSaveSettings;
      Button btnSaveSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveSettings == null) {
        break missingId;
      }

      id = R.id.btnSyncNow;
      Button btnSyncNow = ViewBindings.findChildViewById(rootView, id);
      if (btnSyncNow == null) {
        break missingId;
      }

      id = R.id.btnTogglePassword;
      ImageButton btnTogglePassword = ViewBindings.findChildViewById(rootView, id);
      if (btnTogglePassword == null) {
        break missingId;
      }

      id = R.id.etEnumeratorName;
      EditText etEnumeratorName = ViewBindings.findChildViewById(rootView, id);
      if (etEnumeratorName == null) {
        break missingId;
      }

      // Example: if etPassword and tvStats are both missing, the run passes the first five checks,
      // stops here, and reports etPassword; tvStats is never looked up.
      id = R.id.etPassword;
      EditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      id = R.id.etServerUrl;
      EditText etServerUrl = ViewBindings.findChildViewById(rootView, id);
      if (etServerUrl == null) {
        break missingId;
      }

      id = R.id.etUsername;
      EditText etUsername = ViewBindings.findChildViewById(rootView, id);
      if (etUsername == null) {
        break missingId;
      }

      id = R.id.tvLoginStatus;
      TextView tvLoginStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvLoginStatus == null) {
        break missingId;
      }

      id = R.id.tvStats;
      TextView tvStats = ViewBindings.findChildViewById(rootView, id);
      if (tvStats == null) {
        break missingId;
      }

      // Reached only when all ten lookups return non-null. rootView must be a ScrollView,
      // otherwise the cast throws ClassCastException.
      return new ActivitySettingsBinding((ScrollView) rootView, btnLogin, btnSaveSettings,
          btnSyncNow, btnTogglePassword, etEnumeratorName, etPassword, etServerUrl, etUsername,
          tvLoginStatus, tvStats);
    }
    // The failing ID becomes a full resource name for the exception message, so the message shows
    // the view's name instead of a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
