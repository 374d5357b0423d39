/*
 * Runs two emulated phones over an emulated Bluetooth radio: this JVM hosts, and a second JVM
 * started with the same classpath runs JoiningPhone. startRadio starts the emulator's RMI server
 * on a free port and returns the system properties the child needs. A reader thread copies the
 * child's output line by line into joiningReports, and awaitReport picks lines out by prefix. The
 * test drives the host's menus, checks that both phones agree on the picked characters and on
 * where the thrown ball stops, and, after the joining phone closes its link, checks that the host
 * shows the error and keeps playing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;

public class BluetoothTest {
    /**
     * Static so that end, which runs after all tests, can stop the joining JVM even when the test
     * fails before the child ends on its own.
     */
    private static Process joining;

    @AfterClass
    public static void end() throws Exception {
        if (joining != null) {
            // Forcible, since the joining phone sleeps for a minute after closing its link and
            // would otherwise outlive the test.
            joining.destroyForcibly();
        }
        shutDown();
    }

    /** Starts the emulated radio in this JVM and points this JVM's stack at it; returns the JVM options for another phone. */
    private static List<String> startRadio() throws Exception {
        // Binding port 0 gets a free port from the system; the socket is closed at once so that
        // the radio's RMI server can bind that same port.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("bluecove.emulator.properties", "stubs/bluetooth-radio.properties");
        com.intel.bluetooth.rmi.Server.start(String.valueOf(port));
        List<String> options = new ArrayList<String>();
        options.add("-Dbluecove.stack=emulator");
        options.add("-Dbluecove.emu.rmiRegistryHost=localhost");
        options.add("-Dbluecove.emu.rmiRegistryPort=" + port);
        for (String option : options) {
            // Strips the leading "-D" and splits at "=", so "-Dbluecove.stack=emulator" becomes
            // property bluecove.stack with value emulator; this JVM then uses the same emulated
            // stack and registry as the child.
            String[] pair = option.substring(2).split("=");
            System.setProperty(pair[0], pair[1]);
        }
        return options;
    }

    /**
     * Every line the joining JVM prints, appended by the reader thread and scanned by awaitReport;
     * both hold the list's monitor while they touch it.
     */
    private final List<String> joiningReports = new ArrayList<String>();

    private String awaitReport(String start) throws Exception {
        // A one-element array lets the lambda hand the matched text back.
        String[] found = new String[1];
        await("the joining phone's " + start, 120, () -> {
            synchronized (joiningReports) {
                for (String line : joiningReports) {
                    if (line.startsWith("joining phone: " + start)) {
                        // Cuts off the 15-character prefix "joining phone: " and the key: for
                        // "joining phone: characters 0 1" and start "characters", the cut is at
                        // 25, leaving "0 1" after trim.
                        found[0] = line.substring(15 + start.length()).trim();
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    @Test
    public void twoPhonesExchangeCharactersAndPlayAThrowOverTheRadio() throws Exception {
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("-Djava.awt.headless=true");
        command.add("-Dsun.reflect.inflationThreshold=2147483647");
        command.addAll(startRadio());
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        // The child runs JoiningPhone's main with this JVM's classpath and the radio options from
        // startRadio, so both phones share one emulated radio.
        command.add(JoiningPhone.class.getName());

        toMainMenu();
        toPlayers(12);
        pick(11);
        awaitMenu(6);
        pick(53);
        awaitMenu(7);
        // The joining JVM is only started once the host's link reaches state 2, so its search has
        // a waiting host to find.
        await("the waiting host", 20, () -> num(get("PetancaScene", "link"), "state") == 2);

        // Standard error is merged into the output read below, so all of the child's output goes
        // through the reader; only lines with the report prefix count.
        joining = new ProcessBuilder(command).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(joining.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    synchronized (joiningReports) {
                        joiningReports.add(line);
                    }
                }
            } catch (Exception e) {
                // the joining phone ended
            }
        });
        // Daemon, so a reader still blocked on the child's output never keeps this JVM alive.
        reader.setDaemon(true);
        reader.start();

        // The joining phone reports the first device name it found; an empty name fails here.
        assertTrue(awaitReport("found").length() > 0);
        awaitMenu(11);
        Thread.sleep(1500);
        press(OK);
        awaitMenu(12);
        press(OK);
        awaitMenu(13);
        await("the characters exchanged", 60, () -> num("PetancaScene", "linkStep") == 2);
        byte[] chars = (byte[]) get("PetancaScene", "playerChars");
        // The host kept character 0 while the joining phone moved one step right to character 1,
        // and both phones must hold the same pair.
        assertEquals("0 1", chars[0] + " " + chars[1]);
        assertEquals("0 1", awaitReport("characters"));

        Thread.sleep(500);
        press(OK);
        awaitMatch(null);
        Object scene = get("PetancaScene", "scene");
        await("the link", 30, () -> (Boolean) get(scene, "linkReady") && (Boolean) get(scene, "remoteAck"));
        hold(FIRE, 200);
        await("aiming", 5, () -> num("PetancaScene", "phase") == 1);
        hold(FIRE, 200);
        await("the spin gauge", 5, () -> num("PetancaScene", "phase") == 2);
        Thread.sleep(300);
        hold(FIRE, 200);
        await("the power gauge", 5, () -> num("PetancaScene", "phase") == 3);
        Thread.sleep(400);
        hold(FIRE, 200);
        // Ball 1 is the one thrown here; the joining phone reads the same index, and its reported
        // position must match this one exactly.
        Object ball = ((Object[]) get(scene, "balls"))[1];
        await("the throw at rest", 60, () -> !(Boolean) get(ball, "held") && (Boolean) get(ball, "stopped"));
        int[] position = (int[]) get(ball, "position");
        assertEquals(position[0] + " " + position[1] + " " + position[2], awaitReport("ball"));

        Object link = get("PetancaScene", "link");
        // After reporting the ball, the joining phone closes its link, so the host's link must
        // reach state 12 and show the error text.
        await("the lost link", 30, () -> num(link, "state") == 12);
        assertEquals("Bluetooth error", get("BluetoothLink", "statusText"));
        await("the next turn", 30, () -> !(Boolean) get("PetancaScene", "showingBanner"));
        Thread.sleep(500);
        Object canvas = get("GameCanvas", "instance");
        long frame = (Long) get(canvas, "frameStart");
        // A changing frameStart shows that the render loop still runs after the link is lost.
        await("the match going on after the loss", 5, () -> (Long) get(canvas, "frameStart") != frame);
    }
}
