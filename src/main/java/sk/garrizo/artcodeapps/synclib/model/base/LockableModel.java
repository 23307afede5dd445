/*
 * Adds an optional content locker to models that have an id.
 */
package sk.garrizo.artcodeapps.synclib.model.base;

import sk.garrizo.artcodeapps.synclib.model.ContentLocker;

public abstract class LockableModel extends IdentityModel {

    private ContentLocker contentLocker;

    /**
     * Free only when there is no locker at all; a model with an unlocked locker is neither free
     * nor locked.
     */
    public boolean isFree() {
        return contentLocker == null && !isLocked();
    }

    public boolean isLocked() {
        return contentLocker != null && contentLocker.isLocked();
    }

    public ContentLocker getContentLocker() {
        return contentLocker;
    }

}
