/*
 * Binds the reader's pager, menu opener and progress bar from R.layout.ereader into the Ereader's
 * fields when constructed. unbind clears them again and can run only once.
 */
package de.pelsavia.framework.module.ereader.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.pelsavia.webapp.mdv.aaz.R;

/**
 * Binds the pager, the menu opener and the progress bar of R.layout.ereader and clears them on
 * unbind().
 */
public class Ereader_ViewBinding implements Unbinder {
  private Ereader target;

  public Ereader_ViewBinding(Ereader target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing from source or the view is of another
    // type, so a layout without these views fails right here.
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.viewPager, "field 'viewPager'", DisengageableViewPager.class);
    target.menuOpener = Utils.findRequiredViewAsType(source, R.id.menuEpaper, "field 'menuOpener'", ImageView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.indeterminateBar, "field 'progressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    Ereader target = this.target;
    // A second call to unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling target before clearing the fields is what makes any later unbind throw.
    this.target = null;

    target.viewPager = null;
    target.menuOpener = null;
    target.progressBar = null;
  }
}
