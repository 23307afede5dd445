/*
 * Generic network request: fetches a typed response, optionally caches it, and posts a data event,
 * running inner requests both before and after that event. Cache entries use keys built from the
 * runtime class's simple name and cacheKey. Server errors, missing connectivity, parse errors and
 * other I/O failures fall back to cached data when allowed, and whether the cache delivered
 * decides the exception's second flag. Client errors (4xx) instead wipe all cache entries.
 * Requests compare equal by exact class and cacheKey, so the inner-request set drops duplicates.
 */
package sk.garrizo.artcodeapps.synclib.service.request.base;

import com.google.gson.JsonParseException;

import java.io.IOException;

import javax.inject.Inject;

import sk.garrizo.artcodeapps.synclib.service.DataStoreService;
import sk.garrizo.artcodeapps.synclib.service.RequestExecutorService;
import sk.garrizo.artcodeapps.synclib.service.RestApiService;
import sk.garrizo.artcodeapps.synclib.util.RequestException;
import sk.garrizo.artcodeapps.synclib.util.RestApiCanceledException;
import sk.garrizo.artcodeapps.synclib.util.RestApiException;
import sk.garrizo.artcodeapps.synclib.util.RestApiNoInternetException;
import sk.garrizo.artcodeapps.synclib.util.RestApiStatusException;
import sk.garrizo.artcodeapps.synclib.util.StoreKey;

public abstract class BaseRestApiRequest<TResponse> extends BaseRequest {

    @Inject
    protected transient RestApiService restApiService;
    @Inject
    protected transient DataStoreService dataStoreService;

    /**
     * Gates both writing the cache after success and reading it after a failure.
     */
    protected final boolean cacheAllowed;
    protected final Class<? extends TResponse> responseClass;

    public BaseRestApiRequest(Class<? extends TResponse> responseClass, boolean cacheAllowed) {
        this.responseClass = responseClass;
        this.cacheAllowed = cacheAllowed;
    }

    public abstract String cacheKey();

    public String[] fallbackCacheKeys() {
        return new String[] { };
    }

    /**
     * E.g. a subclass named X whose cacheKey returns "42" is stored under StoreKey("X", "42"), so
     * two classes sharing a cacheKey still get separate entries.
     */
    public StoreKey buildStoreKey() {
        return new StoreKey(getClass().getSimpleName(), cacheKey());
    }

    public StoreKey[] buildFallbackStoreKeys() {
        String[] fallbackKeys = fallbackCacheKeys();
        StoreKey[] keys = new StoreKey[fallbackKeys.length];
        for (int i = 0; i < fallbackKeys.length; i++) {
            keys[i] = new StoreKey(getClass().getSimpleName(), fallbackKeys[i]);
        }
        return keys;
    }

    @Override
    public int hashCode() {
        // Hashing the key alone agrees with equals, which also compares only cacheKey once the
        // classes match.
        String key = cacheKey();
        if (key == null) {
            key = "";
        }
        return key.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // Only a request of exactly the same class can be equal.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }

        String key = cacheKey();
        if (key == null) {
            key = "";
        }
        // Only this side's key is mapped to the empty string; when the other request's cacheKey is
        // null the result is false.
        return key.equals(((BaseRestApiRequest)o).cacheKey());
    }

    @Override
    public void perform(RequestExecutorService executorService) throws RequestException {
        try {
            // Cancellation is checked once here; after this point cancel reaches the fetch only
            // through restApiService.cancel, which cancel() queues on the shared executor.
            checkCancel();

            // A pause takes effect only at these stage boundaries; it never interrupts a stage
            // already running.
            waitPause();

            TResponse data = sendRestRequest();

            waitPause();

            // Written before the event and inner requests, so a later failure in them still leaves
            // the fresh response cached.
            if (cacheAllowed) {
                writeCache(data);
            }

            // true marks network data; loadFromCache passes false for cached data.
            Object dataEvent = prepareDataEvent(data, true);

            waitPause();

            // The first pass clears the set, so the second pass runs only children added in
            // between, for example while the event was posted.
            performInnerRequests(executorService);

            waitPause();

            if (dataEvent != null) {
                sendEvent(executorService, dataEvent);
            }

            waitPause();

            performInnerRequests(executorService);

            waitPause();
        } catch (RestApiCanceledException e) {
            throw new RequestException(RequestException.Type.Canceled, false);
        } catch (RestApiStatusException e) {
            // E.g. a 404 deletes the main and fallback entries and fails with true, without
            // reading the cache; a 503 tries the cache first and passes false when cached data was
            // delivered.
            if (e.getStatusCode() >= 400 && e.getStatusCode() < 500) {
                clearCache();
                throw new RequestException(RequestException.Type.Http, true, e.getStatusCode());
            } else {
                boolean cacheLoaded = cacheAllowed && loadFromCache(executorService);
                throw new RequestException(RequestException.Type.Http, !cacheLoaded, e.getStatusCode());
            }
        } catch (RestApiNoInternetException e) {
            boolean cacheLoaded = cacheAllowed && loadFromCache(executorService);
            throw new RequestException(RequestException.Type.NoInternet, !cacheLoaded);
        } catch (JsonParseException e) {
            boolean cacheLoaded = cacheAllowed && loadFromCache(executorService);
            throw new RequestException(RequestException.Type.Parsing, !cacheLoaded);
        } catch (RestApiException | IOException e) {
            boolean cacheLoaded = cacheAllowed && loadFromCache(executorService);
            throw new RequestException(RequestException.Type.Network, !cacheLoaded);
        }
    }

    @Override
    public void cancel() {
        // The network cancel is queued so the caller does not block on it, while super.cancel
        // marks this request and its children at once.
        CANCEL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                restApiService.cancel();
            }
        });
        super.cancel();
    }

    @SuppressWarnings("unchecked")
    protected boolean loadFromCache(RequestExecutorService executorService) throws RequestException {
        // readCache tries the main key, then each fallback key in order, and returns the first
        // non-null value.
        TResponse data = readCache();
        if (data != null) {
            Object dataEvent = prepareDataEvent(data, false);

            waitPause();

            performInnerRequests(executorService);

            waitPause();

            if (dataEvent != null) {
                sendEvent(executorService, dataEvent);
            }

            waitPause();

            performInnerRequests(executorService);

            waitPause();

            return true;
        }

        return false;
    }

    protected TResponse readCache() {
        TResponse data = dataStoreService.getData(buildStoreKey(), responseClass);
        if (data != null) {
            return data;
        }
        StoreKey[] fallbackKeys = buildFallbackStoreKeys();
        for (StoreKey fallbackKey : fallbackKeys) {
            data = dataStoreService.getData(fallbackKey, responseClass);
            if (data != null) {
                return data;
            }
        }
        return null;
    }

    protected void writeCache(TResponse data) {
        dataStoreService.putData(buildStoreKey(), data);
    }

    protected void clearCache() {
        dataStoreService.destroyData(buildStoreKey());
        StoreKey[] fallbackKeys = buildFallbackStoreKeys();
        for (StoreKey fallbackKey : fallbackKeys) {
            dataStoreService.destroyData(fallbackKey);
        }
    }

    protected abstract TResponse sendRestRequest() throws IOException, JsonParseException, RestApiException;

    protected abstract Object prepareDataEvent(TResponse data, boolean realData);

}
