/*
 * Connects MainBrowserActivity's annotated fields and click methods to views found under a root
 * view. The constructor looks up each required id, casts it into the matching target field, and
 * attaches a DebouncingOnClickListener that calls the activity's handler. Each clickable view is
 * kept in its own field so unbind can detach its listener later. unbind clears the target, its
 * fields and the listeners, and may be called only once.
 */
package de.pelsavia.framework.module.mainbrowser.view;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.pelsavia.framework.module.mainbrowser.layout.MainWebView;
import de.pelsavia.webapp.mdv.aaz.R;

public class MainBrowserActivity_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind; its null value is what marks the bindings as cleared.
   */
  private MainBrowserActivity target;

  /**
   * This field and the eight below hold clickable views only, so unbind can remove their
   * listeners. The bound fields webView and pull have no such entry.
   */
  private View view2131165535;

  private View view2131165536;

  private View view2131165539;

  private View view2131165540;

  private View view2131165541;

  private View view2131165537;

  private View view2131165542;

  private View view2131165543;

  private View view2131165545;

  public MainBrowserActivity_ViewBinding(MainBrowserActivity target) {
    // Uses the window's decor view as the root, so the activity's content view must already be set
    // for the ids to be found.
    this(target, target.getWindow().getDecorView());
  }

  public MainBrowserActivity_ViewBinding(final MainBrowserActivity target, View source) {
    this.target = target;

    View view;
    // The toolbar id comes from de.infonline.lib.R rather than the app's R; a click on the toolbar
    // closes the overflow menu.
    view = Utils.findRequiredView(source, de.infonline.lib.R.id.toolbar, "field 'toolbar' and method 'onToolbarClick'");
    target.toolbar = Utils.castView(view, de.infonline.lib.R.id.toolbar, "field 'toolbar'", FcmsToolbar.class);
    view2131165535 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onToolbarClick();
      }
    });
    // Login and logout icons share toolbarLoginClicked; the presenter decides what to do from the
    // current state.
    view = Utils.findRequiredView(source, R.id.toolbar_login, "field 'login' and method 'toolbarLoginClicked'");
    target.login = Utils.castView(view, R.id.toolbar_login, "field 'login'", AppCompatImageView.class);
    view2131165536 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.toolbarLoginClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.toolbar_logout, "field 'logout' and method 'toolbarLoginClicked'");
    target.logout = Utils.castView(view, R.id.toolbar_logout, "field 'logout'", AppCompatImageView.class);
    view2131165539 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.toolbarLoginClicked();
      }
    });
    // webView and pull are bound without click listeners.
    target.webView = Utils.findRequiredViewAsType(source, R.id.mainWebView, "field 'webView'", MainWebView.class);
    target.pull = Utils.findRequiredViewAsType(source, R.id.webView_pull, "field 'pull'", FcmsSwipeRefreshLayout.class);
    // Both toolbar menu states call the same handler and are bound to no activity field; only the
    // listener is attached.
    view = Utils.findRequiredView(source, R.id.toolbar_menu_active, "method 'toolbarMenuClicked'");
    view2131165540 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.toolbarMenuClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.toolbar_menu_inactive, "method 'toolbarMenuClicked'");
    view2131165541 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.toolbarMenuClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.toolbar_logo, "method 'toolbarLogoClicked'");
    view2131165537 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.toolbarLogoClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.toolbar_more, "method 'toolbarMoreClicked'");
    view2131165542 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.toolbarMoreClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.toolbar_refresh, "method 'toolbarRefreshClicked'");
    view2131165543 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.toolbarRefreshClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.toolbar_search, "method 'toolbarSearchClicked'");
    view2131165545 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.toolbarSearchClicked();
      }
    });
  }

  /**
   * Drops every reference set up in the constructor so the activity and its views can be released.
   */
  @Override public void unbind() {
    MainBrowserActivity target = this.target;
    // A second unbind throws because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.login = null;
    target.logout = null;
    target.webView = null;
    target.pull = null;

    // Each listener is removed before its view reference is dropped, so a later click no longer
    // reaches the released activity.
    view2131165535.setOnClickListener(null);
    view2131165535 = null;
    view2131165536.setOnClickListener(null);
    view2131165536 = null;
    view2131165539.setOnClickListener(null);
    view2131165539 = null;
    view2131165540.setOnClickListener(null);
    view2131165540 = null;
    view2131165541.setOnClickListener(null);
    view2131165541 = null;
    view2131165537.setOnClickListener(null);
    view2131165537 = null;
    view2131165542.setOnClickListener(null);
    view2131165542 = null;
    view2131165543.setOnClickListener(null);
    view2131165543 = null;
    view2131165545.setOnClickListener(null);
    view2131165545 = null;
  }
}
