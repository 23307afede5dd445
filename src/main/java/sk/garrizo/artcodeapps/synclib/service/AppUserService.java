/*
 * Holds the app user's credentials and user info through paired setters and getters; storage is
 * left to implementations.
 */
package sk.garrizo.artcodeapps.synclib.service;

import sk.garrizo.artcodeapps.synclib.model.AppUserInfo;
import sk.garrizo.artcodeapps.synclib.model.Credentials;

public interface AppUserService {

    void setCredentials(Credentials credentials);
    Credentials getCredentials();
    void setAppUserInfo(AppUserInfo appUserInfo);
    AppUserInfo getAppUserInfo();

}
