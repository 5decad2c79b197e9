/*
 * Gives typed, non-null handles to the root and eight child views of the activity_map_view layout,
 * among them a WebView. The inflate overloads turn the layout into a view tree and pass it to
 * bind, which resolves each id in turn and constructs the binding only when all eight exist. A
 * missing view ends the call with an exception naming the first absent id, and getRoot returns the
 * LinearLayout at the top of that tree.
 */
package com.cynovio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cynovio.R;

public final class ActivityMapViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Held as a TextView, not a Button, so only TextView methods are available here; the same holds
   * for btnOSM and btnSatellite.
   */
  @NonNull
  public final TextView btnFitAll;

  @NonNull
  public final ImageButton btnMapBack;

  @NonNull
  public final TextView btnOSM;

  @NonNull
  public final TextView btnSatellite;

  @NonNull
  public final WebView mapWebView;

  @NonNull
  public final LinearLayout statsStrip;

  @NonNull
  public final TextView tvMapStats;

  @NonNull
  public final TextView tvMapTitle;

  private ActivityMapViewBinding(@NonNull LinearLayout rootView, @NonNull TextView btnFitAll,
      @NonNull ImageButton btnMapBack, @NonNull TextView btnOSM, @NonNull TextView btnSatellite,
      @NonNull WebView mapWebView, @NonNull LinearLayout statsStrip, @NonNull TextView tvMapStats,
      @NonNull TextView tvMapTitle) {
    this.rootView = rootView;
    this.btnFitAll = btnFitAll;
    this.btnMapBack = btnMapBack;
    this.btnOSM = btnOSM;
    this.btnSatellite = btnSatellite;
    this.mapWebView = mapWebView;
    this.statsStrip = statsStrip;
    this.tvMapStats = tvMapStats;
    this.tvMapTitle = tvMapTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment.
   */
  @NonNull
  public static ActivityMapViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMapViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is fixed at false here, so parent only supplies layout params; when
    // attachment is requested it follows via addView, which needs parent to be non-null.
    View root = inflater.inflate(R.layout.activity_map_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMapViewBinding bind(@NonNull View rootView) {
    // id always holds the view currently looked up, so a missing one can be reported by name.
    int id;
    // Any null result breaks out before the constructor; for example, if mapWebView and tvMapTitle
    // are both absent, only mapWebView is reported, since it is looked up first.
    missingId: {
      id = R.id.btnFitAll;
      TextView btnFitAll = ViewBindings.findChildViewById(rootView, id);
      if (btnFitAll == null) {
        break missingId;
      }

      id = R.id.btnMapBack;
      ImageButton btnMapBack = ViewBindings.findChildViewById(rootView, id);
      if (btnMapBack == null) {
        break missingId;
      }

      id = R.id.btnOSM;
      TextView btnOSM = ViewBindings.findChildViewById(rootView, id);
      if (btnOSM == null) {
        break missingId;
      }

      id = R.id.btnSatellite;
      TextView btnSatellite = ViewBindings.findChildViewById(rootView, id);
      if (btnSatellite == null) {
        break missingId;
      }

      id = R.id.mapWebView;
      // The expected type comes from this local variable; a non-WebView under this id throws
      // ClassCastException instead of reaching the missing-view path.
      WebView mapWebView = ViewBindings.findChildViewById(rootView, id);
      if (mapWebView == null) {
        break missingId;
      }

      id = R.id.statsStrip;
      LinearLayout statsStrip = ViewBindings.findChildViewById(rootView, id);
      if (statsStrip == null) {
        break missingId;
      }

      id = R.id.tvMapStats;
      TextView tvMapStats = ViewBindings.findChildViewById(rootView, id);
      if (tvMapStats == null) {
        break missingId;
      }

      id = R.id.tvMapTitle;
      TextView tvMapTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvMapTitle == null) {
        break missingId;
      }

      // Runs only after every lookup found its view; the cast requires the root handed to bind to
      // be a LinearLayout.
      return new ActivityMapViewBinding((LinearLayout) rootView, btnFitAll, btnMapBack, btnOSM,
          btnSatellite, mapWebView, statsStrip, tvMapStats, tvMapTitle);
    }
    // getResourceName maps the failed numeric id to its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
