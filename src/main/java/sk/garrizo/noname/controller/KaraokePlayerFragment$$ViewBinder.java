/*
 * Generated ButterKnife binder for KaraokePlayerFragment. bind runs the base binder first, then
 * looks up each of ten required views by id, casts it into the matching field and attaches the
 * list-item, play and record listeners; a missing view fails with the quoted description. unbind
 * clears the same ten fields after the base unbind, so the fragment keeps no views once its layout
 * is gone.
 */
package sk.garrizo.noname.controller;

import android.view.TextureView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import sk.garrizo.noname.R;
import sk.garrizo.noname.controller.base.BaseProgressFragment$$ViewBinder;

public class KaraokePlayerFragment$$ViewBinder<T extends KaraokePlayerFragment> extends BaseProgressFragment$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.list, "field 'list' and method 'onListItemClick'");
    // castView checks the found view against the field type before assigning it.
    target.list = finder.castView(view, R.id.list, "field 'list'");
    ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override public void onItemClick(AdapterView<?> p0, View p1, int p2, long p3) {
        // Only the adapter position is forwarded; the clicked view and the row id are dropped.
        target.onListItemClick(p2);
      }
    });
    view = finder.findRequiredView(source, R.id.btn_play, "field 'playButton' and method 'onPlayClick'");
    target.playButton = finder.castView(view, R.id.btn_play, "field 'playButton'");
    // Debounced listener, so taps arriving in quick succession do not call onPlayClick repeatedly.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onPlayClick();
      }
    });
    view = finder.findRequiredView(source, R.id.btn_record, "field 'recordButton' and method 'onRecordClick'");
    target.recordButton = finder.castView(view, R.id.btn_record, "field 'recordButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onRecordClick();
      }
    });
    // The remaining views are bound as fields only, with no listeners.
    view = finder.findRequiredView(source, R.id.progress, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progress, "field 'progressBar'");
    view = finder.findRequiredView(source, R.id.surface, "field 'textureView'");
    target.textureView = finder.castView(view, R.id.surface, "field 'textureView'");
    view = finder.findRequiredView(source, R.id.image, "field 'imageView'");
    target.imageView = finder.castView(view, R.id.image, "field 'imageView'");
    view = finder.findRequiredView(source, R.id.title, "field 'titleView'");
    target.titleView = finder.castView(view, R.id.title, "field 'titleView'");
    view = finder.findRequiredView(source, R.id.subtitle, "field 'subtitleView'");
    target.subtitleView = finder.castView(view, R.id.subtitle, "field 'subtitleView'");
    view = finder.findRequiredView(source, R.id.img_subtitle, "field 'subtitleImage'");
    target.subtitleImage = finder.castView(view, R.id.img_subtitle, "field 'subtitleImage'");
    view = finder.findRequiredView(source, R.id.text_subtitles, "field 'subtitlesTextView'");
    target.subtitlesTextView = finder.castView(view, R.id.text_subtitles, "field 'subtitlesTextView'");
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    // Every field set in bind is nulled here, and any new binding must also be cleared here.
    target.list = null;
    target.playButton = null;
    target.recordButton = null;
    target.progressBar = null;
    target.textureView = null;
    target.imageView = null;
    target.titleView = null;
    target.subtitleView = null;
    target.subtitleImage = null;
    target.subtitlesTextView = null;
  }
}
