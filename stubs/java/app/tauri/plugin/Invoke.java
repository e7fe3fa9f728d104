// Stand-in for Tauri's Android plug-in API, which no registry serves: one command call, carrying
// its JSON arguments and recording how the plug-in answered it.
package app.tauri.plugin;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class Invoke {
    private static final ObjectMapper MAPPER = new ObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final String args;
    private final CountDownLatch answered = new CountDownLatch(1);
    private volatile JSObject result;
    private volatile String error;

    public Invoke(String args) {
        this.args = args == null || args.isBlank() ? "{}" : args;
    }

    public <T> T parseArgs(Class<T> type) throws Exception {
        return MAPPER.readValue(args, type);
    }

    /**
     * Records the answer for getResult and await; Tauri's Invoke sends it to the webview instead.
     */
    public void resolve(JSObject data) {
        result = data;
        answered.countDown();
    }

    public void reject(String message) {
        error = message;
        answered.countDown();
    }

    /** Waits for resolve or reject; false when neither came within the timeout. */
    public boolean await(long timeoutMs) throws InterruptedException {
        return answered.await(timeoutMs, TimeUnit.MILLISECONDS);
    }

    public JSObject getResult() {
        return result;
    }

    public String getError() {
        return error;
    }
}
