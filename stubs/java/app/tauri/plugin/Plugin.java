// Stand-in for Tauri's Android plug-in API, which no registry serves: the base class of a plug-in,
// created with the app's Activity.
package app.tauri.plugin;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import app.tauri.annotation.ActivityCallback;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class Plugin {
    private record PendingCall(Invoke invoke, String callbackName) {
    }

    private final Activity hostActivity;
    private final Map<Integer, PendingCall> pendingCalls = new HashMap<>();
    private int lastRequestCode;

    public Plugin(Activity activity) {
        this.hostActivity = activity;
    }

    /** Launches the intent; its result goes to the @ActivityCallback method callbackName. */
    public void startActivityForResult(Invoke invoke, Intent intent, String callbackName) {
        int requestCode = ++lastRequestCode;
        pendingCalls.put(requestCode, new PendingCall(invoke, callbackName));
        hostActivity.startActivityForResult(intent, requestCode);
    }

    /** The host hands back the result of an activity started by startActivityForResult. */
    public void onActivityResult(int requestCode, int resultCode) throws Exception {
        PendingCall call = pendingCalls.remove(requestCode);
        if (call == null) {
            throw new IllegalStateException("No activity was started for request " + requestCode);
        }
        Method callback = getClass().getMethod(call.callbackName(), Invoke.class, ActivityResult.class);
        if (!callback.isAnnotationPresent(ActivityCallback.class)) {
            throw new IllegalStateException(call.callbackName() + " is not an @ActivityCallback");
        }
        // Only the result code reaches the callback; Tauri also passes the returned Intent in the
        // ActivityResult.
        callback.invoke(this, call.invoke(), new ActivityResult(resultCode));
    }
}
