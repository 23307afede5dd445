/*
 * Fetches the Advert with GET /advert through the inherited restApiService. The result is wrapped
 * in a DataEvent together with the fresh flag the base class passes in.
 */
package sk.garrizo.artcodeapps.synclib.service.request;

import com.google.gson.JsonParseException;

import java.io.IOException;

import sk.garrizo.artcodeapps.synclib.model.Advert;
import sk.garrizo.artcodeapps.synclib.service.event.AbstractDataEvent;
import sk.garrizo.artcodeapps.synclib.service.request.base.BaseRestApiRequest;
import sk.garrizo.artcodeapps.synclib.util.RestApiException;

public class AdvertRequest extends BaseRestApiRequest<Advert> {

	public AdvertRequest() {
		super(Advert.class, false);
	}

	@Override
	protected Advert sendRestRequest() throws IOException, JsonParseException, RestApiException {
		return restApiService.get("/advert", responseClass);
	}

	@Override
	protected Object prepareDataEvent(Advert advert, boolean fresh) {
		return new DataEvent(advert, fresh);
	}

	@Override
	public String cacheKey() {
		return "";
	}

	/**
	 * Event delivered to subscribers. It holds the advert, and its fresh flag is kept by
	 * AbstractDataEvent.
	 */
	public static class DataEvent extends AbstractDataEvent {

		private final Advert advert;

		public DataEvent(Advert advert, boolean fresh) {
			super(fresh);

			this.advert = advert;
		}

		public Advert getAdvert() {
			return advert;
		}
	}
}
