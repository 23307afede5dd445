package sk.garrizo.noname.controller.base;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import butterknife.ButterKnife;

/**
 * Base of the app's dialogs. Binds the views of the subclass as BaseFragment does; each dialog
 * registers on the event buses it needs itself.
 */
public abstract class BaseDialogFragment extends DialogFragment {

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The layouts carry their own title and message.
    setStyle(STYLE_NO_TITLE, 0);
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    ButterKnife.bind(this, view);
  }

  @Override public void onDestroyView() {
    ButterKnife.unbind(this);
    super.onDestroyView();
  }
}
