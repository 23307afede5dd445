/*
 * Binds a KaraokeTracksFragment: after the parent binder fills its own views, it finds the
 * required list view, stores it in the fragment's list field and forwards each item click to
 * onListItemClick; unbind runs the parent cleanup first, then clears list.
 */
package sk.garrizo.noname.controller;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.ButterKnife;

import sk.garrizo.noname.R;
import sk.garrizo.noname.controller.base.BaseProgressFragment$$ViewBinder;

public class KaraokeTracksFragment$$ViewBinder<T extends KaraokeTracksFragment> extends BaseProgressFragment$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.list, "field 'list' and method 'onListItemClick'");
    target.list = finder.castView(view, R.id.list, "field 'list'");
    ((AdapterView<?>) view).setOnItemClickListener(
      new AdapterView.OnItemClickListener() {
        @Override public void onItemClick(
          AdapterView<?> p0,
          View p1,
          int p2,
          long p3
        ) {
          // Only the raw position is passed on; the fragment offsets it for its header row.
          target.onListItemClick(p2);
        }
      });
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    target.list = null;
  }
}
