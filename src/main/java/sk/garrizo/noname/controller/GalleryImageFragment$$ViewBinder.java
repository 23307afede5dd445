/*
 * Has no base binder: bind stores the required R.id.view_pager view in viewPager, and unbind only
 * nulls that field.
 */
package sk.garrizo.noname.controller;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import butterknife.ButterKnife;

import sk.garrizo.noname.R;

public class GalleryImageFragment$$ViewBinder<T extends GalleryImageFragment> implements ButterKnife.ViewBinder<T> {
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {

        View view;
        view = finder.findRequiredView(source, R.id.view_pager, "field 'viewPager'");
        target.viewPager = finder.castView(view, R.id.view_pager, "field 'viewPager'");
    }

    @Override public void unbind(T target) {

        target.viewPager = null;
    }
}
