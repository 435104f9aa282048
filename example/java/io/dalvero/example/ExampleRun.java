package io.dalvero.example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import androidx.camera.lifecycle.ProcessCameraProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/**
 * Runs one flow of the example from the command line (see the README): the host screen starts it,
 * the simulated person faces the camera, and the callback's result is printed. Settings are the -D
 * system properties HostActivity reads, plus {@code sequence} (access: persons and seconds each,
 * such as {@code ana:10,nobody:4,bruno:10}) and {@code timeoutSeconds}.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    private static final long STEP_MS = 50;

    @Test
    public void runFlow() throws Exception {
        run();
    }

    /**
     * Runs one flow with the given settings (name, value, name, value...; system properties fill the
     * rest) inside a Robolectric test, and returns the lines the host wrote.
     */
    public static String run(String... settings) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Intent start = new Intent(app, HostActivity.class);
        for (int i = 0; i + 1 < settings.length; i += 2) start.putExtra(settings[i], settings[i + 1]);
        ActivityController<HostActivity> hostController = Robolectric.buildActivity(HostActivity.class, start).setup();
        HostActivity host = hostController.get();
        boolean access = host.setting("flow", "").equals("access");
        String[] sequence = host.setting("sequence", host.setting("person", "ana")).split(",");
        long now = System.currentTimeMillis(), end = now + 1000L * Long.parseLong(host.setting("timeoutSeconds", "120"));
        long next = now + face(sequence[0], app, access ? host : null);
        int shown = 1;

        host.startFlow();
        ActivityController<? extends Activity> screen = null;
        Intent request = null;
        while (!host.done && (now = System.currentTimeMillis()) < end) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            Thread.sleep(STEP_MS);
            ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
            if (started != null) {
                // The library's screen, started for a result as Android would.
                request = started.intent;
                screen = Robolectric.buildActivity(
                        Class.forName(request.getComponent().getClassName()).asSubclass(Activity.class), request).setup();
            } else if (screen != null && screen.get().isFinishing()) {
                ShadowActivity finished = shadowOf(screen.get());
                screen.pause().stop().destroy();
                screen = null;
                shadowOf(host).receiveResult(request, finished.getResultCode(), finished.getResultIntent());
            } else if (access && now >= next) {
                // The next person of the sequence steps in, until the last one's time is up.
                if (shown == sequence.length) host.stopAccess();
                else next = now + face(sequence[shown++], app, host);
            }
        }
        if (!host.done) host.write("onTimeout seconds=" + host.setting("timeoutSeconds", "120"));
        if (screen != null) screen.pause().stop().destroy();
        hostController.pause().stop().destroy();
        shadowOf(getMainLooper()).idle();
        ProcessCameraProvider.setFrameSource(null);
        return String.join("\n", host.lines);
    }

    /** Puts the person of {@code spec} ("ana", or "ana:10" for ten seconds) before the camera. */
    private static long face(String spec, Application app, HostActivity host) {
        String[] timed = spec.trim().split(":(?=\\d+$)");
        if (host != null) host.write("onCamera person=" + timed[0]);
        SimulatedPerson person = SimulatedPerson.of(timed[0]);
        person.followScreen(app);
        ProcessCameraProvider.setFrameSource(person);
        return 1000L * (timed.length > 1 ? Long.parseLong(timed[1]) : 10);
    }
}
