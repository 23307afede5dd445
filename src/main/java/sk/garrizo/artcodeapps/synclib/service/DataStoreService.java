/*
 * Key-value store contract: plain entries use a StoreKey, while model entries are scoped by a
 * model plus a string key. One call drops all of a model's data, which AbstractModel.onDestroy
 * uses.
 */
package sk.garrizo.artcodeapps.synclib.service;

import sk.garrizo.artcodeapps.synclib.model.base.AbstractModel;
import sk.garrizo.artcodeapps.synclib.util.StoreKey;

public interface DataStoreService {

    <T> T getData(StoreKey key, Class<T> valueType);

    void putData(StoreKey key, Object data);

    void destroyData(StoreKey key);

    <T> T getModelData(AbstractModel model, String key, Class<T> valueType);

    void putModelData(AbstractModel model, String key, Object data);

    void destroyModelData(AbstractModel model, String key);

    void destroyAllModelData(AbstractModel model);

}
