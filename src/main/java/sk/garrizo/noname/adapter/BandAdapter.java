/*
 * Lists image tracks with a thumbnail, title and description, and lets at most one row at a time
 * expand to show its info text. Thumbnail loading and caching come from BaseImageTrackAdapter,
 * which calls setHolderBitmap here; the open row is tracked by its position.
 */
package sk.garrizo.noname.adapter;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import sk.garrizo.artcodeapps.synclib.adapter.AdapterViewHolder;
import sk.garrizo.artcodeapps.synclib.model.ImageTrack;
import sk.garrizo.noname.R;

public class BandAdapter extends BaseImageTrackAdapter<BandAdapter.ViewHolder> {

    /**
     * -1 means no row is open, since positions start at 0.
     */
    private int openedItemIndex = -1;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflate(R.layout.item_band, parent));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The base binding clears the image and starts or reuses the thumbnail load before the
        // text is filled.
        super.onBindViewHolder(holder, position);
        ImageTrack item = getItem(position);
        holder.titleView.setText(item.getLocalizations().get().getTitle());
        holder.descriptionView.setText(item.getLocalizations().get().getDescription());
        if (position == openedItemIndex) {
            holder.infoView.setText(item.getLocalizations().get().getInfo());
            holder.infoView.setVisibility(View.VISIBLE);
        } else {
            holder.infoView.setText(null);
            holder.infoView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setHolderBitmap(ViewHolder holder, Bitmap bitmap) {
        holder.imageView.setImageBitmap(bitmap);
    }

    static class ViewHolder extends AdapterViewHolder {

        @Bind(R.id.image)
        ImageView imageView;

        @Bind(R.id.text_header)
        TextView titleView;

        @Bind(R.id.text_description)
        TextView descriptionView;

        @Bind(R.id.text_info)
        TextView infoView;

        public ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }

    public int getOpenedItemIndex() {
        return openedItemIndex;
    }

    public void setOpenedItemIndex(int openedItemIndex) {
        this.openedItemIndex = openedItemIndex;
        // Rebinds every row, so opening item 3 while item 1 is open collapses 1 and expands 3.
        notifyDataSetChanged();
    }
}
