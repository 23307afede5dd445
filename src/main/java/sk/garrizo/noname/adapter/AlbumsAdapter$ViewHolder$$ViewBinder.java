/*
 * Binds an album list item's holder: bind looks up the name and description text views by id in
 * the item view and assigns them, and unbind clears both.
 */
package sk.garrizo.noname.adapter;

import android.view.View;

import butterknife.ButterKnife;

import sk.garrizo.noname.R;

public class AlbumsAdapter$ViewHolder$$ViewBinder<T extends AlbumsAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Throws when the layout lacks the id; the quoted field name appears in that error.
    view = finder.findRequiredView(source, R.id.text_name, "field 'nameView'");
    target.nameView = finder.castView(view, R.id.text_name, "field 'nameView'");
    view = finder.findRequiredView(source, R.id.text_description, "field 'descriptionView'");
    target.descriptionView = finder.castView(view, R.id.text_description, "field 'descriptionView'");
  }

  @Override public void unbind(T target) {
    target.nameView = null;
    target.descriptionView = null;
  }
}
