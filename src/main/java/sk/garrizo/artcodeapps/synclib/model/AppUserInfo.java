package sk.garrizo.artcodeapps.synclib.model;

import sk.garrizo.artcodeapps.synclib.model.base.SingletonModel;

/**
 * This model represents user level data for the current app.
 *
 * @see SingletonModel
 */
public class AppUserInfo extends SingletonModel {

    /**
     * Keys into the model's local data store; changing a key string hides values already saved
     * under the old one.
     */
    private static final String DEFAULT_LANGUAGE_KEY = "DefaultLanguage";

    private static final String DEFAULT_VERSION_KEY = "DefaultVersion";

    private int userId;

    private boolean storeBuyer;

    private boolean playStoreBuyer;

    private boolean couponStoreBuyer;


    /**
     * Get default language of app for current user. This is used when
     * language is needed and no language is set.
     *
     * @return User's app default language
     */
    public String getDefaultLanguage() {
        // Returns null until setDefaultLanguage has stored a value.
        return getData(DEFAULT_LANGUAGE_KEY, String.class, null);
    }

    /**
     * Set default language of app for current user. This is used when
     * language is needed and no language is set.
     *
     * @param language
     */
    public void setDefaultLanguage(String language) {
        putData(DEFAULT_LANGUAGE_KEY, language);
    }

    /**
     * Gets user's locked app version. This is used when user is initialized and doesn't have any
     * specific version set.
     *
     * @return The default app version.
     */
    public String getDefaultVersion() {
        // Returns null until setDefaultVersion has stored a value.
        return getData(DEFAULT_VERSION_KEY, String.class, null);
    }

    /**
     * Sets user's locked app version. This is used when user is initialized and doesn't have any
     * specific version set.
     *
     * @param version
     */
    public void setDefaultVersion(String version) {
        putData(DEFAULT_VERSION_KEY, version);
    }

    /**
     * Gets user ID.
     *
     * @return The user ID.
     */
    public int getUserId() {
        // Unlike the two defaults above, the ID and buyer flags are plain fields with no setters.
        return userId;
    }

    /**
     * If user already bought some locked contents from store.
     *
     * @return True if user is already store buyer.
     */
    public boolean isStoreBuyer() {
        return storeBuyer;
    }

    /**
     * If user already bought some locked contents from Play Store.
     *
     * @return True if user is already store buyer.
     */
    public boolean isPlayStoreBuyer() {
        return playStoreBuyer;
    }

    /**
     * If user already bought some locked contents from Coupon Store.
     *
     * @return True if user is already store buyer.
     */
    public boolean isCouponStoreBuyer() {
        return couponStoreBuyer;
    }

}
