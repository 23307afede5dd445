package sk.garrizo.artcodeapps.synclib.model;

import sk.garrizo.artcodeapps.synclib.model.base.IdentityModel;

/**
 * This model represents an content locker and extends {@link IdentityModel}.
 *
 * @see IdentityModel
 */
public class ContentLocker extends IdentityModel {

    /**
     * Local data key; the stored product is kept apart from the server fields below.
     */
    private static final String PLAY_STORE_PRODUCT_KEY = "PlayStoreProduct";

    /**
     * Locking status.
     */
    private boolean locked;

    /**
     * Locking Play Store ID.
     */
    private String playStoreId;

    /**
     * If this locker has related media album contents.
     */
    private boolean relatedContentLockers;

    /**
     * If this locker has related coupon store groups.
     */
    private boolean relatedCouponGroups;

    /**
     * Leaves every field at its default, so a locker built this way is unlocked.
     */
    public ContentLocker() {

    }

    /**
     * Builds a locked locker from a Play Store ID alone; a null ID throws NullPointerException.
     */
    public ContentLocker(String playStoreId) {
        this.locked = true;
        this.playStoreId = playStoreId;
        // Negating the absolute hash keeps the ID at or below zero; "a" has hashCode 97 and gets
        // ID -97. IDs with equal hashes get the same ID.
        this.id = -Math.abs(playStoreId.hashCode());
    }

    /**
     * Gets {@link PlayStoreProduct} representation of this {@link ContentLocker} with details
     * about price and localized titles. This feature is available only for Android Play Store.
     * If no product was stored for this locker, this returns null.
     *
     * @return The PlayStoreProduct.
     * @see PlayStoreProduct
     */
    public PlayStoreProduct getPlayStoreProduct() {
        // Null until setPlayStoreProduct has stored a product.
        return getData(PLAY_STORE_PRODUCT_KEY, PlayStoreProduct.class, null);
    }

    public void setPlayStoreProduct(PlayStoreProduct product) {
        putData(PLAY_STORE_PRODUCT_KEY, product);
    }

    /**
     * Gets locking Play Store ID.
     *
     * @return The Play Store ID.
     */
    public String getPlayStoreId() {
        return playStoreId;
    }

    /**
     * Returns if this locker is currently locked.
     *
     * @return if this locker is currently locked.
     * @see ContentLocker#locked
     */
    public boolean isLocked() {
        return locked;
    }

    /**
     * Checks if this locker has related media album contents.
     *
     * @return True if this locker has related media album contents.
     * @see ContentLocker#relatedContentLockers
     */
    public boolean hasRelatedContentLockers() {
        return relatedContentLockers;
    }

    /**
     * Checks if this locker has related coupon store groups.
     *
     * @return True if this locker has related coupon store groups.
     */
    public boolean hasRelatedCouponGroups() {
        return relatedCouponGroups;
    }

}
