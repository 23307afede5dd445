/*
 * Settings dialog whose help text starts hidden behind a help button. Clicking the button swaps
 * the two: the button is removed from the layout and the help area is shown. The dialog takes no
 * arguments, so newInstance only constructs it.
 */
package sk.garrizo.noname.controller.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;

import butterknife.Bind;
import butterknife.OnClick;

import sk.garrizo.noname.R;
import sk.garrizo.noname.controller.base.BaseDialogFragment;

public class SettingsDialogFragment extends BaseDialogFragment {
    @Bind(R.id.btn_help)
    Button helpButton;
    @Bind(R.id.scroll_help)
    View helpTextView;

    public static SettingsDialogFragment newInstance() {
        return new SettingsDialogFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dialog_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.helpButton.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the help area's space in the layout while it is hidden.
        this.helpTextView.setVisibility(View.INVISIBLE);
    }

    @OnClick(R.id.btn_help)
    public void onHelpButtonClick() {
        setHelpVisible(true);
    }

    private void setHelpVisible(boolean visible) {
        // GONE gives up the button's space; the button does not come back, because the only caller
        // passes true.
        this.helpButton.setVisibility(visible ? View.GONE : View.VISIBLE);
        this.helpTextView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }
}
