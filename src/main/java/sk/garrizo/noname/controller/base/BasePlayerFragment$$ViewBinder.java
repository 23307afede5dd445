/*
 * Binds a BasePlayerFragment's list, title, subtitle, controls bar, seek bar and play button from
 * a ButterKnife finder. It also attaches the list item handler and the play, previous and next
 * click handlers to the target's methods, after the superclass binder has bound the progress
 * views. The list, title and subtitle are optional, so they may be null. The other views are
 * required, so binding fails if the layout lacks one. unbind nulls the same fields that bind set.
 */
package sk.garrizo.noname.controller.base;

import android.view.View;
import android.widget.AdapterView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import sk.garrizo.noname.R;

public class BasePlayerFragment$$ViewBinder<T extends BasePlayerFragment> extends BaseProgressFragment$$ViewBinder<T> {

  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    // The superclass binds progressText, progressLayout, againButton and progressBar first, so
    // those are ready before the player views.
    super.bind(finder, target, source);

    View view;
    // Optional lookup: a layout without R.id.list leaves target.list null and skips the item-click
    // wiring below.
    view = finder.findOptionalView(source, R.id.list, null);
    target.list = finder.castView(view, R.id.list, "field 'list'");
    if (view != null) {
      ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(
          AdapterView<?> parent,
          View itemView,
          int position,
          long id
        ) {
          // The raw position is passed on, including the list header. onTrackClick subtracts one
          // to get the adapter index.
          target.onTrackClick(position);
        }
      });
    }
    view = finder.findOptionalView(source, R.id.title, null);
    target.titleView = finder.castView(view, R.id.title, "field 'titleView'");
    view = finder.findOptionalView(source, R.id.subtitle, null);
    target.subtitleView = finder.castView(view, R.id.subtitle, "field 'subtitleView'");
    // Required lookup: if the layout has no player_controls view, bind fails here instead of
    // leaving a null field.
    view = finder.findRequiredView(source, R.id.player_controls, "field 'controlsLayout'");
    target.controlsLayout =
      finder.castView(view, R.id.player_controls, "field 'controlsLayout'");
    view = finder.findRequiredView(source, R.id.progress, "field 'seekBar'");
    target.seekBar = finder.castView(view, R.id.progress, "field 'seekBar'");
    view = finder.findRequiredView(source, R.id.btn_play, "field 'playButton' and method 'onPlayClick'");
    target.playButton = finder.castView(view, R.id.btn_play, "field 'playButton'");
    // ButterKnife's debouncing listener suppresses rapid repeated clicks, so one tap toggles pause
    // only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onPlayClick();
      }
    });
    // The previous and next buttons get only a click handler; no fragment field keeps them.
    view = finder.findRequiredView(source, R.id.btn_previous, "method 'onPreviousClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onPreviousClick();
      }
    });
    view = finder.findRequiredView(source, R.id.btn_next, "method 'onNextClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onNextClick();
      }
    });
  }

  @Override public void unbind(T target) {
    // Only the fields are cleared. The listeners set in bind stay on the views themselves.
    super.unbind(target);

    target.list = null;
    target.titleView = null;
    target.subtitleView = null;
    target.controlsLayout = null;
    target.seekBar = null;
    target.playButton = null;
  }
}
