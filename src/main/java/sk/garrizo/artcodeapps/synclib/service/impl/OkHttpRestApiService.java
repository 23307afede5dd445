/*
 * Sends JSON requests over HTTP with OkHttp and maps each response either to a Gson-parsed object
 * or to a raw byte stream. Every request method follows the same sequence: build the request with
 * the Accept and optional Api-Token headers, check connectivity, record the call in currentCall,
 * execute it, then reject non-successful status codes. Because the in-flight call is kept in that
 * shared reference, cancel() can be called from another thread to abort it. The request method
 * then turns the resulting IOException into RestApiCanceledException.
 */
package sk.garrizo.artcodeapps.synclib.service.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.squareup.okhttp.CacheControl;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

import sk.garrizo.artcodeapps.synclib.model.Credentials;
import sk.garrizo.artcodeapps.synclib.service.AppUserService;
import sk.garrizo.artcodeapps.synclib.service.RestApiService;
import sk.garrizo.artcodeapps.synclib.util.RestApiCanceledException;
import sk.garrizo.artcodeapps.synclib.util.RestApiException;
import sk.garrizo.artcodeapps.synclib.util.RestApiNoInternetException;
import sk.garrizo.artcodeapps.synclib.util.RestApiStatusException;

public class OkHttpRestApiService implements RestApiService {

	private static final String TAG = "OkHttpRestApiService";

	private final AppUserService appUserService;

	private final String baseUrl;

	private final Context context;

	private final Gson gson;

	private final OkHttpClient httpClient;

	/**
	 * Holds the call that is executing now, or null, so that cancel() can reach it from another
	 * thread.
	 */
	private final AtomicReference<Call> currentCall = new AtomicReference<>();

	@Inject
	public OkHttpRestApiService(
			String baseUrl, Context context, Gson gson, OkHttpClient httpClient, AppUserService appUserService) {
		this.gson = gson;
		this.baseUrl = baseUrl;
		this.context = context;
		this.httpClient = httpClient;
		this.appUserService = appUserService;
	}

	/**
	 * Unlike get and post, the argument is passed to OkHttp as a complete URL and is not joined to
	 * baseUrl.
	 */
	@Override
	public StreamData getStream(String path) throws IOException, RestApiException {
		Call call = null;
		try {
			// FORCE_NETWORK makes OkHttp fetch from the network rather than answer from its cache.
			Request request = createRequestBuilder(path).cacheControl(CacheControl.FORCE_NETWORK).build();
			checkOnline();
			call = httpClient.newCall(request);
			currentCall.set(call);
			Response response = call.execute();
			checkResponseCode(response);
			// The body is left open here, so the caller owns the returned stream and must close
			// it. The length may be -1 when the server sends none.
			return new StreamData(response.body().byteStream(), response.body().contentLength());
		} catch (IOException e) {
			// An IOException from a call that cancel() aborted is reported as a cancellation. Any
			// other IOException is rethrown unchanged.
			if (call != null && call.isCanceled()) {
				throw new RestApiCanceledException("Request canceled");
			}
			throw e;
		} finally {
			// The slot is cleared only if it still holds this call, so a newer call stored by
			// another thread is not wiped.
			if (currentCall.get() == call) {
				currentCall.set(null);
			}
		}
	}

	@Override
	public <T> T get(String path, Class<T> resultType) throws IOException, RestApiException, JsonParseException {
		Call call = null;
		try {
			Request request = createRequestBuilderFromPath(path).build();
			checkOnline();
			call = httpClient.newCall(request);
			currentCall.set(call);
			Response response = call.execute();
			checkResponseCode(response);
			try {
				return gson.fromJson(response.body().charStream(), resultType);
			} finally {
				response.body().close();
			}
		} catch (IOException e) {
			if (call != null && call.isCanceled()) {
				throw new RestApiCanceledException("Request canceled");
			}
			throw e;
		} finally {
			if (currentCall.get() == call) {
				currentCall.set(null);
			}
		}
	}

	@Override
	public <T> T post(String path, Object data, Class<T> resultType)
			throws IOException, RestApiException, JsonParseException {
		Call call = null;
		try {
			String body = gson.toJson(data);
			Request request = createRequestBuilderFromPath(path)
					.post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body))
					.build();
			checkOnline();
			call = httpClient.newCall(request);
			currentCall.set(call);
			Response response = call.execute();
			checkResponseCode(response);
			try {
				// Passing Void.class skips parsing and returns null. The finally block still
				// closes the body.
				if (resultType == Void.class) {
					return null;
				}
				return gson.fromJson(response.body().charStream(), resultType);
			} finally {
				response.body().close();
			}
		} catch (IOException e) {
			if (call != null && call.isCanceled()) {
				throw new RestApiCanceledException("Request canceled");
			}
			throw e;
		} finally {
			if (currentCall.get() == call) {
				currentCall.set(null);
			}
		}
	}

	@Override
	public void cancel() {
		Call call = currentCall.get();
		if (call != null) {
			call.cancel();
		}
	}

	/**
	 * Removes one trailing slash from the base and appends the path as given, so the path should
	 * begin with a slash. For example, a base ending in "api/" plus "/items" gives "api/items".
	 */
	private String buildUrl(String path) {
		String url = baseUrl;

		if (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}

		return url + path;
	}

	private boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
	}

	private void checkOnline() throws RestApiNoInternetException {
		if (!isOnline()) {
			throw new RestApiNoInternetException();
		}
	}

	/**
	 * The token header is added only when the user service returns credentials, so requests made
	 * without them go out with the Accept header alone.
	 */
	private Request.Builder createRequestBuilder(String url) throws IOException {
		Request.Builder builder = new Request.Builder().url(url).header("Accept", "application/json; charset=utf-8");
		Credentials credentials = appUserService.getCredentials();
		if (credentials != null) {
			builder.header("Api-Token", credentials.getToken());
		}
		Log.d(TAG, "Request prepared, url: " + url);
		return builder;
	}

	private Request.Builder createRequestBuilderFromPath(String path) throws IOException {
		return createRequestBuilder(buildUrl(path));
	}

	private void checkResponseCode(Response response) throws IOException, RestApiException {
		Log.d(TAG, "Response used cache: " + (response.cacheResponse() != null));
		Log.d(TAG, "Response used network: " + (response.networkResponse() != null));
		int code = response.code();
		// The body is closed before throwing because the caller never receives the response and so
		// cannot release it.
		if (!response.isSuccessful()) {
			response.body().close();
			throw new RestApiStatusException(code);
		}
	}
}
