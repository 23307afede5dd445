/*
 * Read-only advert record built on the singleton model base: a title, an Android link and a
 * versioned image, none of which this class assigns itself.
 */
package sk.garrizo.artcodeapps.synclib.model;

import sk.garrizo.artcodeapps.synclib.model.base.SingletonModel;
import sk.garrizo.artcodeapps.synclib.model.base.VersionedBasicFile;

public class Advert extends SingletonModel {

    private String androidLink;
    private VersionedBasicFile image;
    private String title;

    public String getTitle() {
        return title;
    }

    public String getAndroidLink() {
        return androidLink;
    }

    public VersionedBasicFile getImage() {
        return image;
    }

}
