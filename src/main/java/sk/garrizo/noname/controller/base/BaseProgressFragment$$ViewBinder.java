/*
 * Binds the progress text, progress layout, retry button and progress bar of a
 * BaseProgressFragment, and routes retry clicks to onAgainButtonClick. All four views are
 * required, so binding fails if any is missing. unbind nulls them again.
 */
package sk.garrizo.noname.controller.base;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import sk.garrizo.noname.R;

public class BaseProgressFragment$$ViewBinder<T extends BaseProgressFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.text_progress, "field 'progressText'");
    target.progressText = finder.castView(view, R.id.text_progress, "field 'progressText'");
    view = finder.findRequiredView(source, R.id.layout_progress, "field 'progressLayout'");
    target.progressLayout = finder.castView(view, R.id.layout_progress, "field 'progressLayout'");
    view = finder.findRequiredView(source, R.id.btn_again, "field 'againButton' and method 'onAgainButtonClick'");
    target.againButton = finder.castView(view, R.id.btn_again, "field 'againButton'");
    // The debouncing listener suppresses rapid repeated clicks, so one tap sends one retry.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onAgainButtonClick();
      }
    });
    view = finder.findRequiredView(source, R.id.progress_bar, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progress_bar, "field 'progressBar'");
  }

  @Override public void unbind(T target) {
    target.progressText = null;
    target.progressLayout = null;
    target.againButton = null;
    target.progressBar = null;
  }
}
