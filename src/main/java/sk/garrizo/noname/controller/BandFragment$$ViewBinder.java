/*
 * Wires BandFragment's list: after the base binder runs, bind finds the required R.id.list view,
 * stores it as list, and attaches an item click listener that forwards the tapped position to
 * onItemClick. unbind runs the base unbind and then clears list.
 */
package sk.garrizo.noname.controller;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.ButterKnife;

import sk.garrizo.noname.R;
import sk.garrizo.noname.controller.base.BaseContentFragment$$ViewBinder;

public class BandFragment$$ViewBinder<T extends BandFragment> extends BaseContentFragment$$ViewBinder<T> {
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        super.bind(finder, target, source);

        View view;
        view = finder.findRequiredView(source, R.id.list, "field 'list' and method 'onItemClick'");
        target.list = finder.castView(view, R.id.list, "field 'list'");
        ((AdapterView<?>) view).setOnItemClickListener(
            new AdapterView.OnItemClickListener() {
                @Override public void onItemClick(AdapterView<?> p0, View p1, int p2, long p3) {
                        // Only the row position is forwarded; the parent, the row view and the row
                        // id are dropped.
                        target.onItemClick(p2);
                }
            });
    }

    @Override public void unbind(T target) {
        super.unbind(target);

        target.list = null;
    }
}
