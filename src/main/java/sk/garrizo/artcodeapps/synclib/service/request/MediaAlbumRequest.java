/*
 * Fetches one media album through the unfresh REST base class, optionally limited to one track
 * type. It publishes the album as a DataEvent that carries a freshness flag. The album id and the
 * filter build both the URL and the cache key. A fresh result also queues an inner request that
 * loads Play Store product data for all of the album's tracks.
 */
package sk.garrizo.artcodeapps.synclib.service.request;

import com.google.gson.JsonParseException;

import java.io.IOException;

import sk.garrizo.artcodeapps.synclib.model.MediaAlbum;
import sk.garrizo.artcodeapps.synclib.service.event.AbstractDataEvent;
import sk.garrizo.artcodeapps.synclib.service.request.base.BaseRestApiUnfreshRequest;
import sk.garrizo.artcodeapps.synclib.util.ContentLockerUtils;
import sk.garrizo.artcodeapps.synclib.util.RestApiException;

public class MediaAlbumRequest extends BaseRestApiUnfreshRequest<MediaAlbum> {

    private final int id;
    private final TrackTypeFilter trackTypeFilter;

    public MediaAlbumRequest(int id, TrackTypeFilter trackTypeFilter) {
        super(MediaAlbum.class);
        this.id = id;
        this.trackTypeFilter = trackTypeFilter;
    }

    public MediaAlbumRequest(int id) {
        this(id, TrackTypeFilter.All);
    }

    @Override
    public String cacheKey() {
        // For id 42 with the Audio filter the key is "42/audio_tracks", so each filter of an album
        // gets its own cache entry.
        return Integer.toString(id) + trackTypeFilter.getUrlAddon();
    }

    @Override
    protected MediaAlbum sendRestRequest() throws IOException, JsonParseException, RestApiException {
        // With the same example, the path requested is /media_albums/42/audio_tracks.
        return restApiService.get("/media_albums/" + id + trackTypeFilter.getUrlAddon(), responseClass);
    }

    @Override
    protected Object prepareDataEvent(MediaAlbum data, boolean fresh) {
        // Product data is requested only for fresh data, so a result that is not fresh does not
        // start the lookup again; the product request is wrapped in a SilentErrorRequest.
        if (fresh) {
            addInnerRequest(new SilentErrorRequest(
                    ContentLockerUtils.getPlayStoreProductsRequest(data.getAllTracks(), data)
            ));
        }
        return new DataEvent(data, fresh);
    }

    /**
     * Each constant's addon is appended to both the album path and the cache key to select a track
     * type.
     */
    public static enum TrackTypeFilter {
        All(""), Audio("/audio_tracks"), Video("/video_tracks"), Karaoke("/karaoke_tracks"), Book("/book_tracks"), Image("/image_tracks");

        private final String urlAddon;

        TrackTypeFilter(String urlAddon) {
            this.urlAddon = urlAddon;
        }

        public String getUrlAddon() {
            return urlAddon;
        }
    }

    public static class DataEvent extends AbstractDataEvent {
        private final MediaAlbum mediaAlbum;

        public DataEvent(MediaAlbum mediaAlbum, boolean isFresh) {
            super(isFresh);
            this.mediaAlbum = mediaAlbum;
        }

        public MediaAlbum getMediaAlbum() {
            return mediaAlbum;
        }
    }

}
