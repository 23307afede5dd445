/*
 * Drives a list of media tracks in which each row shows a numbered title, a highlight for the
 * current track and a status area for price, download progress or nothing; subclasses supply each
 * track's title and file. Download state comes from whether the file is present locally, and a
 * file-to-track map built in setModels routes download-finished events back to their row. The
 * options button opens a dialog whose choices depend on whether the track is locked, missing or
 * downloaded, and the chosen option comes back as an OptionEvent that is dispatched to download,
 * delete, purchase or a StartPlayingEvent.
 */
package sk.garrizo.noname.adapter;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import butterknife.Bind;
import butterknife.ButterKnife;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import sk.garrizo.artcodeapps.synclib.adapter.AdapterViewHolder;
import sk.garrizo.artcodeapps.synclib.adapter.BaseModelDownloadAdapter;
import sk.garrizo.artcodeapps.synclib.model.BasicFile;
import sk.garrizo.artcodeapps.synclib.model.ContentLocker;
import sk.garrizo.artcodeapps.synclib.model.PlayStoreProduct;
import sk.garrizo.artcodeapps.synclib.model.base.MediaTrack;
import sk.garrizo.artcodeapps.synclib.service.RequestExecutorService;
import sk.garrizo.artcodeapps.synclib.service.request.FileDownloadRequest;
import sk.garrizo.artcodeapps.synclib.service.request.StartPlayStorePurchaseRequest;
import sk.garrizo.artcodeapps.synclib.service.request.base.BaseRequest;
import sk.garrizo.noname.R;
import sk.garrizo.noname.controller.dialog.AlertDialogFragment;
import sk.garrizo.noname.controller.dialog.OptionsDialogFragment;

/**
 * Base adapter used for player models.
 */
public abstract class BasePlayerAdapter<TModel extends MediaTrack> extends BaseModelDownloadAdapter<TModel, BasePlayerAdapter.ViewHolder> {

    /**
     * Posted on the default EventBus when the start option is chosen; position is the track's
     * index in the model list, or -1 if the track is no longer in it.
     */
    public static class StartPlayingEvent {
        private final int position;

        public StartPlayingEvent(int position) {
            this.position = position;
        }

        public int getPosition() {
            return position;
        }
    }

    /**
     * Ids attached to each dialog option and matched again in the OptionEvent handler, so they
     * must stay distinct.
     */
    private final static int DOWNLOAD_OPTION_ID = 1;
    private final static int DOWNLOAD_ALL_OPTION_ID = 2;
    private final static int DELETE_OPTION_ID = 3;
    private final static int START_OPTION_ID = 4;
    private final static int BUY_OPTION_ID = 5;

    /**
     * Reverse lookup from a track's file to the track, rebuilt on every setModels call; download
     * events carry only the file, so this map is what ties them to a row.
     */
    private final Map<BasicFile, TModel> basicFileToModelMap = new HashMap<>();
    private final FragmentActivity activity;
    /**
     * Row backgrounds: transparent for ordinary rows and the player_selector colour for the row
     * equal to currentTrack.
     */
    private final Drawable notSelectedColor;
    private final Drawable selectedColor;
    /**
     * Null until setCurrentTrack is called, so at first no row is highlighted.
     */
    private TModel currentTrack;

    @Inject
    private RequestExecutorService requestExecutorService;

    public BasePlayerAdapter(FragmentActivity activity, Bundle savedInstanceState) {
        super(savedInstanceState);

        this.activity = activity;

        notSelectedColor = new ColorDrawable(Color.TRANSPARENT);
        selectedColor = new ColorDrawable(activity.getResources().getColor(R.color.player_selector));
    }

    /**
     * Turns milliseconds into a zero-padded "mm:ss" string and drops leftover milliseconds; for
     * example 125000 gives 125 seconds, which is 2 minutes and 5 seconds, so "02:05". Minutes are
     * not capped, so 6000000 gives "100:00".
     */
    public static String getDurationString(int duration) {
        int durationInSeconds = duration / 1000;
        int minutes = durationInSeconds / 60;
        int seconds = durationInSeconds % 60;

        StringBuilder stringBuilder = new StringBuilder();
        if (minutes < 10) {
            stringBuilder.append("0");
        }
        stringBuilder.append(minutes).append(":");
        if (seconds < 10) {
            stringBuilder.append("0");
        }
        return stringBuilder.append(seconds).toString();
    }

    /**
     * Ignores files that no track in the current list maps to; a matching track is passed to
     * finishDownload, and all rows redraw so its status area is rebuilt from the new state.
     */
    public void onEventMainThread(FileDownloadRequest.DataEvent event) {
        TModel item = getBasicFileItem(event.getBasicFile());
        if (item != null) {
            finishDownload(item);
            notifyDataSetChanged();
        }
    }

    /**
     * The option's object is the track the dialog was opened for, cast back to TModel; ids outside
     * the five known ones are ignored.
     */
    public void onEventMainThread(OptionsDialogFragment.OptionEvent event) {
        TModel track = (TModel) event.getOption().getObject();
        if (event.getOption().getId() == DOWNLOAD_OPTION_ID) {
            downloadItem(track);
        } else if (event.getOption().getId() == DOWNLOAD_ALL_OPTION_ID) {
            downloadAllItems();
        } else if (event.getOption().getId() == DELETE_OPTION_ID) {
            deleteItem(track);
        } else if (event.getOption().getId() == START_OPTION_ID) {
            EventBus.getDefault().post(new StartPlayingEvent(models.indexOf(track)));
        } else if (event.getOption().getId() == BUY_OPTION_ID) {
            buyItem(track);
        }
    }

    @Override
    public void setModels(List<TModel> models) {
        super.setModels(models);
        // Cleared after super.setModels so files from an earlier list no longer resolve; tracks
        // without a file are left out, and if two tracks share an equal file the later one wins.
        basicFileToModelMap.clear();
        for (TModel model : models) {
            BasicFile basicFile = getModelBasicFile(model);
            if (basicFile != null) {
                basicFileToModelMap.put(basicFile, model);
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflate(R.layout.item_player, parent));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final TModel model = getItem(position);

        // The highlight uses equals, while setCurrentTrack compares references, so an equal but
        // distinct track object still causes a redraw and is highlighted.
        holder.getView().setBackgroundDrawable(model.equals(currentTrack) ? selectedColor : notSelectedColor);

        holder.nameView.setText(getTitleString(getModelTitle(model), position));

        // The listener captures this position's track and is replaced on every bind, so the dialog
        // opens for the track the row currently shows.
        holder.optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOptionsDialog(model);
            }
        });

        // The status area has four states: while downloading it shows the icon and a percent; when
        // locked, the icon and the price, or empty text if no price is known; when not yet
        // downloaded, only the icon; when downloaded, neither.
        if (!isDownloadingItem(model)) {
            holder.progressView.setVisibility(View.GONE);
            if (model.isLocked()) {
                holder.downloadImage.setVisibility(View.VISIBLE);
                holder.progressView.setVisibility(View.VISIBLE);
                PlayStoreProduct playStoreProduct = model.getContentLocker().getPlayStoreProduct();
                if (playStoreProduct != null && playStoreProduct.getPrice() != null && !playStoreProduct.getPrice().isEmpty()) {
                    holder.progressView.setText(playStoreProduct.getPrice());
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
            // The fraction is scaled and truncated, so a progress of 0.426 shows "42%" and 0.999
            // shows "99%".
            holder.progressView.setText((int) (getItemDownloadProgress(model) * 100) + "%");
        }
    }

    @Override
    public boolean canDownloadItem(TModel model) {
        // Locked tracks and tracks already on disk are excluded; the same check filters the bulk
        // request below.
        return !model.isLocked() && !isItemDownloaded(model);
    }

    @Override
    public boolean isItemDownloaded(TModel model) {
        // A track with no file counts as not downloaded.
        BasicFile basicFile = getModelBasicFile(model);
        return basicFile != null && basicFile.isLocalFilePresent();
    }

    @Override
    protected TModel getBasicFileItem(BasicFile basicFile) {
        return basicFileToModelMap.get(basicFile);
    }

    @Override
    protected BaseRequest createDownloadAllRequest() {
        List<BasicFile> basicFiles = new ArrayList<>();

        // Collects, in model order, the file of each track that canDownloadItem allows: not locked
        // and not present locally.
        for (TModel model : models) {
            if (canDownloadItem(model)) {
                basicFiles.add(getModelBasicFile(model));
            }
        }

        return new FileDownloadRequest(basicFiles);
    }

    @Override
    protected BaseRequest createDownloadRequest(TModel model) {
        return new FileDownloadRequest(getModelBasicFile(model));
    }

    @Override
    protected void handleDownloadError(int statusCode, TModel model) {
        // The status code and track are not used, so every failure shows the same alert through
        // the activity's fragment manager.
        AlertDialogFragment.newInstance(R.string.msg_download_error, R.drawable.ic_alert).show(activity.getSupportFragmentManager(), null);
    }

    @Override
    public boolean canDeleteItem(TModel model) {
        return isItemDownloaded(model);
    }

    @Override
    public void deleteItem(TModel model) {
        // Without a file nothing is deleted and nothing is redrawn; otherwise the local copy is
        // removed and all rows redraw, so the status area shows the download icon again.
        BasicFile file = getModelBasicFile(model);
        if (file != null) {
            file.deleteLocalFile();
            notifyDataSetChanged();
        }
    }

    public void showOptionsDialog(TModel model) {
        List<OptionsDialogFragment.Option> options = new ArrayList<>();

        // Choices are exclusive by state: a locked track gets one buy option that shows the price,
        // or "?" when there is no store product; a track not yet downloaded gets download and
        // download-all; a downloaded track gets start and delete, and delete also carries the
        // msg_delete_download text. Each option carries the track for the OptionEvent handler.
        if (model.isLocked()) {
            String price = model.getContentLocker().getPlayStoreProduct() != null ? model.getContentLocker().getPlayStoreProduct().getPrice() : "?";
            String message = activity.getString(R.string.btn_buy, price);
            options.add(new OptionsDialogFragment.Option(BUY_OPTION_ID, message, null, model));
        } else if (!isItemDownloaded(model)) {
            options.add(new OptionsDialogFragment.Option(DOWNLOAD_OPTION_ID, activity.getString(R.string.btn_download), null, model));
            options.add(new OptionsDialogFragment.Option(DOWNLOAD_ALL_OPTION_ID, activity.getString(R.string.btn_download_all), null, model));
        } else {
            options.add(new OptionsDialogFragment.Option(START_OPTION_ID, activity.getString(R.string.btn_start_playing), null, model));
            options.add(new OptionsDialogFragment.Option(DELETE_OPTION_ID, activity.getString(R.string.btn_delete), activity.getString(R.string.msg_delete_download), model));
        }

        OptionsDialogFragment.newInstance(getModelTitle(model), options).show(activity.getSupportFragmentManager(), "OptionsDialog");
    }

    public abstract String getModelTitle(TModel model);

    public abstract BasicFile getModelBasicFile(TModel model);

    public void buyItem(TModel model) {
        // Unlocked tracks return at once; for a locked track, its content locker is sent as a
        // purchase request to the injected executor service.
        if (!model.isLocked()) {
            return;
        }

        ContentLocker contentLocker = model.getContentLocker();
        StartPlayStorePurchaseRequest request = new StartPlayStorePurchaseRequest(contentLocker);
        requestExecutorService.execute(request);
    }

    public int getCurrentTrackIndex() {
        // Returns -1 when no track is current or the current track is not in the list.
        return getModels().indexOf(currentTrack);
    }

    public void setCurrentTrack(TModel currentTrack) {
        // Compares by reference, so setting the same object again skips the full redraw.
        if (this.currentTrack != currentTrack) {
            this.currentTrack = currentTrack;
            notifyDataSetChanged();
        }
    }

    protected String getTitleString(String title, int position) {
        // Positions are zero-based, so position 0 with the title "Intro" becomes "1. Intro".
        return (position + 1) + ". " + title;
    }

    /**
     * Holds the row views; the constructor fills the annotated fields from the inflated view
     * through ButterKnife.
     */
    static class ViewHolder extends AdapterViewHolder {

        @Bind(R.id.text_label)
        TextView nameView;

        @Bind(R.id.text_duration)
        TextView durationView;

        @Bind(R.id.text_progress)
        TextView progressView;

        @Bind(R.id.img_download)
        ImageView downloadImage;

        @Bind(R.id.btn_options)
        ImageButton optionsButton;

        public ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }
}
