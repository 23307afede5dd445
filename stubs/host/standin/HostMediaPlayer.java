/*
 * The device's media player on Robolectric: Robolectric's MediaPlayer shadow, which also keeps the
 * surface that the player draws its video on, as the device's screen would show it. As the device's
 * player, it takes a data source only when idle, and fails to prepare a file too short to hold any
 * media (fewer than 16 bytes: a damaged download). Registered in
 * src/test/resources/robolectric.properties.
 */
package standin;

import android.media.MediaPlayer;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;

@Implements(MediaPlayer.class)
public class HostMediaPlayer extends ShadowMediaPlayer {

    private volatile Surface surface;
    private String path;

    @Override
    @Implementation
    protected void setDataSource(String path) throws IOException {
        if (getState() != State.IDLE) {
            throw new IllegalStateException("setDataSource called in state " + getState());
        }
        this.path = path;
        super.setDataSource(path);
    }

    @Override
    @Implementation
    protected void prepare() {
        if (path != null && new File(path).length() < 16) {
            HostMediaPlayer.<RuntimeException>raise(new IOException("Prepare failed.: status=0x1"));
        }
        super.prepare();
    }

    /** Throws the device's checked IOException from prepare, which the shadow does not declare. */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> void raise(Throwable e) throws E {
        throw (E) e;
    }

    @Implementation
    protected void setSurface(Surface surface) {
        this.surface = surface;
    }

    /** The surface that the video is drawn on, or null. */
    public Surface getSurface() {
        return surface;
    }
}
