package sk.garrizo.artcodeapps.synclib.model;

import java.util.ArrayList;

import sk.garrizo.artcodeapps.synclib.model.base.MediaTrack;

/**
 * This model represents a media album.
 *
 * @see MediaAlbumStub
 * @see AudioTrack
 * @see VideoTrack
 * @see KaraokeTrack
 * @see BookTrack
 * @see ImageTrack
 */
public class MediaAlbum extends MediaAlbumStub {

    /**
     * Audio contents.
     *
     * @see AudioTrack
     */
    private java.util.List<AudioTrack> audioTracks;

    /**
     * Video contents.
     *
     * @see VideoTrack
     */
    private java.util.List<VideoTrack> videoTracks;

    /**
     * Karaoke contents.
     *
     * @see KaraokeTrack
     */
    private java.util.List<KaraokeTrack> karaokeTracks;

    /**
     * Book contents.
     *
     * @see BookTrack
     */
    private java.util.List<BookTrack> bookTracks;

    /**
     * Image contents.
     *
     * @see ImageTrack
     */
    private java.util.List<ImageTrack> imageTracks;

    /**
     * Gets all tracks from this album. This includes {@link #videoTracks},
     * {@link #audioTracks}, {@link #karaokeTracks}, {@link #bookTracks} and {@link #imageTracks}.
     *
     * @return All tracks from this album.
     */
    public java.util.List<MediaTrack> getAllTracks() {
        // A new list is built on every call, so callers may modify it without touching the album.
        java.util.List<MediaTrack> tracks = new ArrayList<>();

        // Order is fixed: video, audio, karaoke, book, then image. Null groups are skipped, so an
        // album with no tracks yields an empty list, never null.
        if (videoTracks != null) {
            tracks.addAll(videoTracks);
        }

        if (audioTracks != null) {
            tracks.addAll(audioTracks);
        }

        if (karaokeTracks != null) {
            tracks.addAll(karaokeTracks);
        }

        if (bookTracks != null) {
            tracks.addAll(bookTracks);
        }

        if (imageTracks != null) {
            tracks.addAll(imageTracks);
        }

        return tracks;
    }

    /**
     * Gets audio contents.
     *
     * @return The audio contents.
     * @see AudioTrack
     */
    public java.util.List<AudioTrack> getAudioTracks() {
        // Can be null, which getAllTracks guards against; the same holds for the other track
        // getters.
        return audioTracks;
    }

    /**
     * Gets video contents.
     *
     * @return The video contents.
     * @see VideoTrack
     */
    public java.util.List<VideoTrack> getVideoTracks() {
        return videoTracks;
    }

    /**
     * Gets karaoke contents.
     *
     * @return The karaoke contents.
     * @see KaraokeTrack
     */
    public java.util.List<KaraokeTrack> getKaraokeTracks() {
        return karaokeTracks;
    }

    /**
     * Gets book contents.
     *
     * @return The book contents.
     * @see BookTrack
     */
    public java.util.List<BookTrack> getBookTracks() {
        return bookTracks;
    }

    /**
     * Gets image contents.
     *
     * @return The image contents.
     * @see ImageTrack
     */
    public java.util.List<ImageTrack> getImageTracks() {
        return imageTracks;
    }
}
