/*
 * Wires GalleryFragment's grid: after the base binder runs, bind finds the required R.id.grid
 * view, stores it in grid, and attaches a listener that forwards the tapped position to
 * onGridItemClick. unbind calls the base unbind and then clears grid.
 */
package sk.garrizo.noname.controller;

import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import butterknife.ButterKnife;

import sk.garrizo.noname.R;
import sk.garrizo.noname.controller.base.BaseContentFragment$$ViewBinder;

public class GalleryFragment$$ViewBinder<T extends GalleryFragment> extends BaseContentFragment$$ViewBinder<T> {
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        super.bind(finder, target, source);

        View view;
        view = finder.findRequiredView(source, R.id.grid, "field 'grid' and method 'onGridItemClick'");
        target.grid = finder.castView(view, R.id.grid, "field 'grid'");
        ((AdapterView<?>) view).setOnItemClickListener(
            new AdapterView.OnItemClickListener() {
                @Override public void onItemClick(AdapterView<?> p0, View p1, int p2, long p3) {
                        // Only the position is forwarded; the adapter view, item view and row id
                        // are ignored.
                        target.onGridItemClick(p2);
                }
            });
    }

    @Override public void unbind(T target) {
        super.unbind(target);

        target.grid = null;
    }
}
