/*
 * Deletes local files that no stored model refers to, at most once per four-day interval. start
 * compares the last clean date in the data store with now and, when a run is due, launches a
 * low-priority background thread. It saves the new date at once, without waiting for the thread.
 * The thread reads every database key with the data: prefix and maps the class segment of each key
 * to a model type. It loads each model and collects the BasicFiles inside it. Any path reported by
 * filesPathService that none of those files claims is deleted.
 */
package sk.garrizo.artcodeapps.synclib.service.impl;

import android.util.Log;

import com.snappydb.DB;
import com.snappydb.SnappydbException;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import sk.garrizo.artcodeapps.synclib.model.Advert;
import sk.garrizo.artcodeapps.synclib.model.AppUserInfo;
import sk.garrizo.artcodeapps.synclib.model.AppVersion;
import sk.garrizo.artcodeapps.synclib.model.BasicFile;
import sk.garrizo.artcodeapps.synclib.model.Calendar;
import sk.garrizo.artcodeapps.synclib.model.CalendarStub;
import sk.garrizo.artcodeapps.synclib.model.Credentials;
import sk.garrizo.artcodeapps.synclib.model.MediaAlbum;
import sk.garrizo.artcodeapps.synclib.model.MediaAlbumStub;
import sk.garrizo.artcodeapps.synclib.model.Notification;
import sk.garrizo.artcodeapps.synclib.model.PexesoGame;
import sk.garrizo.artcodeapps.synclib.model.PexesoGameStub;
import sk.garrizo.artcodeapps.synclib.model.QuizGame;
import sk.garrizo.artcodeapps.synclib.model.QuizGameStub;
import sk.garrizo.artcodeapps.synclib.service.DataStoreService;
import sk.garrizo.artcodeapps.synclib.service.FilesCleanerService;
import sk.garrizo.artcodeapps.synclib.service.FilesPathService;
import sk.garrizo.artcodeapps.synclib.service.ModelsFinderService;
import sk.garrizo.artcodeapps.synclib.util.StoreKey;

public class FilesCleanerServiceImpl implements FilesCleanerService {

    /**
     * Interval in seconds: 4 × 24 × 3600 = 345600; start multiplies it by 1000 to get 345,600,000
     * ms, which still fits in an int.
     */
    private static final int CLEAN_INTERVAL = 4 * 24 * 3600;

    /**
     * Holds the Date of the last run.
     */
    private static final StoreKey LAST_CLEAN_DATE_KEY = new StoreKey(FilesCleanerService.class.getSimpleName(), "LastCleanDate");

    /**
     * Maps a key's class segment to the type used to deserialize it; keys whose segment is missing
     * from the map are skipped, so files referenced only by them are not protected from deletion.
     */
    private static final Map<String, Class> KEY_TO_CLASS_MAP = new HashMap<>();

    static {
        KEY_TO_CLASS_MAP.put(Credentials.class.getSimpleName(), Credentials.class);
        KEY_TO_CLASS_MAP.put(AppUserInfo.class.getSimpleName(), AppUserInfo.class);

        // Segments named after requests map to model or list types, and these are the types
        // getObject reads for those keys.
        KEY_TO_CLASS_MAP.put("MediaAlbumStubsRequest", MediaAlbumStub.List.class);
        KEY_TO_CLASS_MAP.put("PexesoGameStubsRequest", PexesoGameStub.List.class);
        KEY_TO_CLASS_MAP.put("QuizGameStubsRequest", QuizGameStub.List.class);
        KEY_TO_CLASS_MAP.put("CalendarStubsRequest", CalendarStub.List.class);

        KEY_TO_CLASS_MAP.put("AppVersionRequest", AppVersion.class);
        KEY_TO_CLASS_MAP.put("MediaAlbumRequest", MediaAlbum.class);
        KEY_TO_CLASS_MAP.put("PexesoGameRequest", PexesoGame.class);
        KEY_TO_CLASS_MAP.put("NotificationRequest", Notification.class);
        KEY_TO_CLASS_MAP.put("QuizGameRequest", QuizGame.class);
        KEY_TO_CLASS_MAP.put("AdvertRequest", Advert.class);
        KEY_TO_CLASS_MAP.put("CalendarRequest", Calendar.class);
        KEY_TO_CLASS_MAP.put("QuizGamesRequest", QuizGame.List.class);
    }

    private final DB db;

    private final DataStoreService dataStoreService;

    private final FilesPathService filesPathService;

    private final ModelsFinderService modelsFinderService;

    private Thread worker;

    @Inject
    public FilesCleanerServiceImpl(DB db, DataStoreService dataStoreService, FilesPathService filesPathService,
                                   ModelsFinderService modelsFinderService) {
        this.db = db;
        this.dataStoreService = dataStoreService;
        this.filesPathService = filesPathService;
        this.modelsFinderService = modelsFinderService;
    }

    @Override
    public void start() {
        Date lastCleanDate = dataStoreService.getData(LAST_CLEAN_DATE_KEY, Date.class);
        // Runs when no date exists or at least the interval has passed; a date three days old
        // gives about 259,200,000 ms, below 345,600,000, so nothing happens.
        if (lastCleanDate == null || new Date().getTime() - lastCleanDate.getTime() >= CLEAN_INTERVAL * 1000) {
            perform();
            // Saved right after the thread starts, so a run that fails or is interrupted still
            // postpones the next attempt by the full interval.
            dataStoreService.putData(LAST_CLEAN_DATE_KEY, new Date());
        }
    }

    private void perform() {
        // Each call creates a new thread; the worker field keeps only the latest one.
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                // A SnappydbException anywhere ends the whole pass silently and leaves every file
                // in place until the next due run.
                try {
                    // Gathers files referenced by all models; duplicates merge according to
                    // BasicFile's equality.
                    Set<BasicFile> files = new HashSet<>();
                    // SnappyDB's findKeys returns only keys that start with this prefix.
                    for (String key : db.findKeys("data:")) {
                        Class keyClass = KEY_TO_CLASS_MAP.get(getKeyClassName(key));
                        if (keyClass != null) {
                            Object model = db.getObject(key, keyClass);
                            if (model != null) {
                                // Adds every BasicFile that modelsFinderService finds within the
                                // model.
                                files.addAll(modelsFinderService.find(model, BasicFile.class));
                            }
                        }
                    }

                    // Starts from all existing paths and removes those in use, leaving only
                    // unreferenced files.
                    Set<String> existingFiles = filesPathService.getExistingFilePaths();

                    for (BasicFile file : files) {
                        // Matches only exact path strings.
                        existingFiles.remove(file.getLocalPath());
                    }

                    for (String path : existingFiles) {
                        Log.d(FilesCleanerService.class.getSimpleName(), "Removing file at path : " + path);
                        // The return value of delete is ignored; a file that cannot be removed
                        // stays until a later run.
                        new File(path).delete();
                    }
                } catch (SnappydbException ignored) {
                }

            }

        });

        // Minimum priority keeps the scan from competing with other threads.
        worker.setPriority(Thread.MIN_PRIORITY);
        worker.start();
    }

    // Keys have the form "data:<ClassName>:...", returns the <ClassName> part
    private String getKeyClassName(String key) {
        // For "data:QuizGameRequest:7", subKey is "QuizGameRequest:7" and "QuizGameRequest" is
        // returned; without a second colon, indexOf gives -1 and substring throws, which the
        // worker's catch does not handle.
        String subKey = key.substring("data:".length());

        return subKey.substring(0, subKey.indexOf(':'));
    }

}
