package io.dalvero.biometricfacevalidator;

import android.content.Context;
import android.util.Log;

import io.dalvero.biometricfacevalidator.model.Challenge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Enhanced Challenge Manager for biometric validation with configurable difficulty.
 * <p>
 * This class manages the challenges presented to the user during the liveness detection process.
 * It supports different difficulty levels and customizable challenge counts.
 * </p>
 */
public class ChallengeManager {
    private static final String TAG = "ChallengeManager";
    private static final int DEFAULT_CHALLENGE_COUNT = 5;

    // Constants for difficulty levels
    public static final int DIFFICULTY_EASY = 0;
    public static final int DIFFICULTY_MEDIUM = 1;
    public static final int DIFFICULTY_HARD = 2;

    private List<Challenge> challenges;
    /**
     * -1 means not started. startStandardSequence sets 0, and startNextChallenge can advance past
     * the end, where getCurrentChallenge returns null.
     */
    private int currentChallengeIndex = -1;
    private Random random = new Random();
    private Context context;
    /**
     * Only generateCustomSequence reads this. The constructor and reset() sequences ignore it.
     */
    private int difficultyLevel = DIFFICULTY_MEDIUM; // Default to medium difficulty

    // List to track completed challenges
    private List<Integer> completedChallenges = new ArrayList<>();

    /**
     * Constructor for ChallengeManager.
     *
     * @param context The application context.
     */
    public ChallengeManager(Context context) {
        this(context, DEFAULT_CHALLENGE_COUNT);
    }

    /**
     * Constructor for ChallengeManager with custom challenge count.
     *
     * @param context The application context.
     * @param challengeCount The number of challenges to use.
     */
    public ChallengeManager(Context context, int challengeCount) {
        this.context = context;
        // The sequence exists from construction, but no challenge is current until
        // startStandardSequence.
        generateChallengeSequence(challengeCount);
    }

    /**
     * Updates the context for this ChallengeManager and all its challenges.
     *
     * @param newContext The new application/activity context.
     */
    public void updateContext(Context newContext) {
        // Each challenge keeps its own context, so the loop below must update them as well.
        this.context = newContext;

        // Update context for all challenges
        if (challenges != null) {
            for (Challenge challenge : challenges) {
                challenge.updateContext(newContext);
            }
        }
    }

    /**
     * Set the difficulty level for challenges
     *
     * @param difficultyLevel Difficulty level (DIFFICULTY_EASY, DIFFICULTY_MEDIUM, DIFFICULTY_HARD)
     */
    public void setDifficultyLevel(int difficultyLevel) {
        // Out-of-range values leave the current level unchanged.
        if (difficultyLevel >= DIFFICULTY_EASY && difficultyLevel <= DIFFICULTY_HARD) {
            this.difficultyLevel = difficultyLevel;
            Log.d(TAG, "Difficulty level set to: " + getDifficultyName(difficultyLevel));
        } else {
            Log.w(TAG, "Invalid difficulty level: " + difficultyLevel + ". Using default.");
        }
    }

    /**
     * Get the current difficulty level.
     *
     * @return The current difficulty level
     */
    public int getDifficultyLevel() {
        return difficultyLevel;
    }

    /**
     * Get the name of a difficulty level.
     *
     * @param level Difficulty level
     * @return Difficulty name
     */
    private String getDifficultyName(int level) {
        switch (level) {
            case DIFFICULTY_EASY:
                return "Easy";
            case DIFFICULTY_MEDIUM:
                return "Medium";
            case DIFFICULTY_HARD:
                return "Hard";
            default:
                return "Unknown";
        }
    }

    /**
     * Generates a sequence of challenges.
     *
     * @param totalCount The total number of challenges to generate.
     */
    private void generateChallengeSequence(int totalCount) {
        challenges = new ArrayList<>();

        // Move closer, then move back
        challenges.add(new Challenge(context, Challenge.TYPE_MOVE_CLOSER));
        challenges.add(new Challenge(context, Challenge.TYPE_MOVE_BACK));

        // Head turns in two directions, tilt up and tilt down
        List<Challenge> headMovements = new ArrayList<>();
        headMovements.add(new Challenge(context, Challenge.TYPE_TURN_HEAD, Challenge.DIRECTION_LEFT));
        headMovements.add(new Challenge(context, Challenge.TYPE_TURN_HEAD, Challenge.DIRECTION_RIGHT));
        headMovements.add(new Challenge(context, Challenge.TYPE_TILT_UP));
        headMovements.add(new Challenge(context, Challenge.TYPE_TILT_DOWN));

        // Shuffle the head movements
        Collections.shuffle(headMovements, random);

        // Add random head movement challenges, at least one
        int headMovementsToAdd = Math.min(headMovements.size(), Math.max(1, totalCount - 3));
        // Takes min(4, max(1, totalCount - 3)) shuffled head moves, each followed by a return to
        // center.
        // totalCount 5 gives 2 moves and 2 + 4 + 1 = 7 challenges. A count of 4 or less gives 1
        // move and 5 challenges; 7 or more caps at 4 moves and 11 challenges. totalCount is not
        // the resulting size.
        for (int i = 0; i < headMovementsToAdd; i++) {
            challenges.add(headMovements.get(i));
            // Each head movement is followed by a return-to-center challenge
            challenges.add(new Challenge(context, Challenge.TYPE_RETURN_TO_CENTER));
        }

        // Finally, add a blink challenge
        challenges.add(new Challenge(context, Challenge.TYPE_BLINK));

        Log.d(TAG, "Generated challenge sequence with " + challenges.size() + " challenges");
    }

    /**
     * Generate a custom challenge sequence with specific challenge types.
     */
    public void generateCustomSequence() {
        // Replaces the sequence but leaves the index and the completed types untouched, so call it
        // before startStandardSequence.
        challenges = new ArrayList<>();

        // Determine number of challenges based on difficulty
        int baseCount;
        switch (difficultyLevel) {
            case DIFFICULTY_EASY:
                baseCount = 3;
                break;
            case DIFFICULTY_HARD:
                baseCount = 6;
                break;
            case DIFFICULTY_MEDIUM:
            default:
                baseCount = 4;
                break;
        }

        // Always add these basic challenges
        challenges.add(new Challenge(context, Challenge.TYPE_MOVE_CLOSER));
        challenges.add(new Challenge(context, Challenge.TYPE_MOVE_BACK));

        // Add specific head movements based on difficulty
        List<Challenge> headChallenges = new ArrayList<>();

        headChallenges.add(new Challenge(context, Challenge.TYPE_TURN_HEAD, Challenge.DIRECTION_LEFT));
        headChallenges.add(new Challenge(context, Challenge.TYPE_TURN_HEAD, Challenge.DIRECTION_RIGHT));
        headChallenges.add(new Challenge(context, Challenge.TYPE_TILT_UP));
        headChallenges.add(new Challenge(context, Challenge.TYPE_TILT_DOWN));

        // Shuffle and add challenges
        Collections.shuffle(headChallenges, random);
        // Easy adds 1 head move (4 challenges), medium 2 (5 challenges), hard 4 (7 challenges). No
        // return-to-center challenges are inserted in this sequence.
        int headMovementsToAdd = Math.min(headChallenges.size(), baseCount - 2);

        for (int i = 0; i < headMovementsToAdd; i++) {
            challenges.add(headChallenges.get(i));
        }

        // Always end with this challenge
        challenges.add(new Challenge(context, Challenge.TYPE_BLINK));

        Log.d(TAG, "Generated custom sequence with " + challenges.size() + " challenges at " +
                getDifficultyName(difficultyLevel) + " difficulty");
    }

    /**
     * Starts the standard challenge sequence.
     */
    public void startStandardSequence() {
        // Does not regenerate the sequence; it restarts the existing one from index 0.
        currentChallengeIndex = 0;
        completedChallenges.clear();
        Log.d(TAG, "Starting standard challenge sequence");
    }

    /**
     * Starts the next challenge in the sequence.
     */
    public void startNextChallenge() {
        // Mark current challenge as completed
        if (currentChallengeIndex >= 0 && currentChallengeIndex < challenges.size()) {
            // Appends without a duplicate check, unlike markCurrentChallengeComplete. Repeated
            // types such as the frown can therefore appear more than once.
            completedChallenges.add(challenges.get(currentChallengeIndex).getType());
        }

        // Move to next challenge
        currentChallengeIndex++;

        Log.d(TAG, "Moving to challenge " + (currentChallengeIndex + 1) +
                " of " + challenges.size());
    }

    /**
     * Gets the current challenge.
     *
     * @return The current challenge, or null if all challenges are completed.
     */
    public Challenge getCurrentChallenge() {
        if (currentChallengeIndex >= 0 && currentChallengeIndex < challenges.size()) {
            return challenges.get(currentChallengeIndex);
        }
        return null;
    }

    /**
     * Gets the current challenge index (0-based).
     *
     * @return The current challenge index.
     */
    public int getCurrentChallengeIndex() {
        return currentChallengeIndex;
    }

    /**
     * Gets the total number of challenges in the sequence.
     *
     * @return The total number of challenges.
     */
    public int getTotalChallenges() {
        return challenges != null ? challenges.size() : 0;
    }

    /**
     * Calculates the progress percentage based on completed challenges.
     *
     * @return The progress percentage (0-100).
     */
    public int getProgressPercentage() {
        if (challenges == null || challenges.isEmpty()) {
            return 0;
        }

        // Counts the current challenge as done. Index 2 of 7 gives (3 / 7) * 100 = 42 after
        // truncation, and index -1 gives 0.
        return (int) (((float) (currentChallengeIndex + 1) / challenges.size()) * 100);
    }

    /**
     * Checks if the current challenge is the last one in the sequence.
     *
     * @return true if this is the last challenge.
     */
    public boolean isLastChallenge() {
        return currentChallengeIndex == challenges.size() - 1;
    }

    /**
     * Marks the current challenge as complete.
     */
    public void markCurrentChallengeComplete() {
        // Does not advance the index. Each type is stored once, so two challenges of the same type
        // share one entry.
        if (currentChallengeIndex >= 0 && currentChallengeIndex < challenges.size()) {
            int challengeType = challenges.get(currentChallengeIndex).getType();

            if (!completedChallenges.contains(challengeType)) {
                completedChallenges.add(challengeType);
            }

            Log.d(TAG, "Challenge " + (currentChallengeIndex + 1) + " completed");
        }
    }

    /**
     * Checks if all challenges have been completed.
     *
     * @return true if all challenges are complete.
     */
    public boolean areAllChallengesComplete() {
        // True as soon as the index reaches the last challenge, before that challenge is marked
        // complete. It stays true past the end.
        return currentChallengeIndex >= challenges.size() - 1;
    }

    /**
     * Gets the list of completed challenge types.
     *
     * @return List of completed challenge types.
     */
    public List<Integer> getCompletedChallenges() {
        // Returns a copy, so changes to it do not affect the manager.
        return new ArrayList<>(completedChallenges);
    }

    /**
     * Resets the challenge manager to the beginning.
     */
    public void reset() {
        currentChallengeIndex = -1;
        completedChallenges.clear();
        // Always regenerates with a fresh shuffle and DEFAULT_CHALLENGE_COUNT, not the count given
        // at construction.
        generateChallengeSequence(DEFAULT_CHALLENGE_COUNT);
        Log.d(TAG, "Challenge sequence reset");
    }

    /**
     * Resets the challenge manager with a specific challenge count.
     *
     * @param challengeCount The number of challenges to use.
     */
    public void reset(int challengeCount) {
        currentChallengeIndex = -1;
        completedChallenges.clear();
        generateChallengeSequence(challengeCount);
        Log.d(TAG, "Challenge sequence reset with " + challengeCount + " challenges");
    }
}
