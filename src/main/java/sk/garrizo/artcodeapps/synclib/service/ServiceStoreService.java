/*
 * Registry of service objects by string tag, fetched back as a requested class.
 */
package sk.garrizo.artcodeapps.synclib.service;

public interface ServiceStoreService {

    <T> T getService(String tag, Class<T> serviceClass);
    void putService(String tag, Object service);
    void removeService(String tag);

}
