/*
 * Keeps service objects in a map keyed by string, with every access synchronized on this instance.
 */
package sk.garrizo.artcodeapps.synclib.service.impl;

import java.util.HashMap;
import java.util.Map;

import sk.garrizo.artcodeapps.synclib.service.ServiceStoreService;

public class MemoryServiceStoreService implements ServiceStoreService{

    private final Map<String, Object> services = new HashMap<>();

    @Override
    public synchronized <T> T getService(String key, Class<T> type) {
        // A missing key gives null. A value of another type makes Class.cast throw
        // ClassCastException.
        return type.cast(services.get(key));
    }

    @Override
    public synchronized void putService(String key, Object service) {
        services.put(key, service);
    }

    @Override
    public synchronized void removeService(String key) {
        services.remove(key);
    }
}
