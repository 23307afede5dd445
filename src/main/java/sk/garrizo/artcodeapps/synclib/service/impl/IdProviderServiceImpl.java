/*
 * Hands out sequential integer ids per key, keeping one counter object per key in the data store
 * so numbering continues across restarts. Each call loads the counter, increments it, saves it,
 * and then returns the new value, so the first id for a key is 1.
 */
package sk.garrizo.artcodeapps.synclib.service.impl;

import javax.inject.Inject;

import sk.garrizo.artcodeapps.synclib.model.base.AbstractModel;
import sk.garrizo.artcodeapps.synclib.service.DataStoreService;
import sk.garrizo.artcodeapps.synclib.service.IdProviderService;
import sk.garrizo.artcodeapps.synclib.util.StoreKey;

public class IdProviderServiceImpl implements IdProviderService {

    private final DataStoreService dataStoreService;

    @Inject
    public IdProviderServiceImpl(DataStoreService dataStoreService) {
        this.dataStoreService = dataStoreService;
    }

    @Override
    public synchronized int getUniqueId(String key) {
        IdObject idObject = dataStoreService.getData(getStoreKey(key), IdObject.class);
        if (idObject == null) {
            idObject = new IdObject();
        }

        idObject.inc();
        dataStoreService.putData(getStoreKey(key), idObject);

        return idObject.getId();
    }

    @Override
    public <T extends AbstractModel> int getUniqueId(Class<T> clazz) {
        // Uses the simple name as the key, so classes with the same simple name share one counter.
        return getUniqueId(clazz.getSimpleName());
    }

    private StoreKey getStoreKey(String key) {
        // Store keys combine this class with the given key.
        return StoreKey.build(getClass(), key);
    }

    /**
     * Mutable counter saved per key; a new one starts at 0, and incrementing past
     * Integer.MAX_VALUE wraps to a negative value.
     */
    public static class IdObject {

        private int id;

        public IdObject() {
            id = 0;
        }

        public int getId() {
            return id;
        }

        public void inc() {
            id++;
        }

    }

}
