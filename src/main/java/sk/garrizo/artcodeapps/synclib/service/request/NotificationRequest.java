/*
 * Fetches one notification by numeric id from the REST API and wraps it in a DataEvent. The id is
 * both the cache key and the last path segment. Unlike the game requests, it queues no inner
 * requests, neither a product lookup nor file downloads.
 */
package sk.garrizo.artcodeapps.synclib.service.request;

import com.google.gson.JsonParseException;

import java.io.IOException;

import sk.garrizo.artcodeapps.synclib.model.Notification;
import sk.garrizo.artcodeapps.synclib.service.event.AbstractDataEvent;
import sk.garrizo.artcodeapps.synclib.service.request.base.BaseRestApiRequest;
import sk.garrizo.artcodeapps.synclib.util.RestApiException;

public class NotificationRequest extends BaseRestApiRequest<Notification> {

    private final int id;

    public NotificationRequest(int id) {
        super(Notification.class, false);
        this.id = id;
    }

    @Override
    public String cacheKey() {
        // The decimal id alone is the cache key, so notification 42 is cached under "42".
        return Integer.toString(id);
    }

    @Override
    protected Notification sendRestRequest() throws IOException, JsonParseException, RestApiException {
        return restApiService.get("/notifications/" + id, Notification.class);
    }

    @Override
    protected Object prepareDataEvent(Notification notification, boolean fresh) {
        return new DataEvent(notification, fresh);
    }

    /**
     * Carries the fetched notification together with the fresh flag that prepareDataEvent
     * received.
     */
    public static class DataEvent extends AbstractDataEvent {

        private final Notification notification;

        public DataEvent(Notification notification, boolean fresh) {
            super(fresh);
            this.notification = notification;
        }

        public Notification getNotification() {
            return notification;
        }
    }

}
