/*
 * Binds SettingsDialogFragment's help button, with a click listener that calls onHelpButtonClick,
 * and its help scroll area to their fields. unbind clears both fields.
 */
package sk.garrizo.noname.controller.dialog;

import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import sk.garrizo.noname.R;

public class SettingsDialogFragment$$ViewBinder<T extends SettingsDialogFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.btn_help, "field 'helpButton' and method 'onHelpButtonClick'");
    target.helpButton = finder.castView(view, R.id.btn_help, "field 'helpButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onHelpButtonClick();
      }
    });
    view = finder.findRequiredView(source, R.id.scroll_help, "field 'helpTextView'");
    // Assigned without castView because the field's declared type is plain View.
    target.helpTextView = view;
  }

  @Override public void unbind(T target) {
    target.helpButton = null;
    target.helpTextView = null;
  }
}
