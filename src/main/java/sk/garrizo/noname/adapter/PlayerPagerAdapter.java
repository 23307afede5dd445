/*
 * Gives the player section's pager two pages, each a new AlbumsContentFragment made with false as
 * its second argument: position 0 gets the audio albums and any other position the video albums.
 */
package sk.garrizo.noname.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import sk.garrizo.noname.controller.AlbumsContentFragment;

/**
 * The two pages of the player section: audio albums first, video albums second.
 */
public class PlayerPagerAdapter extends FragmentPagerAdapter {

    public PlayerPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return AlbumsContentFragment.newInstance(position == 0 ? AlbumsContentFragment.AlbumsType.Audio
                : AlbumsContentFragment.AlbumsType.Video, false);
    }

    @Override
    public int getCount() {
        // Fixed at two, so the pager asks getItem only for positions 0 and 1.
        return 2;
    }
}
