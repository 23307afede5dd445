/*
 * The start command's program (stubs/start): starts the stand-in API server and the app's
 * MainActivity on the Robolectric host, pointed at it, and reads commands from the console to use
 * the app as a user would (see README). Robolectric runs it as a JUnit class.
 */
package standin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.List;

import sk.garrizo.artcodeapps.synclib.SynclibInjector;
import sk.garrizo.artcodeapps.synclib.model.ContentLocker;
import sk.garrizo.artcodeapps.synclib.service.RequestExecutorService;
import sk.garrizo.artcodeapps.synclib.service.request.StartCouponPurchaseRequest;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private ApiServer server;

    private Host host;

    /**
     * The app is created before run(), so the server's address is set here and the server itself
     * starts in run(), inside Robolectric's class loader.
     */
    public static void main(String[] args) throws Exception {
        System.setProperty("standin.port", args.length > 0 ? args[0] : "8080");
        System.setProperty("standin.content", args.length > 1 ? args[1] : "stubs/content");
        System.setProperty(Host.API_URL_PROPERTY, "http://127.0.0.1:" + System.getProperty("standin.port") + "/api/v1");
        System.exit(JUnitCore.runClasses(StartApp.class).getFailures().size());
    }

    @Test
    public void run() throws Exception {
        server = new ApiServer(new File(System.getProperty("standin.content")));
        server.start(Integer.parseInt(System.getProperty("standin.port")));
        System.out.println("Stand-in API server at " + server.getBaseUrl());
        host = new Host(RuntimeEnvironment.getApplication(), new BillingStandIn(RuntimeEnvironment.getApplication()));
        host.startApp();
        settle(1500);
        System.out.println("Commands: show | click <id> | item <n> | page <n> | type <id> <text> | back | wait <s>"
                + " | restart | server stop | server start | coupon | quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            String[] words = line.trim().split("\\s+");
            try {
                if (command(words)) {
                    settle(words[0].equals("wait") ? (long) (Double.parseDouble(words[1]) * 1000) : 1000);
                }
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
        }
        host.stopApp();
        server.stop();
    }

    private boolean command(String[] words) throws Exception {
        switch (words[0]) {
            case "":
            case "show":
                show();
                return false;
            case "click":
                host.click(words[1]);
                return true;
            case "item":
                host.clickItem(Integer.parseInt(words[1]));
                return true;
            case "page":
                ((ViewPager) host.find(View.class, v -> v instanceof ViewPager)).setCurrentItem(Integer.parseInt(words[1]));
                return true;
            case "type":
                ((TextView) host.find(words[1])).setText(words.length > 2 ? words[2] : "");
                return true;
            case "coupon":
                // The library's coupon purchase, run as its caller would; the app starts it nowhere.
                SynclibInjector.get().instance(RequestExecutorService.class)
                        .execute(new StartCouponPurchaseRequest(new ContentLocker("sk.garrizo.noname.karaoke")));
                return true;
            case "back":
                host.back();
                return true;
            case "wait":
                return true;
            case "restart":
                host.restartApp();
                return true;
            case "server":
                if (words[1].equals("stop")) {
                    server.stop();
                } else {
                    server.start(server.getPort());
                }
                System.out.println("server " + words[1]);
                return false;
            default:
                System.out.println("? " + String.join(" ", words));
                return false;
        }
    }

    /** Runs the host for a while, then tells what the app opened and shows the screen. */
    private void settle(long ms) {
        host.run(ms);
        Intent opened;
        while ((opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("-> opened " + (opened.getData() != null ? opened.getData()
                    : opened.getComponent() != null ? opened.getComponent() : opened.getAction()));
        }
        if (host.answerPurchase(host.getActivity())) {
            System.out.println("-> the stand-in Play Store answered the purchase screen");
            host.run(ms);
        }
        if (host.openScreen()) {
            host.run(ms);
        }
        show();
    }

    private void show() {
        Activity activity = host.getActivity();
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        print(activity.getWindow().getDecorView(), "");
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (Dialog dialog : dialogs) {
            if (dialog.isShowing()) {
                System.out.println("== dialog ==");
                print(dialog.getWindow().getDecorView(), "");
            }
        }
    }

    private static boolean inListOrPager(View view) {
        for (Object parent = view.getParent(); parent instanceof View; parent = ((View) parent).getParent()) {
            if (parent instanceof AdapterView || parent instanceof ViewPager) {
                return true;
            }
        }
        return false;
    }

    private void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE || view.getWidth() > 0 && !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        StringBuilder line = new StringBuilder();
        if (view.getId() > 0) {
            try {
                line.append('#').append(view.getResources().getResourceEntryName(view.getId())).append(' ');
            } catch (Resources.NotFoundException e) {
                // an id the app does not name
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append('"').append(((TextView) view).getText().toString().replace('\n', ' ')).append("\" ");
        }
        if (view instanceof ProgressBar && !((ProgressBar) view).isIndeterminate()) {
            line.append(((ProgressBar) view).getProgress()).append('/').append(((ProgressBar) view).getMax()).append(' ');
        }
        if (view instanceof CompoundButton && ((CompoundButton) view).isChecked() || view.isSelected()) {
            line.append("[selected] ");
        }
        if (!view.isEnabled()) {
            line.append("[disabled] ");
        }
        if (view instanceof AdapterView) {
            line.append("[").append(((AdapterView<?>) view).getCount()).append(" items] ");
        }
        if (view instanceof ViewPager && ((ViewPager) view).getAdapter() != null) {
            line.append("[page ").append(((ViewPager) view).getCurrentItem()).append(" of ")
                    .append(((ViewPager) view).getAdapter().getCount()).append("] ");
        }
        if (view instanceof ImageView && inListOrPager(view) && ((ImageView) view).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap() != null) {
            Bitmap bitmap = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
            line.append("[image ").append(bitmap.getWidth()).append('x').append(bitmap.getHeight()).append("] ");
        }
        String childIndent = indent;
        // A view shown only by its id (a layout) is left out, unless it can be tapped or is an image.
        if (line.length() > 0 && (view.isClickable() || view instanceof ImageView || !line.toString().matches("#\\S+ "))) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + line);
            childIndent = indent + "  ";
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), childIndent);
            }
        }
    }
}
