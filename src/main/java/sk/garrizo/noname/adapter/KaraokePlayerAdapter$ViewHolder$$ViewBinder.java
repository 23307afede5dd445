/*
 * Binds the karaoke player row holder's divider, name label, subtitle label and volume seek bar to
 * their views in the row layout, and clears those references again on unbind.
 */
package sk.garrizo.noname.adapter;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import sk.garrizo.noname.R;

public class KaraokePlayerAdapter$ViewHolder$$ViewBinder<T extends KaraokePlayerAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {

  @Override
  public void bind(ButterKnife.Finder finder, T target, Object source) {
    View view;
    // findRequiredView fails with the given field description when the row layout lacks the id, so
    // a renamed id shows up as soon as the row is bound.
    view = finder.findRequiredView(source, R.id.divider, "field 'divider'");
    target.divider = view;
    view = finder.findRequiredView(source, R.id.text_name, "field 'nameView'");
    // castView converts the found view to the field's declared type, here TextView.
    target.nameView = finder.castView(view, R.id.text_name, "field 'nameView'");
    view = finder.findRequiredView(source, R.id.text_subtitle, "field 'subtitleView'");
    target.subtitleView = finder.castView(view, R.id.text_subtitle, "field 'subtitleView'");
    view = finder.findRequiredView(source, R.id.volume, "field 'volumeBar'");
    target.volumeBar = finder.castView(view, R.id.volume, "field 'volumeBar'");
  }

  @Override
  public void unbind(T target) {
    // Dropping every reference lets the row's views be released once the holder is unbound.
    target.divider = null;
    target.nameView = null;
    target.subtitleView = null;
    target.volumeBar = null;
  }
}
