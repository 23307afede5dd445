/*
 * The device's media player on Robolectric: Robolectric's MediaPlayer shadow, which also keeps the
 * surface that the player draws its video on, as the device's screen would show it. Registered in
 * src/test/resources/robolectric.properties.
 */
package standin;

import android.media.MediaPlayer;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

@Implements(MediaPlayer.class)
public class HostMediaPlayer extends ShadowMediaPlayer {

    private volatile Surface surface;

    @Implementation
    protected void setSurface(Surface surface) {
        this.surface = surface;
    }

    /** The surface that the video is drawn on, or null. */
    public Surface getSurface() {
        return surface;
    }
}
