/*
 * Runs the main menu: it authenticates unless it returns from the back stack with stored
 * credentials, opens feature screens from its buttons and gates karaoke behind device support and
 * a purchase. The RequestStarted, RequestError and AuthenticationRequest.DataEvent handlers show,
 * flag and dismiss the login dialog around authentication, and success starts file cleaning and a
 * version check. The version result arrives on bgRequestExecutorService's event bus at a separate
 * handler object registered between onStart and onStop, and a yes answer opens the update URL.
 * appUserInfo, refreshed from appUserService and AppUserInfoRequest events, decides whether
 * karaoke opens.
 */
package sk.garrizo.noname.controller;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;

import androidx.annotation.Nullable;

import butterknife.Bind;
import butterknife.OnClick;

import de.greenrobot.event.EventBus;

import javax.inject.Inject;

import sk.garrizo.artcodeapps.synclib.model.AppUserInfo;
import sk.garrizo.artcodeapps.synclib.model.AppVersion;
import sk.garrizo.artcodeapps.synclib.model.ContentLocker;
import sk.garrizo.artcodeapps.synclib.service.FilesCleanerService;
import sk.garrizo.artcodeapps.synclib.service.android.KaraokePlayerAndroidService;
import sk.garrizo.artcodeapps.synclib.service.event.PurchaseCreatedEvent;
import sk.garrizo.artcodeapps.synclib.service.event.RequestErrorEvent;
import sk.garrizo.artcodeapps.synclib.service.event.RequestStartedEvent;
import sk.garrizo.artcodeapps.synclib.service.request.AppUserInfoRequest;
import sk.garrizo.artcodeapps.synclib.service.request.AppVersionRequest;
import sk.garrizo.artcodeapps.synclib.service.request.AuthenticationRequest;
import sk.garrizo.noname.R;
import sk.garrizo.noname.controller.base.BaseFragment;
import sk.garrizo.noname.controller.dialog.AlertDialogFragment;
import sk.garrizo.noname.controller.dialog.BuyInfoDialogFragment;
import sk.garrizo.noname.controller.dialog.LoginDialogFragment;
import sk.garrizo.noname.controller.dialog.QuestionDialogFragment;
import sk.garrizo.noname.controller.dialog.SettingsDialogFragment;

public class MainMenuFragment extends BaseFragment {
    private static final String LOGIN_DIALOG_TAG = "sk.garrizo.noname.LoginDialogTag";

    @Bind(R.id.layout_bottom_buttons)
    View bottomButtonsLayout;

    @Inject
    private FilesCleanerService filesCleanerService;

    private LoginDialogFragment loginDialogFragment;
    private AppUserInfo appUserInfo;

    public static MainMenuFragment newInstance() {
        return new MainMenuFragment();
    }

    public MainMenuFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_menu, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Recovers a login dialog shown before the fragment was recreated; null when none is found
        // under the tag.
        loginDialogFragment = (LoginDialogFragment) getFragmentManager().findFragmentByTag(LOGIN_DIALOG_TAG);

        // Devices without a hardware menu key get an extra bottom margin on the button row.
        if(!ViewConfiguration.get(getActivity()).hasPermanentMenuKey()) {
            ((ViewGroup.MarginLayoutParams) bottomButtonsLayout.getLayoutParams()).bottomMargin =
                    getResources().getDimensionPixelSize(R.dimen.margin_bottom_buttons);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered on the background executor's bus so AppVersionRequest results sent through
        // bgRequestExecutorService reach the inner handler; unregistered in onStop.
        bgRequestExecutorService.getEventBus().register(appVersionEventHandler);

        appUserInfo = appUserService.getAppUserInfo();

        // A fresh show or missing credentials triggers authentication; returning from the back
        // stack with credentials instead closes any leftover login dialog.
        if(!isFromBackStack() || appUserService.getCredentials() == null) {
            requestExecutorService.execute(new AuthenticationRequest("YOUR_API_KEY"));
        } else if(loginDialogFragment != null) {
            loginDialogFragment.dismiss();
            loginDialogFragment = null;
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Entering animates only while the fragment is being restored; exit uses the default.
        return enter && !isRestoring() ? null : super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onStop() {
        bgRequestExecutorService.getEventBus().unregister(appVersionEventHandler);
        super.onStop();
    }

    public void onEventMainThread(RequestStartedEvent event) {
        if(event.getRequest() instanceof AuthenticationRequest) {
            // The dialog appears when authentication starts, and the sticky ErrorEvent(false)
            // resets any error state from an earlier try, staying on the default bus after
            // posting.
            loginDialogFragment = LoginDialogFragment.showDialog(getFragmentManager(), LOGIN_DIALOG_TAG);
            EventBus.getDefault().postSticky(new LoginDialogFragment.ErrorEvent(false));
        }
    }

    public void onEventMainThread(RequestErrorEvent event) {
        if(event.getRequest() instanceof AuthenticationRequest) {
            // A failed authentication sets the sticky flag to true; the dialog stays open and a
            // RetryEvent sends the request again.
            EventBus.getDefault().postSticky(new LoginDialogFragment.ErrorEvent(true));
        }
    }

    public void onEventMainThread(PurchaseCreatedEvent event) {
        // Only the karaoke product counts: the flag stored in appUserInfo is what onKaraokeClick
        // reads, and the karaoke screen opens at once.
        if(event.hasProductId("sk.garrizo.noname.karaoke")) {
            appUserInfo.putData("KaraokePurchased", true);
            getMainActivity().pushFragment(KaraokeFragment.newInstance());
        }
    }

    public void onEventMainThread(AppUserInfoRequest.DataEvent event) {
        // Replaces the cached info so the karaoke check uses the newest received data.
        appUserInfo = event.getAppUserInfo();
    }

    public void onEventMainThread(AuthenticationRequest.DataEvent event) {
        // Null when the back-stack path already dismissed it or no dialog was shown.
        if(loginDialogFragment != null) {
            loginDialogFragment.dismiss();
            loginDialogFragment = null;
        }

        // File cleaning and the update check start after each successful authentication.
        filesCleanerService.start();
        bgRequestExecutorService.execute(new AppVersionRequest());
    }

    public void onEventMainThread(LoginDialogFragment.RetryEvent event) {
        // Retries with the same key as onStart.
        requestExecutorService.execute(new AuthenticationRequest("YOUR_API_KEY"));
    }

    public void onEventMainThread(QuestionDialogFragment.YesEvent event) {
        // Only a question carrying an AppVersion opens its update URL; a null result is ignored.
        AppVersion appVersion = event.getQuestionObject(AppVersion.class);
        if(appVersion != null) {
            sendActionViewIntent(appVersion.getUpdateUrl());
        }
    }

    /**
     * A separate object so it alone is registered on bgRequestExecutorService's bus; the update
     * question appears only when the reported version is newer.
     */
    private final Object appVersionEventHandler = new Object() {
        public void onEventMainThread(AppVersionRequest.DataEvent event) {
            if(event.isAppVersionNewer()) {
                QuestionDialogFragment.showDialog(getFragmentManager(), R.string.msg_update_available, event.getAppVersion());
            }
        }
    };

    @OnClick(R.id.btn_calendar)
    public void onCalendarClick() {
        getMainActivity().pushFragment(CalendarFragment.newInstance());
    }

    @OnClick(R.id.btn_gallery)
    public void onGalleryClick() {
        getMainActivity().pushFragment(GalleryFragment.newInstance());
    }

    @OnClick(R.id.btn_band)
    public void onBandClick() {
        getMainActivity().pushFragment(BandFragment.newInstance());
    }

    @OnClick(R.id.btn_player)
    public void onPlayerClick() {
        getMainActivity().pushFragment(AlbumsFragment.newInstance());
    }

    @OnClick(R.id.btn_karaoke)
    public void onKaraokeClick() {
        // Three outcomes: unsupported devices get an alert; coupon store buyers or users with the
        // stored KaraokePurchased flag open karaoke; everyone else gets a buy dialog for the
        // karaoke product. getData falls back to false when the flag was never set.
        if(KaraokePlayerAndroidService.isKaraokeSupported()) {
            if(appUserInfo.isCouponStoreBuyer() ||
                    appUserInfo.getData("KaraokePurchased", Boolean.class, false)) {
                getMainActivity().pushFragment(KaraokeFragment.newInstance());
            } else {
                BuyInfoDialogFragment.newInstance(R.string.msg_karaoke_purchase,
                        new ContentLocker("sk.garrizo.noname.karaoke")).show(getFragmentManager(), null);
            }
        } else {
            AlertDialogFragment.newInstance(R.string.msg_karaoke_unsupported, R.drawable.ic_alert).show(getFragmentManager(), null);
        }
    }

    @OnClick(R.id.btn_shop)
    public void onShopClick() {
        sendActionViewIntent("http://eshop.band.example/");
    }

    @OnClick(R.id.btn_settings)
    public void onSettingsClick() {
        SettingsDialogFragment.newInstance().show(getFragmentManager(), null);
    }

    @OnClick(R.id.btn_youtube)
    public void onYoutubeClick() {
        sendActionViewIntent("https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID");
    }

    @OnClick(R.id.btn_facebook)
    public void onFacebookClick() {
        sendActionViewIntent("https://www.facebook.com/example.band");
    }

    @OnClick(R.id.btn_twitter)
    public void onTwitterClick() {
        sendActionViewIntent("https://twitter.com/ExampleBand");
    }

    /**
     * Hands the URL to any app that handles ACTION_VIEW; used by the shop, YouTube, Facebook and
     * Twitter buttons and the update prompt.
     */
    private void sendActionViewIntent(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No installed app can handle the URL: the tap does nothing.
        }
    }
}
