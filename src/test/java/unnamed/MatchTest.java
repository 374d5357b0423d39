/*
 * Plays friendly matches on the emulated phone and checks the game's state, read by reflection: a
 * round between two CPU players scored from where the balls lie, a human throw through its aiming,
 * spin and power phases followed by the CPU's turn, the pause menu's items, and the cheat key
 * sequence. Each test boots anew through toMainMenu and reaches the match with toFriendlyMatch,
 * whose flags say which players are CPUs; end stops the last render loop.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;

public class MatchTest {
    @AfterClass
    public static void end() throws Exception {
        shutDown();
    }

    /**
     * Straight-line distance between the two objects' three position coordinates.
     */
    private static double distance(Object ball, Object jack) throws Exception {
        int[] a = (int[]) get(ball, "position");
        int[] b = (int[]) get(jack, "position");
        return Math.sqrt(Math.pow(a[0] - b[0], 2) + Math.pow(a[1] - b[1], 2) + Math.pow(a[2] - b[2], 2));
    }

    private static int phase() throws Exception {
        return num("PetancaScene", "phase");
    }

    @Test
    public void cpuPlayersPlayARoundScoredByTheBallsPlaces() throws Exception {
        toMainMenu();
        toFriendlyMatch(true, true);
        Object[] balls = (Object[]) get(get("PetancaScene", "scene"), "balls");
        // A total above zero means the first round has been scored.
        await("the round's score", 120, () -> {
            int[] total = (int[]) get("PetancaScene", "totalScores");
            return total[0] + total[1] > 0;
        });
        List<Object> thrown = new ArrayList<Object>();
        for (int k = 1; k < balls.length; k++) {
            // Every ball after index 0 must have been played before the score is given.
            assertTrue((Boolean) get(balls[k], "active"));
            thrown.add(balls[k]);
        }
        // Orders the played balls by distance to ball 0, nearest first; distance throws checked
        // exceptions, so the comparator rethrows them unchecked.
        thrown.sort((a, b) -> {
            try {
                return Double.compare(distance(a, balls[0]), distance(b, balls[0]));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        int winner = num(thrown.get(0), "team");
        int points = 0;
        // Points are the leading run of the winner's balls before the first ball of another team:
        // teams 0, 0, 1, 0 in distance order give winner 0 and 2 points.
        while (points < thrown.size() && num(thrown.get(points), "team") == winner) {
            points++;
        }
        assertEquals(winner, num("PetancaScene", "roundWinner"));
        assertEquals(points, ((byte[][]) get("PetancaScene", "roundScores"))[winner][0]);
        // In the first round, the total equals that round's score.
        assertEquals(points, ((int[]) get("PetancaScene", "totalScores"))[winner]);
        await("the score table", 20, () -> num("PetancaScene", "menuState") == 13 && num("GameCanvas", "viewMode") == 0);
        assertEquals(1, num("PetancaScene", "roundIndex"));
    }

    @Test
    public void humanThrowMovesAimsSetsSpinAndPowerAndThrows() throws Exception {
        toMainMenu();
        toFriendlyMatch(false, true);
        Object scene = get("PetancaScene", "scene");
        Object ball = get(scene, "currentBall");
        // Holding LEFT before the first FIRE moves the held ball, so its x must drop below 12288.
        hold(LEFT, 300);
        assertTrue(((int[]) get(ball, "position"))[0] < 12288);
        press(FIRE);
        await("aiming", 5, () -> phase() == 1);
        hold(RIGHT, 300);
        // In phase 1, RIGHT changes the aim, shown by a positive x velocity.
        assertTrue(((int[]) get(scene, "velocity"))[0] > 0);
        press(FIRE);
        await("the spin gauge", 5, () -> phase() == 2 && num(scene, "gauge") > 0);
        press(FIRE);
        await("the power gauge", 5, () -> phase() == 3 && num(scene, "height") > 0);
        press(FIRE);
        await("the throw", 5, () -> !(Boolean) get(ball, "held"));
        // Phase 6 with the ball stopped ends the throw; its third coordinate must then exceed
        // 4096.
        await("the ball at rest", 20, () -> phase() == 6 && (Boolean) get(ball, "stopped"));
        assertTrue(((int[]) get(ball, "position"))[2] > 4096);
        await("the CPU's turn", 20, () -> num("PetancaScene", "currentPlayer") == 1);
        // Read only after the turn passes, since currentBall then refers to the CPU's ball.
        Object cpuBall = get(scene, "currentBall");
        await("the CPU's throw", 30, () -> !(Boolean) get(cpuBall, "held") && (Boolean) get(cpuBall, "stopped"));
        assertTrue(((int[]) get(cpuBall, "position"))[2] > 4096);
    }

    @Test
    public void pauseMenuTogglesSoundShowsHelpContinuesAndQuits() throws Exception {
        toMainMenu();
        toFriendlyMatch(false, true);
        Object scene = get("PetancaScene", "scene");
        // Items 0 to 3 are tried in order; each time BACK opens the pause menu and DOWN moves
        // until the selection matches.
        for (int item : new int[]{0, 1, 2, 3}) {
            press(BACK);
            await("the pause menu", 5, () -> (Boolean) get("PetancaScene", "paused"));
            while (num("PetancaScene", "selection") != item) {
                press(DOWN);
            }
            press(OK);
            if (item == 0) {
                // Item 0 turns sound off and stores a single 0 byte in the sfx record store; a
                // second OK turns sound back on, and two DOWNs with OK leave the menu.
                assertFalse((Boolean) get("app.GameMIDlet", "sSound"));
                assertArrayEquals(new byte[]{0}, (byte[]) call("PetancaScene", "loadRecord", "petanca_movilenio_sfx"));
                press(OK);
                assertTrue((Boolean) get("app.GameMIDlet", "sSound"));
                press(DOWN);
                press(DOWN);
                press(OK);
            }
            if (item == 1) {
                // Item 1 shows help; BACK hides it but keeps the game paused, and DOWN with OK
                // then resumes.
                assertTrue((Boolean) get(scene, "helpVisible"));
                press(BACK);
                assertFalse((Boolean) get(scene, "helpVisible"));
                assertTrue((Boolean) get("PetancaScene", "paused"));
                press(DOWN);
                press(OK);
            }
            // Items 0 to 2 all end with the match running again; item 3 quits to the main menu
            // instead, which is checked after the loop.
            if (item < 3) {
                await("the match again", 5, () -> !(Boolean) get("PetancaScene", "paused"));
            }
        }
        awaitMenu(2);
        assertEquals(0, num("GameCanvas", "viewMode"));
    }

    @Test
    public void cheatSequenceTurnsOnCheatMode() throws Exception {
        toMainMenu();
        toFriendlyMatch(false, true);
        Object scene = get("PetancaScene", "scene");
        // Each code entry is an index into keys, which maps 2, 4, 8 and 16 to the four directions;
        // the array has 17 slots so that index 16 fits.
        int[] code = (int[]) get(scene, "code");
        int[] keys = new int[17];
        keys[2] = UP;
        keys[4] = DOWN;
        keys[8] = LEFT;
        keys[16] = RIGHT;
        for (int k = 0; k < code.length - 1; k++) {
            press(keys[code[k]]);
        }
        // Every key of the sequence but the last must leave the flag off; the last one sets it.
        assertFalse((Boolean) get(scene, "disabled"));
        press(keys[code[code.length - 1]]);
        assertTrue((Boolean) get(scene, "disabled"));
    }
}
