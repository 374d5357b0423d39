/*
 * Drives the tournament and challenge modes. The helpers throw a ball with the gauges stopped at
 * chosen phases by writing the scene's wave field, and fake a finished match by writing the result
 * fields before pressing OK. The tournament test runs the setup twice, losing and then winning,
 * and checks the lock on character 4 and that it lasts across a reboot. The challenge test meets
 * one round, then misses twice, retrying with OK and leaving with BACK.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.AfterClass;
import org.junit.Test;

public class ModesTest {
    @AfterClass
    public static void end() throws Exception {
        shutDown();
    }

    /** Sets a gauge's phase so that the next frames read about the given sine, and stops it there. */
    private static void stopGauge(Object scene, int wave) throws Exception {
        set(scene, "wave", wave);
        // FIRE stops the gauge at the wave just written.
        press(FIRE);
    }

    /** Throws straight ahead with the spin and power gauges stopped at the given phases. */
    private static void throwBall(int spinWave, int powerWave) throws Exception {
        // The scene is read once; the helper waits for phases 1, 2 and 3, aiming, spin and power,
        // each reached with FIRE.
        Object scene = get("PetancaScene", "scene");
        press(FIRE);
        await("aiming", 5, () -> num("PetancaScene", "phase") == 1);
        press(FIRE);
        await("the spin gauge", 5, () -> num("PetancaScene", "phase") == 2);
        stopGauge(scene, spinWave);
        await("the power gauge", 5, () -> num("PetancaScene", "phase") == 3);
        stopGauge(scene, powerWave);
        await("the checked throw", 30, () -> (Boolean) get(scene, "checked"));
    }

    /** Sets the results' scores as a finished last match leaves them, then presses a key. */
    private static void finishMatch(int round, int winner) throws Exception {
        set("PetancaScene", "tournamentRound", (byte) round);
        set("PetancaScene", "roundWinner", (byte) winner);
        set("PetancaScene", "roundIndex", (byte) 1);
        ((int[]) get("PetancaScene", "totalScores"))[winner] = 3;
        // After a short pause, OK must lead to the main menu with the tournament round reset to 0.
        Thread.sleep(300);
        press(OK);
        awaitMenu(2);
        assertEquals(0, num("PetancaScene", "tournamentRound"));
    }

    @Test
    public void tournamentSetsUpItsRoundsAndAWonOneUnlocksACharacter() throws Exception {
        toMainMenu();
        // Winner 1 keeps character 4 locked; winner 0 unlocks it.
        for (int winner : new int[]{1, 0}) {
            pick(0);
            awaitMenu(5);
            pick(8);
            awaitMenu(11);
            Thread.sleep(1500);
            press(OK);
            awaitMenu(13);
            assertEquals(1, num("PetancaScene", "tournamentRound"));
            assertEquals(2, num("PetancaScene", "playerCount"));
            assertEquals(0, num("PetancaScene", "fieldIndex"));
            byte[] chars = (byte[]) get("PetancaScene", "playerChars");
            // The opponent's character differs from the player's and is one already unlocked.
            assertTrue(chars[1] != chars[0] && !((boolean[]) get("PetancaScene", "lockedChars"))[chars[1]]);
            assertEquals(0, ((byte[]) get("PetancaScene", "humanPlayers"))[1]);
            finishMatch(4, winner);
            assertEquals(winner == 1, ((boolean[]) get("PetancaScene", "lockedChars"))[4]);
        }
        toMainMenu();
        assertFalse(((boolean[]) get("PetancaScene", "lockedChars"))[4]);
        assertTrue(((boolean[]) get("PetancaScene", "lockedChars"))[5]);
        set("PetancaScene", "lockedChars", new boolean[]{false, false, false, false, true, true, true, true});
        call("PetancaScene", "saveProgress");
    }

    @Test
    public void challengeRoundMetGoesOnAndAMissedOneIsRetried() throws Exception {
        toMainMenu();
        pick(0);
        awaitMenu(5);
        pick(9);
        awaitMenu(11);
        Thread.sleep(1500);
        press(OK);
        awaitMatch(null);
        // A challenge round opens at phase -1; UP moves it to phase 0 before the throw.
        assertEquals(-1, num("PetancaScene", "phase"));
        assertEquals(1, num("PetancaScene", "challengeLevel"));
        press(UP);
        await("the text read", 5, () -> num("PetancaScene", "phase") == 0);
        // These gauge phases meet the round, so a new scene follows at roundIndex 1.
        throwBall(4289, 7036);
        Object first = get("PetancaScene", "scene");
        assertTrue((Boolean) get(first, "held"));
        awaitMatch(first);
        assertEquals(1, num("PetancaScene", "roundIndex"));
        assertEquals(-1, num("PetancaScene", "phase"));
        for (int key : new int[]{OK, BACK}) {
            press(UP);
            await("the text read", 5, () -> num("PetancaScene", "phase") == 0);
            // These phases miss and lead to phase 8: OK retries in a fresh scene at roundIndex 0,
            // and BACK gives up to the main menu.
            throwBall(2000, 500);
            await("the retry question", 20, () -> num("PetancaScene", "phase") == 8);
            Object missed = get("PetancaScene", "scene");
            assertFalse((Boolean) get(missed, "held"));
            press(key);
            if (key == OK) {
                awaitMatch(missed);
                assertEquals(0, num("PetancaScene", "roundIndex"));
            }
        }
        awaitMenu(2);
        // Field 1 is still locked after giving up.
        assertTrue(((boolean[]) get("PetancaScene", "lockedFields"))[1]);
    }
}
