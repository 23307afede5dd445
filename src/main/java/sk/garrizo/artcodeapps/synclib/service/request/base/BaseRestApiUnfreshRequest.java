/*
 * Cache-first variant with caching always enabled. When useCache is set it first delivers cached
 * data, and it contacts the network only if nothing was cached or continueAfterCache is set. Both
 * flags default to false, which gives the parent's network-first, cache-on-failure behavior. The
 * fluent setters must be called before perform.
 */
package sk.garrizo.artcodeapps.synclib.service.request.base;

import sk.garrizo.artcodeapps.synclib.service.RequestExecutorService;
import sk.garrizo.artcodeapps.synclib.util.RequestException;

public abstract class BaseRestApiUnfreshRequest<TResponse> extends BaseRestApiRequest<TResponse> {

    private boolean useCache = false;
    private boolean continueAfterCache = false;

    public BaseRestApiUnfreshRequest(Class<? extends TResponse> responseClass) {
        super(responseClass, true);
    }

    public boolean isUseCache() {
        return useCache;
    }

    public BaseRestApiUnfreshRequest<TResponse> useCache(boolean useCache) {
        this.useCache = useCache;
        return this;
    }

    public BaseRestApiUnfreshRequest<TResponse> useCache() {
        return useCache(true);
    }

    public boolean isContinueAfterCache() {
        return continueAfterCache;
    }

    public BaseRestApiUnfreshRequest<TResponse> continueAfterCache(boolean continueAfterCache) {
        this.continueAfterCache = continueAfterCache;
        return this;
    }

    public BaseRestApiUnfreshRequest<TResponse> continueAfterCache() {
        return continueAfterCache(true);
    }

    @Override
    public void perform(RequestExecutorService executorService) throws RequestException {
        // Short-circuiting means loadFromCache runs only when useCache is true; e.g. a cache hit
        // with continueAfterCache false posts cached data and skips the network, while with it
        // true cached data is posted first and fresh data after.
        if (!isUseCache() || !loadFromCache(executorService) || isContinueAfterCache()) {
            super.perform(executorService);
        }
    }

}
