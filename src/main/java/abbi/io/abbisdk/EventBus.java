/*
 * Builds a small publish/subscribe layer on top of LocalBroadcastManager. register creates one
 * Subscription and one BroadcastReceiver per call, registers that receiver for each event name,
 * and records it twice: under the subscriber's toString key in listeners, and against each event
 * name in keyToEventNames. send broadcasts an Intent whose action is the event name, but only when
 * some key is mapped to that event. A receiver passes the event to the first live weakly held
 * listener under its key and prunes dead ones.
 */
package abbi.io.abbisdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventBus
{
    private static final EventBus INSTANCE = new EventBus();

    private EventBus()
    {
    }

    public static EventBus getInstance()
    {
        return INSTANCE;
    }

    /**
     * Maps a subscriber key to its subscriptions. The key is toString(), so two objects with equal
     * toString results share one entry.
     */
    private final Map<String, List<Subscription>> listeners = new HashMap<>();
    /**
     * Maps an event name to subscriber keys; send checks only this map before broadcasting.
     */
    private final Map<String, List<String>> keyToEventNames = new HashMap<>();

    /**
     * The receiver looks its listener up by key when an event arrives instead of holding it
     * directly, so the weak reference is the only link to the listener.
     */
    private BroadcastReceiver createReceiver(final String subscriberClassKey)
    {
        return new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                try{
                    final String event = intent.getAction();

                    List<Subscription> subscriptions = listeners.get(subscriberClassKey);
                    if (subscriptions != null && !subscriptions.isEmpty())
                    {
                        // Stops after the first subscription whose listener is still alive.
                        // Entries met before it whose references were cleared are removed from
                        // both maps.
                        for (int i = 0; i < subscriptions.size(); i++)
                        {
                            Subscription subscription = subscriptions.get(i);
                            WeakReference<BroadcastListener> subscriberRef = subscription.listenerRef;
                            if (subscriberRef.get() != null)
                            {
                                // found valid reference, send the event and return
                                subscriberRef.get().onEvent(event, intent.getExtras());
                                break;
                            }

                            Logger.info("onReceive() weak refrence %s was removed.", subscriberClassKey);
                            // the weak reference was cleared, so drop the stale subscription and its event mapping
                            List<Subscription> listenersToClean = listeners.get(subscriberClassKey);
                            if (listenersToClean != null)
                            {
                                listenersToClean.remove(i);
                            }

                            List<String> dependantKey = keyToEventNames.get(event);
                            if (dependantKey != null)
                            {
                                dependantKey.remove(subscriberClassKey);
                            }
                        }
                    }
                }catch(Exception ex){
                    // Any failure while delivering is logged and swallowed, so one bad listener
                    // does not crash the broadcast dispatch.
                    Logger.error("Failed to handle with onReceive " +ex.getMessage());
                }

            }
        };
    }

    private LocalBroadcastManager getLocalBroadcastManager()
    {
        // Depends on the application resolved by AbbiSdkManager, so the bus only works once that
        // application is available.
        return LocalBroadcastManager.getInstance(AbbiSdkManager.resolveApplication());
    }

    /**
     * Unregister from receiving notifications from the bus.
     */
    public void unregister(BroadcastListener subscriber)
    {
        // Removes every subscription under the subscriber's key, unregisters each receiver, and
        // removes the key from each event's list. Event lists left empty stay in the map; send
        // treats an empty list as having no subscribers.
        try{
            final String subscriberClassKey = subscriber.toString();
            List<Subscription> subscriptions = listeners.get(subscriberClassKey);

            if (subscriptions == null || subscriptions.isEmpty())
            {
                return;
            }

            listeners.remove(subscriberClassKey);

            for (Subscription subscription: subscriptions)
            {
                getLocalBroadcastManager().unregisterReceiver(subscription.receiver);

                // also clean the events to remove the subscription
                for (String event: subscription.eventNames)
                {
                    List<String> keysAtEvent = keyToEventNames.get(event);
                    if (keysAtEvent != null)
                    {
                        keysAtEvent.remove(subscriberClassKey);
                    }
                }

            }
        }catch(Exception e){
            Logger.error("failed to unregister " + e.getMessage());
        }


    }

    /**
     * Register to receive event notifications from the bus.
     */
    public void register(BroadcastListener subscriber, String... eventNames)
    {
        // Each call adds a new Subscription and receiver, even for a listener that is already
        // registered. After two calls for the same event, two receivers fire, and each delivers to
        // the first live listener under the key, so that listener is called twice.
        final String subscriberClassKey = subscriber.toString();

        // add the subscriber to the map: subscriber key => subscriptions.
        List<Subscription> subscriptions = listeners.get(subscriberClassKey);
        if (subscriptions == null) {
            subscriptions = new ArrayList<>();
            listeners.put(subscriberClassKey, subscriptions);
        }

        // store a BroadcastReceiver for the listener (and events it is registered to)
        Subscription subscription = new Subscription(eventNames, subscriber, createReceiver(subscriberClassKey));
        subscriptions.add(subscription);

        // add the mapping between event name => subscribing class' key.
        for (String eventName: eventNames)
        {
            List<String> subscribers = keyToEventNames.get(eventName);
            if (subscribers == null) {
                subscribers = new ArrayList<>();
                keyToEventNames.put(eventName, subscribers);
            }
            // Keeps each subscriber key at most once per event, however many times it registers.
            if (!subscribers.contains(subscriberClassKey))
            {
                subscribers.add(subscriberClassKey);
            }

            IntentFilter intentFilter = new IntentFilter(eventName);
            // One receiver is registered once for each event name in this call.
            getLocalBroadcastManager().registerReceiver(subscription.receiver, intentFilter);
        }
    }

    public void send(String key, Bundle value)
    {
        List<String> subscribersKeys = keyToEventNames.get(key);
        if (subscribersKeys != null && !subscribersKeys.isEmpty()) {
            Intent intent = new Intent(key);
            if (value != null) {
                intent.putExtras(value);
            }

            // LocalBroadcastManager returns false when no receiver matched the Intent, for example
            // after every receiver was unregistered.
            if (!getLocalBroadcastManager().sendBroadcast(intent)) {
                String msg = value == null ? "null" : value.toString();
                Logger.error("sending broadcast failed! key: %s. value: %s", key, msg);
            }
        }
    }

    /**
     * Holds the listener weakly so the bus does not keep it alive. The receiver and event names
     * are kept so unregister can undo the registration.
     */
    static class Subscription
    {
        Subscription(String[] eventNames, BroadcastListener subscriber, BroadcastReceiver receiver)
        {
            this.eventNames = eventNames;
            this.listenerRef = new WeakReference<>(subscriber);
            this.receiver = receiver;
        }

        final private String[] eventNames;
        final private WeakReference<BroadcastListener> listenerRef;
        final private BroadcastReceiver receiver;
    }

    public interface BroadcastListener
    {
        /**
         * Receives the event name and the Intent extras, which are null when send was given no
         * Bundle.
         */
        void onEvent(String key, Bundle value);
    }
}
