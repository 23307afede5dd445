package sk.garrizo.artcodeapps.synclib.model;

/**
 * This model represents a calendar.
 *
 * @see CalendarStub
 */
public class Calendar extends CalendarStub {

    /**
     * List of calendar events.
     *
     * @see CalendarEvent
     */
    private java.util.List<CalendarEvent> calendarEvents;

    /**
     * Gets calendar events.
     *
     * @return The calendar events.
     * @see CalendarEvent
     */
    public java.util.List<CalendarEvent> getCalendarEvents() {
        // The full calendar adds its events to the tags and localizations inherited from the stub.
        return calendarEvents;
    }

}
