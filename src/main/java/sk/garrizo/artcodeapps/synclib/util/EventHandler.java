package sk.garrizo.artcodeapps.synclib.util;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class that handles event bus subscribing/unsubscribing for all defined event buses
 */
public class EventHandler {

    /**
     * Copies of the caller's buses, so later changes to the passed list do not affect which buses
     * are used.
     */
    private final List<EventBus> eventBuses;
    /**
     * One subscriber per (bus, id) pair; registering again under the same id replaces the earlier
     * subscriber.
     */
    private final Map<SubscriberInfo, Object> subscribers;

    public EventHandler(List<EventBus> eventBuses) {
        this.eventBuses = new ArrayList<>();
        this.subscribers = new HashMap<>();

        this.eventBuses.addAll(eventBuses);
    }

    public EventHandler(EventBus... eventBuses) {
        this.eventBuses = new ArrayList<>();
        this.subscribers = new HashMap<>();

        this.eventBuses.addAll(Arrays.asList(eventBuses));
    }

    /**
     * The id must not be null, because SubscriberInfo.hashCode calls tag.hashCode. The previous
     * subscriber for this id is unregistered before the new one is registered, so only one is live
     * per bus.
     */
    public void register(Object subscriber, String id) {
        for (EventBus eventBus : eventBuses) {
            SubscriberInfo info = new SubscriberInfo(eventBus, id);
            Object prevSubscriber = this.subscribers.get(info);

            if (prevSubscriber != null) {
                info.eventBus.unregister(prevSubscriber);
            }

            eventBus.register(subscriber);
            this.subscribers.put(info, subscriber);
        }
    }

    /**
     * Clearing happens after the loop because removing entries while iterating the entry set would
     * throw ConcurrentModificationException.
     */
    public void unregister() {
        for (Map.Entry<SubscriberInfo, Object> entry : subscribers.entrySet()) {
            entry.getKey().eventBus.unregister(entry.getValue());
        }
        subscribers.clear();
    }

    /**
     * Buses with no subscriber under this id are left untouched.
     */
    public void unregister(String id) {
        for (EventBus eventBus : eventBuses) {
            SubscriberInfo info = new SubscriberInfo(eventBus, id);
            Object subscriber = this.subscribers.get(info);

            if (subscriber != null) {
                info.eventBus.unregister(subscriber);
                this.subscribers.remove(info);
            }
        }
    }

    /**
     * Map key: the bus is compared by identity, the tag by equals.
     */
    private static class SubscriberInfo {

        private final EventBus eventBus;
        private final String tag;

        public SubscriberInfo(EventBus eventBus, String tag) {
            this.eventBus = eventBus;
            this.tag = tag;
        }

        @Override
        public int hashCode() {
            return eventBus.hashCode() + tag.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof SubscriberInfo))
                return false;

            SubscriberInfo other = (SubscriberInfo) o;
            return other.eventBus == eventBus && other.tag.equals(tag);
        }
    }
}
