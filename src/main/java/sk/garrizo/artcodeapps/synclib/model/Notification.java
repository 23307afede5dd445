/*
 * Read-only notification: a type string, an integer target ID and per-language localizations that
 * carry a title and a message. No field is assigned within these classes, so each stays at its
 * default until filled from outside.
 */
package sk.garrizo.artcodeapps.synclib.model;

import sk.garrizo.artcodeapps.synclib.model.base.AbstractLocalization;
import sk.garrizo.artcodeapps.synclib.model.base.IdentityModel;
import sk.garrizo.artcodeapps.synclib.model.base.Localizations;

public class Notification extends IdentityModel {

    private String type;

    private int targetId;

    private Localizations<Localization> localizations;

    public Localizations<Localization> getLocalizations() {
        return localizations;
    }

    public String getType() {
        return type;
    }

    public int getTargetId() {
        return targetId;
    }

    /**
     * One entry of the Localizations container, holding the title and message text for a single
     * localization.
     */
    public static class Localization extends AbstractLocalization {

        private String title;

        private String message;

        public String getTitle() {
            return title;
        }

        public String getMessage() {
            return message;
        }
    }

}
