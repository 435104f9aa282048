/*
 * Draws a stroked guide oval and, once faded in, four coloured arcs just outside it, one centred
 * on each side. The oval's size follows the view's size times a scale that ValueAnimators move.
 * The arcs' opacity is a second animated value, and each arc's colour comes from its
 * ChallengeState. Every animation step and state change calls invalidate, so onDraw recomputes the
 * oval from the current scale each frame. A new animation of the same value cancels the running
 * one and starts from the value reached so far.
 */
package io.dalvero.biometricfacevalidator;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.EnumMap;
import java.util.Map;

/**
 * Draws the oval the face must fit in and four arc segments around it (one per challenge
 * direction). The oval can grow for the "move closer" challenge; the segments fade in and out.
 */
public class FaceOverlayView extends View {

    public enum Direction { LEFT, RIGHT, TOP, BOTTOM }

    public enum ChallengeState {
        /**
         * INACTIVE is translucent white whose alpha of 140 is further multiplied by the fade
         * level; ACTIVE and COMPLETE are opaque.
         */
        INACTIVE(Color.argb(140, 255, 255, 255)),
        ACTIVE(Color.rgb(255, 193, 7)),
        COMPLETE(Color.rgb(76, 175, 80));

        final int color;

        ChallengeState(int color) {
            this.color = color;
        }
    }

    /**
     * Scale for the larger oval: a 260 px wide oval grows to 325 px.
     */
    private static final float LARGER_SCALE = 1.25f;
    /**
     * Four 60-degree arcs cover 240 degrees, leaving 30-degree gaps between neighbours.
     */
    private static final float SEGMENT_SWEEP = 60f;
    private static final long SEGMENT_FADE_MS = 300;

    private final Paint ovalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint segmentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The constructor fills all four directions, so once visible, onDraw always draws four arcs in
     * the enum's order.
     */
    private final Map<Direction, ChallengeState> segmentStates = new EnumMap<>(Direction.class);
    private final RectF oval = new RectF();
    private final RectF segmentRect = new RectF();

    private float scale = 1f;
    private float segmentsAlpha = 0f;
    private ValueAnimator sizeAnimator;
    private ValueAnimator segmentsAnimator;

    public FaceOverlayView(Context context) {
        this(context, null);
    }

    public FaceOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stroke widths are set in dp and converted to pixels: at density 2 the oval line is 6 px
        // and the arcs 16 px.
        float density = getResources().getDisplayMetrics().density;
        ovalPaint.setStyle(Paint.Style.STROKE);
        ovalPaint.setStrokeWidth(3 * density);
        ovalPaint.setColor(Color.WHITE);
        segmentPaint.setStyle(Paint.Style.STROKE);
        segmentPaint.setStrokeWidth(8 * density);
        segmentPaint.setStrokeCap(Paint.Cap.ROUND);
        resetSegments();
    }

    /**
     * The oval as currently drawn, in this view's coordinates (a copy). Empty before layout.
     */
    public RectF getOvalBounds() {
        // Recomputed because oval is otherwise refreshed only in onDraw. The copy keeps callers
        // from changing the rect that onDraw reuses.
        computeOval();
        return new RectF(oval);
    }

    public void resetSize() {
        // Cancelling first stops a running size animation from overwriting scale on its next
        // update.
        if (sizeAnimator != null) sizeAnimator.cancel();
        scale = 1f;
        invalidate();
    }

    public void animateToLargerSize(int durationMs) {
        animateScale(LARGER_SCALE, durationMs);
    }

    public void animateToOriginalSize(int durationMs) {
        animateScale(1f, durationMs);
    }

    public void resetSegments() {
        for (Direction direction : Direction.values()) {
            segmentStates.put(direction, ChallengeState.INACTIVE);
        }
        invalidate();
    }

    public void setSegmentState(Direction direction, ChallengeState state) {
        segmentStates.put(direction, state);
        invalidate();
    }

    public void animateShowSegments() {
        // Starting from the current alpha lets an interrupted hide fade back up from where it
        // stopped, though always over the full 300 ms.
        segmentsAnimator = animate(segmentsAnimator, segmentsAlpha, 1f, SEGMENT_FADE_MS,
                value -> segmentsAlpha = value);
    }

    public void animateHideSegments() {
        segmentsAnimator = animate(segmentsAnimator, segmentsAlpha, 0f, SEGMENT_FADE_MS,
                value -> segmentsAlpha = value);
    }

    private void animateScale(float target, int durationMs) {
        sizeAnimator = animate(sizeAnimator, scale, target, durationMs, value -> scale = value);
    }

    private interface FloatSetter {
        void set(float value);
    }

    private ValueAnimator animate(ValueAnimator running, float from, float to, long durationMs,
                                  FloatSetter setter) {
        if (running != null) running.cancel();
        ValueAnimator animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(durationMs);
        animator.addUpdateListener(a -> {
            setter.set((float) a.getAnimatedValue());
            invalidate();
        });
        animator.start();
        return animator;
    }

    /** Oval centred horizontally, a little above the middle, 65% of the width at scale 1. */
    private void computeOval() {
        float width = getWidth();
        float height = getHeight();
        // Limited by half the height on tall narrow views: a 1080 by 1920 view gives min(702, 960)
        // = 702 px wide and 912.6 px tall, centred at 864 px down. Before layout both sizes are 0,
        // so the rect is empty.
        float ovalWidth = Math.min(width * 0.65f, height * 0.5f) * scale;
        float ovalHeight = ovalWidth * 1.3f;
        float centerX = width / 2f;
        float centerY = height * 0.45f;
        oval.set(centerX - ovalWidth / 2f, centerY - ovalHeight / 2f,
                centerX + ovalWidth / 2f, centerY + ovalHeight / 2f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        computeOval();
        canvas.drawOval(oval, ovalPaint);
        // While the arcs are fully faded out, only the oval is drawn.
        if (segmentsAlpha <= 0f) return;

        // The arcs sit 1.5 of their stroke widths outside the oval, so even their inner edge
        // clears the oval's line.
        float gap = segmentPaint.getStrokeWidth() * 1.5f;
        segmentRect.set(oval.left - gap, oval.top - gap, oval.right + gap, oval.bottom + gap);
        for (Map.Entry<Direction, ChallengeState> entry : segmentStates.entrySet()) {
            int color = entry.getValue().color;
            segmentPaint.setColor(color);
            // setColor resets alpha to the colour's own, so setAlpha afterwards scales that alpha
            // by the fade: INACTIVE at half fade draws at alpha 70.
            segmentPaint.setAlpha((int) (Color.alpha(color) * segmentsAlpha));
            // Starting half a sweep before the centre keeps each arc symmetric about its
            // direction: LEFT runs from 150 to 210 degrees.
            canvas.drawArc(segmentRect, centerAngle(entry.getKey()) - SEGMENT_SWEEP / 2f,
                    SEGMENT_SWEEP, false, segmentPaint);
        }
    }

    /** Angles as Canvas.drawArc counts them: 0 at the right, clockwise. */
    private static float centerAngle(Direction direction) {
        switch (direction) {
            case LEFT: return 180f;
            case TOP: return 270f;
            case BOTTOM: return 90f;
            // RIGHT takes the default, 0 degrees.
            default: return 0f;
        }
    }
}
