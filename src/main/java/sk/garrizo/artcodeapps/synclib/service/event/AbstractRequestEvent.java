/*
 * Base for events about one request, which is fixed at construction and cannot be changed
 * afterwards; it offers two ways to test whether an event concerns a given request.
 */
package sk.garrizo.artcodeapps.synclib.service.event;

import sk.garrizo.artcodeapps.synclib.service.request.base.BaseRequest;

public abstract class AbstractRequestEvent<TRequest extends BaseRequest> {

    private final TRequest request;

    public AbstractRequestEvent(TRequest request) {
        this.request = request;
    }

    public TRequest getRequest() {
        return request;
    }

    public boolean isRequest(TRequest request) {
        // Uses the stored request's equals, so the stored request must be non-null for this check.
        return this.request.equals(request);
    }

    public boolean isRequest(Class<? extends TRequest> requestClass) {
        // Needs an exact class match, so a subclass of requestClass returns false, unlike
        // instanceof.
        return request.getClass() == requestClass;
    }

}
