package sk.garrizo.noname;

import android.app.Service;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import sk.garrizo.artcodeapps.synclib.SynclibInjector;
import sk.garrizo.artcodeapps.synclib.service.AppUserService;

import standin.ApiServer;
import standin.BillingStandIn;
import standin.Host;

/**
 * Runs the app on the Robolectric host against the stand-in API server, as the start command does.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTest {

    protected static ApiServer server;

    /** The server's content: a copy of stubs/content that a test may edit and restore. */
    protected static File content;

    protected Host host;

    @BeforeClass
    public static void startServer() throws IOException {
        if (server == null) {
            content = Files.createTempDirectory("content").toFile();
            try (Stream<Path> files = Files.walk(new File("stubs/content").toPath())) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    Path copy = content.toPath().resolve(new File("stubs/content").toPath().relativize(file));
                    if (!Files.isDirectory(copy)) {
                        Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
            server = new ApiServer(content);
            server.start(0);
        }
        Host.pointAt(server);
    }

    @Before
    public void connectHost() {
        host = new Host(RuntimeEnvironment.getApplication(), billing());
    }

    /** Starts the app and waits until its login stored the user's credentials. */
    protected MainActivity login() {
        MainActivity activity = host.startApp();
        assertTrue(host.runUntil(() -> instance(AppUserService.class).getCredentials() != null, 20000));
        return activity;
    }

    /** The app's own instance of a service, from its injector. */
    protected static <T> T instance(Class<T> type) {
        return SynclibInjector.get().instance(type);
    }

    /** The text of the shown view with that id name in the top window, null if none is shown. */
    protected String text(String id) {
        View view = host.find(id);
        return view == null ? null : ((TextView) view).getText().toString();
    }

    /**
     * Creates and destroys a player front before its service connected (the connection comes with
     * the looper's next pass); its service must be unbound and stopped all the same.
     */
    protected void assertReleasedWhenDestroyedBeforeConnected(Runnable create, Runnable destroy, Class<? extends Service> type) {
        Service service = host.getService(type);
        create.run();
        destroy.run();
        host.run(100);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
        assertNotSame(service, host.getService(type)); // stopped, so destroyed
    }

    /** The Play Store's billing service that the host connects. */
    protected BillingStandIn billing() {
        return new BillingStandIn(RuntimeEnvironment.getApplication());
    }
}
