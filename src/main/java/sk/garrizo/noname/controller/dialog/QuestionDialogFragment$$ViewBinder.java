/*
 * Connects a QuestionDialogFragment to its layout: the message text goes into messageView, and the
 * yes and no buttons get click listeners that call onOkClick and onNoClick. The buttons are not
 * stored in fields, so unbind only has to clear messageView.
 */
package sk.garrizo.noname.controller.dialog;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import sk.garrizo.noname.R;

public class QuestionDialogFragment$$ViewBinder<T extends QuestionDialogFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.text_message, "field 'messageView'");
    target.messageView = finder.castView(view, R.id.text_message, "field 'messageView'");
    // The description names the handler in the failure raised if btn_yes is missing from the
    // layout.
    view = finder.findRequiredView(source, R.id.btn_yes, "method 'onOkClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onOkClick();
      }
    });
    view = finder.findRequiredView(source, R.id.btn_no, "method 'onNoClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onNoClick();
      }
    });
  }

  @Override public void unbind(T target) {
    target.messageView = null;
  }
}
