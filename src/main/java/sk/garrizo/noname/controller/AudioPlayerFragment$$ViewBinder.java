/*
 * Wires AudioPlayerFragment's views: bind lets the base binder run first, then looks up the
 * required R.id.image view and stores it in imageView, and unbind clears the base fields before
 * nulling imageView.
 */
package sk.garrizo.noname.controller;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import sk.garrizo.noname.R;
import sk.garrizo.noname.controller.base.BasePlayerFragment$$ViewBinder;

public class AudioPlayerFragment$$ViewBinder<T extends AudioPlayerFragment> extends BasePlayerFragment$$ViewBinder<T> {
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        super.bind(finder, target, source);

        View view;
        view = finder.findRequiredView(source, R.id.image, "field 'imageView'");
        target.imageView = finder.castView(view, R.id.image, "field 'imageView'");
    }

    @Override public void unbind(T target) {
        super.unbind(target);

        target.imageView = null;
    }
}
