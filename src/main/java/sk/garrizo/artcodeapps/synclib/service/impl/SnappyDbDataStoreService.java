/*
 * Stores objects in SnappyDB under keys built by StoreKey. Plain data gets a "data" prefix, and
 * data attached to a model gets a "model_data" prefix, so one model's entries can be found
 * together. Every database access synchronizes on the db instance, and SnappyDB errors are
 * swallowed.
 */
package sk.garrizo.artcodeapps.synclib.service.impl;

import com.snappydb.DB;
import com.snappydb.SnappydbException;

import javax.inject.Inject;

import sk.garrizo.artcodeapps.synclib.model.base.AbstractModel;
import sk.garrizo.artcodeapps.synclib.service.DataStoreService;
import sk.garrizo.artcodeapps.synclib.util.StoreKey;

public class SnappyDbDataStoreService implements DataStoreService {

	private final DB db;

	@Inject
	public SnappyDbDataStoreService(DB db) {
		this.db = db;
	}

	@Override
	public <T> T getData(StoreKey key, Class<T> type) {
		return get(dataKey(key), type);
	}

	@Override
	public void putData(StoreKey key, Object value) {
		put(dataKey(key), value);
	}

	@Override
	public void destroyData(StoreKey key) {
		destroy(dataKey(key));
	}

	@Override
	public <T> T getModelData(AbstractModel model, String key, Class<T> type) {
		return get(modelDataKey(model, key), type);
	}

	@Override
	public void putModelData(AbstractModel model, String key, Object value) {
		// The same lock as the private helpers, so every access to this db through the service is
		// serialized.
		synchronized (db) {
			try {
				db.put(modelDataKey(model, key), value);
			} catch (SnappydbException e) {
			}
		}
	}

	@Override
	public void destroyModelData(AbstractModel model, String key) {
		synchronized (db) {
			try {
				db.del(modelDataKey(model, key));
			} catch (SnappydbException e) {
			}
		}
	}

	@Override
	public void destroyAllModelData(AbstractModel model) {
		synchronized (db) {
			try {
				// Finds each key that shares the model's prefix and deletes them one by one. An
				// error part way through leaves the remaining keys in place.
				for (String key : db.findKeys(modelDataKeyPrefix(model))) {
					db.del(key);
				}
			} catch (SnappydbException e) {
			}
		}
	}

	private <T> T get(String key, Class<T> type) {
		synchronized (db) {
			try {
				return db.getObject(key, type);
			} catch (SnappydbException e) {
				return null;
			}
		}
	}

	private void put(String key, Object value) {
		synchronized (db) {
			try {
				db.put(key, value);
			} catch (SnappydbException e) {
			}
		}
	}

	private void destroy(String key) {
		synchronized (db) {
			try {
				db.del(key);
			} catch (SnappydbException e) {
			}
		}
	}

	private String dataKey(StoreKey key) {
		return key.prepend("data").compile();
	}

	private String modelDataKeyPrefix(AbstractModel model) {
		return StoreKey.build(model).prepend("model_data").compileAsPrefix();
	}

	private String modelDataKey(AbstractModel model, String key) {
		return StoreKey.build(model, key).prepend("model_data").compile();
	}
}
