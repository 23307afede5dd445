/*
 * ButterKnife binder for AlbumsFragment. It runs the BaseContentFragment binder first, then binds
 * the view pager field and routes the two action buttons to onLeftButtonClick and
 * onRightButtonClick. unbind undoes the base bindings and clears the pager field.
 */
package sk.garrizo.noname.controller;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import sk.garrizo.noname.R;
import sk.garrizo.noname.controller.base.BaseContentFragment$$ViewBinder;

public class AlbumsFragment$$ViewBinder<T extends sk.garrizo.noname.controller.AlbumsFragment> extends BaseContentFragment$$ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        super.bind(finder, target, source);
        View view;
        view = finder.findRequiredView(source, R.id.view_pager, "field 'viewPager'");
        target.viewPager = finder.castView(view, R.id.view_pager, "field 'viewPager'");
        view = finder.findRequiredView(source, R.id.btn_action2, "method 'onLeftButtonClick'");
        // ButterKnife's DebouncingOnClickListener drops a click that comes too soon after the
        // previous one, so a double tap switches the page only once.
        view.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override
                    public void doClick(
                            View clicked
                    ) {
                        target.onLeftButtonClick();
                    }
                }
        );
        // Both buttons are required lookups, so binding fails unless the layout contains
        // btn_action2 and btn_action3.
        view = finder.findRequiredView(source, R.id.btn_action3, "method 'onRightButtonClick'");
        view.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override
                    public void doClick(
                            View clicked
                    ) {
                        target.onRightButtonClick();
                    }
                }
        );
    }

    @Override
    public void unbind(T target) {
        super.unbind(target);
        target.viewPager = null;
    }
}
