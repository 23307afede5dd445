/*
 * Binds MainMenuFragment to its layout: it stores the bottom buttons container in
 * bottomButtonsLayout and attaches a click listener to ten buttons, each calling one handler on
 * the fragment. Unlike the other binders it implements ButterKnife.ViewBinder directly, so there
 * is no parent bind or unbind to call.
 */
package sk.garrizo.noname.controller;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import sk.garrizo.noname.R;

public class MainMenuFragment$$ViewBinder<T extends MainMenuFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Each findRequiredView fails the bind if its id is missing from the layout, naming the field
    // or method in the message.
    view = finder.findRequiredView(source, R.id.layout_bottom_buttons, "field 'bottomButtonsLayout'");
    target.bottomButtonsLayout = view;
    view = finder.findRequiredView(source, R.id.btn_calendar, "method 'onCalendarClick'");
    // DebouncingOnClickListener drops clicks that follow too closely on one already handled, so a
    // quick double tap pushes one fragment, not two.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onCalendarClick();
        }
      });
    view = finder.findRequiredView(source, R.id.btn_gallery, "method 'onGalleryClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onGalleryClick();
        }
      });
    view = finder.findRequiredView(source, R.id.btn_band, "method 'onBandClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onBandClick();
        }
      });
    view = finder.findRequiredView(source, R.id.btn_player, "method 'onPlayerClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onPlayerClick();
        }
      });
    // The fragment's handler decides whether karaoke opens or a dialog shows; the binder only
    // forwards the click.
    view = finder.findRequiredView(source, R.id.btn_karaoke, "method 'onKaraokeClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onKaraokeClick();
        }
      });
    view = finder.findRequiredView(source, R.id.btn_shop, "method 'onShopClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onShopClick();
        }
      });
    view = finder.findRequiredView(source, R.id.btn_settings, "method 'onSettingsClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onSettingsClick();
        }
      });
    // The three social buttons forward to handlers that each open an external URL.
    view = finder.findRequiredView(source, R.id.btn_youtube, "method 'onYoutubeClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onYoutubeClick();
        }
      });
    view = finder.findRequiredView(source, R.id.btn_facebook, "method 'onFacebookClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onFacebookClick();
        }
      });
    view = finder.findRequiredView(source, R.id.btn_twitter, "method 'onTwitterClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onTwitterClick();
        }
      });
  }

  /**
   * Only the field needs clearing, because the buttons themselves are not held by the fragment.
   */
  @Override public void unbind(T target) {
    target.bottomButtonsLayout = null;
  }
}
