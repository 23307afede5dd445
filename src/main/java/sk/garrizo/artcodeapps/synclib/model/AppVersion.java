package sk.garrizo.artcodeapps.synclib.model;

import sk.garrizo.artcodeapps.synclib.model.base.SingletonModel;

/**
 * Model containing version code and update URL
 *
 * @see SingletonModel
 */
public class AppVersion extends SingletonModel {

    private int versionCode;

    private String updateUrl;

    /**
     * Gets version code for current user.
     *
     * @return The version code.
     */
    public int getVersionCode() {
        // Compared with the installed build's version code; when this one is higher, getUpdateUrl
        // is the place to send the user.
        return versionCode;
    }

    /**
     * Gets an update URL. It is suggested to open this URL if current version code is lower than
     * {@link #getVersionCode()}.
     *
     * @return The update URL.
     */
    public String getUpdateUrl() {
        return updateUrl;
    }
}
