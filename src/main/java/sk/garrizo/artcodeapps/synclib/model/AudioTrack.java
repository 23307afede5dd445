package sk.garrizo.artcodeapps.synclib.model;

import sk.garrizo.artcodeapps.synclib.model.base.AbstractLocalization;
import sk.garrizo.artcodeapps.synclib.model.base.Localizations;
import sk.garrizo.artcodeapps.synclib.model.base.MediaTrack;
import sk.garrizo.artcodeapps.synclib.model.base.VersionedBasicFile;

/**
 * This model represents a audio.
 *
 * @see MediaTrack
 */
public class AudioTrack extends MediaTrack {

    /**
     * Audio duration in seconds.
     */
    private int duration;

    /**
     * The cover image sits on the track itself and is shared by all localizations, while audio and
     * title vary per localization.
     */
    private VersionedBasicFile coverImage;

    /**
     * Audio localizations.
     *
     * @see Localization
     */
    private Localizations<Localization> localizations;

    /**
     * Gets audio duration in seconds.
     *
     * @return The audio duration in seconds.
     */
    public int getDuration() {
        // Whole seconds; an unset primitive int reads 0.
        return duration;
    }

    public VersionedBasicFile getCoverImage() {
        return coverImage;
    }

    public Localizations<Localization> getLocalizations() {
        return localizations;
    }

    /**
     * Audio localization.
     *
     * @see AbstractLocalization
     */
    public static class Localization extends AbstractLocalization {

        /**
         * Localized audio.
         *
         * @see VersionedBasicFile
         */
        private VersionedBasicFile audio;

        /**
         * Localized audio title.
         */
        private String title;

        /**
         * Gets localized audio title.
         *
         * @return The audio title.
         */
        public String getTitle() {
            return title;
        }

        /**
         * Get localized audio.
         *
         * @return The audio.
         * @see VersionedBasicFile
         */
        public VersionedBasicFile getAudio() {
            // Each localization carries its own audio file, so switching language can mean a
            // different download.
            return audio;
        }

    }

}
