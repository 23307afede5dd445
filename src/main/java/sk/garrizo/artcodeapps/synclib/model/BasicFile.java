package sk.garrizo.artcodeapps.synclib.model;

import java.io.File;

import sk.garrizo.artcodeapps.synclib.model.base.IdentityModel;

/**
 * This model represents a basic file.
 *
 * @see IdentityModel
 */
public class BasicFile extends IdentityModel {

    /**
     * Keys for locally kept state; url, hash, extension and tag are remote fields and are never
     * written by this class.
     */
    private static final String LOCAL_HASH_KEY = "LocalHash";
    private static final String LOCAL_PATH_KEY = "LocalPath";

    /**
     * Remote file URL.
     */
    private String url;

    /**
     * Remote file hash. The changed file is detected by the change of this hash.
     */
    private String hash;

    /**
     * The extension, which should be used to store this file.
     */
    private String extension;

    /**
     * Optional tag name. This is used for creating specific groups of files from the
     * album. It is a regular string in any format.
     */
    private String tag;

    @Override
    public void onDestroy() {
        // deletes local copy
        deleteLocalFile();

        // The local copy is deleted before the base teardown runs; a missing file or a failed
        // delete is ignored.
        super.onDestroy();
    }

    /**
     * Checks if local file exists.
     *
     * @return True if local file exists.
     */
    public boolean isLocalFilePresent() {
        // getLocalPath falls back to a non-null default, so this never passes null to File.
        return new File(getLocalPath()).exists();
    }

    /**
     * Checks if local file is up to date. It checks if file exists and local hash is equal to
     * remote hash.
     *
     * @return If local file is up to date.
     * @see #hash
     */
    public boolean isLocalFileUpToDate() {
        // Hashes are compared first, so the file system is checked only when they match; a new
        // remote hash makes this false even if the old file is still on disk.
        return getLocalHash().equals(hash) && isLocalFilePresent();
    }

    /**
     * Deletes local file.
     */
    public void deleteLocalFile() {
        // The result of File.delete is not returned; use isLocalFilePresent afterwards to check.
        new File(getLocalPath()).delete();
    }

    /**
     * Gets local file path.
     *
     * @return The local file path.
     */
    public String getLocalPath() {
        return getData(LOCAL_PATH_KEY, String.class, "");
    }

    /**
     * Sets this file local path. This is stored just here and does't modify any file.
     *
     * @param path
     */
    public void setLocalPath(String path) {
        putData(LOCAL_PATH_KEY, path);
    }

    /**
     * Gets this file local hash. This should be updated after successfully downloading file.
     *
     * @return The local hash.
     * @see #hash
     */
    public String getLocalHash() {
        return getData(LOCAL_HASH_KEY, String.class, "");
    }

    /**
     * Sets local hash to this file. This is stored just here and does't modify any file.
     *
     * @param localHash
     */
    public void setLocalHash(String localHash) {
        putData(LOCAL_HASH_KEY, localHash);
    }

    /**
     * Checks if this file has given tag.
     *
     * @param tagName
     * @return True if this file has given tag.
     */
    public boolean hasTag(String tagName) {
        // A null tagName matches only untagged files, and a non-null name never matches an
        // untagged file.
        if (tagName == null) {
            return tag == null;
        } else {
            return tagName.equals(tag);
        }
    }

    /**
     * Gets remote file URL.
     *
     * @return The remote URL.
     */
    public String getUrl() {
        return url;
    }

    /**
     * Gets remote file hash.
     *
     * @return The remote hash.
     */
    public String getHash() {
        return hash;
    }

    /**
     * Gets remote file extension. This extension should be used for creating local file.
     *
     * @return The file extension.
     */
    public String getExtension() {
        return extension;
    }

}
