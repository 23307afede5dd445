/*
 * Binds LoginDialogFragment's progress bar and message text, and the btn_buy button, which serves
 * as the retry button. Retry clicks go to onRetryClick through a debouncing listener that
 * collapses rapid taps into one call. Each id is required, and unbind clears the three fields.
 */
package sk.garrizo.noname.controller.dialog;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import sk.garrizo.noname.R;

public class LoginDialogFragment$$ViewBinder<T extends sk.garrizo.noname.controller.dialog.LoginDialogFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.progress_bar, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progress_bar, "field 'progressBar'");
    view = finder.findRequiredView(source, R.id.text_message, "field 'messageTextView'");
    target.messageTextView = finder.castView(view, R.id.text_message, "field 'messageTextView'");
    // The same view becomes both the retryButton field and the source of retry clicks.
    view = finder.findRequiredView(source, R.id.btn_buy, "field 'retryButton' and method 'onRetryClick'");
    target.retryButton = finder.castView(view, R.id.btn_buy, "field 'retryButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onRetryClick();
      }
    });
  }

  @Override public void unbind(T target) {
    target.progressBar = null;
    target.messageTextView = null;
    target.retryButton = null;
  }
}
