/*
 * Fetches the list of pexeso game stubs filtered by tags and publishes it in a DataEvent.
 * TagsListBuilder joins the tag varargs once, in the constructor. That single string is both the
 * cache key and the tag query appended to the "/pexeso_games" URL. For fresh data the only inner
 * request queued is a Play Store product lookup; stubs trigger no file downloads.
 */
package sk.garrizo.artcodeapps.synclib.service.request;

import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.List;

import sk.garrizo.artcodeapps.synclib.model.PexesoGameStub;
import sk.garrizo.artcodeapps.synclib.service.event.AbstractDataEvent;
import sk.garrizo.artcodeapps.synclib.service.request.base.BaseRestApiUnfreshRequest;
import sk.garrizo.artcodeapps.synclib.util.ContentLockerUtils;
import sk.garrizo.artcodeapps.synclib.util.RestApiException;
import sk.garrizo.artcodeapps.synclib.util.TagsListBuilder;

public class PexesoGameStubsRequest extends BaseRestApiUnfreshRequest<PexesoGameStub.List> {

    private String tags;

    public PexesoGameStubsRequest(String... tags) {
        super(PexesoGameStub.List.class);
        this.tags = new TagsListBuilder(tags).build();
    }

    @Override
    public String cacheKey() {
        // Two requests whose tags build to the same string share one cache entry and one URL.
        return tags;
    }

    @Override
    protected PexesoGameStub.List sendRestRequest() throws IOException, JsonParseException, RestApiException {
        return restApiService.get(TagsListBuilder.appendTagsToUrl("/pexeso_games", tags), responseClass);
    }

    @Override
    protected Object prepareDataEvent(PexesoGameStub.List stubList, boolean fresh) {
        if (fresh) {
            // The product lookup runs only for fresh data. Its errors are swallowed by
            // SilentErrorRequest.
            addInnerRequest(new SilentErrorRequest(ContentLockerUtils.getPlayStoreProductsRequest(stubList)));
        }
        return new DataEvent(stubList, fresh);
    }

    public static class DataEvent extends AbstractDataEvent {

        private final List<PexesoGameStub> stubsList;

        /**
         * The stub list is taken as a plain List, so the PexesoGameStub.List handed over by
         * prepareDataEvent is stored as it is.
         */
        public DataEvent(List<PexesoGameStub> stubsList, boolean fresh) {
            super(fresh);
            this.stubsList = stubsList;
        }

        public List<PexesoGameStub> getStubsList() {
            return stubsList;
        }

    }

}
