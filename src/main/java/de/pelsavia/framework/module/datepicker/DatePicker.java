/*
 * Shows a native date picker set to the page's current day and bounded by its start and end.
 * DatePickerValues turns the picked day into an issue timestamp, which goes back to the page as a
 * JavaScript URL; without an issue that day, a toast tells the user instead.
 */
package de.pelsavia.framework.module.datepicker;

import android.app.DatePickerDialog;
import android.widget.Toast;

import de.pelsavia.framework.module.mainbrowser.skeleton.FcmsBrowser;
import de.pelsavia.framework.utility.SystemInterface;
import de.pelsavia.framework.utility.web.JavaScriptInvoke;
import de.pelsavia.webapp.mdv.aaz.R;

import java.util.Calendar;

/**
 * Der native Datepicker der Seite: der gewählte Tag geht als Zeitstempel an die Seite zurück.
 */
public class DatePicker {

    public void show(FcmsBrowser webView, DatePickerValues values) {
        Calendar current = Calendar.getInstance();
        current.setTimeInMillis(values.getCurrent());
        // The listener's month is zero-based, as getTimestampOf expects and Calendar.MONTH gives.
        DatePickerDialog dialog = new DatePickerDialog(webView.getContext(), (view, year, month, day) -> {
            String timestamp = values.getTimestampOf(year, month, day);
            if (timestamp == null) {
                SystemInterface.showToast(webView.getContext(), webView.getContext().getString(R.string.datepicker_no_issue), Toast.LENGTH_SHORT);
            } else {
                webView.loadUrl(JavaScriptInvoke.selectDate(timestamp));
            }
        }, current.get(Calendar.YEAR), current.get(Calendar.MONTH), current.get(Calendar.DAY_OF_MONTH));
        // Zero means no bound, so each limit is only set when the page gave a positive value.
        if (values.getStart() > 0) {
            dialog.getDatePicker().setMinDate(values.getStart());
        }
        if (values.getEnd() > 0) {
            dialog.getDatePicker().setMaxDate(values.getEnd());
        }
        dialog.show();
    }
}
