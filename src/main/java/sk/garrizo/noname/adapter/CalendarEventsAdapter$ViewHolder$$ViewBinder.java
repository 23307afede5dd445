/*
 * Fills the date, location and description text views of a CalendarEventsAdapter.ViewHolder from
 * an inflated event row, and nulls them on unbind.
 */
package sk.garrizo.noname.adapter;

import android.widget.TextView;

import butterknife.ButterKnife;

import sk.garrizo.noname.R;

public class CalendarEventsAdapter$ViewHolder$$ViewBinder<T extends CalendarEventsAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // Every id is required, so a layout missing text_date, text_location or text_description fails
    // at bind time and names the field.
    target.dateTextView = finder.castView(finder.findRequiredView(source, R.id.text_date, "field 'dateTextView'"), R.id.text_date, "field 'dateTextView'");
    target.locationTextView = finder.castView(finder.findRequiredView(source, R.id.text_location, "field 'locationTextView'"), R.id.text_location, "field 'locationTextView'");
    target.descriptionTextView = finder.castView(finder.findRequiredView(source, R.id.text_description, "field 'descriptionTextView'"), R.id.text_description, "field 'descriptionTextView'");
  }

  @Override public void unbind(T target) {
    target.dateTextView = null;
    target.locationTextView = null;
    target.descriptionTextView = null;
  }
}
