/*
 * Request event that marks the given request as finished; it adds nothing to the base event.
 */
package sk.garrizo.artcodeapps.synclib.service.event;

import sk.garrizo.artcodeapps.synclib.service.request.base.BaseRequest;

public class RequestFinishedEvent<TRequest extends BaseRequest> extends AbstractRequestEvent<TRequest> {

    public RequestFinishedEvent(TRequest request) {
        super(request);
    }

}
