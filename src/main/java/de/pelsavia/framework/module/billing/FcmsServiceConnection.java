package de.pelsavia.framework.module.billing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import de.pelsavia.framework.utility.BasicClass;

import java.util.List;

/**
 * Diese Klasse stellt Methoden bereit, mit deren Hilfe der Service hochgefahren und verwendet werden kann
 * Jedoch wird die Funktionlatität nicht hier beschrieben.
 * 
 *
 */
public class FcmsServiceConnection extends BasicClass implements ServiceConnection{
    
    private Context context;
    
    /**
     * Wurde die Methode bind() aufgerufen, so wird der Service gebunden und diese Instanz verbunden.
     * @var Boolean
     */
    private boolean isBound = false;
    
    /**
     * @var ServiceListener
     */
    private ServiceListener listener;
    
    /**
     * Singleton-Instanz
     * @var ServiceConnection
     */
    private static FcmsServiceConnection instance = null;
    
    /**
     * Konstruktur
     * @var Context context
     * @var ServiceListener listener
     */
    private FcmsServiceConnection(Context context, ServiceListener listener){
        // The listener is called once per binding, from onServiceConnected.
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        getLogger().error("Service " + name.toString() + " wurde unerwartet beendet");
        isBound = false;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        getLogger().debug("Beginne Verbindung mit " + name.toString() + " aufzubauen");
        IInAppBillingService mService = IInAppBillingService.Stub.asInterface(service);
        
        try {
            //check if in-app-billing version3 is supported
            int response = mService.isBillingSupported(3,
                             context.getPackageName(),
                             "inapp");
            // A non-zero code means billing v3 for "inapp" is not available for this package. The
            // listener then gets onConnectionError instead of onConnected.
            if(response != 0){
                getLogger().error("In-App-Billing Version 3 für In-App-Käufe wird nicht unterstützt (Response: "
                                  + response + ")");
                listener.onConnectionError(response, context);
                unbind();
                return;
            }
            getLogger().debug("In-App-Billing Version 3 für In-App-Käufe wird unterstützt");
            
            //call the service method with this instance of IInAppBillingService
            listener.onConnected(mService, context);
        } catch (RemoteException e) {
            getLogger().error(e);
        }
        // The binding is released after every callback, whether onConnected ran or threw, so each
        // runListener call leads to a fresh bind.
        unbind();
    }
    
    /**
     * Bindet den IInAppBillingService (dem Service in der Google Play App). Ob der Service
     * tatsächlich gefunden wurde entscheidet sich dann im onServiceConnected(ComponentName name, IBinder service).
     */
    private void bind(){
        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Pinning the intent to the Play Store package makes sure only that app's billing service
        // can answer it.
        serviceIntent.setPackage("com.android.vending");
        if(context == null || context.getPackageManager() == null){
            getLogger().error("Konnte Service nicht binden, da context -> " + context);
            return;
        }
        List<ResolveInfo> intentServices = context.getPackageManager()
                                          .queryIntentServices(serviceIntent, 0);
        // bindService runs only when some service resolves the intent. Otherwise isBound stays
        // false and the listener is not called.
        if (intentServices != null && !intentServices.isEmpty()) {
            // service available to handle that Intent
            isBound = context.bindService(
                    serviceIntent, this, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Führt einen unbind() durch und setzt die FcmsServiceConnection-Instanz wieder auf null.
     */
    public void unbind(){
        getLogger().debug("Service unbind()");
        // unbindService is skipped when not bound. An IllegalArgumentException from a binding that
        // was already released is only logged.
        if(isBound){
            try {
                context.unbindService(this);
            } catch ( IllegalArgumentException iae ) {
                getLogger().info(iae);
            }
            isBound = false;
            getLogger().debug("Service unbind(): Service war gebunden");
        }
        // Clearing the singleton lets the next getInstance(context, listener) create and bind a
        // new connection.
        reset();
    }
    
    /**
     * Setzt die Instanz-Variable dieser Klasse auf null.
     */
    private static void reset(){
        instance = null;
    }

    /**
     * Erzeugt die Service-Instanz und bindet den Service; der Listener wird
     * nach dem Verbindungsaufbau mit dem Context ausgeführt.
     *
     * @param context
     * @param listener
     */
    public static void runListener(Context context, ServiceListener listener) {
        getInstance(context, listener);
    }
    
    /**
     * Service Instanz
     * @var
     */
    public static synchronized FcmsServiceConnection getInstance(Context context, ServiceListener listener) {
        // While an instance exists, later calls return it with its first context and listener. New
        // arguments are ignored until unbind resets the instance.
        if(instance == null){
            instance = new FcmsServiceConnection(context, listener);
            instance.bind();
        }
        return instance;
    }
    
    /**
     * Wirft eine Exception wenn NICHT die instance-Variable dieser Klasse gesetzt wurde
     * @return            FcmsServiceConnection
     */
    public static FcmsServiceConnection getInstance() throws UnsupportedOperationException{
        // This overload never creates an instance. It only works between getInstance(context,
        // listener) and unbind.
        if(null == instance){
            throw new UnsupportedOperationException(
                "ServiceConnection wurde nicht instanziiert");
        }
        return instance;
    }
}
