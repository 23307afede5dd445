/*
 * Fetches the list of quiz game stubs filtered by tags and publishes it in a DataEvent.
 * TagsListBuilder joins the tags once, in the constructor. The resulting string serves both as the
 * cache key and as the tag query on the "/quiz_games" URL. For fresh data a Play Store product
 * lookup is queued; stubs trigger no file downloads.
 */
package sk.garrizo.artcodeapps.synclib.service.request;

import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.List;

import sk.garrizo.artcodeapps.synclib.model.QuizGameStub;
import sk.garrizo.artcodeapps.synclib.service.event.AbstractDataEvent;
import sk.garrizo.artcodeapps.synclib.service.request.base.BaseRestApiUnfreshRequest;
import sk.garrizo.artcodeapps.synclib.util.ContentLockerUtils;
import sk.garrizo.artcodeapps.synclib.util.RestApiException;
import sk.garrizo.artcodeapps.synclib.util.TagsListBuilder;

public class QuizGameStubsRequest extends BaseRestApiUnfreshRequest<QuizGameStub.List> {

    private String tags;

    public QuizGameStubsRequest(String... tags) {
        super(QuizGameStub.List.class);
        this.tags = new TagsListBuilder(tags).build();
    }

    @Override
    public String cacheKey() {
        // Requests whose tags build to the same string read and write the same cache entry.
        return tags;
    }

    @Override
    protected QuizGameStub.List sendRestRequest() throws IOException, JsonParseException, RestApiException {
        return restApiService.get(TagsListBuilder.appendTagsToUrl("/quiz_games", tags), responseClass);
    }

    @Override
    protected Object prepareDataEvent(QuizGameStub.List stubList, boolean fresh) {
        if (fresh) {
            // The product lookup runs only for fresh data. SilentErrorRequest swallows
            // its RequestException.
            addInnerRequest(new SilentErrorRequest(ContentLockerUtils.getPlayStoreProductsRequest(stubList)));
        }
        return new DataEvent(stubList, fresh);
    }

    public static class DataEvent extends AbstractDataEvent {

        private final List<QuizGameStub> stubsList;

        /**
         * The QuizGameStub.List from prepareDataEvent is stored as a plain List, not copied.
         */
        public DataEvent(List<QuizGameStub> stubsList, boolean fresh) {
            super(fresh);
            this.stubsList = stubsList;
        }

        public List<QuizGameStub> getStubsList() {
            return stubsList;
        }

    }
}
