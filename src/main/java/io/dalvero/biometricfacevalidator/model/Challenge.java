package io.dalvero.biometricfacevalidator.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import io.dalvero.biometricfacevalidator.R;

/**
 * A single liveness challenge shown to the user.
 *
 * Uses TYPE_TURN_HEAD for head turn challenges where direction is specified:
 * - DIRECTION_LEFT (9): User must turn head left
 * - DIRECTION_RIGHT (6): User must turn head right
 */
public class Challenge implements Parcelable {

    // Challenge type constants
    public static final int TYPE_BLINK = 0;
    public static final int TYPE_TURN_HEAD = 1;  // For head turn challenges (direction matters)
    public static final int TYPE_MOVE_CLOSER = 2;
    public static final int TYPE_MOVE_BACK = 3;
    public static final int TYPE_TILT_UP = 4;
    public static final int TYPE_TILT_DOWN = 5;
    public static final int TYPE_FROWN = 7;
    
    public static final int TYPE_OPEN_MOUTH = 8;
    // Direction constants
    public static final int DIRECTION_LEFT = 9;   // Turn left
    public static final int DIRECTION_RIGHT = 6;  // Turn right

    public static final int TYPE_RETURN_TO_CENTER = 7;
    
    public static final float THRESHOLD_EASY = 0.6f;
    public static final float THRESHOLD_MEDIUM = 0.75f;
    public static final float THRESHOLD_HARD = 0.9f;

    private int type;
    private int direction;
    private String instructionText;
    private Context context;
    private float completionThreshold = THRESHOLD_MEDIUM;

    private long timeoutMs = 10000;
    private long startTimeMs = 0;

    /**
     * Constructor for non-directional challenges
     */
    public Challenge(Context context, int type) {
        this.context = context;
        this.type = type;
        generateInstructionText();
    }

    /**
     * Constructor for directional challenges (like turn head)
     */
    public Challenge(Context context, int type, int direction) {
        this.context = context;
        this.type = type;
        this.direction = direction;
        generateInstructionText();
    }
    
    /**
     * Updates the context for this challenge and regenerates the instruction text.
     * 
     * @param newContext The new context
     */
    public void updateContext(Context newContext) {
        this.context = newContext;
        generateInstructionText();
    }

    /**
     * Set the completion threshold for this challenge
     *
     * @param threshold Value between 0.0 and 1.0
     */
    public void setCompletionThreshold(float threshold) {
        if (threshold >= 0.0f && threshold <= 1.0f) {
            this.completionThreshold = threshold;
        }
    }

    /**
     * Get the completion threshold for this challenge
     */
    public float getCompletionThreshold() {
        return completionThreshold;
    }

    /**
     * Set the timeout for this challenge in milliseconds
     *
     * @param timeoutMs Timeout in milliseconds
     */
    public void setTimeout(long timeoutMs) {
        if (timeoutMs > 0) {
            this.timeoutMs = timeoutMs;
        }
    }

    /**
     * Get the timeout for this challenge in milliseconds
     */
    public long getTimeout() {
        return timeoutMs;
    }

    /**
     * Mark this challenge as started (records the start time)
     */
    public void markStarted() {
        this.startTimeMs = System.currentTimeMillis();
    }

    /**
     * Get the time this challenge was started (in milliseconds)
     */
    public long getStartTimeMs() {
        return startTimeMs;
    }

    /**
     * Check if this challenge has timed out
     *
     * @return true if the challenge has exceeded its timeout period
     */
    public boolean hasTimedOut() {
        return startTimeMs > 0 && (System.currentTimeMillis() - startTimeMs) > timeoutMs;
    }

    /**
     * Get the remaining time for this challenge in milliseconds
     *
     * @return remaining time in milliseconds, or the full timeout if not started
     */
    public long getRemainingTime() {
        if (startTimeMs == 0) return timeoutMs;

        long elapsed = System.currentTimeMillis() - startTimeMs;
        return Math.max(0, timeoutMs - elapsed);
    }

    /**
     * Get the progress towards timeout as a percentage (0-100)
     */
    public int getTimeoutProgress() {
        if (startTimeMs == 0) return 0;

        long elapsed = System.currentTimeMillis() - startTimeMs;
        return (int) Math.min(100, (elapsed * 100) / timeoutMs);
    }

    /**
     * Generate appropriate instruction text based on challenge type and direction
     */
    private void generateInstructionText() {
        switch (type) {
            case TYPE_BLINK:
                instructionText = context.getString(R.string.challenge_blink);
                break;
            case TYPE_TURN_HEAD:
                if (direction == DIRECTION_LEFT) {
                    instructionText =  context.getString(R.string.challenge_turn_left);
                } else  {
                    instructionText =  context.getString(R.string.challenge_turn_right);
                }
                break;
            case TYPE_MOVE_CLOSER:
                instructionText = context.getString(R.string.challenge_move_closer);
                break;
            case TYPE_MOVE_BACK:
                instructionText = context.getString(R.string.challenge_move_back);
                break;
            case TYPE_TILT_UP:
                instructionText = context.getString(R.string.challenge_tilt_up);
                break;
            case TYPE_TILT_DOWN:
                instructionText = context.getString(R.string.challenge_tilt_down);
                break;
            case TYPE_FROWN:
                instructionText = context.getString(R.string.challenge_frown);
                break;
            case TYPE_OPEN_MOUTH:
                instructionText = "Open your mouth";
                break;
            default:
                instructionText = context.getString(R.string.challenge_follow_instructions);
                break;
        }
    }

    /**
     * Get a human-readable name for this challenge type
     */
    public String getTypeName() {
        switch (type) {
            case TYPE_BLINK:
                return "Blink";
            case TYPE_TURN_HEAD:
                return "Turn Head " + (direction == DIRECTION_LEFT ? "Left" : "Right");
            case TYPE_MOVE_CLOSER:
                return "Move Closer";
            case TYPE_MOVE_BACK:
                return "Move Back";
            case TYPE_TILT_UP:
                return "Tilt Up";
            case TYPE_TILT_DOWN:
                return "Tilt Down";
            case TYPE_FROWN:
                return "Frown";
            case TYPE_OPEN_MOUTH:
                return "Open Mouth";
            default:
                return "Unknown";
        }
    }

    // Getters
    public int getType() { return type; }
    public int getDirection() { return direction; }
    public String getInstructionText() { return instructionText; }

    // Parcelable implementation
    protected Challenge(Parcel in) {
        type = in.readInt();
        direction = in.readInt();
        instructionText = in.readString();
        completionThreshold = in.readFloat();
        timeoutMs = in.readLong();
        startTimeMs = in.readLong();
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(direction);
        dest.writeString(instructionText);
        dest.writeFloat(completionThreshold);
        dest.writeLong(timeoutMs);
        dest.writeLong(startTimeMs);
    }

    public int describeContents() { return 0; }

    public static final Creator<Challenge> CREATOR = new Creator<Challenge>() {
        @Override
        public Challenge createFromParcel(Parcel in) { return new Challenge(in); }
        @Override
        public Challenge[] newArray(int size) { return new Challenge[size]; }
    };
}
