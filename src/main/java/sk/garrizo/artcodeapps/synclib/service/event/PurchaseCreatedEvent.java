/*
 * Data event that lists newly created Play Store purchases and can check whether any of them has a
 * given product id.
 */
package sk.garrizo.artcodeapps.synclib.service.event;

import java.util.List;

import sk.garrizo.artcodeapps.synclib.model.PlayStorePurchase;

public class PurchaseCreatedEvent extends EmptyDataEvent {

    private final List<PlayStorePurchase> playStorePurchases;

    public PurchaseCreatedEvent(List<PlayStorePurchase> playStorePurchases) {
        // Calls the superclass without an argument, so the event is always fresh; the list is kept
        // by reference.
        this.playStorePurchases = playStorePurchases;
    }

    public boolean hasProductId(String productId) {
        for (PlayStorePurchase playStorePurchase : playStorePurchases) {
            // Calling equals on productId lets purchases with a null product id simply not match;
            // productId itself must be non-null.
            if (productId.equals(playStorePurchase.getProductId())) {
                return true;
            }
        }

        return false;
    }

    public List<PlayStorePurchase> getPlayStorePurchases() {
        return playStorePurchases;
    }

}
