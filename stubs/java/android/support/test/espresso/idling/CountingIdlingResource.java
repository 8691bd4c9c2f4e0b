/*
 * Stand-in for android.support.test.espresso.idling.CountingIdlingResource (espresso-idling-resource),
 * which is not served from Maven Central. Only the members the app calls: a named counter of work in flight.
 */
package android.support.test.espresso.idling;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Unlike Espresso's class, this one is not an IdlingResource.
 */
public final class CountingIdlingResource {
    private final String resourceName;
    private final AtomicInteger counter = new AtomicInteger(0);

    public CountingIdlingResource(String resourceName) {
        if (resourceName == null || resourceName.isEmpty()) {
            throw new IllegalArgumentException("resourceName cannot be empty or null!");
        }
        this.resourceName = resourceName;
    }

    /** One more piece of work has started. */
    public void increment() {
        counter.getAndIncrement();
    }

    /** One piece of work has ended; more ends than starts is a caller error. */
    public void decrement() {
        int counterVal = counter.decrementAndGet();
        if (counterVal < 0) {
            throw new IllegalStateException("Counter has been corrupted! (" + resourceName + ")");
        }
    }
}
