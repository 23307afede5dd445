/*
 * Pages through a list of image tracks full screen, starting at a given index. newInstance puts
 * the tracks and the start index into the arguments, and onCreate reads them back. onViewCreated
 * builds a GalleryPagerAdapter over the background executor and the tracks. The adapter is started
 * and stopped with the fragment. The screen may rotate freely with the sensor.
 */
package sk.garrizo.noname.controller;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import butterknife.Bind;

import java.util.ArrayList;
import java.util.List;

import sk.garrizo.artcodeapps.synclib.model.ImageTrack;
import sk.garrizo.noname.R;
import sk.garrizo.noname.adapter.GalleryPagerAdapter;
import sk.garrizo.noname.controller.base.BaseFragment;

public class GalleryImageFragment extends BaseFragment {

    public static final String IMAGE_TRACKS_ARG = "sk.garrizo.noname.ImageTracksArg";
    public static final String START_POSITION_ARG = "sk.garrizo.noname.StartPositionArg";

    private List<ImageTrack> imageTracks;
    private int startPosition;

    private GalleryPagerAdapter adapter;

    @Bind(R.id.view_pager)
    ViewPager viewPager;

    public GalleryImageFragment() {
    }

    public static GalleryImageFragment newInstance(final List<ImageTrack> tracks, final int startPosition) {
        GalleryImageFragment fragment = new GalleryImageFragment();

        Bundle args = new Bundle();
        // Copied into an ArrayList because putSerializable needs a Serializable value; this also
        // keeps the arguments independent of the caller's list.
        args.putSerializable(IMAGE_TRACKS_ARG, new ArrayList<ImageTrack>(tracks));
        args.putInt(START_POSITION_ARG, startPosition);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        imageTracks = (List<ImageTrack>) getArguments().getSerializable(IMAGE_TRACKS_ARG);
        // Falls back to the first page when the argument is missing.
        startPosition = getArguments().getInt(START_POSITION_ARG, 0);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_gallery_image, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter is rebuilt with each new view, and onStart later starts it.
        adapter = new GalleryPagerAdapter(bgRequestExecutorService, imageTracks);
        viewPager.setAdapter(adapter);

        // After recreation the pager keeps its restored page instead of jumping back to
        // startPosition.
        if (savedInstanceState == null) {
            viewPager.setCurrentItem(startPosition);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        adapter.start();
    }

    @Override
    public void onStop() {
        adapter.stop();
        super.onStop();
    }

    @Override
    public int getOrientation() {
        // FULL_SENSOR lets the sensor pick any of the four orientations for this screen.
        return ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
    }
}
