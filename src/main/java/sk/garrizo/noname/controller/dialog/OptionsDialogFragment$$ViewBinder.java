/*
 * Wires an OptionsDialogFragment to its inflated layout: bind looks up each view by id in source,
 * stores it in the target's fields and attaches click listeners that call back into the target,
 * and unbind clears those fields again. The title, confirmation text, yes button and no button
 * each go into their own field. The three option buttons share one handler and also make up the
 * optionViews list in the order option1, option2, option3.
 */
package sk.garrizo.noname.controller.dialog;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import sk.garrizo.noname.R;

public class OptionsDialogFragment$$ViewBinder<T extends OptionsDialogFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails when the id is absent from the layout, and the quoted text names the
    // field or method in that failure message.
    view = finder.findRequiredView(source, R.id.text_title, "field 'titleView'");
    target.titleView = finder.castView(view, R.id.text_title, "field 'titleView'");
    view = finder.findRequiredView(source, R.id.btn_no, "field 'noButton' and method 'onNoClick'");
    target.noButton = finder.castView(view, R.id.btn_no, "field 'noButton'");
    // DebouncingOnClickListener filters out rapid repeated clicks, so a double tap does not run
    // the handler twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onNoClick();
      }
    });
    view = finder.findRequiredView(source, R.id.btn_yes, "field 'yesButton' and method 'onYesClick'");
    target.yesButton = finder.castView(view, R.id.btn_yes, "field 'yesButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onYesClick();
      }
    });
    view = finder.findRequiredView(source, R.id.text_confirmation, "field 'confirmationView'");
    target.confirmationView = finder.castView(view, R.id.text_confirmation, "field 'confirmationView'");
    view = finder.findRequiredView(source, R.id.btn_option1, "method 'onOptionClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        // castParam casts the clicked view to Button so that onOptionClick can use it as a key
        // into the fragment's button-to-option map.
        target.onOptionClick(finder.<Button>castParam(p0, "doClick", 0, "onOptionClick", 0));
      }
    });
    view = finder.findRequiredView(source, R.id.btn_option2, "method 'onOptionClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onOptionClick(finder.<Button>castParam(p0, "doClick", 0, "onOptionClick", 0));
      }
    });
    view = finder.findRequiredView(source, R.id.btn_option3, "method 'onOptionClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onOptionClick(finder.<Button>castParam(p0, "doClick", 0, "onOptionClick", 0));
      }
    });
    // The list order matters because the fragment pairs options with these buttons by index, so
    // the first option lands on btn_option1.
    target.optionViews = ButterKnife.Finder.listOf(
        finder.<Button>findRequiredView(source, R.id.btn_option1, "field 'optionViews'"), 
        finder.<Button>findRequiredView(source, R.id.btn_option2, "field 'optionViews'"), 
        finder.<Button>findRequiredView(source, R.id.btn_option3, "field 'optionViews'"));
  }

  /**
   * Nulls all five bound fields so the fragment keeps no references to views once its view is
   * gone.
   */
  @Override public void unbind(T target) {
    target.titleView = null;
    target.noButton = null;
    target.yesButton = null;
    target.confirmationView = null;
    target.optionViews = null;
  }
}
