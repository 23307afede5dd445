/*
 * Shows a simple message dialog with an icon and one button that dismisses it. The caller picks
 * one of two factories and passes the message either as a string resource id or as literal text.
 * onCreate reads those arguments back into fields, and onViewCreated pushes them into the bound
 * views and hides the progress bar that the shared layout includes.
 */
package sk.garrizo.noname.controller.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.Bind;
import butterknife.OnClick;

import sk.garrizo.noname.R;
import sk.garrizo.noname.controller.base.BaseDialogFragment;
import sk.garrizo.noname.view.IconButton;

public class AlertDialogFragment extends BaseDialogFragment {


    public static AlertDialogFragment newInstance(int messageId, int iconId) {
        final AlertDialogFragment fragment = new AlertDialogFragment();
        final Bundle args = new Bundle();
        args.putInt(MESSAGE_ID_ARG, messageId);
        args.putInt(ICON_ID_ARG, iconId);
        fragment.setArguments(args);
        return fragment;
    }

    public static AlertDialogFragment newInstance(String message, int iconId) {
        final AlertDialogFragment fragment = new AlertDialogFragment();
        final Bundle args = new Bundle();
        args.putString(MESSAGE_ARG, message);
        args.putInt(ICON_ID_ARG, iconId);
        fragment.setArguments(args);
        return fragment;
    }

    private static final String MESSAGE_ID_ARG = "sk.garrizo.noname.MessageIdArg";
    private static final String MESSAGE_ARG = "sk.garrizo.noname.MessageArg";
    private static final String ICON_ID_ARG = "sk.garrizo.noname.IconIdArg";

    private int iconId;
    private int messageId;
    private String message;

    @Bind(R.id.text_message)
    TextView messageTextView;

    @Bind(R.id.progress_bar)
    ProgressBar progressBar;

    @Bind(R.id.img_icon)
    IconButton iconImage;

    public AlertDialogFragment() {
        super();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be present, as both factories set them; a fragment built with the bare
        // constructor has none and fails here. A missing icon falls back to the default alert
        // drawable.
        iconId = getArguments().getInt(ICON_ID_ARG, R.drawable.ic_alert);
        // -1 marks "no resource id". The text factory never stores an id, so messageId stays -1.
        // The id factory never stores text, so message keeps the empty-string default.
        messageId = getArguments().getInt(MESSAGE_ID_ARG, -1);
        message = getArguments().getString(MESSAGE_ARG, "");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dialog_alert, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressBar.setVisibility(View.GONE);
        iconImage.setIconDrawable(iconId);
        // Example: newInstance(R.string.x, icon) gives messageId >= 0, so the resource text is
        // shown. newInstance("Saved", icon) leaves messageId at -1, so "Saved" is shown.
        if (messageId >= 0) {
            messageTextView.setText(messageId);
        } else {
            messageTextView.setText(message);
        }
    }


    @OnClick(R.id.btn_buy)
    public void onOkClick() {
        dismiss();
    }
}
