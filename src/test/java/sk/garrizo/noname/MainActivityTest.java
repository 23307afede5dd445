/*
 * Starts the app and checks its first screen: the application class, the main menu fragment in the
 * content container, portrait orientation and the ten menu buttons.
 */
package sk.garrizo.noname;

import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import sk.garrizo.noname.controller.MainMenuFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class MainActivityTest extends AppTest {

    @Test
    public void startShowsTheMainMenuInPortrait() {
        MainActivity activity = host.startApp();

        assertTrue(RuntimeEnvironment.getApplication() instanceof NoNameApplication);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof MainMenuFragment);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        for (String button : new String[]{"btn_calendar", "btn_gallery", "btn_band", "btn_player", "btn_karaoke",
                "btn_shop", "btn_settings", "btn_youtube", "btn_facebook", "btn_twitter"}) {
            // Each button is looked up by resource name. getIdentifier gives 0 for an unknown
            // name, and findViewById then finds nothing, so the assertion message names the button
            // that is missing.
            assertNotNull(button, activity.findViewById(activity.getResources().getIdentifier(button, "id",
                    activity.getPackageName())));
        }
    }
}
