/*
 * Adds deletion to the model adapter: the position overloads look up the model with getItem and
 * pass it to the subclass's model-based check or delete.
 */
package sk.garrizo.artcodeapps.synclib.adapter;

import sk.garrizo.artcodeapps.synclib.model.base.AbstractModel;

public abstract class BaseModelDeleteAdapter<TModel extends AbstractModel, TViewHolder extends AdapterViewHolder> extends BaseModelAdapter<TModel, TViewHolder> {

    public void deleteItem(final int position) {
        deleteItem(getItem(position));
    }

    public boolean canDeleteItem(final int position) {
        return canDeleteItem(getItem(position));
    }

    public abstract boolean canDeleteItem(TModel model);

    public abstract void deleteItem(TModel model);
}
