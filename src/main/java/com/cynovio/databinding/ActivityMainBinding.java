/*
 * Gives typed, non-null handles to the root and sixteen child views of the activity_main layout.
 * Either inflate overload turns that layout into a view tree and passes it to bind, and a caller
 * holding an already inflated tree can call bind directly. bind resolves the sixteen ids one after
 * another and builds an instance only when every one is found; otherwise it throws, naming the
 * first absent id. Unlike the other children, navSync is held as a FrameLayout and syncDot only as
 * a plain View, so code using them sees just those types.
 */
package com.cynovio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cynovio.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout bottomNav;

  @NonNull
  public final LinearLayout cardMapView;

  @NonNull
  public final LinearLayout cardMySubmissions;

  @NonNull
  public final LinearLayout cardNewForm;

  @NonNull
  public final LinearLayout cardSavedForms;

  @NonNull
  public final LinearLayout navForms;

  @NonNull
  public final LinearLayout navHome;

  @NonNull
  public final LinearLayout navSettings;

  @NonNull
  public final FrameLayout navSync;

  @NonNull
  public final LinearLayout recentSubmissions;

  /**
   * Declared as View, so only View methods are available on it without a cast.
   */
  @NonNull
  public final View syncDot;

  @NonNull
  public final TextView tvSyncBadge;

  @NonNull
  public final TextView tvSyncStatus;

  @NonNull
  public final TextView tvUnsyncedBadge;

  @NonNull
  public final TextView tvViewAll;

  @NonNull
  public final TextView tvWelcome;

  /**
   * Private: bind is the only caller, and it passes a found view for every argument, so none of
   * these fields is ever null.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout bottomNav,
      @NonNull LinearLayout cardMapView, @NonNull LinearLayout cardMySubmissions,
      @NonNull LinearLayout cardNewForm, @NonNull LinearLayout cardSavedForms,
      @NonNull LinearLayout navForms, @NonNull LinearLayout navHome,
      @NonNull LinearLayout navSettings, @NonNull FrameLayout navSync,
      @NonNull LinearLayout recentSubmissions, @NonNull View syncDot, @NonNull TextView tvSyncBadge,
      @NonNull TextView tvSyncStatus, @NonNull TextView tvUnsyncedBadge,
      @NonNull TextView tvViewAll, @NonNull TextView tvWelcome) {
    this.rootView = rootView;
    this.bottomNav = bottomNav;
    this.cardMapView = cardMapView;
    this.cardMySubmissions = cardMySubmissions;
    this.cardNewForm = cardNewForm;
    this.cardSavedForms = cardSavedForms;
    this.navForms = navForms;
    this.navHome = navHome;
    this.navSettings = navSettings;
    this.navSync = navSync;
    this.recentSubmissions = recentSubmissions;
    this.syncDot = syncDot;
    this.tvSyncBadge = tvSyncBadge;
    this.tvSyncStatus = tvSyncStatus;
    this.tvUnsyncedBadge = tvUnsyncedBadge;
    this.tvViewAll = tvViewAll;
    this.tvWelcome = tvWelcome;
  }

  /**
   * Returns the same LinearLayout that bind received, typed more narrowly than the View the
   * interface asks for.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment, so the root carries no layout params from a
   * container.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must not be null, or the addView call throws
   * NullPointerException.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given to the inflater only for layout params; attachToParent is not forwarded
    // here, so any attaching is done in a separate step below.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // id always holds the view currently looked up, so a missing one can be reported by name.
    int id;
    // Checks run in the order written, and the first null jumps past the return to the error path,
    // so when several views are absent only the earliest one checked is reported, e.g. bottomNav
    // rather than tvWelcome.
    missingId: {
      id = R.id.bottomNav;
      // findChildViewById is generic, so the view type is taken from this local; a view of a
      // different class under this id would fail with ClassCastException at the assignment, not
      // with the missing-view message.
      LinearLayout bottomNav = ViewBindings.findChildViewById(rootView, id);
      if (bottomNav == null) {
        break missingId;
      }

      id = R.id.cardMapView;
      LinearLayout cardMapView = ViewBindings.findChildViewById(rootView, id);
      if (cardMapView == null) {
        break missingId;
      }

      id = R.id.cardMySubmissions;
      LinearLayout cardMySubmissions = ViewBindings.findChildViewById(rootView, id);
      if (cardMySubmissions == null) {
        break missingId;
      }

      id = R.id.cardNewForm;
      LinearLayout cardNewForm = ViewBindings.findChildViewById(rootView, id);
      if (cardNewForm == null) {
        break missingId;
      }

      id = R.id.cardSavedForms;
      LinearLayout cardSavedForms = ViewBindings.findChildViewById(rootView, id);
      if (cardSavedForms == null) {
        break missingId;
      }

      id = R.id.navForms;
      LinearLayout navForms = ViewBindings.findChildViewById(rootView, id);
      if (navForms == null) {
        break missingId;
      }

      id = R.id.navHome;
      LinearLayout navHome = ViewBindings.findChildViewById(rootView, id);
      if (navHome == null) {
        break missingId;
      }

      id = R.id.navSettings;
      LinearLayout navSettings = ViewBindings.findChildViewById(rootView, id);
      if (navSettings == null) {
        break missingId;
      }

      id = R.id.navSync;
      FrameLayout navSync = ViewBindings.findChildViewById(rootView, id);
      if (navSync == null) {
        break missingId;
      }

      id = R.id.recentSubmissions;
      LinearLayout recentSubmissions = ViewBindings.findChildViewById(rootView, id);
      if (recentSubmissions == null) {
        break missingId;
      }

      id = R.id.syncDot;
      View syncDot = ViewBindings.findChildViewById(rootView, id);
      if (syncDot == null) {
        break missingId;
      }

      id = R.id.tvSyncBadge;
      TextView tvSyncBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvSyncBadge == null) {
        break missingId;
      }

      id = R.id.tvSyncStatus;
      TextView tvSyncStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvSyncStatus == null) {
        break missingId;
      }

      id = R.id.tvUnsyncedBadge;
      TextView tvUnsyncedBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvUnsyncedBadge == null) {
        break missingId;
      }

      id = R.id.tvViewAll;
      TextView tvViewAll = ViewBindings.findChildViewById(rootView, id);
      if (tvViewAll == null) {
        break missingId;
      }

      id = R.id.tvWelcome;
      TextView tvWelcome = ViewBindings.findChildViewById(rootView, id);
      if (tvWelcome == null) {
        break missingId;
      }

      // Reached only when all sixteen lookups succeeded; the cast assumes the root passed to bind
      // is a LinearLayout and throws ClassCastException otherwise.
      return new ActivityMainBinding((LinearLayout) rootView, bottomNav, cardMapView,
          cardMySubmissions, cardNewForm, cardSavedForms, navForms, navHome, navSettings, navSync,
          recentSubmissions, syncDot, tvSyncBadge, tvSyncStatus, tvUnsyncedBadge, tvViewAll,
          tvWelcome);
    }
    // getResourceName turns the failed numeric id into its full resource name, so the message
    // names the view rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
