/*
 * Binds VideoPlayerFragment: after the parent binder runs, the required surface view is cast into
 * the textureView field, and unbind clears that field after the parent's cleanup. The cast fails
 * the bind if the view is not a TextureView.
 */
package sk.garrizo.noname.controller;

import android.view.TextureView;
import android.view.View;

import butterknife.ButterKnife;

import sk.garrizo.noname.R;
import sk.garrizo.noname.controller.base.BasePlayerFragment$$ViewBinder;

public class VideoPlayerFragment$$ViewBinder<T extends VideoPlayerFragment> extends BasePlayerFragment$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.surface, "field 'textureView'");
    target.textureView = finder.castView(view, R.id.surface, "field 'textureView'");
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    target.textureView = null;
  }
}
