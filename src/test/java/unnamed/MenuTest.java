/*
 * Checks the menus and utilities of the game booted in the emulator: the path from splash through
 * title to the main menu, the sound setting kept in the record store across a reboot, the help and
 * about pages and their first redraw, exit, hiding and showing the display, word wrapping, font
 * widths, and reading one entry out of a packed resource archive. Each test boots the MIDlet anew
 * with boot or toMainMenu, and Phone's static helpers reach the game's classes and fields by name.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.awt.image.BufferedImage;

import org.junit.AfterClass;
import org.junit.Test;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

public class MenuTest {
    @AfterClass
    public static void end() throws Exception {
        shutDown();
    }

    @Test
    public void startsThroughSplashAndTitleToMainMenu() throws Exception {
        boot();
        // The title follows the splash by itself; the two OK presses are only sent once the title
        // menu's team field reads 1.
        await("the title", 20, () -> num("PetancaScene", "menuState") == 1);
        await("the title's ball", 10, () -> num(get("PetancaScene", "menu"), "team") == 1);
        press(OK);
        press(OK);
        await("the main menu", 5, () -> num("PetancaScene", "menuState") == 2);
        String[] texts = (String[]) get("PetancaScene", "texts");
        assertEquals("PLAY", texts[0]);
        // Only the first eight flags of the main menu's visibility array are compared.
        assertArrayEquals(new byte[]{1, 0, 1, 1, 1, 0, 1, 0}, java.util.Arrays.copyOf((byte[]) get("PetancaScene", "menuVisible"), 8));
    }

    @Test
    public void soundSettingIsKeptAcrossARestart() throws Exception {
        toMainMenu();
        assertTrue((Boolean) get("app.GameMIDlet", "sSound"));
        // pick(2) toggles sound; each toMainMenu reboots the MIDlet with fresh classes but the
        // same in-memory record stores, so the flag read after a reboot is the stored one.
        pick(2);
        await("sound off", 5, () -> !(Boolean) get("app.GameMIDlet", "sSound"));
        toMainMenu();
        assertFalse((Boolean) get("app.GameMIDlet", "sSound"));
        pick(2);
        await("sound on", 5, () -> (Boolean) get("app.GameMIDlet", "sSound"));
        toMainMenu();
        assertTrue((Boolean) get("app.GameMIDlet", "sSound"));
    }

    @Test
    public void helpAndAboutPageThroughAndReturn() throws Exception {
        toMainMenu();
        for (int item : new int[]{3, 4}) {
            // Kept by reference: the await below sees the pages built once pageLines refers to
            // another object.
            Object before = get("PetancaScene", "pageLines");
            pick(item);
            await("the pages", 5, () -> get("PetancaScene", "pageLines") != before);
            // The emulator window's Graphics keeps the clip that the menu's last frame left: redraw the page
            // over a marked screen with a 1x1 clip left on it, and no mark may remain.
            Object canvas = get("GameCanvas", "instance");
            set(canvas, "paused", true);
            // Gives the render loop time to see paused before this thread draws on the canvas's
            // graphics.
            Thread.sleep(200);
            J2SEDisplayGraphics graphics = (J2SEDisplayGraphics) get(canvas, "graphics");
            graphics.setColor(0xff00ff);
            int width = num("PetancaScene", "menuWidth"), height = num("PetancaScene", "menuHeight");
            graphics.fillRect(0, 0, width, height);
            // With a 1x1 clip left on the graphics, the page redraw must set its own clip to cover
            // the marked area.
            graphics.setClip(0, 0, 1, 1);
            set("PetancaScene", "redrawPage", true);
            // Draws the page once directly on the marked graphics, with redrawPage set just
            // before.
            call(get(canvas, "menuScreen"), "updateMenu", graphics, 0);
            set(canvas, "paused", false);
            BufferedImage screen = (BufferedImage) ((J2SEMutableImage) graphics.getImage()).getImage();
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Only the low 24 colour bits are compared; any pixel still showing the mark
                    // means part of the screen was not redrawn.
                    assertNotEquals("the previous screen left under the first page", 0xff00ff, screen.getRGB(x, y) & 0xffffff);
                }
            }
            int pages = num("PetancaScene", "pageCount");
            assertTrue(pages > 1);
            // Each FIRE must advance pageStart; after pages minus one presses the last page shows,
            // and one more FIRE returns to the main menu.
            for (int page = 1; page < pages; page++) {
                int start = num("PetancaScene", "pageStart");
                press(FIRE);
                await("the next page", 5, () -> num("PetancaScene", "pageStart") > start);
            }
            press(FIRE);
            await("the main menu", 5, () -> num("PetancaScene", "menuState") == 2);
            // Lets the main menu settle before the next item is picked.
            Thread.sleep(300);
        }
    }

    @Test
    public void exitEndsTheLoopAndDestroysTheMIDlet() throws Exception {
        toMainMenu();
        Object canvas = get("GameCanvas", "instance");
        // The loop thread is read before exit is picked; exit must end it within 5 seconds and
        // leave a different current MIDlet.
        Thread loop = (Thread) get(canvas, "loopThread");
        pick(6);
        loop.join(5000);
        assertFalse(loop.isAlive());
        assertNotEquals(midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void hidingPausesAndStopsTheMusicShowingRestartsIt() throws Exception {
        toMainMenu();
        Object canvas = get("GameCanvas", "instance");
        assertTrue((Boolean) get("GameCanvas", "soundActive"));
        // While a Form holds the display, the canvas and the scene are paused and the music is
        // stopped; the canvas comes back unpaused with sound on.
        interrupt(() -> {
            try {
                assertTrue((Boolean) get(canvas, "paused"));
                assertTrue((Boolean) get("PetancaScene", "paused"));
                assertFalse((Boolean) get("GameCanvas", "soundActive"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertFalse((Boolean) get(canvas, "paused"));
        assertTrue((Boolean) get("GameCanvas", "soundActive"));

        Thread loop = (Thread) get(canvas, "loopThread");
        // Pausing and resuming through the MIDlet lifecycle may start a new loop thread, but the
        // old one must then have ended.
        org.microemu.MIDletBridge.getMIDletAccess(midlet).pauseApp();
        org.microemu.MIDletBridge.getMIDletAccess(midlet).startApp();
        Thread.sleep(200);
        assertTrue("one render loop after the MIDlet resumes", get(canvas, "loopThread") == loop || !loop.isAlive());
    }

    @Test
    public void wrapTextBreaksAtSpacesWithinTheWidth() throws Exception {
        toMainMenu();
        Object font = get("app.GameMIDlet", "font");
        String text = "the jack is the small ball of the game";
        // Two pixels wider than "the jack is", so the first line holds exactly those three words.
        int width = (Integer) call(font, "stringWidth", "the jack is") + 2;
        String[] lines = (String[]) call("GameCanvas", "wrapText", null, font, width, text);
        assertEquals("the jack is", lines[0]);
        // Joining the lines with single spaces gives back the text, so breaks fall only at spaces
        // and no word is cut.
        assertEquals(text, String.join(" ", lines));
        for (String line : lines) {
            assertTrue(line, (Integer) call(font, "stringWidth", line) <= width);
        }
        // With width 0, the text is split only at its newline.
        String[] unwrapped = (String[]) call("GameCanvas", "wrapText", null, font, 0, "one\ntwo");
        assertArrayEquals(new String[]{"one", "two"}, unwrapped);
    }

    @Test
    public void fontWidthsAddAdvancesAndSkipAccents() throws Exception {
        toMainMenu();
        Object font = get("app.GameMIDlet", "font");
        int advance = (Integer) call(font, "charAdvance", 'W');
        int width = (Integer) call(font, "charWidth", 'a');
        assertTrue(advance > 0 && width > 0);
        // A string's width adds the advance of each character before the last and the width of the
        // last: for "Wa", that is advance(W) plus width(a).
        assertEquals(advance + width, call(font, "stringWidth", "Wa"));
        // A leading acute accent adds nothing to the width.
        assertEquals(call(font, "stringWidth", "a"), call(font, "stringWidth", "\u00b4a"));
        // Drawing two non-ASCII characters must not throw.
        call(font, "drawString", javax.microedition.lcdui.Image.createImage(40, 20).getGraphics(), "\u0141\u20ac", 0, 0, 0);
        assertTrue(num(get("app.GameMIDlet", "sFontBig"), "height") > num(font, "height"));
    }

    @Test
    public void findResourceReadsAnEntryOfAPackedArchive() throws Exception {
        toMainMenu();
        // findResource returns 1 for an entry present in the archive and leaves its bytes in
        // resourceData, here starting with the PNG signature; for a missing entry it returns 0 and
        // leaves resourceData null.
        assertEquals(1, call("PetancaScene", "findResource", "/ingame.d", "bola1.png"));
        byte[] data = (byte[]) get("PetancaScene", "resourceData");
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, java.util.Arrays.copyOf(data, 4));
        assertEquals(0, call("PetancaScene", "findResource", "/ingame.d", "bola9.png"));
        assertNull(get("PetancaScene", "resourceData"));
    }
}
