package sk.garrizo.artcodeapps.synclib.model;

import sk.garrizo.artcodeapps.synclib.model.base.AbstractLocalization;
import sk.garrizo.artcodeapps.synclib.model.base.Localizations;
import sk.garrizo.artcodeapps.synclib.model.base.MediaTrack;
import sk.garrizo.artcodeapps.synclib.model.base.VersionedBasicFile;

/**
 * This model represents a image.
 *
 * @see MediaTrack
 */
public class ImageTrack extends MediaTrack {

    /**
     * Localized image.
     *
     * @see VersionedBasicFile
     */
    private VersionedBasicFile image;

    /**
     * Image localizations.
     *
     * @see Localization
     */
    private Localizations<Localization> localizations;

    /**
     * Gets image localizations.
     *
     * @return The image localizations.
     * @see Localization
     */
    public Localizations<Localization> getLocalizations() {
        // Localizations hold only texts here: title, description and info.
        return localizations;
    }

    /**
     * Gets localized image.
     *
     * @return The localized image.
     * @see VersionedBasicFile
     */
    public VersionedBasicFile getImage() {
        // Unlike AudioTrack, the image file is held on the track rather than in each localization.
        return image;
    }

    /**
     * Image track localization.
     *
     * @see AbstractLocalization
     */
    public static class Localization extends AbstractLocalization {

        /**
         * Localized image title.
         */
        private String title;

        /**
         * Localized image description.
         */
        private String description;

        /**
         * Localized image info.
         */
        private String info;

        /**
         * Gets localized image title.
         *
         * @return The image title.
         */
        public String getTitle() {
            return title;
        }

        /**
         * Gets localized image description.
         *
         * @return The image description.
         */
        public String getDescription() {
            return description;
        }

        /**
         * Gets localized image info.
         *
         * @return The image info.
         */
        public String getInfo() {
            return info;
        }

    }

}
