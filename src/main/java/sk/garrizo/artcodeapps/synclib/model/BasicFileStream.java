package sk.garrizo.artcodeapps.synclib.model;

import sk.garrizo.artcodeapps.synclib.model.base.IdentityModel;

/**
 * This model represents a basic file stream.
 *
 * @see IdentityModel
 */
public class BasicFileStream extends IdentityModel {

    /**
     * Remote stream URL.
     */
    private String url;

    /**
     * Gets remote stream URL.
     *
     * @return The remote URL.
     */
    public String getUrl() {
        // Only a remote URL is kept; unlike BasicFile, no local copy or hash is tracked.
        return url;
    }

}
