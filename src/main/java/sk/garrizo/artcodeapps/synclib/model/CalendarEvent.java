package sk.garrizo.artcodeapps.synclib.model;

import java.util.Date;

import sk.garrizo.artcodeapps.synclib.model.base.AbstractLocalization;
import sk.garrizo.artcodeapps.synclib.model.base.IdentityModel;
import sk.garrizo.artcodeapps.synclib.model.base.Localizations;

/**
 * This model represents a calendar event.
 *
 * @see IdentityModel
 */
public class CalendarEvent extends IdentityModel {

    /**
     * Event address.
     */
    private String address;

    /**
     * Event starting time.
     */
    private Date startAt;

    /**
     * Event ending time.
     */
    private Date endAt;

    /**
     * Optional event ticket URL.
     */
    private String ticketUrl;

    /**
     * Event location's latitude.
     */
    private double latitude;

    /**
     * Event location's longitude.
     */
    private double longitude;

    /**
     * Event localizations.
     *
     * @see Localization
     */
    private Localizations<Localization> localizations;

    /**
     * Gets event address.
     *
     * @return The event address.
     */
    public String getAddress() {
        return address;
    }

    /**
     * Gets event ticket URL.
     *
     * @return The event ticket URL.
     */
    public String getTicketUrl() {
        // Optional per the field doc, so expect null when an event has no ticket link.
        return ticketUrl;
    }

    /**
     * Gets latitude of event location.
     *
     * @return The latitude of event location.
     */
    public double getLatitude() {
        // A primitive double is never null; left unset it reads 0.0, which is also a valid
        // coordinate.
        return latitude;
    }

    /**
     * Gets longitude of event location.
     *
     * @return The longitude of event location.
     */
    public double getLongitude() {
        // Same as latitude: an unset value and a real 0.0 look alike.
        return longitude;
    }

    /**
     * Gets starting date of event.
     *
     * @return The starting date of event.
     */
    public Date getStartAt() {
        // Object field with no initializer, so null when the data omits it; endAt likewise.
        return startAt;
    }

    /**
     * Gets ending date of event.
     *
     * @return The ending date of event.
     */
    public Date getEndAt() {
        return endAt;
    }

    /**
     * Gets event localizations.
     *
     * @return The event localizations.
     * @see Localization
     */
    public Localizations<Localization> getLocalizations() {
        // Title and description live here; address, times and coordinates are shared across
        // languages.
        return localizations;
    }

    /**
     * Calendar event localization.
     *
     * @see AbstractLocalization
     */
    public static class Localization extends AbstractLocalization {

        /**
         * Localized event title.
         */
        private String title;

        /**
         * Localized event description.
         */
        private String description;

        /**
         * Gets localized event title.
         *
         * @return The event title.
         */
        public String getTitle() {
            return title;
        }

        /**
         * Gets localized event description.
         *
         * @return The event description.
         */
        public String getDescription() {
            return description;
        }
    }

}
