/*
 * JUnit tests drive PetancaScene by passing member names as strings to the statically imported
 * Phone helpers, so each test sets the static and instance fields it relies on before calling
 * scoring, turn order, collision, challenge, save, tournament and fixed-point methods. The suite
 * brings the app to its main menu with sound off before any test and shuts it down after all. Two
 * builders place balls on one line in front of a jack, giving each test a known geometry.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static unnamed.Phone.*;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest {
    @BeforeClass
    public static void start() throws Exception {
        toMainMenu();
        set("app.GameMIDlet", "sSound", false);
    }

    @AfterClass
    public static void end() throws Exception {
        shutDown();
    }

    /**
     * Builds an active ball at (x, 0, z) for a team stored as a byte; team 126 marks the jack,
     * which gets 614 instead of 1024 as the fourth constructor argument.
     */
    private static Object ball(int x, int z, int team) throws Exception {
        Object ball = type("PetancaScene").getConstructor(int.class, int.class, int.class, int.class).newInstance(x, 0, z,
                team == 126 ? 614 : 1024);
        set(ball, "team", (byte) team);
        set(ball, "active", true);
        return ball;
    }

    /** A scene holding the jack at (3, 5) and balls of the given teams at the given distances in front of it. */
    private static Object scene(int[] teams, int[] distances) throws Exception {
        Object scene = type("PetancaScene").getConstructor().newInstance();
        Object[] balls = (Object[]) Array.newInstance(type("PetancaScene"), teams.length + 1);
        // The jack stays at index 0; 12288 and 20480 are 3.0 and 5.0, taking 4096 as one unit, as
        // the 0.4 = 1638 comment below implies.
        balls[0] = ball(12288, 20480, 126);
        for (int k = 0; k < teams.length; k++) {
            // Balls share the jack's x and sit distance units closer in z, so a negative distance
            // puts a ball past the jack at the same centre gap.
            balls[k + 1] = ball(12288, 20480 - distances[k], teams[k]);
        }
        set(scene, "balls", balls);
        return scene;
    }

    @Test
    public void countPointsCountsTheLeadersBallsBeforeAnyOtherTeamsUpToThree() throws Exception {
        // Team 0 holds the two nearest balls (2048, 4096) before team 1's 6144, so it scores 2.
        Object scene = scene(new int[]{1, 0, 0, 1}, new int[]{6144, 2048, 4096, 8192});
        assertEquals(2, call(scene, "countPoints"));
        scene = scene(new int[]{1, 1, 1, 1, 0}, new int[]{1000, 2000, 3000, 4000, 5000});
        // The count sits in the low 16 bits and the team from bit 16: team 1 has four balls ahead
        // of team 0's 5000 but scores at most 3.
        assertEquals(3 | 1 << 16, call(scene, "countPoints"));
        Object[] balls = (Object[]) get(scene, "balls");
        set(balls[1], "active", false);
        // With the 1000 ball inactive, team 1 still has 2000, 3000 and 4000 ahead of team 0.
        assertEquals(3 | 1 << 16, call(scene, "countPoints"));
        set(balls[4], "active", false);
        // Dropping the 4000 ball too leaves only 2000 and 3000 before team 0's 5000.
        assertEquals(2 | 1 << 16, call(scene, "countPoints"));
        // Scoring leaves the balls' active flags as they were.
        assertFalse((Boolean) get(balls[1], "active"));
        assertTrue((Boolean) get(balls[2], "active"));
    }

    @Test
    public void closestBallFiltersByTeamAndFailsWhenNoneIsLeft() throws Exception {
        Object scene = scene(new int[]{0, 1, 0}, new int[]{3000, 2000, 1000});
        Object[] balls = (Object[]) get(scene, "balls");
        // Team -1 takes any team, yet the jack at distance 0 is not returned, so the jack is left
        // out.
        assertSame(balls[3], call(scene, "closestBall", -1));
        assertSame(balls[2], call(scene, "closestBall", 1));
        try {
            // No ball has team 2, so the call throws and the cause's message is checked.
            call(scene, "closestBall", 2);
            fail();
        } catch (InvocationTargetException e) {
            assertTrue(e.getCause().getMessage().startsWith("Error in closestBall()"));
        }
    }

    @Test
    public void nextTurnGoesRoundThePlayersUntilTheLastTeamHasThrownThree() throws Exception {
        int[][] orders = {{0, 1, 0, 1, 0, 1}, {0, 1, 2, 0, 1, 2, 0, 1, 2}, {0, 1, 2, 3, 0, 1, 2, 3}};
        for (int players = 2; players <= 4; players++) {
            // All distances are 0 and teams 0, but the loop below sets every ball, the jack
            // included, to team -1 and inactive.
            Object scene = scene(new int[players * 3], new int[players * 3]);
            for (Object ball : (Object[]) get(scene, "balls")) {
                set(ball, "team", (byte) -1);
                set(ball, "active", false);
            }
            set("PetancaScene", "cameraPos", new int[3]);
            set("PetancaScene", "playerCount", (byte) players);
            set("PetancaScene", "firstPlayer", (byte) 0);
            set("PetancaScene", "lastPlayer", (byte) (players - 1));
            set("PetancaScene", "currentPlayer", (byte) 0);
            set("PetancaScene", "roundIndex", (byte) 0);
            set(scene, "currentBall", call(scene, "takeBall", 0));
            // Sized to the expected order, so a turn beyond it throws instead of passing.
            int[] order = new int[orders[players - 2].length];
            // Turns are recorded until nextTurn moves roundIndex off 0, that is, once every player
            // has thrown three balls.
            for (int turn = 0; num("PetancaScene", "roundIndex") == 0; turn++) {
                order[turn] = num("PetancaScene", "currentPlayer");
                call(scene, "nextTurn");
            }
            assertArrayEquals(orders[players - 2], order);
            // Afterwards the first and last players shift: to 1 and 0 for two or three players, to
            // 2 and 1 for four.
            assertEquals(players == 4 ? 2 : 1, num("PetancaScene", "firstPlayer"));
            assertEquals(players == 4 ? 1 : 0, num("PetancaScene", "lastPlayer"));
        }
    }

    @Test
    public void collidingBallsPassOnTheMovingOnesSpeed() throws Exception {
        // Centres are 2008 apart and only the first ball moves, at 4096 along +z.
        Object moving = ball(12288, 8192, 0);
        Object still = ball(12288, 10200, 1);
        for (Object ball : new Object[]{moving, still}) {
            set(ball, "held", true);
        }
        ((int[]) get(moving, "velocity"))[2] = 4096;
        // One integration step moves the ball before the collision check.
        call(moving, "integrate", 409, true);
        assertTrue((Boolean) call(moving, "collide", still));
        assertTrue(((int[]) get(still, "velocity"))[2] > 0);
        assertTrue(((int[]) get(moving, "velocity"))[2] < 4096);
        assertTrue((Boolean) get(still, "touched"));
        // The moving ball records the contact in its byteData slot indexed by the other ball's
        // ident.
        assertEquals(1, ((byte[]) get(moving, "byteData"))[num(still, "ident")]);

        Object leaving = ball(12288, 8192, 0);
        // This ball lies behind, while the moving one heads away, so collide reports no hit.
        Object behind = ball(12288, 6200, 1);
        ((int[]) get(leaving, "velocity"))[2] = 4096;
        set(leaving, "held", true);
        call(leaving, "integrate", 409, true);
        assertFalse((Boolean) call(leaving, "collide", behind));
    }

    /** Checks the given challenge's rule on a fresh check; ball 1 is the thrown one. */
    private static boolean meets(int level, int round, Object scene) throws Exception {
        set("PetancaScene", "challengeLevel", (byte) level);
        set(scene, "checked", false);
        set(scene, "currentBall", ((Object[]) get(scene, "balls"))[1]);
        return (Boolean) call(scene, "checkChallenge", round);
    }

    @Test
    public void challengeRulesHoldForTheBallsPlacedForThem() throws Exception {
        // distances are centre to centre: the gap is 1638 (0.4) less
        assertTrue(meets(1, 0, scene(new int[]{0}, new int[]{4096 + 1638 - 800})));
        // The first gap is 3296 and meets level 1 round 0; the second is 4896 and does not.
        assertFalse(meets(1, 0, scene(new int[]{0}, new int[]{4096 + 1638 + 800})));
        Object scene = scene(new int[]{0}, new int[]{3000});
        Object[] balls = (Object[]) get(scene, "balls");
        // A 3000 gap alone fails round 2 until entry 0 of the thrown ball's byteData is set.
        assertFalse(meets(1, 2, scene));
        ((byte[]) get(balls[1], "byteData"))[0] = 1;
        assertTrue(meets(1, 2, scene));
        // Thrown ball at 8000, opponent farther at 8500 passes; with the opponent closer at 5000
        // it fails.
        assertTrue(meets(2, 1, scene(new int[]{0, 1}, new int[]{8000, 8500})));
        assertFalse(meets(2, 1, scene(new int[]{0, 1}, new int[]{8000, 5000})));
        // Round 2 passes with the thrown ball nearer than the opponent (1000 vs 2000) and fails
        // when farther (3000 vs 2000).
        assertTrue(meets(2, 2, scene(new int[]{0, 1}, new int[]{1000, 2000})));
        assertFalse(meets(2, 2, scene(new int[]{0, 1}, new int[]{3000, 2000})));
        // One opponent ball lies 2500 past the jack; the thrown ball at 1000 is nearest of all.
        scene = scene(new int[]{0, 1, 1, 1, 1}, new int[]{1000, 2000, 3000, -2500, 4000});
        assertTrue(meets(3, 0, scene));
        // Checking the rule deactivates no ball.
        for (Object ball : (Object[]) get(scene, "balls")) {
            assertTrue((Boolean) get(ball, "active"));
        }
        // Here the thrown ball at 3000 has opponents nearer at 2000, and the rule fails.
        assertFalse(meets(3, 0, scene(new int[]{0, 1, 1, 1, 1}, new int[]{3000, 2000, 4000, -2500, 4000})));
        scene = scene(new int[]{0, 1}, new int[]{1000, 2000});
        assertTrue(meets(3, 1, scene));
        set(((Object[]) get(scene, "balls"))[1], "helpVisible", true);
        // Making the thrown ball's help visible makes level 3 round 1 fail with the same
        // positions.
        assertFalse(meets(3, 1, scene));
    }

    @Test
    public void progressIsWrittenAndReadBack() throws Exception {
        boolean[] chars = {false, false, false, false, false, true, true, true};
        boolean[] fields = {false, false, true, true};
        set("PetancaScene", "lockedChars", chars.clone());
        set("PetancaScene", "lockedFields", fields.clone());
        // Saved flags must survive clearing both arrays and reloading.
        call("PetancaScene", "saveProgress");
        set("PetancaScene", "lockedChars", new boolean[8]);
        set("PetancaScene", "lockedFields", new boolean[4]);
        call("PetancaScene", "loadProgress");
        assertArrayEquals(chars, (boolean[]) get("PetancaScene", "lockedChars"));
        assertArrayEquals(fields, (boolean[]) get("PetancaScene", "lockedFields"));
        set("PetancaScene", "lockedChars", new boolean[]{false, false, false, false, true, true, true, true});
        set("PetancaScene", "lockedFields", new boolean[]{false, true, true, true});
        // Leaves stored progress with the first four characters and the last three fields locked
        // off as false.
        call("PetancaScene", "saveProgress");
    }

    @Test
    public void tournamentRoundsAddAPlayerAndTheLastBringsTheFirstLockedCharacter() throws Exception {
        set("PetancaScene", "lockedChars", new boolean[]{false, false, false, false, true, true, true, true});
        set("PetancaScene", "playerChars", new byte[]{2, 0, 0, 0});
        for (int round = 0; round < 4; round++) {
            set("PetancaScene", "tournamentRound", (byte) round);
            call("PetancaScene", "setupTournamentRound");
            byte[] chars = (byte[]) get("PetancaScene", "playerChars");
            // Rounds 0 and 1 have two players, later rounds three; the field index follows the
            // round and the round counter advances by one.
            assertEquals(round < 2 ? 2 : 3, num("PetancaScene", "playerCount"));
            assertEquals(round, num("PetancaScene", "fieldIndex"));
            assertEquals(round + 1, num("PetancaScene", "tournamentRound"));
            // Opponents are unlocked characters (below 4) other than the player's 2, and differ
            // from each other once there are two.
            assertTrue(chars[1] < 4 && chars[1] != 2 && (round < 2 || chars[1] != chars[2]));
            if (round == 3) {
                // The final round brings character 4, the first locked one.
                assertEquals(4, chars[2]);
            } else if (round == 2) {
                assertTrue(chars[2] < 4 && chars[2] != 2);
            }
        }
    }

    @Test
    public void fixedPointHelpers() throws Exception {
        // Results are checked within a tolerance; 12867 gives about 4096 and its negation about
        // -4096.
        assertEquals(4096, (Integer) call("PetancaScene", "sin", 12867), 8);
        assertEquals(0, (Integer) call("PetancaScene", "sin", 0), 8);
        assertEquals(-4096, (Integer) call("PetancaScene", "sin", -12867), 8);
        assertEquals(2896, (Integer) call("PetancaScene", "sin", 6433), 16);
        // Adding 4 * 25735 to the argument leaves sin unchanged.
        assertEquals(call("PetancaScene", "sin", 100), call("PetancaScene", "sin", 100 + 4 * 25735));
        // With 4096 as one, sqrt(4.0) is 2.0 and sqrt(1.0) is 1.0.
        assertEquals(8192, call("PetancaScene", "sqrt", 16384));
        assertEquals(4096, call("PetancaScene", "sqrt", 4096));
        // 3.0 / 2.0 gives 1.5, or 6144.
        assertEquals(6144, call("PetancaScene", "div", 12288, 8192));
        assertEquals(-2048, call("PetancaScene", "div", -4096, 8192));
        // A zero divisor gives the largest magnitude with the dividend's sign, and 0 / 0 gives 0.
        assertEquals(Integer.MAX_VALUE, call("PetancaScene", "div", 4096, 0));
        assertEquals(-2147483647, call("PetancaScene", "div", -4096, 0));
        assertEquals(0, call("PetancaScene", "div", 0, 0));
    }
}
