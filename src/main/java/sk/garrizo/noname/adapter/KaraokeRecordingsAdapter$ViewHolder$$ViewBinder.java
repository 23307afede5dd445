/*
 * Binds the recording row holder's label, duration text and delete button to their views in the
 * row layout, and clears them on unbind.
 */
package sk.garrizo.noname.adapter;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.ButterKnife;

import sk.garrizo.noname.R;

public class KaraokeRecordingsAdapter$ViewHolder$$ViewBinder<T extends KaraokeRecordingsAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {

  @Override
  public void bind(ButterKnife.Finder finder, T target, Object source) {
    View view;
    // A missing id fails here with the field description in the message.
    view = finder.findRequiredView(source, R.id.text_label, "field 'nameView'");
    target.nameView = finder.castView(view, R.id.text_label, "field 'nameView'");
    view = finder.findRequiredView(source, R.id.text_duration, "field 'durationView'");
    target.durationView = finder.castView(view, R.id.text_duration, "field 'durationView'");
    view = finder.findRequiredView(source, R.id.btn_delete, "field 'deleteButton'");
    // castView converts the found view to ImageButton, the field's declared type.
    target.deleteButton = finder.castView(view, R.id.btn_delete, "field 'deleteButton'");
  }

  @Override
  public void unbind(T target) {
    // Nulling each field lets the row's views be released once the holder is unbound.
    target.nameView = null;
    target.durationView = null;
    target.deleteButton = null;
  }
}
