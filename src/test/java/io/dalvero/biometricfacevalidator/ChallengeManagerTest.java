/*
 * Checks ChallengeManager only through its public calls. The helper sequence() starts the standard
 * sequence and collects getCurrentChallenge until it returns null. The tests assert the length and
 * order of what it yields for several counts, what reset does to the length, how difficulty sizes
 * custom sequences, and how progress, completion and the completed-type list change as a sequence
 * is walked.
 */
package io.dalvero.biometricfacevalidator;

import static io.dalvero.biometricfacevalidator.model.Challenge.TYPE_BLINK;
import static io.dalvero.biometricfacevalidator.model.Challenge.TYPE_RETURN_TO_CENTER;
import static io.dalvero.biometricfacevalidator.model.Challenge.TYPE_MOVE_BACK;
import static io.dalvero.biometricfacevalidator.model.Challenge.TYPE_MOVE_CLOSER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import io.dalvero.biometricfacevalidator.model.Challenge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Sizes and order of the challenge sequences, and walking through one. */
@RunWith(RobolectricTestRunner.class)
public class ChallengeManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void standardSequenceIsCloserBackThenMovesEachWithAReturnToCenterThenBlink() {
        // Each pair is a requested count and the expected length; every length is 3 plus 2 per
        // head move, e.g. 9 gives closer, back, four move-and-return pairs and blink, 11 in all,
        // while counts 0 and 4 both give one move.
        int[][] countAndSize = {{0, 5}, {4, 5}, {5, 7}, {6, 9}, {9, 11}};
        for (int[] c : countAndSize) {
            List<Challenge> seq = sequence(new ChallengeManager(context, c[0]));
            assertEquals("count " + c[0], c[1], seq.size());
            assertEquals(TYPE_MOVE_CLOSER, seq.get(0).getType());
            assertEquals(TYPE_MOVE_BACK, seq.get(1).getType());
            Set<String> moves = new HashSet<>();
            // Steps two at a time over the middle: each even position holds a move, never repeated
            // since the set add must succeed, followed by a return to center.
            for (int i = 2; i < seq.size() - 1; i += 2) {
                assertTrue(moves.add(seq.get(i).getTypeName()));
                assertNotEquals(TYPE_RETURN_TO_CENTER, seq.get(i).getType());
                assertEquals(TYPE_RETURN_TO_CENTER, seq.get(i + 1).getType());
            }
            assertEquals(TYPE_BLINK, seq.get(seq.size() - 1).getType());
        }
    }

    @Test
    public void resetUsesTheDefaultCountAndResetWithCountItsOwn() {
        ChallengeManager manager = new ChallengeManager(context, 9);
        manager.reset();
        // 7 is the length for count 5, not for the 9 given to the constructor, so reset() ignores
        // that count.
        assertEquals(7, manager.getTotalChallenges());
        manager.reset(9);
        assertEquals(11, manager.getTotalChallenges());
        // -1 means no challenge is current until the sequence is started again.
        assertEquals(-1, manager.getCurrentChallengeIndex());
    }

    @Test
    public void customSequenceSizeFollowsDifficultyWithoutReturnsToCenter() {
        ChallengeManager manager = new ChallengeManager(context);
        // Easy gives closer, back, one move, blink; medium has two moves and hard four, all
        // without returns to center.
        int[][] levelAndSize = {{ChallengeManager.DIFFICULTY_EASY, 4},
                {ChallengeManager.DIFFICULTY_MEDIUM, 5}, {ChallengeManager.DIFFICULTY_HARD, 7}};
        for (int[] l : levelAndSize) {
            manager.setDifficultyLevel(l[0]);
            manager.generateCustomSequence();
            List<Challenge> seq = sequence(manager);
            assertEquals(l[1], seq.size());
            assertEquals(TYPE_MOVE_CLOSER, seq.get(0).getType());
            assertEquals(TYPE_MOVE_BACK, seq.get(1).getType());
            assertEquals(TYPE_BLINK, seq.get(seq.size() - 1).getType());
            for (Challenge c : seq) assertNotEquals(TYPE_RETURN_TO_CENTER, c.getType());
        }
        // An out-of-range level reads back as HARD.
        manager.setDifficultyLevel(7);
        assertEquals(ChallengeManager.DIFFICULTY_HARD, manager.getDifficultyLevel());
    }

    @Test
    public void walkingTheSequenceCountsProgressAndCompletedTypes() {
        ChallengeManager manager = new ChallengeManager(context, 5);
        assertNull(manager.getCurrentChallenge());
        assertEquals(0, manager.getProgressPercentage());
        manager.startStandardSequence();
        List<Integer> types = new ArrayList<>();
        // Six advances over the seven challenges of count 5; after the second the third challenge
        // is current, and 42 is 300/7 rounded down.
        for (int i = 0; i < 6; i++) {
            assertFalse(manager.areAllChallengesComplete());
            types.add(manager.getCurrentChallenge().getType());
            manager.startNextChallenge();
            if (i == 1) assertEquals(42, manager.getProgressPercentage());
        }
        // Index 6 is the blink, the last one; being on it already counts as all complete.
        assertTrue(manager.isLastChallenge());
        assertTrue(manager.areAllChallengesComplete());
        // startNextChallenge records every type passed, the return to center twice; marking stores a type once.
        assertEquals(types, manager.getCompletedChallenges());
        assertEquals(2, types.stream().filter(t -> t == TYPE_RETURN_TO_CENTER).count());
        // Marking the current blink twice adds it once: six walked types plus the blink give 7.
        manager.markCurrentChallengeComplete();
        manager.markCurrentChallengeComplete();
        assertEquals(7, manager.getCompletedChallenges().size());
        // Advancing past the end leaves no current challenge, and completion stays true.
        manager.startNextChallenge();
        assertNull(manager.getCurrentChallenge());
        assertTrue(manager.areAllChallengesComplete());
    }

    private static List<Challenge> sequence(ChallengeManager manager) {
        List<Challenge> seq = new ArrayList<>();
        manager.startStandardSequence();
        for (Challenge c; (c = manager.getCurrentChallenge()) != null; manager.startNextChallenge()) seq.add(c);
        return seq;
    }
}
