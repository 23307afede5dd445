/*
 * Shows gallery images as rows that each hold one image view; it adds only row creation and bitmap
 * placement, and leaves the rest of the image handling to BaseImageTrackAdapter.
 */
package sk.garrizo.noname.adapter;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.Bind;
import butterknife.ButterKnife;

import sk.garrizo.artcodeapps.synclib.adapter.AdapterViewHolder;
import sk.garrizo.noname.R;

public class GalleryImagesAdapter extends BaseImageTrackAdapter<GalleryImagesAdapter.ViewHolder> {

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflate(R.layout.item_gallery_image, parent));
    }

    /**
     * Sets the bitmap directly on the holder's image view, replacing any image the view showed
     * before.
     */
    @Override
    public void setHolderBitmap(ViewHolder viewHolder, Bitmap bitmap) {
        viewHolder.imageView.setImageBitmap(bitmap);
    }

    static class ViewHolder extends AdapterViewHolder {

        @Bind(R.id.image)
        ImageView imageView;

        public ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }

}
