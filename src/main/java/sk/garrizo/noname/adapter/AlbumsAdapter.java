/*
 * Lists album stubs as rows showing a title and a track count, and the album type given at
 * construction picks which count is shown. Holder views are bound by ButterKnife through the
 * generated ViewHolder binder.
 */
package sk.garrizo.noname.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import sk.garrizo.artcodeapps.synclib.adapter.AdapterViewHolder;
import sk.garrizo.artcodeapps.synclib.adapter.BaseModelAdapter;
import sk.garrizo.artcodeapps.synclib.model.MediaAlbumStub;
import sk.garrizo.noname.R;
import sk.garrizo.noname.controller.AlbumsContentFragment;

public class AlbumsAdapter extends BaseModelAdapter<MediaAlbumStub, AlbumsAdapter.ViewHolder> {

    /**
     * Fixed for the adapter's life, so one adapter serves one kind of album list.
     */
    private final AlbumsContentFragment.AlbumsType albumsType;

    public AlbumsAdapter(AlbumsContentFragment.AlbumsType albumsType) {
        this.albumsType = albumsType;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflate(R.layout.item_album, parent));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        MediaAlbumStub item = getItem(position);
        holder.nameView.setText(item.getLocalizations().get().getTitle());
        // Video shows the video track count, Audio the audio count, and any other type the karaoke
        // track count, each formatted into a string resource.
        if (albumsType == AlbumsContentFragment.AlbumsType.Video) {
            holder.descriptionView.setText(holder.getView().getContext().getString(R.string.text_video_count, item.getVideoTracksCount()));
        } else if (albumsType == AlbumsContentFragment.AlbumsType.Audio) {

            holder.descriptionView.setText(holder.getView().getContext().getString(R.string.text_audio_count, item.getAudioTracksCount()));
        } else {
            holder.descriptionView.setText(holder.getView().getContext().getString(R.string.text_audio_count, item.getKaraokeTracksCount()));
        }
    }

    /**
     * Fields are package-visible rather than private because the generated binder assigns them
     * directly.
     */
    static class ViewHolder extends AdapterViewHolder {

        @Bind(R.id.text_name)
        TextView nameView;

        @Bind(R.id.text_description)
        TextView descriptionView;

        public ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }
}
