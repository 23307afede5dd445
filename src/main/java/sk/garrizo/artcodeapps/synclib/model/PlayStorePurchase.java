/*
 * Immutable Play Store purchase holding the product ID, the raw purchase JSON and its signature.
 * fromJson parses the JSON with Gson only to pull out productId. The constructor stores all three
 * values as given, and Serializable lets instances go through Java serialization.
 */
package sk.garrizo.artcodeapps.synclib.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Serializable;

/**
 * Play Store purchase representation.
 *
 */
public class PlayStorePurchase implements Serializable {

    private final String productId;

    /**
     * Raw JSON is kept verbatim so that it still matches its signature.
     */
    private final String purchaseData;

    private final String purchaseSignature;

    /**
     * Creates new purchase from given purchase data.
     *
     * @param purchaseData      Original purchase JSON data.
     * @param purchaseSignature Purchase signature.
     * @return Purchase created from given data.
     */
    public static PlayStorePurchase fromJson(String purchaseData, String purchaseSignature) {
        JsonParser parser = new JsonParser();
        JsonElement element = parser.parse(purchaseData);
        JsonObject object = element.getAsJsonObject();
        // A missing productId gives null here and then a NullPointerException, and data that is
        // not a JSON object already fails at getAsJsonObject.
        String productId = object.getAsJsonPrimitive("productId").getAsString();

        return new PlayStorePurchase(productId, purchaseData, purchaseSignature);
    }

    public PlayStorePurchase(String productId, String purchaseData, String purchaseSignature) {
        this.productId = productId;
        this.purchaseData = purchaseData;
        this.purchaseSignature = purchaseSignature;
    }

    public String getProductId() {
        return productId;
    }

    public String getPurchaseData() {
        return purchaseData;
    }

    public String getPurchaseSignature() {
        return purchaseSignature;
    }

}
