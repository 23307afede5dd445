/*
 * Declares the Activity lifecycle callbacks a helper object receives, plus isStarted to report
 * whether it has begun its work.
 */
package sk.garrizo.artcodeapps.synclib.logic;

import android.app.Activity;
import android.os.Bundle;

public interface Logic {
    public void onCreate(Activity activity, Bundle savedInstanceState);
    public void onSaveState(Bundle outState);
    public void onStart();
    public void onStop();
    public void onDestroy();
    public boolean isStarted();
}
