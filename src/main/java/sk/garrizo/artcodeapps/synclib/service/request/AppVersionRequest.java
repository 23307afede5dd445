/*
 * Fetches AppVersion with GET /app_version. When building the event, it looks up the installed
 * package through the injected Context and compares version codes. The result is delivered as a
 * DataEvent with an appVersionNewer flag.
 */
package sk.garrizo.artcodeapps.synclib.service.request;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.gson.JsonParseException;

import java.io.IOException;

import javax.inject.Inject;

import sk.garrizo.artcodeapps.synclib.model.AppVersion;
import sk.garrizo.artcodeapps.synclib.service.event.AbstractDataEvent;
import sk.garrizo.artcodeapps.synclib.service.request.base.BaseRestApiRequest;
import sk.garrizo.artcodeapps.synclib.util.RestApiException;

/**
 * Fetches app version information from the /app_version method and checks whether
 * it is newer than the installed version.
 */
public class AppVersionRequest extends BaseRestApiRequest<AppVersion> {

	/**
	 * Used only to look up this app's own PackageInfo.
	 */
	@Inject
	private transient Context context;

	public AppVersionRequest() {
		super(AppVersion.class, false);
	}

	@Override
	protected AppVersion sendRestRequest() throws IOException, JsonParseException, RestApiException {
		return restApiService.get("/app_version", responseClass);
	}

	@Override
	protected Object prepareDataEvent(AppVersion appVersion, boolean fresh) {
		// Stays false when the package lookup fails or returns null, so subscribers then see no
		// update.
		boolean appVersionNewer = false;
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

			if (packageInfo != null) {
				// Strict integer comparison. A server code of 12 against an installed 11 gives
				// true, while equal codes give false.
				if (appVersion.getVersionCode() > packageInfo.versionCode) {
					appVersionNewer = true;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			// Ignore if could not find the package
		}

		return new DataEvent(appVersion, appVersionNewer, fresh);
	}

	@Override
	public String cacheKey() {
		return "";
	}


	/**
	 * Carries the fetched version, whether it is newer than the installed one, and the fresh flag.
	 */
	public static class DataEvent extends AbstractDataEvent {

		private final AppVersion appVersion;
		private final boolean appVersionNewer;

		public DataEvent(AppVersion appVersion, boolean appVersionNewer, boolean fresh) {
			super(fresh);

			this.appVersion = appVersion;
			this.appVersionNewer = appVersionNewer;
		}

		public AppVersion getAppVersion() {
			return appVersion;
		}

		public boolean isAppVersionNewer() {
			return appVersionNewer;
		}
	}
}
