/*
 * Fetches the list of media album stubs for a set of tags and publishes it as a DataEvent with its
 * freshness flag. TagsListBuilder builds the tags into one string in the constructor. That one
 * string is both the cache key and the tag part appended to /media_albums, so the URL and the
 * cache key always come from the same value.
 */
package sk.garrizo.artcodeapps.synclib.service.request;

import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.List;

import sk.garrizo.artcodeapps.synclib.model.MediaAlbumStub;
import sk.garrizo.artcodeapps.synclib.service.event.AbstractDataEvent;
import sk.garrizo.artcodeapps.synclib.service.request.base.BaseRestApiUnfreshRequest;
import sk.garrizo.artcodeapps.synclib.util.ContentLockerUtils;
import sk.garrizo.artcodeapps.synclib.util.RestApiException;
import sk.garrizo.artcodeapps.synclib.util.TagsListBuilder;

public class MediaAlbumStubsRequest extends BaseRestApiUnfreshRequest<MediaAlbumStub.List> {

    private String tags;

    public MediaAlbumStubsRequest(String... tags) {
        super(MediaAlbumStub.List.class);
        // The built string is kept instead of the varargs array, so cacheKey and sendRestRequest
        // read the same value.
        this.tags = new TagsListBuilder(tags).build();
    }

    @Override
    public String cacheKey() {
        return tags;
    }

    @Override
    protected MediaAlbumStub.List sendRestRequest() throws IOException, JsonParseException, RestApiException {
        return restApiService.get(TagsListBuilder.appendTagsToUrl("/media_albums", tags), responseClass);
    }

    @Override
    protected Object prepareDataEvent(MediaAlbumStub.List data, boolean fresh) {
        // As in MediaAlbumRequest, only a fresh list queues the Play Store products request, here
        // built from the stubs themselves.
        if (fresh) {
            addInnerRequest(new SilentErrorRequest(
                    ContentLockerUtils.getPlayStoreProductsRequest(data)
            ));
        }
        return new DataEvent(data, fresh);
    }

    public static class DataEvent extends AbstractDataEvent {
        private final List<MediaAlbumStub> stubsList;

        public DataEvent(List<MediaAlbumStub> stubsList, boolean isFresh) {
            super(isFresh);
            this.stubsList = stubsList;
        }

        public List<MediaAlbumStub> getStubsList() {
            return stubsList;
        }
    }

}
