package sk.garrizo.artcodeapps.synclib.model;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import sk.garrizo.artcodeapps.synclib.model.base.IdentityModel;

/**
 * This model represents a karaoke recording. All recordings holds just in the current object
 * state, and doesn't have any ID.
 *
 * @see IdentityModel
 */
public class KaraokeRecording extends IdentityModel {

    /**
     * Karaoke recording optional tag.
     */
    private String tag;

    /**
     * Recording local path.
     */
    private String localPath;

    /**
     * Recording date.
     */
    private Date recordedAt;

    /**
     * Recording duration in seconds.
     */
    private int duration;

    /**
     * Default constructor. Used by client that loads list of recordings.
     */
    public KaraokeRecording() {

    }

    /**
     * Constructor used by service when recording new karaoke.
     *
     * @param localPath  The local path on service.
     * @param recordedAt The date of recording.
     * @param duration   The duration of recording in second.
     */
    public KaraokeRecording(String localPath, Date recordedAt, int duration) {
        // -1 marks a recording made locally before setId assigns an application-specific ID.
        this.id = -1;
        this.localPath = localPath;
        this.recordedAt = recordedAt;
        this.duration = duration;
    }

    /**
     * Checks if this karaoke has local file present.
     *
     * @return True if local file is present.
     */
    public boolean isLocalFilePresent() {
        // A null path counts as absent instead of throwing.
        return localPath != null && new File(localPath).exists();
    }

    /**
     * Deletes local recording (on service or client).
     *
     * @return If recording was deleted.
     */
    public boolean deleteLocalFile() {
        if (localPath != null) {
            File file = new File(localPath);
            // An already missing file counts as deleted; false only when File.delete fails.
            return !file.exists() || file.delete();
        }

        // With no path there is nothing to delete, so this reports success.
        return true;
    }

    /**
     * Gets local recording path (on service or client).
     *
     * @return The recording path.
     */
    public String getLocalPath() {
        return localPath;
    }

    /**
     * The date and time of recording.
     *
     * @return The date and time of recording.
     */
    public Date getRecordedAt() {
        return recordedAt;
    }

    /**
     * Gets recording duration in seconds.
     *
     * @return The recording duration in seconds.
     */
    public int getDuration() {
        return duration;
    }

    /**
     * Sets application specific ID of karaoke recording.
     *
     * @param id Applications specific ID.
     */
    public void setId(int id) {
        // Replaces the -1 set by the recording constructor.
        this.id = id;
    }

    /**
     * Gets optional karaoke recording tag.
     *
     * @return The karaoke recording tag.
     */
    public String getTag() {
        return tag;
    }

    /**
     * Sets optional karaoke recording tag.
     *
     * @param tag The karaoke recording tag.
     */
    public void setTag(String tag) {
        // Free text; null leaves the recording untagged.
        this.tag = tag;
    }

    /**
     * This class is used for JSON serialization of a karaoke recording list.
     *
     * @see KaraokeRecording
     */
    public static class List extends ArrayList<KaraokeRecording> {

    }

}
