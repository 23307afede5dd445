/*
 * Holds app-wide constants and a shared thumbnail cache. On process start it configures the sync
 * library with the API server and installs the default event bus.
 */
package sk.garrizo.noname;

import android.graphics.Bitmap;
import android.util.LruCache;

import androidx.multidex.MultiDexApplication;

import de.greenrobot.event.EventBus;

import sk.garrizo.artcodeapps.synclib.SynclibInjector;
import sk.garrizo.artcodeapps.synclib.model.BasicFile;

public class NoNameApplication extends MultiDexApplication {

    /**
     * The cap is 4 * 1024 * 1024 = 4,194,304 bytes because sizeOf counts each bitmap's bytes; for
     * example, 512x512 ARGB_8888 thumbnails take 1,048,576 bytes each, so four fit. Evicted,
     * removed or replaced bitmaps are recycled.
     */
    public static final LruCache<BasicFile, Bitmap> IMAGES_CACHE = new LruCache<BasicFile, Bitmap>(4 * 1024 * 1024) {
        @Override
        protected int sizeOf(BasicFile key, Bitmap value) {
            return value.getByteCount();
        }

        @Override
        protected void entryRemoved(boolean evicted, BasicFile key, Bitmap oldValue, Bitmap newValue) {
            super.entryRemoved(evicted, key, oldValue, newValue);
            if (oldValue != null && !oldValue.isRecycled()) {
                oldValue.recycle();
            }
        }
    };

    public static final String APP_TOKEN = "YOUR_APP_TOKEN";
    public static final String BASE_API_URL = "https://www.api-host.example/api/v1";

    public static final String KARAOKE_PRODUCT_ID = "sk.garrizo.noname.karaoke";
    public static final String KARAOKE_PURCHASED_KEY = "KaraokePurchased";


    @Override
    public void onCreate() {
        super.onCreate();
        // The setting noname.api.url points the app at another server.
        SynclibInjector.setup(getApplicationContext(), System.getProperty("noname.api.url", BASE_API_URL));
        // Must run before anything calls EventBus.getDefault(); subscriber exceptions are
        // rethrown, and events with no subscriber are not logged.
        EventBus.builder()
                .throwSubscriberException(true)
                .logNoSubscriberMessages(false)
                .installDefaultEventBus();
    }

}
