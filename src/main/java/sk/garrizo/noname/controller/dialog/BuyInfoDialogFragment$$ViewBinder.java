/*
 * Binds BuyInfoDialogFragment's buy button, message text and progress bar from the inflated
 * layout. Buy clicks go to onBuyClicked through a debouncing listener, so rapid taps collapse into
 * a single purchase start. Each view is required, so a missing id fails at bind time, and unbind
 * clears only the three fields.
 */
package sk.garrizo.noname.controller.dialog;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import sk.garrizo.noname.R;

public class BuyInfoDialogFragment$$ViewBinder<T extends sk.garrizo.noname.controller.dialog.BuyInfoDialogFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // One lookup serves both the button field and its click handler, so the listener sits on the
    // same view that was just cast.
    view = finder.findRequiredView(source, R.id.btn_buy, "field 'buyButton' and method 'onBuyClicked'");
    target.buyButton = finder.castView(view, R.id.btn_buy, "field 'buyButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onBuyClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.text_message, "field 'messageView'");
    target.messageView = finder.castView(view, R.id.text_message, "field 'messageView'");
    view = finder.findRequiredView(source, R.id.progress_bar, "field 'buyProgress'");
    target.buyProgress = finder.castView(view, R.id.progress_bar, "field 'buyProgress'");
  }

  @Override public void unbind(T target) {
    target.buyButton = null;
    target.messageView = null;
    target.buyProgress = null;
  }
}
