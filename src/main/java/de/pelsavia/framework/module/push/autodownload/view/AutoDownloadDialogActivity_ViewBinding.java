/*
 * Connects the dialog activity's fields to the views in its layout by resource id, after the
 * parent binding has set up its own views. It also makes submit button clicks call
 * initDownloadButton. The single-argument constructor uses the window's decor view as the root to
 * search. unbind reverses this: it clears the fields, removes the click listener and then unbinds
 * the parent.
 */
package de.pelsavia.framework.module.push.autodownload.view;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.SwitchCompat;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.pelsavia.framework.module.brochure.view.BrouchureDialogActivity_ViewBinding;
import de.pelsavia.webapp.mdv.aaz.R;

public class AutoDownloadDialogActivity_ViewBinding extends BrouchureDialogActivity_ViewBinding {
  /**
   * Set to null by unbind, which is how a second unbind is detected.
   */
  private AutoDownloadDialogActivity target;

  /**
   * Keeps the submit button view so that unbind can remove its click listener.
   */
  private View view7f0700af;

  public AutoDownloadDialogActivity_ViewBinding(AutoDownloadDialogActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public AutoDownloadDialogActivity_ViewBinding(final AutoDownloadDialogActivity target,
      View source) {
    super(target, source);

    this.target = target;

    View view;
    // The findRequired calls throw when a view is missing from the layout or has a different type,
    // so a layout change that drops an id fails here.
    target.versionName = Utils.findRequiredViewAsType(source, R.id.auto_download_info_dialog_versionname, "field 'versionName'", TextView.class);
    target.dateAndSize = Utils.findRequiredViewAsType(source, R.id.auto_download_info_dialog_date_size, "field 'dateAndSize'", TextView.class);
    view = Utils.findRequiredView(source, R.id.info_dialog_submit_button, "field 'submitButton'");
    target.submitButton = Utils.castView(view, R.id.info_dialog_submit_button, "field 'submitButton'", AppCompatButton.class);
    view7f0700af = view;
    // The debouncing listener ignores a click that comes right after another one, so a quick
    // double tap triggers initDownloadButton only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.initDownloadButton();
      }
    });
    target.downloadSwitch = Utils.findRequiredViewAsType(source, R.id.auto_download_info_dialog_switch_downloader, "field 'downloadSwitch'", SwitchCompat.class);
    target.wlanSwitch = Utils.findRequiredViewAsType(source, R.id.auto_download_info_dialog_switch_wlan, "field 'wlanSwitch'", SwitchCompat.class);
    target.cBox = Utils.findRequiredViewAsType(source, R.id.auto_download_info_dialog_checkbox_showSettings, "field 'cBox'", AppCompatCheckBox.class);
  }

  @Override
  public void unbind() {
    AutoDownloadDialogActivity target = this.target;
    // Calling unbind a second time throws instead of clearing the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.versionName = null;
    target.dateAndSize = null;
    target.submitButton = null;
    target.downloadSwitch = null;
    target.wlanSwitch = null;
    target.cBox = null;

    view7f0700af.setOnClickListener(null);
    view7f0700af = null;

    // The parent's views are released after this class's own bindings.
    super.unbind();
  }
}
