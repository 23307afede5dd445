/*
 * Keeps the user's credentials and app user info in memory, loading each lazily from the data
 * store on the first read and writing through to the store on every set. All four methods are
 * synchronized on the instance, so the cached fields and the stored copies change together across
 * threads. Setting null clears both the cache and the stored record.
 */
package sk.garrizo.artcodeapps.synclib.service.impl;

import javax.inject.Inject;

import sk.garrizo.artcodeapps.synclib.model.AppUserInfo;
import sk.garrizo.artcodeapps.synclib.model.Credentials;
import sk.garrizo.artcodeapps.synclib.service.AppUserService;
import sk.garrizo.artcodeapps.synclib.service.DataStoreService;
import sk.garrizo.artcodeapps.synclib.util.StoreKey;

public class AppUserServiceImpl implements AppUserService {

    private final DataStoreService dataStoreService;

    private AppUserInfo appUserInfo;

    private Credentials credentials;

    @Inject
    public AppUserServiceImpl(DataStoreService dataStoreService) {
        this.dataStoreService = dataStoreService;
    }

    /**
     * Fixed keys: every read and write of each type goes to the same single store entry.
     */
    private static final StoreKey CREDENTIALS_STORE_KEY = StoreKey.build(Credentials.class, 0);
    private static final StoreKey APP_USER_INFO_STORE_KEY = StoreKey.build(AppUserInfo.class, 0);

    @Override
    public synchronized Credentials getCredentials() {
        // A null cache triggers a store read; if the store has nothing, null is returned and the
        // next call reads the store again.
        if (credentials == null) {
            credentials = dataStoreService.getData(CREDENTIALS_STORE_KEY, Credentials.class);
        }

        return credentials;
    }

    @Override
    public synchronized void setCredentials(Credentials credentials) {
        this.credentials = credentials;

        // Null removes the stored record as well, so a later getCredentials also finds nothing.
        if (credentials != null) {
            dataStoreService.putData(CREDENTIALS_STORE_KEY, credentials);
        } else {
            dataStoreService.destroyData(CREDENTIALS_STORE_KEY);
        }
    }

    @Override
    public synchronized AppUserInfo getAppUserInfo() {
        if (appUserInfo == null) {
            appUserInfo = dataStoreService.getData(APP_USER_INFO_STORE_KEY, AppUserInfo.class);
            // Unlike credentials, a missing record yields a new empty AppUserInfo, so this getter
            // never returns null; that object is cached but not stored until setAppUserInfo is
            // called.
            if (appUserInfo == null) {
                appUserInfo = new AppUserInfo();
            }
        }

        return appUserInfo;
    }

    @Override
    public synchronized void setAppUserInfo(AppUserInfo appUserInfo) {
        this.appUserInfo = appUserInfo;

        // After a null, the next getAppUserInfo builds a fresh empty object.
        if (appUserInfo != null) {
            dataStoreService.putData(APP_USER_INFO_STORE_KEY, appUserInfo);
        } else {
            dataStoreService.destroyData(APP_USER_INFO_STORE_KEY);
        }
    }

}
