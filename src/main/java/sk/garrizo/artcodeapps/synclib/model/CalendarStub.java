package sk.garrizo.artcodeapps.synclib.model;

import java.util.ArrayList;
import java.util.Set;

import sk.garrizo.artcodeapps.synclib.model.base.AbstractLocalization;
import sk.garrizo.artcodeapps.synclib.model.base.IdentityModel;
import sk.garrizo.artcodeapps.synclib.model.base.Localizations;

/**
 * This model represents a calendar stub.
 *
 * @see IdentityModel
 */
public class CalendarStub extends IdentityModel {

    /**
     * Calendar tags.
     */
    private Set<String> tags;

    /**
     * Calendar localizations
     *
     * @see Localization
     */
    private Localizations<Localization> localizations;

    /**
     * Checks if this calendar has given tag.
     *
     * @param tagName
     * @return True if this calendar has given tag.
     */
    public boolean hasTag(String tagName) {
        // Returns false when the calendar has no tag set at all, instead of throwing.
        return tags != null && tags.contains(tagName);
    }

    /**
     * Gets calendar tags.
     *
     * @return The calendar tags.
     */
    public Set<String> getTags() {
        // May return null; prefer hasTag for membership checks.
        return tags;
    }

    /**
     * Gets calendar localizations.
     *
     * @return The calendar localizations.
     * @see Localization
     */
    public Localizations<Localization> getLocalizations() {
        return localizations;
    }

    /**
     * This class is used for JSON serialization of a calendar stub list.
     *
     * @see CalendarStub
     */
    public static class List extends ArrayList<CalendarStub> {

    }

    /**
     * Calendar stub localization.
     *
     * @see AbstractLocalization
     */
    public static class Localization extends AbstractLocalization {

        /**
         * Localized calendar title.
         */
        public String title;

        /**
         * The title field is also public, so it can be read without this getter.
         */
        public String getTitle() {
            return title;
        }
    }

}
