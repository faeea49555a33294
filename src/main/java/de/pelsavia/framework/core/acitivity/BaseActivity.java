package de.pelsavia.framework.core.acitivity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import butterknife.ButterKnife;

import de.pelsavia.framework.core.analytics.Logger;
import de.pelsavia.framework.core.app.ApplicationWrapper;
import de.pelsavia.framework.module.billing.InAppCallbackData;
import de.pelsavia.framework.module.session.LoginLayerHandler;
import de.pelsavia.framework.utility.ICallback;
import de.pelsavia.framework.utility.ResultCode;
import de.pelsavia.framework.utility.SystemInterface;
import de.pelsavia.framework.utility.ui.UiHelperClass;
import de.pelsavia.webapp.mdv.aaz.R;

import java.util.Map;

/**
 * Basis der Screens: bindet die Views der Unterklasse (ButterKnife) nach deren setContentView,
 * hält Application, Login-Layer und Kaufdaten und bietet die gemeinsamen Helfer.
 */
public abstract class BaseActivity extends AppCompatActivity implements ICallback {

    /* true, sobald der letzte Screen der App beendet wird. */
    private static volatile boolean finished = false;

    protected ApplicationWrapper application;
    protected LoginLayerHandler loginLayerHandler;
    protected InAppCallbackData inAppCallbackData;
    private final ProgressDialogHolder progressDialog = new ProgressDialogHolder(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finished = false;
        // Die Unterklassen setzen ihr Layout vor super.onCreate.
        ButterKnife.bind(this);
        application = (ApplicationWrapper) getApplication();
        loginLayerHandler = new LoginLayerHandler(this, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        finished = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isFinishing() && isTaskRoot()) {
            finished = true;
        }
    }

    @Override
    protected void onDestroy() {
        hideProgressDialog();
        super.onDestroy();
    }

    public static boolean isFinished() {
        return finished;
    }

    /* Die Kaufdaten der Seite, die den Kauf startet (für das Ergebnis in onActivityResult). */
    public void setInAppCallbackData(InAppCallbackData inAppCallbackData) {
        this.inAppCallbackData = inAppCallbackData;
    }

    /**
     * Öffnet den Screen zum Code targetCode; die Extras werden zu String-Extras. Aus einer Activity
     * mit callerCode als Request-Code, sonst in einem neuen Task.
     */
    public static void startActivity(Context context, int callerCode, int targetCode, Map<String, String> extras) {
        String screen = ResultCode.getInstance().getScreen(targetCode);
        if (context == null || screen == null) {
            Logger.getLogger(BaseActivity.class).panic("Kein Screen zum Code " + targetCode + ", context -> " + context);
            return;
        }
        Intent intent = new Intent().setClassName(context, screen);
        if (extras != null) {
            for (Map.Entry<String, String> extra : extras.entrySet()) {
                intent.putExtra(extra.getKey(), extra.getValue());
            }
        }
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, callerCode);
        } else {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    public static boolean isPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Zeigt erst die Begründung (deren Button doPermissionRequest aufruft), wenn Android eine
     * verlangt, sonst wird direkt angefragt.
     */
    public static void requestPermission(Activity activity, String permission, Dialog rationale, int requestCode) {
        if (rationale != null && ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            rationale.show();
        } else {
            doPermissionRequest(activity, new String[]{permission}, requestCode);
        }
    }

    public static void doPermissionRequest(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * Zum Home-Screen von Android; die App bleibt im Hintergrund.
     */
    public static void startHomeScreenActivity(Activity activity) {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(home);
    }

    public static boolean loadUrlInExternalBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Logger.getLogger(BaseActivity.class).error("Kein Browser für " + url + ": " + e);
            SystemInterface.showToast(context, "Es ist kein Browser installiert.", Toast.LENGTH_LONG);
            return false;
        }
    }

    /**
     * Zurück: schließt den Screen, wenn die Unterklasse nichts anderes vorhat.
     */
    public void goBack() {
        finish();
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            goBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Setzt die Toolbar des Layouts (R.id.toolbar) als ActionBar mit Zurück-Pfeil.
     */
    protected void initToolbar() {
        View view = findViewById(R.id.toolbar);
        if (view instanceof Toolbar) {
            setSupportActionBar((Toolbar) view);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /** Aus jedem Thread. */
    public void showProgressDialog() {
        progressDialog.show();
    }

    /** Aus jedem Thread. */
    public void hideProgressDialog() {
        progressDialog.hide();
    }

    public void doOnUiThread(Runnable runnable) {
        runOnUiThread(runnable);
    }

    /**
     * Rückmeldungen (z. B. des Login-Layers); ohne Bedeutung, bis eine Unterklasse sie auswertet.
     */
    @Override
    public void notify(Object... data) {
        getLogger().debug("notify ohne Empfänger");
    }

    protected Logger getLogger() {
        return Logger.getLogger(this);
    }

    public UiHelperClass getUiHelper() {
        return new UiHelperClass();
    }
}
