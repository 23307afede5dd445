/*
 * Purchase-created event that starts with an empty list of purchases.
 */
package sk.garrizo.artcodeapps.synclib.service.event;

import java.util.ArrayList;

public class CouponPurchaseCreatedEvent extends PurchaseCreatedEvent {

    public CouponPurchaseCreatedEvent() {
        super(new ArrayList<>());
    }

}
