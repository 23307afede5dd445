/*
 * Stand-in for the Android device that hosts the app, on Robolectric: it points the app at the
 * stand-in API server, connects the app's bound services and the Play Store's billing service as the
 * system would, runs the main looper with the clock, answers the screens that other apps show
 * (the Play Store's purchase screen, the system's permission dialog, where the user allows) and
 * opens the app's own screens started through an intent sender (the coupon purchase). Its media
 * decoders and demuxer are Robolectric's shadows, HostMediaPlayer and HostMedia. Used by the start
 * command (StartApp) and by the tests.
 */
package standin;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import de.greenrobot.event.EventBus;
import sk.garrizo.artcodeapps.synclib.SynclibInjector;
import sk.garrizo.artcodeapps.synclib.service.android.KaraokePlayerAndroidService;
import sk.garrizo.artcodeapps.synclib.service.android.MediaPlayerAndroidService;
import sk.garrizo.noname.MainActivity;
import sk.garrizo.noname.NoNameApplication;

import static org.robolectric.Shadows.shadowOf;

public final class Host {

    /** The setting that NoNameApplication reads for the API's base URL. */
    public static final String API_URL_PROPERTY = "noname.api.url";

    /** Length that the host's media player reports for every media file, in ms. */
    public static final int MEDIA_DURATION = 5000;

    private static final int STEP_MS = 10;

    private final Application application;
    private final BillingStandIn billing;
    private final Map<Class<? extends Service>, ServiceController<? extends Service>> services = new HashMap<>();
    private ActivityController<MainActivity> main;
    private ActivityController<? extends Activity> screen;
    private ShadowActivity.IntentSenderRequest screenRequest;
    private ShadowActivity.IntentSenderRequest answeredRequest;
    private volatile MediaPlayer mediaPlayer;
    private ShadowActivity.PermissionsRequest answeredPermissions;

    /**
     * Connects the app's services and the billing stand-in; call it before the first activity
     * starts.
     */
    public Host(Application application, BillingStandIn billing) {
        this.application = application;
        this.billing = billing;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mediaPlayer = player);
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(HostMedia.SOUND_SAMPLE,
                HostMedia.SOUND_SAMPLE, (in, out) -> out.put(in)));
        startServices();
        Intent billingIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(billingIntent,
                new ComponentName("com.android.vending", "InAppBillingService"), billing);
    }

    /** Starts MainActivity, as the launcher does. */
    public MainActivity startApp() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        return main.get();
    }

    /** The activity that the user sees: a screen that MainActivity opened, else MainActivity. */
    public Activity getActivity() {
        return screen != null ? screen.get() : main.get();
    }

    public void stopApp() {
        if (screen != null) {
            screen.pause().stop().destroy();
            screen = null;
        }
        main.pause().stop().destroy();
        run(100);
    }

    /**
     * The app's process dies and the launcher starts it again: a new application instance state
     * (injector, buses, services) over the same stored data.
     */
    public void restartApp() {
        stopApp();
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        run(100);
        // No thread left from the old app may make a default bus in between.
        synchronized (EventBus.class) {
            forgetApp();
            application.onCreate();
        }
        startServices();
        startApp();
    }

    /**
     * Forgets the process-wide state that the app sets up once per process (its injector, its
     * default event bus and its images cache), as a new process would start without it.
     */
    public static void forgetApp() {
        NoNameApplication.IMAGES_CACHE.evictAll();
        try {
            Field feather = SynclibInjector.class.getDeclaredField("feather");
            feather.setAccessible(true);
            feather.set(null, null);
            Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The window on top: the last dialog shown over the activity, else the activity's. */
    public View getTopWindow() {
        View top = getActivity().getWindow().getDecorView();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getOwnerActivity() == getActivity()) {
                top = dialog.getWindow().getDecorView();
            }
        }
        return top;
    }

    /** The first shown view in the top window that matches, or null. */
    public <T extends View> T find(Class<T> type, Predicate<View> matches) {
        return type.cast(find(getTopWindow(), matches));
    }

    private static View find(View view, Predicate<View> matches) {
        if (!view.isShown()) {
            return null;
        }
        if (matches.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), matches);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The shown view of the top window with that id name, or null. */
    public View find(String idName) {
        int id = application.getResources().getIdentifier(idName, "id", application.getPackageName());
        return find(View.class, v -> v.getId() == id);
    }

    /** Taps the shown view with that id name in the top window. */
    public void click(String idName) {
        View view = find(idName);
        if (view == null) {
            throw new IllegalArgumentException("No shown view " + idName);
        }
        view.performClick();
    }

    /** Taps row (or cell) n of the first list (or grid) on the screen of the top window. */
    public void clickItem(int n) {
        AdapterView<?> list = find(AdapterView.class, v -> v instanceof AdapterView && v.getGlobalVisibleRect(new Rect()));
        if (list == null) {
            throw new IllegalArgumentException("No shown list");
        }
        View row = list.getChildAt(n - list.getFirstVisiblePosition());
        list.performItemClick(row, n, list.getItemIdAtPosition(n));
    }

    /** Presses the Back key in the top window. */
    public void back() {
        View top = getTopWindow();
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent event = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
            if (top == getActivity().getWindow().getDecorView()) {
                getActivity().dispatchKeyEvent(event);
            } else {
                top.dispatchKeyEvent(event);
            }
        }
    }

    /** Points the app, which is created next, at the server. */
    public static void pointAt(ApiServer server) {
        System.setProperty(API_URL_PROPERTY, server.getBaseUrl());
    }

    /** The media player that the app created last (its shadow is a HostMediaPlayer). */
    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public <T extends Service> T getService(Class<T> type) {
        return type.cast(services.get(type).get());
    }

    /**
     * Runs the main looper and the clock for the given time, as the device would.
     */
    public void run(long ms) {
        for (long done = 0; done < ms; done += STEP_MS) {
            step();
        }
    }

    /**
     * Runs the main looper and the clock until the condition holds; false if it did not within
     * timeoutMs.
     */
    public boolean runUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            step();
        }
        return true;
    }

    private void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
        if (screen != null && screen.get().isFinishing()) {
            returnFromScreen();
        }
        if (main != null) {
            frame(getActivity().getWindow().getDecorView());
        }
        restartStoppedServices();
        allowRequestedPermissions();
        try {
            Thread.sleep(STEP_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The parts of drawing a frame that the app sees (Robolectric draws none): each shown view
     * computes its scroll, as View.draw does, so that a pager's smooth scroll reaches its page; a
     * shown TextureView gets its surface texture, as the renderer gives it on its first draw.
     */
    private static void frame(View view) {
        if (view.getVisibility() == View.VISIBLE) {
            view.computeScroll();
            if (view instanceof TextureView && !((TextureView) view).isAvailable() && view.getWidth() > 0
                    && view.isAttachedToWindow()) {
                TextureView textureView = (TextureView) view;
                SurfaceTexture texture = new SurfaceTexture(false);
                textureView.setSurfaceTexture(texture);
                if (textureView.getSurfaceTextureListener() != null) {
                    textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(texture,
                            view.getWidth(), view.getHeight());
                }
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    frame(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }

    /**
     * The purchase screen of the Play Store: answers the last buy intent that activity started, as
     * the billing stand-in decides. False if there was none.
     */
    public boolean answerPurchase(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentSenderRequest request = shadow.getLastIntentSenderRequest();
        // The buy intent is made on the app's request thread before the activity starts it.
        if (request == null || request == answeredRequest) {
            return false;
        }
        String sku = billing.takePendingSku();
        if (sku == null) {
            return false;
        }
        answeredRequest = request;
        shadow.callOnActivityResult(request.requestCode, billing.purchaseResultCode(sku), billing.purchaseResult(sku));
        return true;
    }

    /**
     * Starts the app's own activity that MainActivity sent an intent sender (a PendingIntent of the
     * app, as for the coupon purchase) for a result, as the system would; when it finishes, its
     * result goes back to MainActivity. False if there was none.
     */
    public boolean openScreen() {
        ShadowActivity.IntentSenderRequest request = shadowOf(main.get()).getLastIntentSenderRequest();
        if (request == null || request == screenRequest || !(request.intentSender instanceof RoboIntentSender)) {
            return false;
        }
        Intent intent = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(application.getPackageName())) {
            return false;
        }
        try {
            screenRequest = request;
            main.pause();
            screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
            return true;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void returnFromScreen() {
        ShadowActivity shadow = shadowOf(screen.get());
        screen.pause();
        shadowOf(main.get()).callOnActivityResult(screenRequest.requestCode, shadow.getResultCode(), shadow.getResultIntent());
        main.resume();
        screen.stop().destroy();
        screen = null;
    }

    /**
     * The user allows the permissions that the activity asked for last, in the system's dialog.
     */
    private void allowRequestedPermissions() {
        ShadowActivity.PermissionsRequest request = main == null ? null : shadowOf(main.get()).getLastRequestedPermission();
        if (request != null && request != answeredPermissions) {
            answeredPermissions = request;
            shadowOf(application).grantPermissions(request.requestedPermissions);
            main.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[request.requestedPermissions.length]); // all PERMISSION_GRANTED (0)
        }
    }

    /**
     * A service that the app stopped and unbound is destroyed; the next bind gets a new one.
     */
    private void restartStoppedServices() {
        ShadowApplication shadow = shadowOf(application);
        Intent stopped;
        while ((stopped = shadow.getNextStoppedService()) != null) {
            for (Class<? extends Service> type : services.keySet().toArray(new Class[0])) {
                if (stopped.getComponent() != null && type.getName().equals(stopped.getComponent().getClassName())) {
                    services.get(type).destroy();
                    startService(type);
                }
            }
        }
    }

    /** Creates the app's two services, as the system does when the app first binds them. */
    private void startServices() {
        startService(MediaPlayerAndroidService.class);
        startService(KaraokePlayerAndroidService.class);
    }

    private void startService(Class<? extends Service> type) {
        Intent intent = new Intent(application, type);
        ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
        services.put(type, controller);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(application, type), controller.get().onBind(intent));
    }
}
