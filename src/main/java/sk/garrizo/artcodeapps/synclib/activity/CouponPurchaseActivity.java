/*
 * Lets the user type a coupon code, submit it as a purchase request on the injected "bg" executor,
 * and react to that executor's events. A continue click queues the request. State events toggle
 * the progress bar, error events show a message, and a created-purchase event closes the screen
 * with a result code. The handlers only receive events between onStart and onStop, while the
 * activity is registered on the executor's event bus.
 */
package sk.garrizo.artcodeapps.synclib.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import javax.inject.Inject;
import javax.inject.Named;

import sk.garrizo.artcodeapps.synclib.R;
import sk.garrizo.artcodeapps.synclib.SynclibInjector;
import sk.garrizo.artcodeapps.synclib.service.RequestExecutorService;
import sk.garrizo.artcodeapps.synclib.service.event.PurchaseCreatedEvent;
import sk.garrizo.artcodeapps.synclib.service.event.RequestErrorEvent;
import sk.garrizo.artcodeapps.synclib.service.event.RequestExecutorStateEvent;
import sk.garrizo.artcodeapps.synclib.service.request.CreateCouponPurchaseRequest;

public class CouponPurchaseActivity extends Activity implements View.OnClickListener {

    /**
     * Returned to the caller when a purchase is created; the cancel button only calls finish, so
     * in that case the caller sees the default canceled result.
     */
    public static final int RESULT_PURCHASE_CREATED = 10;

    @Inject
    @Named("bg")
    private RequestExecutorService bgRequestExecutorService;

    private EditText codeEdit;
    private TextView errorText;
    private ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Injection fills the executor field, which onStart, onStop and the click handler all use.
        SynclibInjector.inject(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon_purchase);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_continue).setOnClickListener(this);
        findViewById(R.id.ic_coupon_badge).setOnClickListener(this);
        codeEdit = (EditText) findViewById(R.id.edit_code);
        errorText = (TextView) findViewById(R.id.text_error);
        errorText.setVisibility(View.GONE);
        progress = (ProgressBar) findViewById(R.id.progress);
        progress.setVisibility(View.GONE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        bgRequestExecutorService.getEventBus().register(this);
    }

    @Override
    protected void onStop() {
        bgRequestExecutorService.getEventBus().unregister(this);
        // The request is cancelled only when the activity is really closing, so a stop for
        // backgrounding or recreation leaves it running.
        if (isFinishing()){
            bgRequestExecutorService.cancel();
        }
        super.onStop();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ic_coupon_badge) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.couponvendor.example/")));
        } else if (view.getId() == R.id.btn_cancel) {
            finish();
        } else if (view.getId() == R.id.btn_continue) {
            // The text is sent exactly as entered, even when empty; the outcome arrives later
            // through one of the event handlers below.
            bgRequestExecutorService.execute(new CreateCouponPurchaseRequest(codeEdit.getText().toString()));
        }
    }

    public void onEventMainThread(RequestExecutorStateEvent event) {
        progress.setVisibility(event.getState().isLoading() ? View.VISIBLE : View.GONE);
    }

    public void onEventMainThread(RequestErrorEvent event) {
        // A forbidden response means the code was rejected, so the message reports an invalid code
        // and the field is cleared; any other failure is shown as a network error and keeps the
        // typed text for another try.
        errorText.setText(event.getException().isForbidden() ? R.string.msg_invalid_code : R.string.msg_network_error);
        errorText.setVisibility(View.VISIBLE);
        if (event.getException().isForbidden()) {
            codeEdit.setText("");
        }
    }

    public void onEventMainThread(PurchaseCreatedEvent event) {
        setResult(RESULT_PURCHASE_CREATED);
        finish();
    }
}
