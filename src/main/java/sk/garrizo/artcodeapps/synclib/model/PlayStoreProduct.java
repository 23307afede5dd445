package sk.garrizo.artcodeapps.synclib.model;

import java.io.Serializable;

/**
 * Play Store product as its SKU details describe it, stored per content locker.
 */
public class PlayStoreProduct implements Serializable {

    private String price;

    private String productId;

    /**
     * Used when the product is read back from the data store.
     */
    private PlayStoreProduct() {
    }

    /**
     * @param price     Price formatted by the store, with its currency.
     * @param productId Product id (SKU) of the store.
     */
    public PlayStoreProduct(String price, String productId) {
        this.price = price;
        this.productId = productId;
    }

    public String getPrice() {
        return price;
    }

    public String getProductId() {
        return productId;
    }

}
