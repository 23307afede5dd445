/*
 * Lists calendar events one per row, showing the start date and time, a location line and the
 * localized description.
 */
package sk.garrizo.noname.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import java.text.SimpleDateFormat;

import sk.garrizo.artcodeapps.synclib.adapter.AdapterViewHolder;
import sk.garrizo.artcodeapps.synclib.adapter.BaseModelAdapter;
import sk.garrizo.artcodeapps.synclib.model.CalendarEvent;
import sk.garrizo.noname.R;

public class CalendarEventsAdapter extends BaseModelAdapter<CalendarEvent, CalendarEventsAdapter.ViewHolder> {

    /**
     * Formats start times as a two-digit day and month, a four-digit year and 24-hour time, using
     * the default locale and time zone.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd. MM. yyyy HH:mm");

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflate(R.layout.item_calendar_event, parent));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        CalendarEvent calendarEvent = getItem(position);

        holder.dateTextView.setText(DATE_FORMAT.format(calendarEvent.getStartAt()));

        // A non-empty address is shown as the location; a null or empty address falls back to the
        // localized title, so the row still names a place when no address is set.
        if (calendarEvent.getAddress() != null && !calendarEvent.getAddress().isEmpty()) {
            holder.locationTextView.setText(calendarEvent.getAddress());
        } else {
            holder.locationTextView.setText(calendarEvent.getLocalizations().get().getTitle());
        }

        // The description comes from the same localization lookup that supplies the title
        // fallback.
        holder.descriptionTextView.setText(calendarEvent.getLocalizations().get().getDescription());
    }

    static class ViewHolder extends AdapterViewHolder {

        @Bind(R.id.text_date)
        TextView dateTextView;

        @Bind(R.id.text_location)
        TextView locationTextView;

        @Bind(R.id.text_description)
        TextView descriptionTextView;

        public ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }
}
