/*
 * Copies the views of an inflated player row into the five fields of a
 * BasePlayerAdapter.ViewHolder, and clears them again; bind runs when the holder calls
 * ButterKnife.bind, and unbind drops the references.
 */
package sk.garrizo.noname.adapter;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import sk.garrizo.noname.R;

public class BasePlayerAdapter$ViewHolder$$ViewBinder<T extends BasePlayerAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  /**
   * Each lookup is required, so a row layout that lacks any of the five ids fails here with the
   * quoted field name instead of leaving a field null.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    target.nameView = finder.castView(finder.findRequiredView(source, R.id.text_label, "field 'nameView'"), R.id.text_label, "field 'nameView'");
    target.durationView = finder.castView(finder.findRequiredView(source, R.id.text_duration, "field 'durationView'"), R.id.text_duration, "field 'durationView'");
    target.progressView = finder.castView(finder.findRequiredView(source, R.id.text_progress, "field 'progressView'"), R.id.text_progress, "field 'progressView'");
    target.downloadImage = finder.castView(finder.findRequiredView(source, R.id.img_download, "field 'downloadImage'"), R.id.img_download, "field 'downloadImage'");
    target.optionsButton = finder.castView(finder.findRequiredView(source, R.id.btn_options, "field 'optionsButton'"), R.id.btn_options, "field 'optionsButton'");
  }

  @Override public void unbind(T target) {
    target.nameView = null;
    target.durationView = null;
    target.progressView = null;
    target.downloadImage = null;
    target.optionsButton = null;
  }
}
