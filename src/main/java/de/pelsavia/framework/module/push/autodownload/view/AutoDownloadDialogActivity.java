/*
 * Shows a dialog that controls automatic download for one edition. It has a Wi-Fi switch kept
 * locally through AutoDownloadHelper, an auto-download switch that mirrors the server's
 * subscription, and a checkbox whose clicks are written to AutoDownloadHelper. After layout,
 * postLayoutOperations wires the switches and the checkbox and then hides the progress dialog. The
 * edition id comes from the presenter's Android config map. The download switch gets its state
 * from a versions call followed by a subscription lookup, and showingSubscription keeps that
 * change from sending requests. Turning the switch on subscribes with the Firebase token; turning
 * it off looks up the subscription id and unsubscribes.
 */
package de.pelsavia.framework.module.push.autodownload.view;

import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.SwitchCompat;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.Optional;

import de.pelsavia.framework.module.brochure.view.BrouchureDialogActivity;
import de.pelsavia.framework.module.push.autodownload.AutoDownloadHelper;
import de.pelsavia.framework.module.push.autodownload.AutoDownloadNotificationSetupTask;
import de.pelsavia.framework.module.push.autodownload.AutoDownloadWebService;
import de.pelsavia.framework.module.push.utils.GooglePlayServicesHelper;
import de.pelsavia.framework.utility.Json;
import de.pelsavia.framework.utility.SystemInterface;
import de.pelsavia.framework.utility.ThreadFactory;
import de.pelsavia.framework.utility.UtilsMap;
import de.pelsavia.framework.utility.web.webservice.FcmsWebservice;
import de.pelsavia.webapp.mdv.aaz.R;

import java.util.Map;

public class AutoDownloadDialogActivity extends BrouchureDialogActivity {

    @BindView(R.id.auto_download_info_dialog_versionname)
    TextView versionName;

    @BindView(R.id.auto_download_info_dialog_date_size)
    TextView dateAndSize;

    @BindView(R.id.info_dialog_submit_button)
    AppCompatButton submitButton;

    @BindView(R.id.auto_download_info_dialog_switch_downloader)
    SwitchCompat downloadSwitch;

    @BindView(R.id.auto_download_info_dialog_switch_wlan)
    SwitchCompat wlanSwitch;

    @BindView(R.id.auto_download_info_dialog_checkbox_showSettings)
    AppCompatCheckBox cBox;

    /**
     * Read in initSwitches from the "data" map's "editionId" entry; while it is null the download
     * switch listener sends nothing.
     */
    private Integer editionId;

    /** Set while the switch shows the server's subscription, so its listener sends no request. */
    private boolean showingSubscription;

    @Override
    protected void setContentView() {
        setContentView(R.layout.auto_download_info_dialog);
    }

    @Override
    public void setVersionName(String versionName) {
        // Goes through the inherited doOnUiThread helper rather than setting the text directly;
        // setDateAndSize does the same.
        doOnUiThread(() -> this.versionName.setText(versionName));
    }

    @Override
    public void setDateAndSize(String dateAndSizeString) {
        doOnUiThread(() -> this.dateAndSize.setText(dateAndSizeString));
    }

    @Override
    protected void postLayoutOperations() {
        // The switches and checkbox are wired first, and the progress dialog is hidden only once
        // they have their listeners.
        initSwitches();
        initDownloadCheckBox();
        hideProgressDialog();
    }

    @Override
    public void goBack() {
        super.goBack();
    }

    @Override
    @Optional
    @OnClick(R.id.info_dialog_submit_button)
    public void initDownloadButton() {
        // Runs on a submit button click through the view binding and hands the button's current
        // label and submitButtonLabeldownLoad to the presenter.
        presenter.submitButtonClicked(submitButton.getText().toString(), submitButtonLabeldownLoad);
    }

    private void initSwitches() {
        // setSwitchEvent sets the stored Wi-Fi value before it registers the listener, so the
        // initial value is not written back; each later toggle is stored.
        setSwitchEvent(wlanSwitch, new AutoDownloadHelper().isWlan(),
                (buttonView, isChecked) -> new AutoDownloadHelper().setWlan(isChecked));

        editionId = UtilsMap.getInt("data", "editionId", presenter.getAndroidConfigMap());
        // The state arrives asynchronously, after the listener below is registered, which is why
        // that listener checks showingSubscription.
        setAutoDownloadSwitch();

        // The switch starts unchecked and setAutoDownloadSwitch sets the real state later, after
        // this listener is registered; the listener ignores that change.
        setSwitchEvent(downloadSwitch, false, (buttonView, isChecked) -> {

            if (editionId == null || showingSubscription) {
                return;
            }

            // On: make sure Play Services are usable and a Firebase token exists, then subscribe.
            // Off: fetch the subscriptions, find this edition's subscription id and unsubscribe
            // it.
            if (isChecked) {

                // When the check fails the listener stops here and sends no subscription.
                if (!new GooglePlayServicesHelper().check(this)) {
                    return;
                }

                // With no token yet, a setup task runs through ThreadFactory first; its callback
                // treats params[2] as a success flag and subscribes only when it is true.
                if (new AutoDownloadHelper().getFirebaseToken(this).isEmpty()) {
                    new ThreadFactory().trigger(
                            new AutoDownloadNotificationSetupTask(
                                    this,
                                    params -> {
                                        if (params == null || !(boolean) params[2]) {
                                            // post moves the change onto the switch's UI thread.
                                            // Because showingSubscription is false, this uncheck
                                            // reaches the listener again with isChecked false and
                                            // runs the unsubscribe branch.
                                            downloadSwitch.post(() -> downloadSwitch.setChecked(false));
                                            SystemInterface.showToast(this, "Es konnte keine Verbindung zu den Servern aufgebaut werden, versuchen Sie es bitte später erneut.", Toast.LENGTH_LONG);
                                            return;
                                        }
                                        makeFcmsRegistration(downloadSwitch, editionId);
                                    },
                                    editionId,
                                    null
                            )
                    );

                } else {
                    makeFcmsRegistration(downloadSwitch, editionId);
                }


            } else {
                new AutoDownloadWebService(response -> {

                    if (response == null || response.getData() == null) {
                        SystemInterface.showToast(this, "Es konnte keine Verbindung zu den Servern aufgebaut werden, versuchen Sie es bitte später erneut.", Toast.LENGTH_LONG);
                        getLogger().error("Fehler beim Auswerten der wählbaren Ausgaben: response -> " + response + ", response.getData() -> " +
                                (response != null ? response.getData() : ""));
                        return;
                    }
                    
                    Json json = new Json();
                    Map<String, Object> values = json.decode(response.getData().toString());
                    // The instance made with a null callback is only used to map editionId to the
                    // subscription id found in the decoded response.
                    Integer aboId = new AutoDownloadWebService(null).getAboId(values, editionId);

                    // Without a subscription id nothing is unsubscribed; only a log entry is
                    // written and the switch stays off.
                    if (aboId == null) {
                        getLogger().error("Konnte kein aboID zuordnen, obwohl editionid: " + editionId + " in WS-Response vorhanden war.");
                        return;
                    }

                    // Only a failed unsubscribe shows a toast; the switch is not set back on.
                    FcmsWebservice.IWebserviceCallback unsubscribeHandler = unsubscribeResponse -> {
                        if (unsubscribeResponse == null || unsubscribeResponse.getData() == null) {
                            SystemInterface.showToast(this, "Fehler beim Deaktivieren des Abonnements.", Toast.LENGTH_SHORT);
                        }
                    };

                    new AutoDownloadWebService(unsubscribeHandler).unSubscribe(new AutoDownloadHelper().getFirebaseToken(this),
                            String.valueOf(aboId));
                }).searchAndFetch(new AutoDownloadHelper().getFirebaseToken(this));
            }
        });
    }

    private void setAutoDownloadSwitch() {

        // Two chained requests: getVersions supplies the editions, which are stored under "data",
        // and searchAndFetch with the token supplies the active subscriptions, which then set the
        // switch.
        new AutoDownloadWebService(mainDataResponse -> {

            runOnUiThread(() -> {
                // With no versions data the switch keeps its initial unchecked state.
                if (mainDataResponse == null || mainDataResponse.getData() == null) {
                    return;
                }

                Json json = new Json();
                Map mainDataMap = UtilsMap.getMap("data", json.decode(mainDataResponse.getData().toString()));


                FcmsWebservice.IWebserviceCallback subscriptionsHandler = response -> {
                    if (response == null || response.getData() == null) {
                        SystemInterface.showToast(this, "Fehler beim Abfragen der Abonnements.", Toast.LENGTH_SHORT);
                        return;
                    }

                    // Posts one UI-thread pass for each entry of mainDataMap. Each pass scans all
                    // values and stops at the first whose "id" equals editionId, and since the map
                    // and response do not change, every pass applies the same state.
                    for (int i = 0, n = mainDataMap.size(); i < n; i++) {
                        runOnUiThread(() -> {
                            for (Object values : mainDataMap.values()) {
                                Integer id = UtilsMap.getInt("id", values);
                                if (editionId.equals(id)) {
                                    Boolean isRestricted = UtilsMap.getBoolean("restricted", values);
                                    // A missing "restricted" value counts as false, so the switch
                                    // stays enabled.
                                    boolean disableDownloadSwitch = isRestricted != null && isRestricted;
                                    downloadSwitch.setEnabled(!disableDownloadSwitch);

                                    // checked when the edition id appears quoted among the active subscriptions
                                    showingSubscription = true;
                                    downloadSwitch.setChecked(response.getData().toString().contains("\"" + id + "\""));
                                    showingSubscription = false;
                                    break;
                                }
                            }
                        });
                    }
                };

                new AutoDownloadWebService(subscriptionsHandler).searchAndFetch(new AutoDownloadHelper().getFirebaseToken(this));
            });

        }).getVersions();
    }

    /**
     * A subscribe counts as a success only when the raw response text contains "status":1 with no
     * spaces. Any other result shows a toast and unchecks the switch on its UI thread, and that
     * uncheck runs the listener's unsubscribe branch.
     */
    private void makeFcmsRegistration(SwitchCompat downloadSwitch, int editionId) {
        new AutoDownloadWebService(response -> {
            if (response == null || response.getData() == null ||
                    !response.getData().toString().contains("\"status\":1")) {
                if (downloadSwitch != null) {
                    downloadSwitch.post(() -> {
                        SystemInterface.showToast(downloadSwitch.getContext(), "Es konnte keine Verbindung zu den Servern aufgebaut werden, versuchen Sie es bitte später erneut.", Toast.LENGTH_LONG);
                        downloadSwitch.setChecked(false);
                    });
                }
            }
        }).subscribe(new AutoDownloadHelper().getFirebaseToken(downloadSwitch.getContext()),
                String.valueOf(editionId));
    }


    /**
     * The checked state is set before the listener is attached, so setting the initial value does
     * not call the new listener.
     */
    private void setSwitchEvent(SwitchCompat switcher, boolean checked, CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        switcher.setChecked(checked);
        switcher.setOnCheckedChangeListener(onCheckedChangeListener);
    }


    private void initDownloadCheckBox() {
        cBox.setChecked(false);
        // Each click stores the negation of the new checked state: checking stores false and
        // unchecking stores true. The box always starts unchecked.
        cBox.setOnClickListener(v -> new AutoDownloadHelper().setDialogSufferedByUser(!cBox.isChecked()));
    }

    @Override
    public void labelSubmitButtonWithGoOnText() {
        // intentionally empty: the parent's labelling must not run here
    }

    @Override
    public void labelSubmitButtonWithDownloadText() {
        // intentionally empty: the parent's labelling must not run here
    }
}
