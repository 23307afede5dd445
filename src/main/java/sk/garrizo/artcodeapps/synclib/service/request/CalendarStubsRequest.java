/*
 * Fetches calendar stubs filtered by tags. The constructor joins the tags into one string with
 * TagsListBuilder. That string serves as the cache key and is also appended to /calendars by
 * TagsListBuilder.appendTagsToUrl. Requests whose tags build the same string therefore share a
 * cache entry. The fetched list is delivered in a DataEvent with the fresh flag.
 */
package sk.garrizo.artcodeapps.synclib.service.request;

import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.List;

import sk.garrizo.artcodeapps.synclib.model.CalendarStub;
import sk.garrizo.artcodeapps.synclib.service.event.AbstractDataEvent;
import sk.garrizo.artcodeapps.synclib.service.request.base.BaseRestApiUnfreshRequest;
import sk.garrizo.artcodeapps.synclib.util.RestApiException;
import sk.garrizo.artcodeapps.synclib.util.TagsListBuilder;

/**
 * Request Calendar instances (stubs) that were tagged with specified
 * list of tags.
 */
public class CalendarStubsRequest extends BaseRestApiUnfreshRequest<CalendarStub.List> {

	/**
	 * Computed once in the constructor, so the key and the URL always agree.
	 */
	private String tags;

	public CalendarStubsRequest(String... tags) {
		super(CalendarStub.List.class);

		this.tags = new TagsListBuilder(tags).build();
	}

	@Override
	public String cacheKey() {
		return tags;
	}

	@Override
	protected CalendarStub.List sendRestRequest() throws IOException, JsonParseException, RestApiException {
		return restApiService.get(TagsListBuilder.appendTagsToUrl("/calendars", tags), responseClass);
	}

	@Override
	protected Object prepareDataEvent(CalendarStub.List stubList, boolean fresh) {
		return new DataEvent(stubList, fresh);
	}

	/**
	 * The constructor takes a List<CalendarStub>, and prepareDataEvent passes it the
	 * CalendarStub.List as is.
	 */
	public static class DataEvent extends AbstractDataEvent {

		private final List<CalendarStub> stubsList;

		public DataEvent(List<CalendarStub> stubsList, boolean fresh) {
			super(fresh);

			this.stubsList = stubsList;
		}

		public List<CalendarStub> getStubsList() {
			return stubsList;
		}
	}
}
