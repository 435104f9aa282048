package io.dalvero.example;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.camera.core.FrameSource;

import io.dalvero.biometricfacevalidator.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Whoever stands in front of the simulated camera (ProcessCameraProvider.setFrameSource). It draws
 * faces the way the face detector stand-in finds them: a skin-coloured oval with two dark eyes in
 * its upper half, hair behind it and a shirt below it, on a plain wall. A name sets the looks (skin
 * tone, hair and shirt colours). Live skin has a fine grain that the liveness engine stand-in reads
 * as texture; a "photo" is the same face without it.
 *
 * <p>Specs: a name ("ana", "bruno", any word), "photo:NAME", "two" (two people side by side),
 * "nobody" (the empty wall).
 *
 * <p>With {@link #followScreen}, the person reads the instruction shown on the library's screen
 * (R.id.instructionText) and, after a short reaction time, moves closer, moves back, turns left or
 * right (eyes shifted sideways in the face), looks up or down (eyes shifted up or down), blinks, or
 * holds a neutral pose centred in the frame.
 */
public class SimulatedPerson implements FrameSource {
    private static final int WALL = 0xFFB4BEC8;
    /** Face width, as a share of the frame width, in the neutral pose. */
    private static final float FACE_WIDTH = 0.36f;
    private static final float CLOSER = 1.35f;
    /** Eye shift for a turn (share of the face width) and a tilt (share of the face height). */
    private static final float TURN = 0.12f;
    private static final float TILT = 0.1f;
    private static final long REACTION_MS = 300;

    private static final int[] SKIN = {0xFFF0C8AF, 0xFFD2A078, 0xFFA06E50, 0xFF78503C};
    private static final int[] HAIR = {0xFF19160F, 0xFFE6C864, 0xFFAA3214, 0xFF969696, 0xFFE6E6E6, 0xFFF082C8,
            0xFF288C78, 0xFF6E3C96};
    private static final int[] SHIRT = {0xFF2850C8, 0xFF28A046, 0xFFC81E28, 0xFF7832A0, 0xFFE6C828, 0xFF1E9696,
            0xFFF0F0F0, 0xFFE664A0, 0xFF141E5A, 0xFFF07814, 0xFF96DC32, 0xFF78BEF0, 0xFF82143C, 0xFF28DCE6,
            0xFFC828C8, 0xFF145028};

    private enum Action { NEUTRAL, CLOSER, LEFT, RIGHT, UP, DOWN, BLINK }

    private final Look[] people;
    private final boolean flat;

    private volatile TextView instruction;
    private volatile Map<String, Action> actions = new HashMap<>();
    private String seenText = "";
    private long seenAt;
    private Action action = Action.NEUTRAL;
    private int actionFrames;
    private float scale = 1f, turn, tilt;

    private SimulatedPerson(boolean flat, String... names) {
        this.flat = flat;
        people = new Look[names.length];
        for (int i = 0; i < names.length; i++) people[i] = new Look(names[i]);
    }

    public static SimulatedPerson of(String spec) {
        if (spec.equals("nobody")) return new SimulatedPerson(false);
        if (spec.equals("two")) return new SimulatedPerson(false, "two-left", "two-right");
        if (spec.startsWith("photo:")) return new SimulatedPerson(true, spec.substring(6));
        return new SimulatedPerson(false, spec);
    }

    /** The person's still image: front-facing, eyes open, neutral pose. */
    public Bitmap still(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap), width, height, 1f, 0f, 0f, true);
        return bitmap;
    }

    /** From now on, follows the instruction of the library's screen that is in front. */
    public void followScreen(Application app) {
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                View text = activity.findViewById(R.id.instructionText);
                if (!(text instanceof TextView)) return;
                Map<String, Action> known = new HashMap<>();
                known.put(activity.getString(R.string.challenge_move_closer), Action.CLOSER);
                known.put(activity.getString(R.string.challenge_turn_left), Action.LEFT);
                known.put(activity.getString(R.string.challenge_turn_right), Action.RIGHT);
                known.put(activity.getString(R.string.challenge_tilt_up), Action.UP);
                known.put(activity.getString(R.string.challenge_tilt_down), Action.DOWN);
                known.put(activity.getString(R.string.challenge_blink), Action.BLINK);
                actions = known;
                instruction = (TextView) text;
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (activity.findViewById(R.id.instructionText) == instruction) instruction = null;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }

    @Override
    public synchronized void drawFrame(Canvas canvas, int width, int height) {
        // Reads the screen, waits REACTION_MS after a change, then does what it asks; any other
        // text (move back, back to centre, position your face...) means the neutral pose.
        TextView text = instruction;
        String shown = text == null ? "" : String.valueOf(text.getText());
        long now = System.nanoTime() / 1_000_000;
        if (!shown.equals(seenText)) {
            seenText = shown;
            seenAt = now;
        }
        Action wanted = now - seenAt < REACTION_MS ? action : actions.getOrDefault(seenText, Action.NEUTRAL);
        if (wanted != action) {
            action = wanted;
            actionFrames = 0;
        }
        actionFrames++;
        // Moves most of the way to the pose each frame, as a head does in a few tenths of a second.
        scale += ((action == Action.CLOSER ? CLOSER : 1f) - scale) * 0.6f;
        turn += ((action == Action.LEFT ? TURN : action == Action.RIGHT ? -TURN : 0f) - turn) * 0.6f;
        tilt += ((action == Action.UP ? -TILT : action == Action.DOWN ? TILT : 0f) - tilt) * 0.6f;
        // A blink closes the eyes for three frames, once a second or so.
        boolean eyesOpen = action != Action.BLINK || actionFrames % 12 > 3;
        draw(canvas, width, height, scale, turn, tilt, eyesOpen);
    }

    private void draw(Canvas canvas, int width, int height, float scale, float turn, float tilt,
                      boolean eyesOpen) {
        canvas.drawColor(WALL);
        for (int i = 0; i < people.length; i++) {
            float centreX = width * (i + 0.5f) / people.length;
            float faceWidth = width * FACE_WIDTH * scale * (people.length == 1 ? 1f : 0.75f);
            people[i].draw(canvas, centreX, height / 2f, faceWidth, height, turn, tilt, eyesOpen, flat);
        }
    }

    /** The looks a name gives: skin tone, hair and shirt colours, and the grain of the skin. */
    private static final class Look {
        private final Paint skin = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint flatSkin = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint hair = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint shirt = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint eye = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mouth = new Paint(Paint.ANTI_ALIAS_FLAG);

        Look(String name) {
            int hash = name.hashCode();
            hash = (hash ^ (hash >>> 16)) * 0x85EBCA6B;
            hash = (hash ^ (hash >>> 13)) * 0xC2B2AE35;
            hash ^= hash >>> 16;
            int tone = SKIN[Math.floorMod(hash, SKIN.length)];
            hair.setColor(HAIR[Math.floorMod(hash >> 4, HAIR.length)]);
            shirt.setColor(SHIRT[Math.floorMod(hash >> 8, SHIRT.length)]);
            eye.setColor(0xFF141419);
            mouth.setColor(0xFFAA3C3C);
            flatSkin.setColor(tone);
            // Grain: every pixel of a 64x64 tile lighter or darker by up to 20 levels.
            Random random = new Random(hash);
            int[] grain = new int[64 * 64];
            for (int i = 0; i < grain.length; i++) {
                int d = random.nextInt(41) - 20;
                grain[i] = Color.rgb(clamp(Color.red(tone) + d), clamp(Color.green(tone) + d),
                        clamp(Color.blue(tone) + d));
            }
            Bitmap tile = Bitmap.createBitmap(grain, 64, 64, Bitmap.Config.ARGB_8888);
            skin.setShader(new BitmapShader(tile, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        }

        void draw(Canvas canvas, float x, float y, float faceWidth, int height, float turn, float tilt,
                  boolean eyesOpen, boolean flat) {
            float faceHeight = faceWidth * 1.3f;
            float top = y - faceHeight / 2;
            canvas.drawRoundRect(new RectF(x - faceWidth, y + faceHeight * 0.55f,
                    x + faceWidth, height + faceWidth), faceWidth * 0.4f, faceWidth * 0.4f, shirt);
            canvas.drawOval(new RectF(x - faceWidth * 0.75f, top - faceHeight * 0.15f,
                    x + faceWidth * 0.75f, y + faceHeight * 0.45f), hair);
            canvas.drawOval(new RectF(x - faceWidth / 2, top, x + faceWidth / 2, y + faceHeight / 2),
                    flat ? flatSkin : skin);
            // Eyes 0.36 of the face height from its top, 0.4 of its width apart, shifted by the pose.
            float eyeY = top + faceHeight * (0.36f + tilt);
            float eyeHalfHeight = eyesOpen ? faceWidth * 0.06f : Math.max(1.5f, faceWidth * 0.01f);
            for (int side = -1; side <= 1; side += 2) {
                float eyeX = x + faceWidth * (turn + side * 0.2f);
                canvas.drawOval(new RectF(eyeX - faceWidth * 0.1f, eyeY - eyeHalfHeight,
                        eyeX + faceWidth * 0.1f, eyeY + eyeHalfHeight), eye);
            }
            float mouthX = x + faceWidth * turn;
            float mouthY = top + faceHeight * (0.75f + tilt);
            canvas.drawOval(new RectF(mouthX - faceWidth * 0.15f, mouthY - faceHeight * 0.03f,
                    mouthX + faceWidth * 0.15f, mouthY + faceHeight * 0.03f), mouth);
        }

        private static int clamp(int value) {
            return Math.max(0, Math.min(255, value));
        }
    }
}
