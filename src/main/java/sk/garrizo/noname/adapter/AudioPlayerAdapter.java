/*
 * Adapts BasePlayerAdapter to audio tracks by supplying each track's localized title and audio
 * file. After the base binding, it also adds the track duration to each row.
 */
package sk.garrizo.noname.adapter;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import sk.garrizo.artcodeapps.synclib.model.AudioTrack;
import sk.garrizo.artcodeapps.synclib.model.BasicFile;
import sk.garrizo.artcodeapps.synclib.model.base.VersionedBasicFile;

public class AudioPlayerAdapter extends BasePlayerAdapter<AudioTrack> {

    public AudioPlayerAdapter(FragmentActivity fragmentActivity, Bundle savedInstanceState) {
        super(fragmentActivity, savedInstanceState);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Base binding runs first, and the duration is set on top of it.
        super.onBindViewHolder(holder, position);
        AudioTrack item = getItem(position);
        holder.durationView.setText(getDurationString(item.getDuration()));
    }

    @Override
    public String getModelTitle(AudioTrack item) {
        return item.getLocalizations().get().getTitle();
    }

    @Override
    public BasicFile getModelBasicFile(AudioTrack item) {
        // A track whose localization has no audio yields null instead of failing on get().
        VersionedBasicFile audio = item.getLocalizations().get().getAudio();
        if (audio == null) {
            return null;
        }
        return audio.get();
    }
}
