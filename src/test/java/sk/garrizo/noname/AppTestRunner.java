package sk.garrizo.noname;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Method;

/**
 * Each test's app starts as in a new process: the process-wide state that the previous test's app
 * set up is forgotten right before Robolectric creates the application. The event bus class is held
 * meanwhile, so that no thread left over from that app makes a default bus in between.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        ClassLoader loader = sandbox.getRobolectricClassLoader();
        synchronized (loader.loadClass("de.greenrobot.event.EventBus")) {
            loader.loadClass("standin.Host").getMethod("forgetApp").invoke(null);
            super.beforeTest(sandbox, method, bootstrappedMethod);
        }
    }
}
