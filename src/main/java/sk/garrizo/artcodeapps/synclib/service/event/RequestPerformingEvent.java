/*
 * Request event that marks the given request as currently being performed; it carries only the
 * request.
 */
package sk.garrizo.artcodeapps.synclib.service.event;

import sk.garrizo.artcodeapps.synclib.service.request.base.BaseRequest;

public class RequestPerformingEvent<TRequest extends BaseRequest> extends AbstractRequestEvent<TRequest> {

    public RequestPerformingEvent(TRequest request) {
        super(request);
    }

}
