package unnamed;

import static unnamed.Phone.*;

/**
 * The joining phone of the Bluetooth test, run in a JVM of its own on the same emulated radio:
 * joins the hosting phone, picks the second character, starts the match, reports what it sees and leaves.
 */
public final class JoiningPhone {
    private JoiningPhone() {
    }

    static void report(String line) {
        System.out.println("joining phone: " + line);
    }

    public static void main(String[] args) throws Exception {
        toMainMenu();
        toPlayers(12);
        pick(11);
        awaitMenu(6);
        pick(54);
        awaitMenu(8);
        await("the phones found", 60, () -> num(get("PetancaScene", "link"), "state") == 10);
        report("found " + ((String[]) get(get("PetancaScene", "link"), "deviceNames"))[0]);
        press(OK);
        awaitMenu(11);
        await("the next character", 10, () -> {
            press(RIGHT);
            return num("PetancaScene", "selectedChar") == 1;
        });
        Thread.sleep(1000);
        press(OK);
        awaitMenu(13);
        await("the characters exchanged", 60, () -> num("PetancaScene", "linkStep") == 2);
        byte[] chars = (byte[]) get("PetancaScene", "playerChars");
        report("characters " + chars[0] + " " + chars[1]);
        Thread.sleep(500);
        press(OK);
        awaitMatch(null);
        Object ball = ((Object[]) get(get("PetancaScene", "scene"), "balls"))[1];
        await("the other phone's throw", 120, () -> !(Boolean) get(ball, "held") && (Boolean) get(ball, "stopped"));
        int[] position = (int[]) get(ball, "position");
        report("ball " + position[0] + " " + position[1] + " " + position[2]);
        Thread.sleep(1000);
        call(get("PetancaScene", "link"), "close");
        Thread.sleep(60000);
    }
}
