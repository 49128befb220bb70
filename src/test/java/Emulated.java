import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Before;
import org.junit.internal.runners.statements.RunAfters;
import org.junit.internal.runners.statements.RunBefores;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.cldc.sensor.StandInAccelerometer;

/**
 * Runs a test class inside MicroEmulator. The program is started once, headless, as Headless
 * starts it. Each test then runs on a copy of its class loaded by the MIDlet's class loader, so it
 * reaches the program's classes (and its resources, and files written to TestHost.DATA) as the
 * program does. JUnit finds the tests on the class it was given; the copy runs them. Once the
 * first frames have run the game is paused, so that tests run frames themselves.
 */
public class Emulated extends BlockJUnit4ClassRunner {
    private static ClassLoader loader;
    private final Class<?> copy;

    public Emulated(Class<?> test) throws Exception {
        super(test);
        copy = load(test);
    }

    private static synchronized Class<?> load(Class<?> test) throws Exception {
        // Started only once, however many test classes use this runner.
        if (loader == null) {
            File data = new File("target/test-data");
            data.mkdirs();
            // The class path holds the test classes and the data folder, so resources written
            // there load as the program's own.
            Headless.main(new String[] {"--appclassloader", "delegating", "--appclasspath",
                    "target/test-classes" + File.pathSeparator + data.getPath(),
                    "--quiet", "--resizableDevice", "240", "320", "GameMIDlet"});
            loader = MIDletResourceLoader.classLoader;
            // The device is the host's: one copy, which tests feed. Lzma uses what the rewriting can't read.
            ((MIDletClassLoader) loader).disableClassPreporcessing(StandInAccelerometer.class);
            ((MIDletClassLoader) loader).disableClassPreporcessing(Lzma.class);
            loader.loadClass("TestHost").getMethod("pauseAfterFrames").invoke(null);
        }
        // Loaded by the MIDlet's loader, the copy shares the program's static state.
        return loader.loadClass(test.getName());
    }

    protected Object createTest() throws Exception {
        // JUnit's own class is never instantiated; the copy is.
        return copy.getConstructor().newInstance();
    }

    /** The copy's method of the same name. */
    private FrameworkMethod inCopy(FrameworkMethod method) {
        try {
            // Looked up with no parameters, so test, before and after methods must take none.
            return new FrameworkMethod(copy.getMethod(method.getName()));
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    private List<FrameworkMethod> inCopy(Class<? extends Annotation> annotation) {
        List<FrameworkMethod> methods = new ArrayList<FrameworkMethod>();
        for (FrameworkMethod method : getTestClass().getAnnotatedMethods(annotation)) {
            methods.add(inCopy(method));
        }
        return methods;
    }

    protected Statement methodInvoker(FrameworkMethod method, Object test) {
        return super.methodInvoker(inCopy(method), test);
    }

    /**
     * Each test runs on the event thread, where the game loop runs, so no frame of the game runs
     * meanwhile; the game is paused again after it.
     */
    protected Statement methodBlock(FrameworkMethod method) {
        final Statement test = super.methodBlock(method);
        return new Statement() {
            public void evaluate() throws Throwable {
                final Throwable[] failure = {null};
                final boolean[] done = {false};
                // callSerially returns at once; this thread then waits below until the event
                // thread is done.
                Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
                    public void run() {
                        try {
                            test.evaluate();
                        } catch (Throwable e) {
                            failure[0] = e;
                        }
                        try {
                            // GameCanvas is reached through the MIDlet's loader, where its static
                            // fields live. The game is paused even when the test failed.
                            Field paused = loader.loadClass("GameCanvas").getDeclaredField("paused");
                            paused.setAccessible(true);
                            paused.setBoolean(null, true);
                        } catch (Exception e) {
                            // An error here replaces the test's own failure.
                            failure[0] = e;
                        }
                        synchronized (done) {
                            done[0] = true;
                            done.notifyAll();
                        }
                    }
                });
                synchronized (done) {
                    // The loop guards against waking before done is set.
                    while (!done[0]) {
                        done.wait();
                    }
                }
                if (failure[0] != null) {
                    throw failure[0];
                }
            }
        };
    }

    protected Statement withBefores(FrameworkMethod method, Object target, Statement statement) {
        // Found on JUnit's class but run on the copy's instance, which is what target is.
        List<FrameworkMethod> befores = inCopy(Before.class);
        return befores.isEmpty() ? statement : new RunBefores(statement, befores, target);
    }

    protected Statement withAfters(FrameworkMethod method, Object target, Statement statement) {
        List<FrameworkMethod> afters = inCopy(After.class);
        return afters.isEmpty() ? statement : new RunAfters(statement, afters, target);
    }
}
