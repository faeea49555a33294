/*
 * Looks up the dialog's preview image and its gradient overlay in a view tree and stores them in
 * the activity's package-private fields, which showPreview then passes on; unbind nulls both
 * fields and the kept target, and a second unbind throws IllegalStateException.
 */
package de.pelsavia.framework.module.brochure.view;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.pelsavia.webapp.mdv.aaz.R;

/**
 * Binds the preview and its gradient overlay; unbind clears them again.
 */
public class BrouchureDialogActivity_ViewBinding implements Unbinder {
  private BrouchureDialogActivity target;

  public BrouchureDialogActivity_ViewBinding(BrouchureDialogActivity target) {
    // This form searches the whole window through its decor view, so the content view has to be
    // set before it runs.
    this(target, target.getWindow().getDecorView());
  }

  public BrouchureDialogActivity_ViewBinding(BrouchureDialogActivity target, View source) {
    this.target = target;

    target.preview = Utils.findRequiredViewAsType(source, R.id.info_dialog_preview, "field 'preview'", ImageView.class);
    target.previewGradient = Utils.findRequiredViewAsType(source, R.id.info_dialog_preview_gradient, "field 'previewGradient'", ImageView.class);
  }

  @Override
  public void unbind() {
    BrouchureDialogActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.preview = null;
    target.previewGradient = null;
  }
}
