package com.A1x.genericibo43;

import android.os.Looper;

import com.PanelUrl;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import panel.PanelStub;

import static org.robolectric.Shadows.shadowOf;

// Runs the app under Robolectric against the panel stand-in, with its shipped data.
// The licence check runs first at every home start; its task and the update task are held
// here (held.get(0) and held.get(1)), so that the tests of the other jobs begin behind it.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected PanelStub panel;
    protected final List<Runnable> held = new ArrayList<>();

    @Before
    public void startPanel() throws Exception {
        panel = new PanelStub("stubs/panel/panel.properties", 0);
        PanelUrl._panelUrl = panel.url();
        PanelUrl._buildKey = "";
        // AsyncTasks are queued into held in start order instead of running, so each test decides
        // whether and when the licence and update tasks run. A second home start adds held.get(2)
        // and held.get(3).
        ShadowPausedAsyncTask.overrideExecutor(held::add);
    }

    @After
    public void stopPanel() {
        panel.stop();
    }

    // Runs the licence task to its answer; true when it called System.exit, which is trapped here
    protected static boolean runTrappingExit(Runnable licenceTask) {
        boolean[] exited = {false};
        // Only exit is refused. The empty checkPermission allows everything else.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                exited[0] = true;
                // Throwing stops System.exit from ending the test JVM.
                throw new SecurityException("System.exit trapped");
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            licenceTask.run();
            // Lets the result the task posted run on the main looper.
            idle(10);
        } finally {
            // Removed in finally so that later tests never run under this manager.
            System.setSecurityManager(null);
        }
        return exited[0];
    }

    // Runs the main looper, moving its clock on, until the condition holds
    protected static void waitFor(BooleanSupplier condition) {
        // The limit is 20 seconds of wall time, not looper time.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle(100);
        }
    }

    protected static void idle(long millis) {
        try {
            // The sleep gives background threads, such as fetches and the panel, time to answer.
            // idleFor only runs main-looper work.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
