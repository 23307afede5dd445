/*
 * Offers a locked piece of content for purchase. The dialog shows a message, a buy button priced
 * from the content locker's store product, and a spinner while that product is unknown. On start
 * it subscribes to the request service's event bus and, if the locker has no product yet, asks for
 * the store products. A products event containing the locker's id ends the loading state, and a
 * purchase event for that id closes the dialog. Clicking buy only starts the purchase request; the
 * dialog stays open until the purchase event arrives.
 */
package sk.garrizo.noname.controller.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.Bind;
import butterknife.OnClick;

import java.util.List;

import javax.inject.Inject;

import sk.garrizo.artcodeapps.synclib.SynclibInjector;
import sk.garrizo.artcodeapps.synclib.model.ContentLocker;
import sk.garrizo.artcodeapps.synclib.model.PlayStoreProduct;
import sk.garrizo.artcodeapps.synclib.service.RequestExecutorService;
import sk.garrizo.artcodeapps.synclib.service.event.PurchaseCreatedEvent;
import sk.garrizo.artcodeapps.synclib.service.request.PlayStoreProductsRequest;
import sk.garrizo.artcodeapps.synclib.service.request.StartPlayStorePurchaseRequest;
import sk.garrizo.noname.R;
import sk.garrizo.noname.controller.base.BaseDialogFragment;

public class BuyInfoDialogFragment extends BaseDialogFragment {

    private static final String CONTENT_LOCKER_ARG = "sk.garrizo.noname.ContentLockerArg";

    private static final String MESSAGE_ID_ARG = "sk.garrizo.noname.MessageIdArg";

    @Inject
    protected RequestExecutorService requestExecutorService;

    @Bind(R.id.btn_buy)
    Button buyButton;

    @Bind(R.id.text_message)
    TextView messageView;

    @Bind(R.id.progress_bar)
    ProgressBar buyProgress;

    int messageId;

    private ContentLocker contentLocker;

    public static BuyInfoDialogFragment newInstance(int messageId, ContentLocker contentLocker) {
        final Bundle bundle = new Bundle();
        bundle.putInt(MESSAGE_ID_ARG, messageId);
        bundle.putSerializable(CONTENT_LOCKER_ARG, contentLocker);
        final BuyInfoDialogFragment buyInfoDialogFragment = new BuyInfoDialogFragment();
        buyInfoDialogFragment.setArguments(bundle);
        return buyInfoDialogFragment;
    }

    public BuyInfoDialogFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestExecutorService is injected here and is first used in onStart.
        SynclibInjector.inject(this);
        super.onCreate(savedInstanceState);
        // Without a message id, the default purchase message is used. The locker argument is
        // required, since onStart and every handler dereference it.
        messageId = getArguments().getInt(MESSAGE_ID_ARG, R.string.msg_karaoke_purchase);
        contentLocker = (ContentLocker) getArguments().getSerializable(CONTENT_LOCKER_ARG);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dialog_buy_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        messageView.setText(messageId);
        // The button starts disabled. If the locker already holds a product, the label shows its
        // price right away, and onStart then lifts the loading state.
        setLoadingProduct(true);
        refreshBuyButton();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sticky registration delivers, at once, the latest sticky-posted event of each handled
        // type. So a products or purchase event posted that way before this start is still seen.
        requestExecutorService.getEventBus().registerSticky(this);

        // A new products request is sent on every start for as long as the product is missing.
        if (contentLocker.getPlayStoreProduct() == null) {
            requestExecutorService.execute(new PlayStoreProductsRequest(contentLocker));
        } else {
            setLoadingProduct(false);
        }
    }

    @Override
    public void onStop() {
        requestExecutorService.getEventBus().unregister(this);
        super.onStop();
    }

    public void onEventMainThread(PurchaseCreatedEvent event) {
        if (event.hasProductId(contentLocker.getPlayStoreId())) {
            dismiss();
        }
    }

    public void onEventMainThread(PlayStoreProductsRequest.DataEvent event) {
        // Events that do not list this product are ignored, which leaves the button disabled. The
        // label is rebuilt from the locker itself, so it shows the unknown-price text if the
        // locker still has no product.
        if (hasProduct(event.getProducts(), contentLocker.getPlayStoreId())) {
            setLoadingProduct(false);
            refreshBuyButton();
        }
    }

    @OnClick(R.id.btn_buy)
    public void onBuyClicked() {
        requestExecutorService.execute(new StartPlayStorePurchaseRequest(contentLocker));
    }

    private void refreshBuyButton() {
        if (contentLocker.getPlayStoreProduct() != null) {
            buyButton.setText(getResources()
                    .getString(R.string.btn_buy, contentLocker.getPlayStoreProduct().getPrice()));
        } else {
            buyButton.setText(R.string.btn_buy_unk);
        }
    }

    private void setLoadingProduct(boolean loadingProduct) {
        // INVISIBLE rather than GONE keeps the spinner's space in the layout, so nothing shifts
        // when loading ends.
        buyButton.setEnabled(!loadingProduct);
        buyProgress.setVisibility(loadingProduct ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * A linear scan by product id; an empty list yields false, and productId must be non-null.
     * Example: ids ["a", "b"] with productId "b" returns true on the second item.
     */
    private static boolean hasProduct(List<PlayStoreProduct> products, String productId) {
        for (PlayStoreProduct product : products) {
            if (productId.equals(product.getProductId())) {
                return true;
            }
        }
        return false;
    }
}
