/*
 * Polls a data source once a second until it is ready, then runs the subclass's fetch. Subclasses
 * report through deliver and notifyFailure, which forward to the shared callback.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public abstract class RetryFetchTask {
    /**
     * Counts retries, so isReady runs at most 121 times. attempts is never reset, and running out
     * of retries returns without notifyFailure.
     */
    private int maxAttempts = 120; //2 min
    private int attempts = 0;
    protected String[] params;
    protected DataCallback callback;

    public RetryFetchTask(String[] params, DataCallback callback) {
        this.params = params;
        this.callback = callback;
    }

    public void execute2() {
        if (isReady()) {
            fetch();
            return;
        }
        if (attempts < maxAttempts) {
            attempts += 1;
        } else {
            return;
        }
        BackgroundExecutor.postDelayed(new Runnable() {
            @Override
            public void run() {
                execute2();
            }
        }, 1000L);
    }

    protected void deliver(JSONObject jsonObject) {
        if (callback == null || jsonObject == null) {
            return;
        }
        callback.deliver(jsonObject);
    }

    protected abstract boolean isReady();

    protected abstract void fetch();

    protected void notifyFailure() {
        if (callback != null) {
            callback.notifyFailure();
        }
    }
}
