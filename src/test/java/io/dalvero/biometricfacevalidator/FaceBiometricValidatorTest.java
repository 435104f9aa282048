package io.dalvero.biometricfacevalidator;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.RectF;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.camera.core.FrameSource;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;

import io.dalvero.biometricfacevalidator.model.Challenge;
import io.dalvero.example.SimulatedPerson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The validator driven as its screen drives it, before the simulated camera: the screen shows each
 * requested challenge's instruction (or, where a test says so, the opposite move) and the simulated
 * people follow it.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceBiometricValidatorTest {
    private static final long STEP_MS = 50;

    private final ActivityController<ComponentActivity> screen = Robolectric.buildActivity(ComponentActivity.class);
    private final SimulatedPerson ana = SimulatedPerson.of("ana"), photo = SimulatedPerson.of("photo:ana");
    private final List<String> events = new ArrayList<>();
    private ComponentActivity activity;
    private TextView instruction;
    private FaceBiometricValidator validator;
    private boolean wrongMoves;
    /** Frames with one face, and their count when the last challenge was asked and when an error came. */
    private int frames, askedAt, errorAt;

    @Before
    public void setUp() {
        activity = screen.create().get();
        instruction = new TextView(activity);
        instruction.setId(R.id.instructionText);
        activity.setContentView(instruction);
        ana.followScreen(RuntimeEnvironment.getApplication());
        photo.followScreen(RuntimeEnvironment.getApplication());
        screen.start().resume();
    }

    @After
    public void tearDown() {
        validator.stopValidation();
        validator.releaseResources();
        ProcessCameraProvider.setFrameSource(null);
        screen.pause().stop().destroy();
    }

    @Test
    public void aChallengeTimingOutAfterAPasserByMovesOnToTheNextOneOnly() throws Exception {
        // Ana stays still, so the first challenge (move closer) can only time out.
        AtomicInteger passing = new AtomicInteger();
        SimulatedPerson passerBy = SimulatedPerson.of("bruno");
        FrameSource scene = (canvas, width, height) -> {
            ana.drawFrame(canvas, width, height);
            if (passing.getAndDecrement() > 0) {
                canvas.save();
                canvas.clipRect(0, 0, 150, 200);
                canvas.scale(0.4f, 0.4f);
                passerBy.drawFrame(canvas, width, height);
                canvas.restore();
            }
        };
        instruction.setText("");
        start(new FaceBiometricConfig.Builder().build(), scene);
        await(() -> events.contains("challenge " + Challenge.TYPE_MOVE_CLOSER), 15000);
        // Someone walks by behind her for three frames; then she is alone again.
        passing.set(3);
        await(() -> passing.get() < -1, 5000);
        events.clear();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals(events.toString(), 2, events.size());
        assertTrue(events.toString(), events.get(0).startsWith("error "));
        assertEquals("challenge " + Challenge.TYPE_MOVE_BACK, events.get(1));
    }

    @Test
    public void aRestartedRunGetsTheWholeTimeWithoutAFace() throws Exception {
        FaceBiometricConfig config = new FaceBiometricConfig.Builder().setFaceDetectionTimeOutMS(4000).build();
        // Nobody in front of the camera; stopped and started again before the 4 s are up.
        start(config, null);
        step(3300);
        validator.stopValidation();
        validator.startValidation(new PreviewView(activity), activity, callback(), true, new RectF(0, 0, 480, 640));
        step(3000);
        assertTrue(events.toString(), events.isEmpty());
        await(() -> !events.isEmpty(), 5000);
        assertEquals(List.of("error " + activity.getString(R.string.challenge_timeout)), events);
    }

    @Test
    public void aSecondRunStartsWithItsOwnCountOfWrongMovesAndItsOwnConfidence() throws Exception {
        // The person turns or tilts the other way on the head movement, until the validator stops.
        wrongMoves = true;
        String stopped = "error " + activity.getString(R.string.challenge_failed_attempts);
        instruction.setText("");
        start(new FaceBiometricConfig.Builder().build(), photo);
        await(() -> events.contains(stopped), 20000);
        // Then a live person, who does the same, in a second run of the same validator.
        events.clear();
        instruction.setText("");
        ProcessCameraProvider.setFrameSource(ana);
        validator.startValidation(new PreviewView(activity), activity, callback(), true, new RectF(0, 0, 480, 640));
        await(() -> events.contains(stopped), 20000);
        // 15 wrong frames are tolerated, as in the first run.
        assertTrue(events + " after " + (errorAt - askedAt), errorAt - askedAt >= 15);
        assertTrue(String.valueOf(validator.getAverageConfidence()), validator.getAverageConfidence() > 0.9f);
    }

    private void start(FaceBiometricConfig config, FrameSource scene) {
        ProcessCameraProvider.setFrameSource(scene);
        validator = new FaceBiometricValidator(activity, config);
        validator.startValidation(new PreviewView(activity), activity, callback(), true, new RectF(0, 0, 480, 640));
    }

    /** Records challenges and errors, counts frames with a face, and shows each instruction. */
    private FaceBiometricValidator.ValidationCallback callback() {
        return (FaceBiometricValidator.ValidationCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{FaceBiometricValidator.ValidationCallback.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "onFaceBox":
                            frames++;
                            break;
                        case "onError":
                            events.add("error " + args[0]);
                            errorAt = frames;
                            break;
                        case "onChallengeRequested":
                            Challenge c = (Challenge) args[0];
                            events.add("challenge " + c.getType());
                            askedAt = frames;
                            instruction.setText(shown(c));
                            break;
                        default:
                            break;
                    }
                    return null;
                });
    }

    private String shown(Challenge c) {
        if (!wrongMoves) return "";
        switch (c.getType()) {
            case Challenge.TYPE_TURN_HEAD:
                return activity.getString(c.getDirection() == Challenge.DIRECTION_LEFT
                        ? R.string.challenge_turn_right : R.string.challenge_turn_left);
            case Challenge.TYPE_TILT_UP:
                return activity.getString(R.string.challenge_tilt_down);
            case Challenge.TYPE_TILT_DOWN:
                return activity.getString(R.string.challenge_tilt_up);
            default:
                return c.getInstructionText();
        }
    }

    /** Lets the main looper and the camera run for {@code ms}, as ExampleRun does. */
    private void step(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += STEP_MS) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            Thread.sleep(STEP_MS);
        }
    }

    private void await(BooleanSupplier done, long ms) throws InterruptedException {
        for (long t = 0; t < ms && !done.getAsBoolean(); t += STEP_MS) step(STEP_MS);
        assertTrue(events.toString(), done.getAsBoolean());
    }
}
