/*
 * Lockable model with an optional set of string tags; hasTag treats a missing set as having no
 * tags.
 */
package sk.garrizo.artcodeapps.synclib.model.base;

import java.util.Set;

public abstract class TaggableLockableModel extends LockableModel {

    private Set<String> tags;

    public boolean hasTag(String tag) {
        return tags != null && tags.contains(tag);
    }

    public Set<String> getTags() {
        return tags;
    }

}
