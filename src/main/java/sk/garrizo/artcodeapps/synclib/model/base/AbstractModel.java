/*
 * Root of the models: each instance gets a DataStoreService injected on construction and again
 * after deserialization. It uses that service to keep tagged data per model. Equality and hashing
 * depend only on the concrete class and getId().
 */
package sk.garrizo.artcodeapps.synclib.model.base;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import javax.inject.Inject;

import sk.garrizo.artcodeapps.synclib.SynclibInjector;
import sk.garrizo.artcodeapps.synclib.service.DataStoreService;

public abstract class AbstractModel implements Serializable {

    @Inject
    protected transient DataStoreService dataStoreService;


    public AbstractModel() {
        SynclibInjector.inject(this);
    }


    public abstract int getId();

    public <T> T getData(String tag, Class<T> type) {
        return dataStoreService.getModelData(this, tag, type);
    }

    /**
     * A null from the store becomes defaultValue, e.g. a missing tag with defaultValue 0 yields 0.
     */
    public <T> T getData(String tag, Class<T> type, T defaultValue) {
        T data = getData(tag, type);
        return data != null ? data : defaultValue;
    }

    public void putData(String tag, Object data) {
        dataStoreService.putModelData(this, tag, data);
    }

    public void onDestroy() {
        dataStoreService.destroyAllModelData(this);
    }


    @Override
    public int hashCode() {
        return getId();
    }

    @Override
    public boolean equals(Object o) {
        // Same class and same id are required; a subclass instance with id 5 never equals a
        // parent-class instance with id 5.
        return o != null && o.getClass() == this.getClass() && ((AbstractModel) o).getId() == getId();
    }


    /**
     * The injected service is transient, so it is null after deserialization until it is injected
     * again here.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        SynclibInjector.inject(this);
    }

}
