/*
 * Shows karaoke tracks as rows and manages their local files: a track counts as downloaded once
 * its subtitles, its FILE_VERSION video and every FILE_VERSION audio file that exists have local
 * copies. setModels indexes each of those files back to its owning track in basicFileToTrackMap,
 * and getBasicFileItem answers from that map. A row's options button opens a dialog whose choices
 * depend on the track's lock and download state. The chosen option comes back through EventBus as
 * an OptionEvent and is routed to download, delete, start or purchase. Downloads go out as
 * KaraokeTrackRequest objects and end when the matching DataEvent arrives.
 */
package sk.garrizo.noname.adapter;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import sk.garrizo.artcodeapps.synclib.adapter.BaseModelDownloadAdapter;
import sk.garrizo.artcodeapps.synclib.model.BasicFile;
import sk.garrizo.artcodeapps.synclib.model.ContentLocker;
import sk.garrizo.artcodeapps.synclib.model.KaraokeTrack;
import sk.garrizo.artcodeapps.synclib.model.PlayStoreProduct;
import sk.garrizo.artcodeapps.synclib.service.RequestExecutorService;
import sk.garrizo.artcodeapps.synclib.service.request.KaraokeTrackRequest;
import sk.garrizo.artcodeapps.synclib.service.request.StartPlayStorePurchaseRequest;
import sk.garrizo.artcodeapps.synclib.service.request.base.BaseRequest;
import sk.garrizo.noname.R;
import sk.garrizo.noname.controller.dialog.AlertDialogFragment;
import sk.garrizo.noname.controller.dialog.OptionsDialogFragment;

public class KaraokeTracksAdapter extends
        BaseModelDownloadAdapter<KaraokeTrack, BasePlayerAdapter.ViewHolder> {
    /**
     * Option ids shared by showOptionsDialog, which tags each dialog choice with one, and the
     * OptionEvent handler, which dispatches on them, so they must stay distinct.
     */
    private static final int DOWNLOAD_ALL_OPTION_ID = 2;
    private static final int START_OPTION_ID = 4;
    private static final int BUY_OPTION_ID = 5;
    private static final int DOWNLOAD_OPTION_ID = 1;
    private static final int DELETE_OPTION_ID = 3;

    /**
     * Version key that picks which video and audio files count for a track, used both by the
     * download checks and by the requests that are sent.
     */
    public final static String FILE_VERSION = "medium";

    /**
     * Maps each subtitle file, FILE_VERSION video and FILE_VERSION audio file to the track that
     * owns it. It is rebuilt from scratch in setModels, and if two tracks share a file the later
     * one in the list wins.
     */
    private final Map<BasicFile, KaraokeTrack> basicFileToTrackMap = new HashMap<>();
    private final FragmentActivity activity;
    /**
     * Filled by injection rather than by the constructor; buyItem needs it to be set before it
     * runs.
     */
    @Inject
    private RequestExecutorService requestExecutorService;

    public KaraokeTracksAdapter(FragmentActivity activity, Bundle savedState) {
        super(savedState);
        this.activity = activity;
    }

    /**
     * EventBus delivers any OptionEvent here on the main thread while the adapter is subscribed.
     * The track comes from the option's attached object; the download-all choice also carries one
     * but ignores it and queues every downloadable track.
     */
    public void onEventMainThread(OptionsDialogFragment.OptionEvent event) {
        KaraokeTrack karaokeTrack = event.getOption().getObject(
                KaraokeTrack.class);
        if (event.getOption().getId() == DOWNLOAD_OPTION_ID) {
            downloadItem(karaokeTrack);
        } else if (event.getOption().getId() == DOWNLOAD_ALL_OPTION_ID) {
            downloadAllItems();
        } else if (event.getOption().getId() == DELETE_OPTION_ID) {
            deleteItem(karaokeTrack);
        } else if (event.getOption().getId() == START_OPTION_ID) {
            EventBus.getDefault().post(new ShowKaraokeEvent(karaokeTrack));
        } else if (event.getOption().getId() == BUY_OPTION_ID) {
            buyItem(karaokeTrack);
        }
    }

    /**
     * Each DataEvent names one finished track, which is handed to the base adapter's
     * finishDownload.
     */
    public void onEventMainThread(KaraokeTrackRequest.DataEvent event) {
        finishDownload(event.getKaraokeTrack());
    }

    @Override
    public void setModels(List<KaraokeTrack> models) {
        super.setModels(models);
        // Cleared before refilling so that files of tracks dropped from the new list no longer
        // resolve to a track.
        basicFileToTrackMap.clear();
        for (KaraokeTrack model : models) {
            if (model.getSubtitles() != null) {
                basicFileToTrackMap.put(model.getSubtitles(), model);
            }
            // Only the FILE_VERSION video is indexed, so other video versions never map back to
            // the track.
            if (model.getVideo() != null) {
                basicFileToTrackMap.put(model.getVideo().get(FILE_VERSION),
                        model);
            }
            for (BasicFile audioFile : model.getAudio(FILE_VERSION)) {
                basicFileToTrackMap.put(audioFile, model);
            }
        }
    }

    @Override
    public BasePlayerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                           int viewType) {
        // Every row uses the shared player item layout, recoloured here for this list with a dark
        // download icon and black title text.
        BasePlayerAdapter.ViewHolder holder = new BasePlayerAdapter.ViewHolder(
                inflate(R.layout.item_player, parent));
        holder.downloadImage.setImageResource(R.drawable.btn_download_dark);
        holder.nameView.setTextColor(Color.BLACK);
        return holder;
    }

    @Override
    public void onBindViewHolder(BasePlayerAdapter.ViewHolder holder,
                                 int position) {
        final KaraokeTrack model = getItem(position);
        // Rows are numbered from one, so position 0 shows "1. " before the localized title.
        holder.nameView.setText(position + 1 + ". "
                + model.getLocalizations().get().getTitle());
        holder.durationView
                .setText(BasePlayerAdapter.getDurationString(model
                        .getDuration()));
        holder.optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptionsDialog(model);
            }
        });
        // Three idle states are checked in order. A locked track shows the download image plus its
        // price in the progress text, left blank when there is no product or no price. An unlocked
        // track without all its local files shows only the download image. A fully downloaded
        // track shows neither.
        if (!isDownloadingItem(model)) {
            holder.progressView.setVisibility(View.GONE);
            if (model.isLocked()) {
                holder.downloadImage.setVisibility(View.VISIBLE);
                holder.progressView.setVisibility(View.VISIBLE);
                PlayStoreProduct product = model.getContentLocker()
                        .getPlayStoreProduct();
                if (product != null && product.getPrice() != null
                        && !product.getPrice().isEmpty()) {
                    holder.progressView.setText(product.getPrice());
                } else {
                    holder.progressView.setText("");
                }
            } else if (!isItemDownloaded(model)) {
                holder.downloadImage.setVisibility(View.VISIBLE);
                holder.progressView.setVisibility(View.GONE);
            } else {
                holder.downloadImage.setVisibility(View.GONE);
                holder.progressView.setVisibility(View.GONE);
            }
        } else {
            holder.downloadImage.setVisibility(View.VISIBLE);
            holder.progressView.setVisibility(View.VISIBLE);
            // Progress is a fraction scaled to a whole percentage and truncated, so 0.456 shows as
            // "45%".
            holder.progressView
                    .setText((int) (getItemDownloadProgress(model) * 100.0f)
                            + "%");
        }
    }

    @Override
    public boolean canDownloadItem(KaraokeTrack item) {
        // A locked track must be bought first, and a track that is already complete locally is
        // skipped.
        return !item.isLocked() && !isItemDownloaded(item);
    }

    @Override
    public boolean isItemDownloaded(KaraokeTrack item) {
        if (item.getSubtitles() != null) {
            if (!item.getSubtitles().isLocalFilePresent()) {
                return false;
            }
        }
        if (item.getVideo() != null) {
            if (!item.getVideo().get(FILE_VERSION).isLocalFilePresent()) {
                return false;
            }
        }
        for (BasicFile audioFile : item.getAudio(FILE_VERSION)) {
            if (!audioFile.isLocalFilePresent()) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected KaraokeTrack getBasicFileItem(BasicFile file) {
        return basicFileToTrackMap.get(file);
    }

    @Override
    protected BaseRequest createDownloadAllRequest() {
        // One request covers every listed track that canDownloadItem allows: not locked and still
        // lacking a local file.
        List<KaraokeTrack> downloadTracks = new ArrayList<>();
        for (KaraokeTrack track : models) {
            if (canDownloadItem(track)) {
                downloadTracks.add(track);
            }
        }
        // Passes FILE_VERSION, the same key the download checks use. The list is empty when no
        // track can be downloaded.
        return new KaraokeTrackRequest(FILE_VERSION, downloadTracks);
    }

    @Override
    protected BaseRequest createDownloadRequest(KaraokeTrack item) {
        return new KaraokeTrackRequest(FILE_VERSION, item);
    }

    @Override
    protected void handleDownloadError(int errorCode, KaraokeTrack item) {
        // Every error code and every track get the same generic alert.
        AlertDialogFragment
                .newInstance(R.string.msg_download_error, R.drawable.ic_alert)
                .show(activity.getSupportFragmentManager(), null);
    }

    @Override
    public void deleteItem(KaraokeTrack item) {
        // A null track is ignored. Subtitles and FILE_VERSION audio lose only their own local
        // file, while the video drops the local files of all its versions. The list is then
        // refreshed so the rows show the new state.
        if (item != null) {
            if (item.getSubtitles() != null) {
                item.getSubtitles().deleteLocalFile();
            }
            if (item.getVideo() != null) {
                item.getVideo().deleteAllLocalFiles();
            }
            for (BasicFile audioFile : item.getAudio(FILE_VERSION)) {
                audioFile.deleteLocalFile();
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public boolean canDeleteItem(KaraokeTrack item) {
        // Delete is allowed only when every file is local, which matches when showOptionsDialog
        // offers the delete option.
        return isItemDownloaded(item);
    }

    public void buyItem(KaraokeTrack item) {
        if (!item.isLocked()) {
            // ignore buying action when item is no more locked
            return;
        }
        ContentLocker contentLocker = item.getContentLocker();
        // The purchase is started for the track's content locker through the injected executor;
        // its outcome is not handled here.
        requestExecutorService.execute(new StartPlayStorePurchaseRequest(
                contentLocker));
    }

    /**
     * Builds the choices for one track. A locked track gets a single buy option labelled with its
     * price, or "?" when it has no Play Store product. An unlocked track gets download and
     * download-all until it is fully local, then start and delete, with the delete message as the
     * option's extra text. Each option carries the track so the OptionEvent handler can recover
     * it.
     */
    public void showOptionsDialog(KaraokeTrack model) {
        List<OptionsDialogFragment.Option> options = new ArrayList<>();
        if (model.isLocked()) {
            model.getContentLocker();
            String price;
            if (model.getContentLocker().getPlayStoreProduct() != null) {
                price = model.getContentLocker().getPlayStoreProduct()
                        .getPrice();
            } else {
                price = "?";
            }
            String btn = activity.getString(R.string.btn_buy, price);
            options.add(new OptionsDialogFragment.Option(BUY_OPTION_ID, btn, null, model));
        } else {
            if (!isItemDownloaded(model)) {
                options.add(new OptionsDialogFragment.Option(DOWNLOAD_OPTION_ID,
                        activity.getString(R.string.btn_download), null, model));
                options.add(new OptionsDialogFragment.Option(DOWNLOAD_ALL_OPTION_ID, activity
                        .getString(R.string.btn_download_all), null, model));
            } else {
                options.add(new OptionsDialogFragment.Option(START_OPTION_ID,
                        activity.getString(R.string.btn_start_karaoke), null,
                        model));
                options.add(new OptionsDialogFragment.Option(DELETE_OPTION_ID,
                        activity.getString(R.string.btn_delete),
                        activity.getString(R.string.msg_delete_download), model));
            }
        }
        OptionsDialogFragment
                .newInstance(model.getLocalizations().get().getTitle(), options)
                .show(activity.getSupportFragmentManager(), "OptionsDialog");
    }

    /**
     * Posted when the start option is chosen, carrying the chosen track to any subscriber.
     */
    public static class ShowKaraokeEvent {
        private final KaraokeTrack karaokeTrack;

        public ShowKaraokeEvent(KaraokeTrack karaokeTrack) {
            this.karaokeTrack = karaokeTrack;
        }

        public KaraokeTrack getKaraokeTrack() {
            return karaokeTrack;
        }
    }
}
