/*
 * Fills in the video-specific parts of BasePlayerAdapter for VideoTrack rows: the localized title,
 * the video file of the current localization, and a duration text set after the base binding.
 */
package sk.garrizo.noname.adapter;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import sk.garrizo.artcodeapps.synclib.model.BasicFile;
import sk.garrizo.artcodeapps.synclib.model.VideoTrack;
import sk.garrizo.artcodeapps.synclib.model.base.VersionedBasicFile;

public class VideoPlayerAdapter extends BasePlayerAdapter<VideoTrack> {

    public VideoPlayerAdapter(FragmentActivity activity,
                              Bundle savedInstanceState) {
        super(activity, savedInstanceState);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The base binding runs first, and the duration is then written over the row it prepared.
        super.onBindViewHolder(holder, position);
        VideoTrack track = getItem(position);
        holder.durationView.setText(getDurationString(track.getDuration()));
    }

    @Override
    public String getModelTitle(VideoTrack model) {
        return model.getLocalizations().get().getTitle();
    }

    @Override
    public BasicFile getModelBasicFile(VideoTrack model) {
        VersionedBasicFile video = model.getLocalizations().get().getVideo();
        // Null when the localization has no video; otherwise the file that get() returns without a
        // version argument.
        return video == null ? null : video.get();
    }
}
