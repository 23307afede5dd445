/*
 * Drives the app through in-app purchases of a track and of karaoke, coupon redemption, and the
 * option and question dialogs, then checks what the screens show. The billing object from
 * billing() reads the paid flag and the owned list each time it is called, so each test sets them
 * before startApp. startApp logs in and waits for the login dialog to close. buyTrack and
 * buyKaraoke walk the UI to a buy button, and the test then waits until
 * host.answerPurchase(activity) returns true. After that, tests wait for the track price to vanish
 * or for the karaoke fragment to appear.
 */
package sk.garrizo.noname;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import sk.garrizo.artcodeapps.synclib.activity.CouponPurchaseActivity;
import sk.garrizo.artcodeapps.synclib.model.ContentLocker;
import sk.garrizo.artcodeapps.synclib.service.RequestExecutorService;
import sk.garrizo.artcodeapps.synclib.service.request.StartCouponPurchaseRequest;
import sk.garrizo.noname.controller.KaraokeFragment;
import sk.garrizo.noname.controller.dialog.OptionsDialogFragment;
import sk.garrizo.noname.controller.dialog.QuestionDialogFragment;

import standin.BillingStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PurchasesTest extends AppTest {

    /**
     * Product id used both as the content locker for coupon purchases and as the owned product
     * that marks karaoke as already bought.
     */
    private static final String KARAOKE = "sk.garrizo.noname.karaoke";

    /** Whether the Play Store's purchase screen ends with the product bought. */
    private boolean paid;

    /** Products that the Play Store has as bought by this user. */
    private final ArrayList<String> owned = new ArrayList<>();

    private MainActivity activity;

    /**
     * Billing service the app sees in every test; the overrides read paid and owned when called
     * rather than when built, so setting them before startApp is enough.
     */
    @Override
    protected BillingStandIn billing() {
        return new BillingStandIn(RuntimeEnvironment.getApplication()) {
            @Override
            protected int purchaseResultCode(String sku) {
                // Unless paid is set, the base class's own result code stands.
                return paid ? Activity.RESULT_OK : super.purchaseResultCode(sku);
            }

            @Override
            protected Intent purchaseResult(String sku) {
                // A paid answer carries response code 0, JSON purchase data for the sku and a
                // fixed signature, under the Play billing extra keys.
                return paid ? new Intent().putExtra("RESPONSE_CODE", 0)
                        .putExtra("INAPP_PURCHASE_DATA", purchaseData(sku))
                        .putExtra("INAPP_DATA_SIGNATURE", "signature") : super.purchaseResult(sku);
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                // Appends each owned sku to the three parallel lists of the base bundle at
                // matching indexes; the base bundle must already hold these lists, or
                // getStringArrayList returns null and add throws.
                Bundle answer = super.getPurchases(apiVersion, packageName, type, continuationToken);
                for (String sku : owned) {
                    answer.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").add(sku);
                    answer.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add(purchaseData(sku));
                    answer.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add("signature");
                }
                return answer;
            }
        };
    }

    private static String purchaseData(String sku) {
        // For sku x this gives {"productId":"x","purchaseState":0}; the sku is not escaped, so it
        // must not contain quotes.
        return "{\"productId\":\"" + sku + "\",\"purchaseState\":0}";
    }

    private void startApp() {
        activity = login();
        // Waits, with a limit of 20000, for the login dialog to be gone, then runs 200 more so the
        // main screen can settle.
        assertTrue(host.runUntil(() -> activity.getSupportFragmentManager()
                .findFragmentByTag("sk.garrizo.noname.LoginDialogTag") == null, 20000));
        host.run(200);
    }

    private boolean karaokeShown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof KaraokeFragment;
    }

    /** The price shown on the row of track 102 (locked by sku.audio.102) of album 1, null if none. */
    private String trackPrice() {
        // Child 2 of the list is taken as track 102's row; a hidden price view means the track is
        // unlocked.
        View price = ((ListView) host.find("list")).getChildAt(2).findViewById(R.id.text_progress);
        return price.isShown() ? ((TextView) price).getText().toString() : null;
    }

    private void buyTrack() {
        // Opens the player, picks the first album, waits for its screen, checks the price, opens
        // the track row's options and chooses buy; the purchase answer follows the paid flag.
        host.click("btn_player");
        host.run(500);
        host.clickItem(0);
        assertTrue(host.runUntil(() -> host.find("btn_buy_all") != null, 20000));
        assertEquals("€0.99", trackPrice());
        host.clickItem(2);
        host.run(200);
        assertEquals("Buy for €0.99", text("btn_option1"));
        host.click("btn_option1");
        assertTrue(host.runUntil(() -> host.answerPurchase(activity), 20000));
    }

    private void buyKaraoke() {
        // Waits until the buy button exists and is enabled before its price text is checked and it
        // is pressed; the caller answers the purchase screen.
        host.click("btn_karaoke");
        assertTrue(host.runUntil(() -> host.find("btn_buy") != null && host.find("btn_buy").isEnabled(), 20000));
        assertEquals("Buy for €2.99", text("btn_buy"));
        host.click("btn_buy");
    }

    @Test
    public void unpaidPurchasesLeaveTheTrackAndKaraokeLocked() {
        startApp();
        buyTrack();
        // After an unpaid answer the price must still be shown.
        host.run(1000);
        assertEquals("€0.99", trackPrice());

        host.back();
        host.back();
        host.run(500);
        buyKaraoke();
        // The karaoke screen shows its purchase message first; after an unpaid answer the fragment
        // stays closed and buying is offered again.
        assertEquals(activity.getString(R.string.msg_karaoke_purchase), text("text_message"));
        assertTrue(host.runUntil(() -> host.answerPurchase(activity), 20000));
        host.run(1000);
        assertFalse(karaokeShown());
        assertEquals("Buy for €2.99", text("btn_buy"));
    }

    @Test
    public void aPaidTrackPurchaseUnlocksTheTrackAfterTheAlbumReloads() {
        paid = true;
        startApp();
        buyTrack();
        // Waits rather than asserting at once, because the price only vanishes after the album
        // reloads with the track unlocked.
        assertTrue(host.runUntil(() -> trackPrice() == null, 20000));
    }

    @Test
    public void aPaidKaraokePurchaseOpensKaraokeAndIsRememberedAfterARestart() {
        paid = true;
        startApp();
        buyKaraoke();
        assertTrue(host.runUntil(() -> host.answerPurchase(activity), 20000));
        assertTrue(host.runUntil(this::karaokeShown, 20000));

        // After the restart the activity reference is refreshed; karaoke then opens on one click
        // with no purchase answer, so the purchase was kept.
        host.restartApp();
        activity = (MainActivity) host.getActivity();
        host.run(1000);
        host.click("btn_karaoke");
        host.run(200);
        assertTrue(karaokeShown());
    }

    @Test
    public void anAlreadyOwnedKaraokeIsRestoredToTheServerAndOpens() {
        // The store already lists karaoke, so pressing buy opens it, and no purchase screen is
        // left to answer, which answerPurchase returning false confirms.
        owned.add(KARAOKE);
        startApp();
        buyKaraoke();
        assertTrue(host.runUntil(this::karaokeShown, 20000));
        assertFalse(host.answerPurchase(activity));
    }

    @Test
    public void karaokeWhereItIsNotSupportedOnlySaysSo() {
        // Keeps the real minimum buffer size so the finally block can put it back; the shadow
        // setting is static and would otherwise stay set.
        int bufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        startApp();
        // ERROR_BAD_VALUE as the minimum buffer size makes karaoke audio look unsupported for the
        // click.
        ShadowAudioTrack.setMinBufferSize(AudioTrack.ERROR_BAD_VALUE);
        try {
            host.click("btn_karaoke");
        } finally {
            ShadowAudioTrack.setMinBufferSize(bufferSize);
        }
        host.run(200);
        assertEquals(activity.getString(R.string.msg_karaoke_unsupported), text("text_message"));
        // Here the buy button only dismisses the message; karaoke does not open.
        host.click("btn_buy");
        host.run(200);
        assertNull(host.find("text_message"));
        assertFalse(karaokeShown());
    }

    private CouponPurchaseActivity openCouponScreen() {
        // Starts a coupon purchase for the karaoke locker straight through the request executor,
        // then waits for the coupon screen to open.
        instance(RequestExecutorService.class).execute(new StartCouponPurchaseRequest(new ContentLocker(KARAOKE)));
        assertTrue(host.runUntil(host::openScreen, 20000));
        return (CouponPurchaseActivity) host.getActivity();
    }

    private void enterCode(String code) {
        ((EditText) host.find("edit_code")).setText(code);
        // Submits the code; the result arrives asynchronously, so callers wait for it.
        host.click("btn_continue");
    }

    @Test
    public void aCouponTheServerKnowsUnlocksKaraoke() {
        startApp();
        openCouponScreen();
        enterCode("COUPON-ALPHA");
        // A known coupon closes the coupon screen and returns to the main activity, where karaoke
        // now opens.
        assertTrue(host.runUntil(() -> host.getActivity() == activity, 20000));
        host.click("btn_karaoke");
        host.run(200);
        assertTrue(karaokeShown());
    }

    @Test
    public void aCouponIsRefusedWhenUnknownAndKeptOnANetworkError() throws Exception {
        startApp();
        CouponPurchaseActivity coupon = openCouponScreen();
        enterCode("COUPON-GAMMA");
        // An unknown code shows the invalid-code error and clears the field.
        assertTrue(host.runUntil(() -> host.find("text_error") != null, 20000));
        assertEquals(coupon.getString(R.string.msg_invalid_code), text("text_error"));
        assertEquals("", text("edit_code"));

        // With the server stopped, a network error shows and the typed code is kept; finally
        // restarts the server on the same port so later steps reach it.
        server.stop();
        try {
            enterCode("COUPON-BETA");
            assertTrue(host.runUntil(() -> text("text_error").equals(coupon.getString(R.string.msg_network_error)), 20000));
            assertEquals("COUPON-BETA", text("edit_code"));
        } finally {
            server.start(server.getPort());
        }
        // Leaving without a valid coupon keeps karaoke locked.
        host.back();
        assertTrue(host.runUntil(() -> host.getActivity() == activity, 20000));
        host.click("btn_karaoke");
        host.run(200);
        assertFalse(karaokeShown());
    }

    /** Receives the dialogs' events on the default bus. */
    public static class Events {
        /**
         * Objects carried by the received events, in arrival order.
         */
        final List<Object> got = new ArrayList<>();

        public void onEvent(OptionsDialogFragment.OptionEvent event) {
            got.add(event.getOption().getObject());
        }

        public void onEvent(QuestionDialogFragment.YesEvent event) {
            got.add(event.getQuestionObject());
        }
    }

    @Test
    public void optionAndQuestionDialogsPostTheirAnswerAndClose() {
        startApp();
        Events events = new Events();
        // Registered before any dialog is shown, so no answer is missed.
        EventBus.getDefault().register(events);
        OptionsDialogFragment.newInstance("Track",
                new OptionsDialogFragment.Option(1, "Play", null, "play"),
                new OptionsDialogFragment.Option(2, "Delete", "Delete it?", "delete"))
                .show(activity.getSupportFragmentManager(), null);
        host.run(200);
        // Option 2 has confirmation text, so choosing it asks first; No keeps the option list and
        // posts nothing, while Yes posts "delete" and closes the dialog.
        host.click("btn_option2");
        host.run(1000);
        assertEquals("Delete it?", text("text_confirmation"));
        host.click("btn_no");
        host.run(1000);
        assertNull(host.find("btn_yes"));
        host.click("btn_option2");
        host.run(1000);
        host.click("btn_yes");
        host.run(200);
        assertNull(host.find("btn_option1"));

        // The question dialog posts only on Yes, so the expected list holds exactly one "delete"
        // and one "question".
        QuestionDialogFragment.showDialog(activity.getSupportFragmentManager(), R.string.msg_delete_download, "question");
        host.run(200);
        host.click("btn_no");
        host.run(200);
        QuestionDialogFragment.showDialog(activity.getSupportFragmentManager(), R.string.msg_delete_download, "question");
        host.run(200);
        host.click("btn_yes");
        host.run(200);
        assertNull(host.find("btn_yes"));
        assertEquals(List.of("delete", "question"), events.got);
        EventBus.getDefault().unregister(events);
    }
}
