/*
 * Shows the album stubs of a single AlbumsType in a list with a non-selectable footer. It holds no
 * albums itself: onStart posts RefreshAlbumsEvent, the parent answers with AlbumsAvailableEvent,
 * and only events of this fragment's type refill the adapter. Taps post AlbumClickEvent with the
 * type and the stub, so the parent decides what to open. The type and the animation flag travel in
 * the arguments Bundle, so instances must come from newInstance.
 */
package sk.garrizo.noname.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ListView;

import androidx.annotation.Nullable;

import butterknife.Bind;
import butterknife.OnItemClick;

import de.greenrobot.event.EventBus;

import java.util.List;

import sk.garrizo.artcodeapps.synclib.model.MediaAlbumStub;
import sk.garrizo.noname.R;
import sk.garrizo.noname.adapter.AlbumsAdapter;
import sk.garrizo.noname.controller.base.BaseFragment;

public class AlbumsContentFragment extends BaseFragment {
    private static final String ANIMATE_ARG = "sk.garrizo.noname.AnimateArg";
    private static final String TYPE_ARG = "sk.garrizo.noname.TypeArg";

    @Bind(R.id.list)
    ListView list;

    private AlbumsType albumsType;
    private AlbumsAdapter adapter;
    private boolean animate;

    /**
     * Arguments survive when the fragment is recreated, unlike constructor fields, which is why
     * both values go in the Bundle.
     */
    public static AlbumsContentFragment newInstance(AlbumsType type,
                                                    boolean animate) {
        AlbumsContentFragment result = new AlbumsContentFragment();
        Bundle args = new Bundle();
        args.putSerializable(TYPE_ARG, type);
        args.putBoolean(ANIMATE_ARG, animate);
        result.setArguments(args);
        return result;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the arguments set by newInstance; without them getArguments returns null.
        albumsType = (AlbumsType) getArguments().getSerializable(TYPE_ARG);
        animate = getArguments().getBoolean(ANIMATE_ARG);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater
                .inflate(R.layout.fragment_albums_content, container, false);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Returning null skips only the enter animation when animate is false; exit animations
        // always use the default.
        if (enter && !animate) {
            return null;
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The footer is inflated against the list without attaching it, then added as not
        // selectable so that a tap on it is not treated as an album.
        View footerView = LayoutInflater.from(getActivity()).inflate(
                R.layout.footer_list, list, false);
        list.addFooterView(footerView, null, false);
        // The adapter is kept in a field so album events and clicks can reach it, and
        // onEventMainThread is what fills it.
        list.setAdapter(adapter = new AlbumsAdapter(albumsType));
    }

    @Override
    public void onStart() {
        super.onStart();
        // on start post event about refreshing albums to be reflected in
        // AlbumsFragment
        EventBus.getDefault().post(new RefreshAlbumsEvent(albumsType));
    }

    @Override
    public String getScreenName() {
        AlbumsType type = (AlbumsType) getArguments().getSerializable(
                TYPE_ARG);
        // Reads the type straight from the arguments and falls back to "" when none is set.
        return type == null ? "" : type.getScreenName();
    }

    public void onEventMainThread(AlbumsAvailableEvent event) {
        // if matching albums type, update adapter
        if (event.getType() == albumsType) {
            adapter.setModels(event.getAlbumStubs());
        }
    }

    @OnItemClick(R.id.list)
    public void onListItemClick(int position) {
        // The stub at the tapped position is sent together with this page's type, and opening it
        // is left to the subscriber.
        MediaAlbumStub stub = adapter.getItem(position);
        EventBus.getDefault().post(new AlbumClickEvent(albumsType, stub));
    }

    public enum AlbumsType {
        /**
         * Each type carries the screen name that getScreenName reports.
         */
        Audio("Audio Albums"), Video("Video Albums"), Karaoke("Karaoke Albums");

        private final String screenName;

        private AlbumsType(String screenName) {
            this.screenName = screenName;
        }

        public String getScreenName() {
            return screenName;
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////
    // EventBus
    // ////////////////////////////////////////////////////////////////////////////////
    public static class AlbumsAvailableEvent {
        private final AlbumsType type;
        /**
         * Holds the list it was given, not a copy, so later changes made by the sender show
         * through.
         */
        private final List<MediaAlbumStub> albumStubs;

        public AlbumsAvailableEvent(AlbumsType type,
                                    List<MediaAlbumStub> albumStubs) {
            this.type = type;
            this.albumStubs = albumStubs;
        }

        public AlbumsType getType() {
            return type;
        }

        public List<MediaAlbumStub> getAlbumStubs() {
            return albumStubs;
        }
    }

    /**
     * Posted on a tap; the type tells the parent which player to open for the stub.
     */
    public static class AlbumClickEvent {
        private final AlbumsType type;
        private final MediaAlbumStub mediaAlbumStub;

        public AlbumClickEvent(AlbumsType type, MediaAlbumStub mediaAlbumStub) {
            this.type = type;
            this.mediaAlbumStub = mediaAlbumStub;
        }

        public AlbumsType getType() {
            return type;
        }

        public MediaAlbumStub getMediaAlbumStub() {
            return mediaAlbumStub;
        }
    }

    /**
     * Asks the parent to resend the current albums of this type; it is posted from onStart.
     */
    public static class RefreshAlbumsEvent {
        private final AlbumsType type;

        public RefreshAlbumsEvent(AlbumsType type) {
            this.type = type;
        }

        public AlbumsType getType() {
            return type;
        }
    }
}
