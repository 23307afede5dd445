/*
 * Fetches one Calendar with GET /calendars/{id}. The decimal id doubles as the cache key, so id 42
 * uses key "42" and path "/calendars/42". The result is delivered in a DataEvent with the fresh
 * flag.
 */
package sk.garrizo.artcodeapps.synclib.service.request;

import com.google.gson.JsonParseException;

import java.io.IOException;

import sk.garrizo.artcodeapps.synclib.model.Calendar;
import sk.garrizo.artcodeapps.synclib.service.event.AbstractDataEvent;
import sk.garrizo.artcodeapps.synclib.service.request.base.BaseRestApiUnfreshRequest;
import sk.garrizo.artcodeapps.synclib.util.RestApiException;

/**
 * Fetches the {@link Calendar} with the given id.
 */
public class CalendarRequest extends BaseRestApiUnfreshRequest<Calendar> {

	/**
	 * Drives both the cache key and the URL path.
	 */
	private final int id;

	public CalendarRequest(int id) {
		super(Calendar.class);

		this.id = id;
	}

	@Override
	public String cacheKey() {
		return Integer.toString(id);
	}

	@Override
	protected Calendar sendRestRequest() throws IOException, JsonParseException, RestApiException {
		return restApiService.get("/calendars/" + id, responseClass);
	}

	@Override
	protected Object prepareDataEvent(Calendar calendar, boolean fresh) {
		return new DataEvent(calendar, fresh);
	}

	/**
	 * Event carrying the calendar and the fresh flag.
	 */
	public static class DataEvent extends AbstractDataEvent {

		private final Calendar calendar;

		public DataEvent(Calendar calendar, boolean fresh) {
			super(fresh);

			this.calendar = calendar;
		}

		public Calendar getCalendar() {
			return calendar;
		}
	}
}
