/*
 * Binds the help activity's web view. The constructor finds R.id.helpWebView under the window's
 * decor view, or under a given root, and stores it in wv. unbind clears that field and the target,
 * so a second unbind throws.
 */
package de.pelsavia.framework.module.settings;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.pelsavia.framework.module.mainbrowser.skeleton.BaseWebView;
import de.pelsavia.webapp.mdv.aaz.R;

public class HelpSettingsActivity_ViewBinding implements Unbinder {
  private HelpSettingsActivity target;

  public HelpSettingsActivity_ViewBinding(HelpSettingsActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public HelpSettingsActivity_ViewBinding(HelpSettingsActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType fails at once if the view is missing or of another type.
    target.wv = Utils.findRequiredViewAsType(source, R.id.helpWebView, "field 'wv'", BaseWebView.class);
  }

  @Override
  public void unbind() {
    HelpSettingsActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.wv = null;
  }
}
