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

    private static Object ball(int x, int z, int team) throws Exception {
        Object ball = type("PetancaScene").getConstructor(int.class, int.class, int.class, int.class).newInstance(x, 0, z, 1024);
        set(ball, "team", (byte) team);
        set(ball, "active", true);
        return ball;
    }

    /** A scene holding the jack at (3, 5) and balls of the given teams at the given distances in front of it. */
    private static Object scene(int[] teams, int[] distances) throws Exception {
        Object scene = type("PetancaScene").getConstructor().newInstance();
        Object[] balls = (Object[]) Array.newInstance(type("PetancaScene"), teams.length + 1);
        balls[0] = ball(12288, 20480, 126);
        for (int k = 0; k < teams.length; k++) {
            balls[k + 1] = ball(12288, 20480 - distances[k], teams[k]);
        }
        set(scene, "balls", balls);
        return scene;
    }

    @Test
    public void countPointsCountsTheLeadersBallsBeforeAnyOtherTeamsUpToThree() throws Exception {
        Object scene = scene(new int[]{1, 0, 0, 1}, new int[]{6144, 2048, 4096, 8192});
        assertEquals(2, call(scene, "countPoints"));
        scene = scene(new int[]{1, 1, 1, 1, 0}, new int[]{1000, 2000, 3000, 4000, 5000});
        assertEquals(3 | 1 << 16, call(scene, "countPoints"));
        Object[] balls = (Object[]) get(scene, "balls");
        set(balls[1], "active", false);
        assertEquals(3 | 1 << 16, call(scene, "countPoints"));
        set(balls[4], "active", false);
        assertEquals(2 | 1 << 16, call(scene, "countPoints"));
        assertFalse((Boolean) get(balls[1], "active"));
        assertTrue((Boolean) get(balls[2], "active"));
    }

    @Test
    public void closestBallFiltersByTeamAndFailsWhenNoneIsLeft() throws Exception {
        Object scene = scene(new int[]{0, 1, 0}, new int[]{3000, 2000, 1000});
        Object[] balls = (Object[]) get(scene, "balls");
        assertSame(balls[3], call(scene, "closestBall", -1));
        assertSame(balls[2], call(scene, "closestBall", 1));
        try {
            call(scene, "closestBall", 2);
            fail();
        } catch (InvocationTargetException e) {
            assertTrue(e.getCause().getMessage().startsWith("Error in GetClosest()"));
        }
    }

    @Test
    public void nextTurnGoesRoundThePlayersUntilTheLastTeamHasThrownThree() throws Exception {
        int[][] orders = {{0, 1, 0, 1, 0, 1}, {0, 1, 2, 0, 1, 2, 0, 1, 2}, {0, 1, 2, 3, 0, 1, 2, 3}};
        for (int players = 2; players <= 4; players++) {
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
            int[] order = new int[orders[players - 2].length];
            for (int turn = 0; num("PetancaScene", "roundIndex") == 0; turn++) {
                order[turn] = num("PetancaScene", "currentPlayer");
                call(scene, "nextTurn");
            }
            assertArrayEquals(orders[players - 2], order);
            assertEquals(players == 4 ? 2 : 1, num("PetancaScene", "firstPlayer"));
            assertEquals(players == 4 ? 1 : 0, num("PetancaScene", "lastPlayer"));
        }
    }

    @Test
    public void collidingBallsPassOnTheMovingOnesSpeed() throws Exception {
        Object moving = ball(12288, 8192, 0);
        Object still = ball(12288, 10200, 1);
        for (Object ball : new Object[]{moving, still}) {
            set(ball, "held", true);
        }
        ((int[]) get(moving, "velocity"))[2] = 4096;
        call(moving, "integrate", 409, true);
        assertTrue((Boolean) call(moving, "collide", still));
        assertTrue(((int[]) get(still, "velocity"))[2] > 0);
        assertTrue(((int[]) get(moving, "velocity"))[2] < 4096);
        assertTrue((Boolean) get(still, "touched"));
        assertEquals(1, ((byte[]) get(moving, "byteData"))[num(still, "ident")]);

        Object leaving = ball(12288, 8192, 0);
        Object behind = ball(12288, 6200, 1);
        ((int[]) get(leaving, "velocity"))[2] = 4096;
        set(leaving, "held", true);
        call(leaving, "integrate", 409, true);
        assertFalse((Boolean) call(leaving, "collide", behind));
    }

    @Test
    public void fixedPointHelpers() throws Exception {
        assertEquals(4096, (Integer) call("PetancaScene", "sin", 12867), 8);
        assertEquals(0, (Integer) call("PetancaScene", "sin", 0), 8);
        assertEquals(-4096, (Integer) call("PetancaScene", "sin", -12867), 8);
        assertEquals(2896, (Integer) call("PetancaScene", "sin", 6433), 16);
        assertEquals(call("PetancaScene", "sin", 100), call("PetancaScene", "sin", 100 + 4 * 25735));
        assertEquals(8192, call("PetancaScene", "sqrt", 16384));
        assertEquals(4096, call("PetancaScene", "sqrt", 4096));
        assertEquals(6144, call("PetancaScene", "div", 12288, 8192));
        assertEquals(-2048, call("PetancaScene", "div", -4096, 8192));
        assertEquals(Integer.MAX_VALUE, call("PetancaScene", "div", 4096, 0));
        assertEquals(-2147483647, call("PetancaScene", "div", -4096, 0));
        assertEquals(0, call("PetancaScene", "div", 0, 0));
    }
}
