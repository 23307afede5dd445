/*
 * Abstract fragment base that manages a loading overlay: a progress text, a spinner and a retry
 * button inside progressLayout. RequestExecutorStateEvent switches the overlay between a loading
 * look and an error look. Subclasses show or hide the overlay and override onAgainButtonClick to
 * retry.
 */
package sk.garrizo.noname.controller.base;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.Bind;
import butterknife.OnClick;

import sk.garrizo.artcodeapps.synclib.service.event.RequestExecutorState;
import sk.garrizo.artcodeapps.synclib.service.event.RequestExecutorStateEvent;
import sk.garrizo.noname.R;

public abstract class BaseProgressFragment extends BaseFragment {

    @Bind(R.id.text_progress)
    TextView progressText;

    @Bind(R.id.layout_progress)
    ViewGroup progressLayout;

    @Bind(R.id.btn_again)
    Button againButton;

    @Bind(R.id.progress_bar)
    ProgressBar progressBar;

    public void onEventMainThread(RequestExecutorStateEvent event) {
        // Any error state shows the error look. Loading restores the spinner, and other states
        // leave the overlay as it is.
        if (event.getState().hasError()) {
            setErrorState(true);
        } else {
            if (event.getState() == RequestExecutorState.Loading) {
                setErrorState(false);
            }
        }
    }

    @OnClick(R.id.btn_again)
    protected void onAgainButtonClick() {

    }

    protected void setProgressVisible(boolean visible) {
        progressLayout.setVisibility(visible
                ? View.VISIBLE
                : View.GONE);
    }

    protected void setProgressText(@Nullable String text) {
        progressText.setText(text);
    }

    protected void setErrorState(boolean visible) {
        // The retry button and the spinner are never shown together. The text switches between the
        // error and loading messages.
        if (visible) {
            setProgressText(getString(R.string.msg_loading_error));

            againButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        } else {
            setProgressText(getString(R.string.msg_loading));

            againButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

}
