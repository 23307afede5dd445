/*
 * Base for the app's fragments: it injects the sync services, logs a Firebase screen view on first
 * creation, binds views and tracks restoring and recreated-view state. While started, it is a
 * sticky subscriber on both the default event bus and the request executor's bus. It also supplies
 * slide animations, orientation helpers and a guard against opening the same dialog twice.
 */
package sk.garrizo.noname.controller.base;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import butterknife.ButterKnife;

import com.google.firebase.analytics.FirebaseAnalytics;

import de.greenrobot.event.EventBus;

import javax.inject.Inject;
import javax.inject.Named;

import sk.garrizo.artcodeapps.synclib.SynclibInjector;
import sk.garrizo.artcodeapps.synclib.service.AppUserService;
import sk.garrizo.artcodeapps.synclib.service.RequestExecutorService;
import sk.garrizo.artcodeapps.synclib.util.ScreenViewUtils;
import sk.garrizo.noname.MainActivity;

public abstract class BaseFragment extends Fragment {

  @Inject protected AppUserService appUserService;
  @Inject protected RequestExecutorService requestExecutorService;
  @Inject @Named("bg") protected RequestExecutorService bgRequestExecutorService;

  private boolean alreadyLoaded;

  private boolean fromBackStack;
  private boolean restoring;

  @Override public void onCreate(final Bundle savedInstanceState) {
    // Injection runs before anything else in creation, so subclasses can use the services as soon
    // as they call super.onCreate.
    SynclibInjector.inject(this);
    super.onCreate(savedInstanceState);
    alreadyLoaded = false;
    // A non-null bundle means the system is recreating the fragment, for example after rotation;
    // this skips the screen-view event here and the enter animation later.
    restoring = savedInstanceState != null;
    FragmentActivity activity = getActivity();
    if (savedInstanceState == null && activity != null) {
      FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(activity);
      analytics.setCurrentScreen(activity, getScreenName(), null);
    }
  }

  @Override public void onViewCreated(final View view, final Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    ButterKnife.bind(this, view);
    //retain information if this is view being loaded destroyed and loaded again
    //regardless of way how it is happening
    fromBackStack = savedInstanceState != null || alreadyLoaded;
    // Example: on the first onViewCreated the bundle is null and alreadyLoaded is false, so
    // fromBackStack is false. When the same instance returns from the back stack, alreadyLoaded is
    // still true, so it becomes true.
    alreadyLoaded = true;
  }

  @Override public void onStart() {
    super.onStart();
    // registerSticky delivers the latest sticky event of each handled type at once, so a fragment
    // started after an event was posted still receives it.
    EventBus.getDefault().registerSticky(this);
    requestExecutorService.getEventBus().registerSticky(this);
  }

  @Override public void onStop() {
    // Unregistering in reverse order of onStart keeps event delivery to the started period only.
    requestExecutorService.getEventBus().unregister(this);
    EventBus.getDefault().unregister(this);
    super.onStop();
  }

  // Ensures every fragment has at least one event handler, so registering with the EventBus succeeds
  public void onEvent(Void event) {
  }

  @Override public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
    Animation animation = null;
    // A restored fragment gets no enter animation, while exits always slide out to the right; a
    // null result leaves the transaction's default behaviour.
    if (enter && !restoring) {
      animation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.slide_in_left);
    } else if (!enter) {
      animation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.slide_out_right);
    }
    return animation;
  }

  public boolean isRestoring() {
    return restoring;
  }

  public int getOrientation() {
    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
  }

  public boolean isFromBackStack() {
    return fromBackStack;
  }

  public MainActivity getMainActivity() {
    return (MainActivity) getActivity();
  }

  public String getScreenName() {
    // The name comes from the concrete subclass's simple name, passed with the "Fragment" string,
    // so each subclass reports its own screen.
    return ScreenViewUtils.getName(getClass().getSimpleName(), "Fragment");
  }

  public int getScreenOrientation() {
    // Needs an attached activity. The orientation comes from comparing the display's width and
    // height: 1080 by 1920 gives portrait, 1920 by 1080 landscape, and equal sides square.
    Display display = getActivity().getWindowManager().getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);
    int result;
    if (size.x == size.y) {
      result = Configuration.ORIENTATION_SQUARE;
    } else {
      if (size.x < size.y) {
        result = Configuration.ORIENTATION_PORTRAIT;
      } else {
        result = Configuration.ORIENTATION_LANDSCAPE;
      }
    }
    return result;
  }

  public void showDialog(DialogFragment dialogFragment, String tag) {
    // The tag is the only identity check, so a different dialog shown under the same tag is also
    // blocked.
    if (getFragmentManager().findFragmentByTag(tag) != null) {
      // Avoid opening the same dialog more than once
      return;
    }
    dialogFragment.show(getFragmentManager().beginTransaction(), tag);
  }
}
