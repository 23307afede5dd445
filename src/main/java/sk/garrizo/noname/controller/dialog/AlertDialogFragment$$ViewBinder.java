/*
 * Binds AlertDialogFragment's views once its layout is inflated. bind looks up each id in the
 * source view, casts it into the matching fragment field and attaches a click handler; unbind
 * clears the fields when the view goes away. Each lookup is required, so a layout that lacks one
 * of these ids fails at bind time.
 */
package sk.garrizo.noname.controller.dialog;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import sk.garrizo.noname.R;
import sk.garrizo.noname.view.IconButton;

public class AlertDialogFragment$$ViewBinder<T extends sk.garrizo.noname.controller.dialog.AlertDialogFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.text_message, "field 'messageTextView'");
    target.messageTextView = finder.castView(view, R.id.text_message, "field 'messageTextView'");
    view = finder.findRequiredView(source, R.id.progress_bar, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progress_bar, "field 'progressBar'");
    view = finder.findRequiredView(source, R.id.img_icon, "field 'iconImage'");
    target.iconImage = finder.castView(view, R.id.img_icon, "field 'iconImage'");
    // The btn_buy button acts as the OK button here. The debouncing listener collapses rapid
    // repeated taps into one call.
    view = finder.findRequiredView(source, R.id.btn_buy, "method 'onOkClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onOkClick();
      }
    });
  }

  /**
   * Only the fields are cleared; the click listener stays on the button.
   */
  @Override public void unbind(T target) {
    target.messageTextView = null;
    target.progressBar = null;
    target.iconImage = null;
  }
}
