/*
 * Registers itself for the application's activity lifecycle callbacks as soon as it is built and
 * forwards each callback to one replaceable delegate. Callbacks that arrive while no delegate is
 * set are dropped, and passing null to setDelegate turns forwarding off again.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class LifecycleCallbackRelay implements Application.ActivityLifecycleCallbacks {
    private Application.ActivityLifecycleCallbacks delegate;

    /**
     * Registration happens in the constructor, so creating a second relay on the same application
     * makes every event forward twice.
     */
    public LifecycleCallbackRelay(Application application) {
        application.registerActivityLifecycleCallbacks(this);
    }

    public void setDelegate(Application.ActivityLifecycleCallbacks activityLifecycleCallbacks) {
        this.delegate = activityLifecycleCallbacks;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        if (this.delegate != null) {
            this.delegate.onActivityCreated(activity, bundle);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (this.delegate != null) {
            this.delegate.onActivityDestroyed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (this.delegate != null) {
            this.delegate.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (this.delegate != null) {
            this.delegate.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        if (this.delegate != null) {
            this.delegate.onActivitySaveInstanceState(activity, bundle);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (this.delegate != null) {
            this.delegate.onActivityStarted(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (this.delegate != null) {
            this.delegate.onActivityStopped(activity);
        }
    }
}
