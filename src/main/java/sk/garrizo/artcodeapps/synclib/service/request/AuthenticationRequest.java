/*
 * Obtains Credentials with POST /auth and stores them through AppUserService. perform first runs
 * the inherited flow, then runs an AppUserInfoRequest to check the credentials. If that check
 * fails with a forbidden error, it clears the stored credentials and runs the inherited flow again
 * with the cache turned off. It then repeats the check and restores the cache setting afterwards.
 * When useDigest is set, the body includes a SHA-256 hex digest of the first Google account name
 * joined with the salt.
 */
package sk.garrizo.artcodeapps.synclib.service.request;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;

import com.google.gson.JsonParseException;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.inject.Inject;

import sk.garrizo.artcodeapps.synclib.model.Credentials;
import sk.garrizo.artcodeapps.synclib.service.AppUserService;
import sk.garrizo.artcodeapps.synclib.service.RequestExecutorService;
import sk.garrizo.artcodeapps.synclib.service.event.AbstractDataEvent;
import sk.garrizo.artcodeapps.synclib.service.request.base.BaseRestApiUnfreshRequest;
import sk.garrizo.artcodeapps.synclib.util.RequestException;
import sk.garrizo.artcodeapps.synclib.util.RestApiException;

public class AuthenticationRequest extends BaseRestApiUnfreshRequest<Credentials> {

	private static final String TAG = "AuthenticationRequest";

	private static final String DIGEST_SALT = "YOUR_DIGEST_SALT";

	/**
	 * Sent as the token field of the /auth body.
	 */
	private final String appToken;
	private final boolean useDigest;

	@Inject
	private transient AppUserService appUserService;
	@Inject
	private transient Context context;

	/**
	 * The useCache and continueAfterCache settings are stored on the base class, which reads them
	 * during perform.
	 */
	public AuthenticationRequest(String appToken, boolean useDigest) {
		super(Credentials.class);

		this.appToken = appToken;
		this.useDigest = useDigest;

		useCache(true);
		continueAfterCache(false);
	}

	/**
	 * Defaults to sending the account digest.
	 */
	public AuthenticationRequest(String appToken) {
		this(appToken, true);
	}

	@Override
	public void perform(RequestExecutorService requestExecutorService) throws RequestException {
		// Exceptions from this first pass are outside the try below and propagate to the executor.
		super.perform(requestExecutorService);	// Attempt to /auth with cached credentials

		// Only a forbidden failure triggers the retry. Any other RequestException from the check
		// is caught and perform returns normally.
		try {
			addInnerRequest(new AppUserInfoRequest());
			performInnerRequests(requestExecutorService);		// Failing now? => /auth credentials failed

		} catch(RequestException ex) {
			if (ex.isForbidden()) {
				// /auth credentials are for sure invalid => clear current credentials
				appUserService.setCredentials(null);

				// Will send fresh /auth request to get new credentials
				boolean wasUseCache = isUseCache();
				// The finally restores the caller's cache setting even if the retry throws.
				// Exceptions from the retry propagate out of perform.
				try {
					useCache(false);
					super.perform(requestExecutorService);		// Will send fresh /auth request, since credentials value = null

					addInnerRequest(new AppUserInfoRequest());
					performInnerRequests(requestExecutorService);
				} finally {
					useCache(wasUseCache);
				}
				return;
			}
		}
		return;
	}

	@Override
	protected Credentials sendRestRequest() throws IOException, JsonParseException, RestApiException {
		String digest = null;
		if (useDigest) {
			// Check if a Google account is available
			Account gmailAccount = null;
			Account[] accountsByType = AccountManager.get(context).getAccountsByType("com.google");
			// Without any Google account, digest stays null and is sent as null.
			if ((accountsByType != null && accountsByType.length > 0)) {
				// Only the first account returned is used.
				gmailAccount = accountsByType[0];

				try {
					String gmailAccountString = gmailAccount.name + DIGEST_SALT;
					MessageDigest md = MessageDigest.getInstance("SHA-256");
					// getBytes without an argument encodes with the platform's default charset.
					md.update(gmailAccountString.getBytes());
					digest = bytesToHexString(md.digest());

				} catch (NoSuchAlgorithmException ex) {
					// Without SHA-256, the plain account name is sent in the digest field.
					Log.e(TAG, "Can't find SHA-256 algorithm => no hashing");
					digest = gmailAccount.name;
				}
			}
		}

		// The anonymous field is always true here.
		return restApiService.post("/auth", new AuthData(appToken, digest, true), responseClass);
	}

	@Override
	protected Object prepareDataEvent(Credentials credentials, boolean fresh) {
		return new DataEvent(credentials, fresh);
	}

	@Override
	protected Credentials readCache() {
		return appUserService.getCredentials();
	}

	@Override
	protected void writeCache(Credentials credentials) {
		appUserService.setCredentials(credentials);
	}

	@Override
	protected void clearCache() {
		appUserService.setCredentials(null);
	}

	/**
	 * Turns each byte into two lowercase hex digits, so a 32-byte SHA-256 result gives 64
	 * characters. Masking with 0xFF stops negative bytes from widening: byte -1 gives "ff" instead
	 * of "ffffffff". A single digit is zero-padded, so 0x0A gives "0a".
	 */
	private static String bytesToHexString(byte[] bytes) {
		StringBuffer hexString = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			String hex = Integer.toHexString(0xFF & bytes[i]);
			if (hex.length() == 1) {
				hexString.append('0');
			}
			hexString.append(hex);
		}
		return hexString.toString();
	}

	@Override
	public String cacheKey() {
		return "";
	}

	/**
	 * Body posted to /auth.
	 */
	static class AuthData {
		private final String token;
		private final String digest;
		private final boolean anonymous;

		public AuthData(String token, String digest, boolean anonymous) {
			this.token = token;
			this.digest = digest;
			this.anonymous = anonymous;
		}
	}

	public static class DataEvent extends AbstractDataEvent {

		private final Credentials credentials;

		public DataEvent(Credentials credentials, boolean fresh) {
			super(fresh);

			this.credentials = credentials;
		}

		public Credentials getCredentials() {
			return credentials;
		}
	}
}
