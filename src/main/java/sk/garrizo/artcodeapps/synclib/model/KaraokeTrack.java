package sk.garrizo.artcodeapps.synclib.model;

import java.util.ArrayList;
import java.util.List;

import sk.garrizo.artcodeapps.synclib.model.base.AbstractLocalization;
import sk.garrizo.artcodeapps.synclib.model.base.Localizations;
import sk.garrizo.artcodeapps.synclib.model.base.MediaTrack;
import sk.garrizo.artcodeapps.synclib.model.base.VersionedBasicFile;

/**
 * This model represents a karaoke.
 *
 * @see MediaTrack
 */
public class KaraokeTrack extends MediaTrack {

    /**
     * List of karaoke audio files. This list can contain multiple karaoke "tracks."
     *
     * @see VersionedBasicFile
     */
    private List<VersionedBasicFile> audio;

    /**
     * Karaoke duration in seconds.
     */
    private int duration;

    /**
     * Optional karaoke background video.
     *
     * @see VersionedBasicFile
     */
    private VersionedBasicFile video;

    /**
     * Optional karaoke subtitles.
     *
     * @see BasicFile
     */
    private BasicFile subtitles;

    /**
     * Cover image shared by all localizations; only the title is localized in this model.
     */
    private VersionedBasicFile coverImage;

    /**
     * Karaoke localizations.
     *
     * @see Localization
     */
    private Localizations<Localization> localizations;

    /**
     * Gets karaoke localizations.
     *
     * @return The karaoke localizations.
     * @see Localization
     */
    public Localizations<Localization> getLocalizations() {
        return localizations;
    }

    /**
     * Gets karaoke duration in seconds.
     *
     * @return Return the karaoke duration in seconds.
     */
    public int getDuration() {
        // Whole seconds.
        return duration;
    }

    /**
     * Gets optional karaoke subtitles.
     *
     * @return The optional karaoke subtitles.
     * @see BasicFile
     */
    public BasicFile getSubtitles() {
        // Subtitles are a plain BasicFile, unlike the versioned audio and video.
        return subtitles;
    }

    /**
     * Gets optional karaoke background video.
     *
     * @return The optional karaoke background video.
     * @see VersionedBasicFile
     */
    public VersionedBasicFile getVideo() {
        return video;
    }

    public VersionedBasicFile getCoverImage() {
        return coverImage;
    }

    /**
     * Gets one (current) user localized karaoke file.
     *
     * @return The karaoke audio.
     * {@link BasicFile}
     */
    public List<BasicFile> getAudio() {
        // Same as getAudio(null); what a null version selects is up to VersionedBasicFile.get.
        return getAudio(null);
    }

    /**
     * Gets one (current) user localized karaoke file.
     *
     * @return The karaoke audio.
     * {@link BasicFile}
     */
    public List<BasicFile> getAudio(String version) {
        // Always returns a new list, empty when no audio was set, so editing it never changes this
        // track.
        List<BasicFile> result = new ArrayList<>();
        if (audio != null) {
            for (VersionedBasicFile file : audio) {
                // One entry per karaoke track in list order, each resolved for the given version.
                result.add(file.get(version));
            }
        }
        return result;
    }

    // models

    /**
     * Karaoke localization.
     *
     * @see AbstractLocalization
     */
    public static class Localization extends AbstractLocalization {

        /**
         * Localized karaoke title.
         */
        private String title;

        /**
         * Gets localized karaoke title.
         *
         * @return The karaoke title.
         */
        public String getTitle() {
            return title;
        }

    }

}
