/*
 * Backs a view-holder adapter with an in-memory list of models: count, item and id lookups all
 * read that list, and an item's id comes from the model, or 0 for a null entry.
 */
package sk.garrizo.artcodeapps.synclib.adapter;

import java.util.ArrayList;
import java.util.List;

import sk.garrizo.artcodeapps.synclib.model.base.AbstractModel;

public abstract class BaseModelAdapter<TModel extends AbstractModel, TViewHolder extends AdapterViewHolder> extends BaseViewHolderAdapter<TViewHolder> {

    protected final List<TModel> models = new ArrayList<TModel>();

    @Override
    public int getCount() {
        return models.size();
    }

    @Override
    public TModel getItem(int position) {
        return models.get(position);
    }

    @Override
    public long getItemId(int position) {
        TModel model = getItem(position);
        return model == null ? 0 : model.getId();
    }

    public List<TModel> getModels() {
        return models;
    }

    /**
     * Copies into the adapter's own final list, so the list from getModels is live and gets
     * refilled in place by later calls.
     */
    public void setModels(List<TModel> models){
        this.models.clear();
        this.models.addAll(models);
        notifyDataSetChanged();
    }

    public final void clearModels() {
        setModels(new ArrayList<TModel>());
    }
}
