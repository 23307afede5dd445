/*
 * Binds the single image view of a gallery row to GalleryImagesAdapter.ViewHolder.imageView and
 * releases it on unbind; binding fails if the layout has no image id.
 */
package sk.garrizo.noname.adapter;

import android.widget.ImageView;

import butterknife.ButterKnife;

import sk.garrizo.noname.R;

public class GalleryImagesAdapter$ViewHolder$$ViewBinder<T extends GalleryImagesAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    target.imageView = finder.castView(finder.findRequiredView(source, R.id.image, "field 'imageView'"), R.id.image, "field 'imageView'");
  }

  @Override public void unbind(T target) {
    target.imageView = null;
  }
}
