/*
 * Shows a blocking login progress dialog that switches between a logging-in state and an error
 * state with a retry button. Other code drives it through events on the default EventBus: an
 * ErrorEvent sets the state, and a tap on retry posts a RetryEvent for whatever performs the
 * login. Nothing here dismisses the dialog and the user cannot cancel it, so the caller must
 * dismiss it.
 */
package sk.garrizo.noname.controller.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import butterknife.Bind;
import butterknife.OnClick;

import de.greenrobot.event.EventBus;

import sk.garrizo.noname.R;
import sk.garrizo.noname.controller.base.BaseDialogFragment;

public class LoginDialogFragment extends BaseDialogFragment {

    public static LoginDialogFragment showDialog(FragmentManager manager) {
        return showDialog(manager, "sk.garrizo.noname.LoginDialogFragment");
    }

    /**
     * Reuses a dialog already added under the tag, so repeated calls do not stack dialogs. If the
     * tag belongs to some other fragment type, a new dialog is still shown under that same tag.
     */
    public static LoginDialogFragment showDialog(FragmentManager manager, String tag) {
        final Fragment f = manager.findFragmentByTag(tag);
        if (f != null && f instanceof LoginDialogFragment) {
            return ((LoginDialogFragment)f);
        } else {
            final LoginDialogFragment d = new LoginDialogFragment();
            d.show(manager, tag);
            return d;
        }
    }

    @Bind(R.id.progress_bar)
    ProgressBar progressBar;

    @Bind(R.id.text_message)
    TextView messageTextView;

    @Bind(R.id.btn_buy)
    Button retryButton;

    public LoginDialogFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the alert layout, whose btn_buy button becomes the retry button.
        return inflater.inflate(R.layout.fragment_dialog_alert, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts in the loading state, with the retry button hidden but still taking its space,
        // until an ErrorEvent arrives.
        retryButton.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        retryButton.setText(getString(R.string.btn_again));
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Cancellation is switched off both on the fragment and on the dialog, so neither the back
        // key nor a touch outside closes it.
        setCancelable(false);
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sticky registration applies the latest sticky-posted ErrorEvent as soon as the dialog
        // starts, so a state posted before the start is still shown.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    public void onEventMainThread(ErrorEvent errorEvent) {
        setErrorState(errorEvent.isError());
    }

    @OnClick(R.id.btn_buy)
    public void onRetryClick() {
        // The dialog stays in the error state after posting. It returns to loading only when an
        // ErrorEvent carrying false arrives.
        EventBus.getDefault().post(new RetryEvent());
    }

    /**
     * Needs the view bound, since messageTextView is null before onViewCreated. Any later call to
     * setErrorState overwrites this text.
     */
    public void setMessage(String message) {
        messageTextView.setText(message);
    }

    public void setErrorState(boolean errorState) {
        if (errorState) {
            progressBar.setVisibility(View.INVISIBLE);
            retryButton.setVisibility(View.VISIBLE);
            messageTextView.setText(R.string.msg_login_error);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.INVISIBLE);
            messageTextView.setText(R.string.msg_logging_in);
        }
    }

    public static class ErrorEvent {

        private final boolean error;

        public ErrorEvent(boolean error) {
            this.error = error;
        }

        public boolean isError() {
            return error;
        }
    }

    public static class RetryEvent {
        public RetryEvent() {
            super();
        }
    }

}
