/*
 * Hosts the app's fragments in one content container and passes in-app purchase traffic between
 * the event bus and the purchases service. onCreate injects the services, starts the purchases
 * service and shows the main menu on first launch. onStart and onStop bracket the event-bus
 * registration, so purchase requests and coupon events reach this activity only while it is
 * started. Activity results go to the purchases service, and back-stack changes reapply the
 * orientation asked for by the fragment on top.
 */
package sk.garrizo.noname;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import javax.inject.Inject;

import sk.garrizo.artcodeapps.synclib.SynclibInjector;
import sk.garrizo.artcodeapps.synclib.model.AppUserInfo;
import sk.garrizo.artcodeapps.synclib.service.AppUserService;
import sk.garrizo.artcodeapps.synclib.service.PurchasesService;
import sk.garrizo.artcodeapps.synclib.service.RequestExecutorService;
import sk.garrizo.artcodeapps.synclib.service.event.CouponPurchaseCreatedEvent;
import sk.garrizo.artcodeapps.synclib.service.request.StartCouponPurchaseRequest;
import sk.garrizo.artcodeapps.synclib.service.request.StartPlayStorePurchaseRequest;
import sk.garrizo.noname.controller.MainMenuFragment;
import sk.garrizo.noname.controller.base.BaseFragment;

public class MainActivity extends FragmentActivity {

    @Inject
    private RequestExecutorService requestExecutorService;

    @Inject
    private AppUserService appUserService;

    @Inject
    private PurchasesService purchasesService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs first so the injected services are set before initService below uses them.
        SynclibInjector.inject(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        purchasesService.initService(this);

        // Pops and pushes change the top fragment; only a BaseFragment supplies an orientation, so
        // any other fragment keeps the current one.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);
                if (fragment != null && fragment instanceof BaseFragment) {
                    setRequestedOrientation(((BaseFragment) fragment).getOrientation());
                }
            }
        });

        // Runs only on first creation, because after a recreation the fragment manager restores
        // the shown fragment and replacing it here would lose its state. replaceFragment adds no
        // back-stack entry, so the listener above does not fire and portrait is set here instead.
        if (savedInstanceState == null) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            replaceFragment(MainMenuFragment.newInstance());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        requestExecutorService.getEventBus().register(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        purchasesService.processPurchase(requestExecutorService, requestCode, resultCode, data);
    }

    @Override
    protected void onStop() {
        requestExecutorService.getEventBus().unregister(this);
        super.onStop();
    }


    @Override
    protected void onDestroy() {
        // Pairs with initService in onCreate.
        purchasesService.deinitService();
        super.onDestroy();
    }

    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(StartPlayStorePurchaseRequest.DataEvent event) {
        purchasesService.startPurchase(event);
    }

    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(StartCouponPurchaseRequest.DataEvent event) {
        purchasesService.startPurchase(event);
    }

    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(CouponPurchaseCreatedEvent event) {
        // With no app user info the purchased flag is not stored; otherwise the key from
        // NoNameApplication is set to true in the user data.
        AppUserInfo appUserInfo = appUserService.getAppUserInfo();
        if (appUserInfo != null) {
            appUserInfo.putData(NoNameApplication.KARAOKE_PURCHASED_KEY, true);
        }
    }

    //region Fragment manipulation

    public void replaceFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
    }

    /**
     * Unlike replaceFragment, this records a back-stack entry, so Back returns to the previous
     * fragment and the listener restores its orientation.
     */
    public void pushFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.content, fragment).commit();
    }

    //endregion

}
