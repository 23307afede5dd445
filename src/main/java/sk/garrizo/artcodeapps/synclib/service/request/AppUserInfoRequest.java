/*
 * Loads AppUserInfo with GET /app_user_info and uses AppUserService as its cache. Reading, writing
 * and clearing the cache map onto getAppUserInfo and setAppUserInfo, and clearing stores null. The
 * result is delivered in a DataEvent with the fresh flag.
 */
package sk.garrizo.artcodeapps.synclib.service.request;

import com.google.gson.JsonParseException;

import java.io.IOException;

import javax.inject.Inject;

import sk.garrizo.artcodeapps.synclib.model.AppUserInfo;
import sk.garrizo.artcodeapps.synclib.service.AppUserService;
import sk.garrizo.artcodeapps.synclib.service.event.AbstractDataEvent;
import sk.garrizo.artcodeapps.synclib.service.request.base.BaseRestApiRequest;
import sk.garrizo.artcodeapps.synclib.util.RestApiException;

public class AppUserInfoRequest extends BaseRestApiRequest<AppUserInfo> {

	/**
	 * Supplied by injection rather than the constructor. Being transient, it is left out of the
	 * request's serialized form.
	 */
	@Inject
	private transient AppUserService appUserService;

	public AppUserInfoRequest() {
		super(AppUserInfo.class, true);
	}

	@Override
	protected AppUserInfo sendRestRequest() throws IOException, JsonParseException, RestApiException {
		return restApiService.get("/app_user_info", responseClass);
	}

	@Override
	protected Object prepareDataEvent(AppUserInfo info, boolean fresh) {
		return new DataEvent(info, fresh);
	}

	@Override
	protected AppUserInfo readCache() {
		return appUserService.getAppUserInfo();
	}

	@Override
	protected void writeCache(AppUserInfo info) {
		appUserService.setAppUserInfo(info);
	}

	@Override
	protected void clearCache() {
		// Clearing reuses the setter with null, so a later readCache returns whatever the service
		// yields for null.
		appUserService.setAppUserInfo(null);
	}

	@Override
	public String cacheKey() {
		return "";
	}

	/**
	 * Event carrying the user info and the fresh flag.
	 */
	public static class DataEvent extends AbstractDataEvent {

		private final AppUserInfo appUserInfo;

		public DataEvent(AppUserInfo appUserInfo, boolean fresh) {
			super(fresh);

			this.appUserInfo = appUserInfo;
		}

		public AppUserInfo getAppUserInfo() {
			return appUserInfo;
		}
	}
}
