/*
 * Read-only holder for a single token string that nothing here assigns.
 */
package sk.garrizo.artcodeapps.synclib.model;

import sk.garrizo.artcodeapps.synclib.model.base.SingletonModel;

public class Credentials extends SingletonModel {

    private String token;

    public String getToken() {
        return token;
    }
}
