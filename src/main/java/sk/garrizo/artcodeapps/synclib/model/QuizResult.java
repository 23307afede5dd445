/*
 * One possible quiz outcome, identified by id, with its own image, share link and per-language
 * title and description.
 */
package sk.garrizo.artcodeapps.synclib.model;

import sk.garrizo.artcodeapps.synclib.model.base.AbstractLocalization;
import sk.garrizo.artcodeapps.synclib.model.base.IdentityModel;
import sk.garrizo.artcodeapps.synclib.model.base.Localizations;

public class QuizResult extends IdentityModel {

    private Localizations<Localization> localizations;
    private BasicFile image;
    /**
     * Kept per result, apart from the game-level share link held in QuizGame.
     */
    private String shareLink;

    public Localizations<Localization> getLocalizations() {
        return localizations;
    }

    public BasicFile getImage() {
        return image;
    }

    public String getShareLink() {
        return shareLink;
    }

    public static class Localization extends AbstractLocalization {

        private String title;
        private String description;

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

    }

}
