package sk.garrizo.artcodeapps.synclib.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Implementation of {@link android.widget.Adapter} with using {@link sk.garrizo.artcodeapps.synclib.adapter.AdapterViewHolder}.
 * Also implements {@link android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)} method.
 * @param <TViewHolder> the {@link sk.garrizo.artcodeapps.synclib.adapter.AdapterViewHolder} used by this adapter.
 */
public abstract class BaseViewHolderAdapter<TViewHolder extends AdapterViewHolder> extends BaseAdapter {

    /**
     * Create new {@link sk.garrizo.artcodeapps.synclib.adapter.AdapterViewHolder} for the specified view type.
     * @param parent parent ViewGroup.
     * @param viewType the type of requested view.
     * @return new {@link sk.garrizo.artcodeapps.synclib.adapter.AdapterViewHolder} for the specified view type.
     */
    public abstract TViewHolder onCreateViewHolder(ViewGroup parent, int viewType);

    /**
     * Bind data to the specified {@link sk.garrizo.artcodeapps.synclib.adapter.AdapterViewHolder}.
     * @param holder {@link sk.garrizo.artcodeapps.synclib.adapter.AdapterViewHolder} to bind data.
     * @param position position of data.
     */
    public abstract void onBindViewHolder(TViewHolder holder, int position);

    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TViewHolder viewHolder;
        // A new row gets its holder saved as the view tag; a recycled row reuses that tag instead
        // of looking its children up again.
        if (convertView == null) {
            viewHolder = onCreateViewHolder(parent, getItemViewType(position));
            convertView = viewHolder.getView();
            convertView.setTag(viewHolder);
        } else {
            // This assumes every recycled view was created here and carries a TViewHolder tag; the
            // list only passes views of the same getItemViewType.
            viewHolder = (TViewHolder) convertView.getTag();
        }
        // Binding runs for new and recycled rows alike, so it must reset every field a previous
        // item may have set.
        onBindViewHolder(viewHolder, position);
        return convertView;
    }

    protected View inflate(final int layout, ViewGroup parent){
        // Passing the parent gives correct layout params, and attachToRoot false leaves adding the
        // view to the list itself.
        return LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
    }
}
