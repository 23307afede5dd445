/*
 * Gives screens a shared frame with a title, a back button and four action buttons, into which
 * each subclass places its own layout and title. onCreateView inflates the frame, and
 * onViewCreated swaps the subclass layout into the stub before the parent binding runs. After
 * that, the index-based helpers configure the bound action buttons.
 */
package sk.garrizo.noname.controller.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.util.List;

import sk.garrizo.noname.R;

public abstract class BaseContentFragment extends BaseProgressFragment {

  @Bind(R.id.title) TextView titleView;

  @Bind({ R.id.btn_action1, R.id.btn_action2, R.id.btn_action3, R.id.btn_action4 })
  List<ImageButton> actionButtons;

  @Nullable @Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_base_content, container, false);
  }

  @Override public void onViewCreated(final View view, final Bundle savedInstanceState) {
    // The stub is filled before super.onViewCreated because the parent binds views there, so the
    // subclass's content views already exist when binding runs.
    ViewStub stub = ButterKnife.findById(view, R.id.stub_content);
    stub.setLayoutResource(contentLayoutId());
    stub.inflate();

    super.onViewCreated(view, savedInstanceState);

    // titleView is usable only now, after the parent has bound it.
    titleView.setText(titleStringId());
  }

  @OnClick(R.id.btn_back) public void onBackButton() {
    getFragmentManager().popBackStack();
  }

  protected abstract int contentLayoutId();

  protected abstract int titleStringId();

  /**
   * index runs from 0 for btn_action1 to 3 for btn_action4; any other value makes get throw
   * IndexOutOfBoundsException.
   */
  protected void setupActionButton(int index, int imageResource, boolean enabled, boolean selected) {
    ImageButton button = actionButtons.get(index);
    button.setImageResource(imageResource);
    button.setEnabled(enabled);
    button.setSelected(selected);
  }

  /**
   * Leaves the button disabled and unselected: setupActionButton(0, icon) shows the icon on the
   * first button, which ignores taps until setActionButtonEnabled(0, true).
   */
  protected void setupActionButton(int index, int imageResource) {
    setupActionButton(index, imageResource, false, false);
  }

  protected void setActionButtonEnabled(int index, boolean enabled) {
    ImageButton button = actionButtons.get(index);
    button.setEnabled(enabled);
  }

  protected void setActionButtonSelected(int index, boolean selected) {
    ImageButton button = actionButtons.get(index);
    button.setSelected(selected);
  }
}
