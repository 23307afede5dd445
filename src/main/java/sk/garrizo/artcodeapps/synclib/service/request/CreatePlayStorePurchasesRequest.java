/*
 * Posts a list of Play Store purchases to the REST API and then publishes a PurchaseCreatedEvent
 * that carries the same purchases. The response type is Void, so the server's reply holds no data.
 * The constructor switches on persistence on failure through the base class before storing the
 * list.
 */
package sk.garrizo.artcodeapps.synclib.service.request;

import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.List;

import sk.garrizo.artcodeapps.synclib.model.PlayStorePurchase;
import sk.garrizo.artcodeapps.synclib.service.event.PurchaseCreatedEvent;
import sk.garrizo.artcodeapps.synclib.service.request.base.BaseRestApiRequest;
import sk.garrizo.artcodeapps.synclib.util.RestApiException;

public class CreatePlayStorePurchasesRequest extends BaseRestApiRequest<Void> {

    private final List<PlayStorePurchase> playStorePurchases;

    public CreatePlayStorePurchasesRequest(List<PlayStorePurchase> playStorePurchases) {
        super(Void.class, false);
        persistOnFailure(true);
        this.playStorePurchases = playStorePurchases;
    }

    @Override
    protected Void sendRestRequest() throws IOException, JsonParseException, RestApiException {
        // The request body is the list exactly as passed to the constructor; the typed result is
        // Void, so nothing useful comes back from the call.
        return restApiService.post("/play_store_purchases", playStorePurchases, responseClass);
    }

    @Override
    protected Object prepareDataEvent(Void data, boolean fresh) {
        // The event is built from the constructor's list instead of the Void data, so subscribers
        // learn which purchases were sent.
        return new PurchaseCreatedEvent(playStorePurchases);
    }

    @Override
    public String cacheKey() {
        return "";
    }
}
