/*
 * Maps version names to files in insertion order and resolves one version. It also has helpers
 * that delete local copies of the stored files.
 */
package sk.garrizo.artcodeapps.synclib.model.base;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

import sk.garrizo.artcodeapps.synclib.model.BasicFile;

public class VersionedBasicFile extends LinkedHashMap<String, BasicFile> {

    public BasicFile get() {
        return get(null);
    }

    public BasicFile get(String version) {
        // A null version means the "default" key; if that key is absent, the first inserted file
        // is returned, or null when the map is empty.
        BasicFile f = super.get(version != null ? version : "default");

        if (f != null) {
            return f;
        }

        // fall back to the first version
        Iterator<BasicFile> it = values().iterator();
        return it.hasNext() ? it.next() : null;
    }

    public Set<String> versions() {
        return keySet();
    }

    public void deleteAllLocalFiles() {
        for (BasicFile bf : values()) {
            bf.deleteLocalFile();
        }
    }

    /**
     * BasicFile.equals decides which file is kept; every other file has its local copy deleted.
     */
    public void deleteLocalFilesExcept(BasicFile except) {
        for (BasicFile bf : values()) {
            if (!bf.equals(except)) {
                bf.deleteLocalFile();
            }
        }
    }

}
