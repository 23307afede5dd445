/*
 * Binds a band item's holder: bind looks up the image, header, description and info views by id in
 * the item view and assigns them to the matching fields, and unbind nulls all four so the holder
 * drops its view references.
 */
package sk.garrizo.noname.adapter;

import android.view.View;

import butterknife.ButterKnife;

import sk.garrizo.noname.R;

public class BandAdapter$ViewHolder$$ViewBinder<T extends BandAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws when the id is absent, and castView throws when the view has another
    // type; the quoted field name appears in that error.
    view = finder.findRequiredView(source, R.id.image, "field 'imageView'");
    target.imageView = finder.castView(view, R.id.image, "field 'imageView'");
    view = finder.findRequiredView(source, R.id.text_header, "field 'titleView'");
    target.titleView = finder.castView(view, R.id.text_header, "field 'titleView'");
    view = finder.findRequiredView(source, R.id.text_description, "field 'descriptionView'");
    target.descriptionView = finder.castView(view, R.id.text_description, "field 'descriptionView'");
    view = finder.findRequiredView(source, R.id.text_info, "field 'infoView'");
    target.infoView = finder.castView(view, R.id.text_info, "field 'infoView'");
  }

  @Override public void unbind(T target) {
    target.imageView = null;
    target.titleView = null;
    target.descriptionView = null;
    target.infoView = null;
  }
}
