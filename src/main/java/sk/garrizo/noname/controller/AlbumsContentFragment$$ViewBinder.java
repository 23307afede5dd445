/*
 * ButterKnife binder for AlbumsContentFragment: bind finds the list view, stores it in the
 * fragment's field and forwards item clicks to it, and unbind clears the field.
 */
package sk.garrizo.noname.controller;

import android.view.View;
import android.widget.AdapterView;

import butterknife.ButterKnife;

import sk.garrizo.noname.R;

public class AlbumsContentFragment$$ViewBinder<T extends sk.garrizo.noname.controller.AlbumsContentFragment> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // This lookup is required, so binding fails when the layout has no list view; the text
        // names both uses for the error message.
        view = finder.findRequiredView(source, R.id.list, "field 'list' and method 'onListItemClick'");
        target.list = finder.castView(view, R.id.list, "field 'list'");
        ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(
                    AdapterView<?> parent,
                    View itemView,
                    int position,
                    long id
            ) {
                // Only the clicked position is forwarded; the parent, the view and the id are
                // dropped.
                target.onListItemClick(position);
            }
        });
    }

    @Override
    public void unbind(T target) {
        target.list = null;
    }
}
