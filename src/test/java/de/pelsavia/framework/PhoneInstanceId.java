package de.pelsavia.framework;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.IOException;
import java.lang.reflect.Field;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone's Firebase instance-ID service (part of Play services): it hands the app its FCM token.
 */
@Implements(FirebaseInstanceId.class)
public class PhoneInstanceId {

    /** The token FCM gives this phone. */
    public static final String TOKEN = "phone-fcm-token";

    /** While set, the service is out of reach and hands out no token. */
    public static volatile boolean unavailable;

    /** The service's handle, without the Firebase set-up behind it (the shadow answers for it). */
    @Implementation
    protected static FirebaseInstanceId getInstance() throws Exception {
        Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        Object allocator = unsafe.get(null);
        FirebaseInstanceId handle = (FirebaseInstanceId) allocator.getClass().getMethod("allocateInstance", Class.class)
                .invoke(allocator, FirebaseInstanceId.class);
        ReflectionHelpers.setField(handle, "__robo_data__", new PhoneInstanceId());
        return handle;
    }

    @Implementation
    protected Task<InstanceIdResult> getInstanceId() {
        if (unavailable) {
            return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
        }
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return "phone";
            }

            @Override
            public String getToken() {
                return TOKEN;
            }
        });
    }
}
