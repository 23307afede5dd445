/*
 * Holds the row view that the view-holder adapter creates, tags and reuses.
 */
package sk.garrizo.artcodeapps.synclib.adapter;

import android.view.View;

public abstract class AdapterViewHolder {

    private final View view;

    public AdapterViewHolder(final View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }
}
