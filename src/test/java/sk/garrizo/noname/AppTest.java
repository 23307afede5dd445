package sk.garrizo.noname;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

import standin.ApiServer;
import standin.BillingStandIn;
import standin.Host;

/**
 * Runs the app on the Robolectric host against the stand-in API server, as the start command does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static ApiServer server;

    protected Host host;

    @BeforeClass
    public static void startServer() throws IOException {
        if (server == null) {
            server = new ApiServer(new File("stubs/content"));
            server.start(0);
        }
        Host.pointAt(server);
    }

    @Before
    public void connectHost() {
        host = new Host(RuntimeEnvironment.getApplication(), billing());
    }

    @After
    public void forgetApp() {
        Host.forgetApp();
    }

    /** The Play Store's billing service that the host connects. */
    protected BillingStandIn billing() {
        return new BillingStandIn(RuntimeEnvironment.getApplication());
    }
}
