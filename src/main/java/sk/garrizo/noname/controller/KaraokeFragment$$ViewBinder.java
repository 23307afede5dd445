/*
 * Generated ButterKnife binder for KaraokeFragment. It runs the base binder, then finds the
 * required first action button and sends its debounced clicks to onKaraokeButton. Unbinding adds
 * nothing beyond the base.
 */
package sk.garrizo.noname.controller;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import sk.garrizo.noname.R;
import sk.garrizo.noname.controller.base.BaseContentFragment$$ViewBinder;

public class KaraokeFragment$$ViewBinder<T extends KaraokeFragment> extends BaseContentFragment$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.btn_action1, "method 'onKaraokeButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onKaraokeButton();
      }
    });
  }

  @Override public void unbind(T target) {
    super.unbind(target);

  }
}
