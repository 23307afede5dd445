/*
 * Wires a content fragment's views once the parent binder has bound its own views. It looks up the
 * title view, the back button and four action buttons in the source and assigns them to the
 * target's fields. unbind clears those fields again after the parent has cleared its own.
 */
package sk.garrizo.noname.controller.base;

import android.view.View;
import android.widget.ImageButton;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import sk.garrizo.noname.R;

public class BaseContentFragment$$ViewBinder<T extends BaseContentFragment> extends BaseProgressFragment$$ViewBinder<T> {

    @Override
    public void bind(ButterKnife.Finder finder, final T target, Object source) {
        super.bind(finder, target, source);

        target.titleView = finder.castView(finder.findRequiredView(source, R.id.title, "field 'titleView'"), R.id.title, "field 'titleView'");
        View backButton = finder.findRequiredView(source, R.id.btn_back, "method 'onBackButton'");
        // The debouncing listener ignores a second click that arrives before the first has been
        // handled, so a quick double tap calls onBackButton once.
        backButton.setOnClickListener(new DebouncingOnClickListener() {

            @Override
            public void doClick(View view) {
                target.onBackButton();
            }
        });
        // The ID order fixes list indexes 0 to 3, and the index-based helpers in the fragment rely
        // on it; any missing view makes the lookup throw instead of leaving a gap.
        target.actionButtons = ButterKnife.Finder.listOf(finder.<ImageButton>findRequiredView(source, R.id.btn_action1, "field 'actionButtons'")
                , finder.<ImageButton>findRequiredView(source, R.id.btn_action2, "field 'actionButtons'")
                , finder.<ImageButton>findRequiredView(source, R.id.btn_action3, "field 'actionButtons'")
                , finder.<ImageButton>findRequiredView(source, R.id.btn_action4, "field 'actionButtons'"));
    }

    @Override
    public void unbind(T target) {
        super.unbind(target);
        target.titleView = null;
        target.actionButtons = null;
    }
}
