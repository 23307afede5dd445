/*
 * Binds KaraokeRecordingsDialogFragment's list view and forwards item clicks to onRecordingClick
 * with only the clicked position. The parent, the clicked row view and the row id are dropped. The
 * list id is required, and unbind clears the field.
 */
package sk.garrizo.noname.controller.dialog;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.ButterKnife;

import sk.garrizo.noname.R;

public class KaraokeRecordingsDialogFragment$$ViewBinder<T extends sk.garrizo.noname.controller.dialog.KaraokeRecordingsDialogFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.list, "field 'list' and method 'onRecordingClick'");
    // The same view is the list field and the source of item clicks.
    target.list = finder.castView(view, R.id.list, "field 'list'");
    ((AdapterView<?>) view).setOnItemClickListener(
      new AdapterView.OnItemClickListener() {
        @Override public void onItemClick(
          AdapterView<?> p0,
          View p1,
          int p2,
          long p3
        ) {
          target.onRecordingClick(p2
          );
        }
      }
    );
  }

  @Override public void unbind(T target) {
    target.list = null;
  }
}
