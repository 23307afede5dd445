package sk.garrizo.artcodeapps.synclib.model;

import java.util.ArrayList;

import sk.garrizo.artcodeapps.synclib.model.base.AbstractLocalization;
import sk.garrizo.artcodeapps.synclib.model.base.Localizations;
import sk.garrizo.artcodeapps.synclib.model.base.TaggableLockableModel;
import sk.garrizo.artcodeapps.synclib.model.base.VersionedBasicFile;

/**
 * This model represents a media album stub.
 *
 * @see TaggableLockableModel
 */
public class MediaAlbumStub extends TaggableLockableModel {

    /**
     * Album cover image.
     *
     * @see VersionedBasicFile
     */
    private VersionedBasicFile coverImage;

    /**
     * Album localizations.
     *
     * @see Localization
     */
    private Localizations<Localization> localizations;

    /**
     * Video contents count.
     *
     * @see VideoTrack
     */
    private int videoTracksCount;

    /**
     * Audio contents count.
     *
     * @see AudioTrack
     */
    private int audioTracksCount;

    /**
     * Karaoke contents count.
     *
     * @see KaraokeTrack
     */
    private int karaokeTracksCount;

    /**
     * Book contents count.
     *
     * @see BookTrack
     */
    private int bookTracksCount;

    /**
     * Image contents count.
     *
     * @see ImageTrack
     */
    private int imageTracksCount;

    /**
     * Gets album localizations.
     *
     * @return The album localizations.
     * @see Localization
     */
    public Localizations<Localization> getLocalizations() {
        // Per-language title and description; the track lists themselves are only in MediaAlbum.
        return localizations;
    }

    /**
     * Gets album cover image.
     *
     * @return The album cover image.
     * @see VersionedBasicFile
     */
    public VersionedBasicFile getCoverImage() {
        // One cover for the album in every language.
        return coverImage;
    }

    /**
     * Gets video contents count.
     *
     * @return The video contents count.
     * @see VideoTrack
     */
    public int getVideoTracksCount() {
        // Each count is its own stored field, not computed from a track list, so a stub reports
        // counts without holding tracks. Nothing here checks them against MediaAlbum's lists, and
        // an unset count reads 0.
        return videoTracksCount;
    }

    /**
     * Gets audio contents count.
     *
     * @return The audio contents count.
     * @see AudioTrack
     */
    public int getAudioTracksCount() {
        return audioTracksCount;
    }

    /**
     * Gets karaoke contents count.
     *
     * @return The karaoke contents count.
     * @see KaraokeTrack
     */
    public int getKaraokeTracksCount() {
        return karaokeTracksCount;
    }

    /**
     * Gets book contents count.
     *
     * @return The book contents count.
     * @see BookTrack
     */
    public int getBookTracksCount() {
        return bookTracksCount;
    }

    /**
     * Gets image contents count.
     *
     * @return The image contents count.
     * @see ImageTrack
     */
    public int getImageTracksCount() {
        return imageTracksCount;
    }

    // models

    /**
     * This class is used for JSON serialization of a media album stub list.
     *
     * @see MediaAlbumStub
     */
    public static class List extends ArrayList<MediaAlbumStub> {

    }

    /**
     * Media album localization.
     *
     * @see AbstractLocalization
     */
    public static class Localization extends AbstractLocalization {

        /**
         * Localized album title.
         */
        private String title;

        /**
         * Localized album description.
         */
        private String description;

        /**
         * Gets localized album title.
         *
         * @return The album title.
         */
        public String getTitle() {
            return title;
        }

        /**
         * Gets localized album description.
         *
         * @return The album description.
         */
        public String getDescription() {
            return description;
        }

    }

}
