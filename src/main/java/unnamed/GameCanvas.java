/*
 * Drives the game: a loop thread updates and draws the current view into the Graphics saved by
 * paint, then calls repaint and serviceRepaints, and passes a measured fixed-point frame time to
 * the next update. When an update returns another view number, the views are released and a new
 * PetancaScene is built for menu or game according to viewMode, with a banner drawn for
 * transitionTimer frames in between. Key callbacks set and clear bits in the static keyState,
 * which other code polls through isKeyDown or consumeKey. Static helpers add an image cache,
 * big-endian int packing, text wrapping with the bitmap font and wrappers for MMAPI players.
 */
package unnamed;

import app.GameMIDlet;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Main game canvas that manages the game loop, input handling,
 * view rendering, and sound playback lifecycle.
 *
 * <p>
 * A background thread started by {@link #startLoop()} drives the render
 * loop and creates the current view on demand. Key events are turned
 * into bits of {@link #keyState}.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Set by the constructor; consumeKey locks on it and wrapText loads resources through it, so
     * both need the canvas built first.
     */
    public static GameCanvas instance;
    public static GameMIDlet midlet;
    /**
     * View number passed to the menu scene constructor; it changes only when an update returns a
     * new number other than -1 or -2.
     */
    private int currentView;
    private PetancaScene gameScreen;
    private PetancaScene menuScreen;

    public boolean destroyed;
    public boolean viewCreated;
    private boolean paused;

    /**
     * frameStart and lastTime are the start and end of the current frame in milliseconds; their
     * difference gives frameDelta.
     */
    private long frameStart;
    private long lastTime;
    /**
     * Bit flags: 2 up, 4 down, 8 left, 16 right, 32 fire, 64 for key code -6 or 6, 128 for key
     * code -7 or 7.
     */
    public static int keyState;
    public static int frameDelta;
    /**
     * Number of loop passes to skip drawing after showNotify.
     */
    private int repaintCountdown;

    /**
     * imageCache and imageCacheKeys are parallel 32-slot arrays; a key of length zero marks a free
     * slot.
     */
    public static Image[] imageCache;
    public static String[] imageCacheKeys;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * When true, each frame is padded to 66 ms and frameDelta is fixed at 270.
     */
    public static boolean frameLimited;
    public static byte viewMode;

    public Thread loopThread;

    public Graphics graphics;
    /**
     * Frames left to draw the banner before the next view is constructed.
     */
    public static byte transitionTimer;
    /**
     * Set by startPlayer and cleared by stopPlayer, whether or not the player call succeeded.
     */
    public static boolean soundActive;

    public GameCanvas(GameMIDlet owner) {
        currentView = 0;
        midlet = owner;
        viewCreated = false;
        paused = false;
        instance = this;
        viewMode = 0;
        super.setFullScreenMode(true);
    }

    /**
     * The paused flag makes repeated calls do nothing until showNotify. Dropping graphics stops
     * drawing until paint supplies a new context. In menu mode only the menu music stops; in game
     * mode every non-null sound player is stopped.
     */
    public final void hideNotify() {
        if (paused) {
            return;
        }

        graphics = null;
        PetancaScene.paused = true;
        paused = true;
        if (GameCanvas.viewMode == 0) {
            if (GameMIDlet.sSound) {
                stopPlayer(PetancaScene.menuMusic);
                return;
            }
        } else {
            if (GameMIDlet.sSound && PetancaScene.sounds != null) {
                for (int i = 0; i < PetancaScene.sounds.length; ++i) {
                    if (PetancaScene.sounds[i] != null) {
                        stopPlayer(PetancaScene.sounds[i]);
                    }
                }
            }

        }
    }

    /**
     * Menu music restarts, looping, only with sound on, in menu mode and past view 0. A countdown
     * of 8 makes the loop skip 8 passes before drawing resumes.
     */
    public final void showNotify() {
        if (!paused) {
            return;
        }

        paused = false;
        if (GameMIDlet.sSound && currentView > 0 && GameCanvas.viewMode == 0) {
            startPlayer(PetancaScene.menuMusic, 1);
        }

        repaintCountdown = 8;
    }

    /**
     * Starts the background render loop thread.
     */
    public final void startLoop() {
        // startApp calls this only while loopThread is null, so one loop thread runs.
        loopThread = new Thread(this);
        frameStart = 0L;
        lastTime = 0L;
        loopThread.start();
    }

    /**
     * Render loop: draws the current view and measures the frame time step.
     */
    public final void run() {
        while (!this.destroyed) {
            // Drawing goes straight into the Graphics saved by paint, and repaint with
            // serviceRepaints then shows it. A null graphics skips drawing but still repaints so
            // paint can supply one.
            if (!this.paused && this.repaintCountdown == 0) {
                this.frameStart = System.currentTimeMillis();
                if (this.graphics != null) {
                    this.drawFrame(this.graphics);
                }

                this.repaint();
                this.serviceRepaints();
            }

            if (this.repaintCountdown > 0 && !this.paused) {
                --this.repaintCountdown;
            }

            // Unlimited mode sleeps 1 ms and takes the end time only while not paused; limited
            // mode pads the frame instead.
            if (!frameLimited) {
                try {
                    Thread.sleep(1L);
                } catch (InterruptedException e) {
                }

                if (!this.paused) {
                    this.lastTime = System.currentTimeMillis();
                }
            } else {
                this.lastTime = System.currentTimeMillis();
                // Example: a 20 ms frame sleeps 46 ms more.
                if (this.lastTime - this.frameStart < 66L) {
                    try {
                        Thread.sleep(66L - (this.lastTime - this.frameStart));
                    } catch (Exception e) {
                    }
                }
            }

            if (!frameLimited) {
                // frame time in 1/4096 s; overly long frames are clamped
                frameDelta = (int) ((this.lastTime - this.frameStart << 12) / 1000L);
                // Example: 50 ms gives (50 << 12) / 1000 = 204. A frame of 200 ms or more gives at
                // least 819 and is replaced by 409, about 100 ms.
                if (frameDelta >= 819) {
                    frameDelta = 409;
                }
            } else {
                // 270/4096 s is about 66 ms, the padded frame length.
                frameDelta = 270;
            }
        }

        // After the loop exits, the menu music is closed and the platform is told the MIDlet is
        // finished.
        if (this.destroyed) {
            closePlayer(PetancaScene.menuMusic);
            midlet.notifyDestroyed();
        }
    }

    /**
     * Returns the canvas width.
     */
    public final int getWidth() {
        // The width and height are fixed values, so paint records 176 by 208 as the screen size
        // whatever the device reports.
        return 176;
    }

    /**
     * Returns the canvas height.
     */
    public final int getHeight() {
        return 208;
    }

    /**
     * An update's result means: -2 stay; -1 tear down but keep currentView, so the same view
     * number is rebuilt; any other new number switches to that view.
     */
    private void drawFrame(Graphics g) {
        int nextView = 0;
        if (this.viewCreated && !this.destroyed) {
            if (GameCanvas.viewMode == 1) {
                nextView = this.gameScreen.updateGame(g, frameDelta);
            } else {
                nextView = this.menuScreen.updateMenu(g, frameDelta);
            }

            // In game mode the menu music player is closed and dropped, so it must be reloaded
            // before reuse.
            if (GameCanvas.viewMode == 1) {
                closePlayer(PetancaScene.menuMusic);
                PetancaScene.menuMusic = null;
            }

            if (nextView != this.currentView && nextView != -2) {
                // Views 11 and up, and any switch made in game mode, get a 5-frame banner;
                // otherwise transitionTimer is already 0 and the new view is built on the next
                // frame.
                if (nextView >= 11) {
                    transitionTimer = 5;
                }

                if (GameCanvas.viewMode == 1) {
                    transitionTimer = 5;
                }

                // Keys are cleared so a press made in the old view does not act in the new one.
                keyState = 0;
                this.viewCreated = false;
                if (nextView != -1) {
                    this.currentView = nextView;
                }
                if (this.gameScreen != null) {
                    this.gameScreen.releaseGame();
                }
                this.gameScreen = null;
                if (this.menuScreen != null) {
                    this.menuScreen.releaseMenu();
                }
                this.menuScreen = null;
                // Both views are released and collected before the next one is allocated.
                System.gc();
            }
        }

        if (!this.viewCreated && !this.destroyed) {
            // The view is built only once the banner countdown reaches zero; the constructor used
            // depends on viewMode at that moment.
            if (transitionTimer == 0) {
                switch (GameCanvas.viewMode) {
                    case 0:
                        this.menuScreen = new PetancaScene(this.currentView, this.getWidth(), this.getHeight());
                        break;
                    case 1:
                        this.gameScreen = new PetancaScene(this.getWidth(), this.getHeight());
                }
                this.viewCreated = true;
                // Returns without updating, so a new view first runs on the next frame.
                return;
            }
            drawStatusText(g);
        }

    }

    /**
     * Records the screen size and keeps the graphics context for the render loop.
     */
    public final void paint(Graphics g) {
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        // The loop draws with this context outside paint.
        this.graphics = g;
    }

    private static void drawStatusText(Graphics g) {
        g.setColor(0);
        // Centers a band vertically: with a font height of 10, the band starts at y 98 and is 12
        // pixels high, and the text is drawn at y 100.
        g.fillRect(0, (screenHeight - GameMIDlet.font.height >> 1) - 1, screenWidth, GameMIDlet.font.height + 2);
        GameMIDlet.font.drawString(g, PetancaScene.texts[20], screenWidth >> 1, (screenHeight - GameMIDlet.font.height >> 1) + 1, 1);
        --transitionTimer;
    }

    /**
     * Returns the cached image for a key, loading it into a free cache slot on first use.
     */
    public static Image loadImage(String archive, String filename) {
        // The lookup matches the filename only, so the same name from two archives shares a slot.
        // freeSlot is the first empty slot met during the scan.
        if (imageCache == null) {
            imageCache = new Image[32];
            imageCacheKeys = new String[32];

            for (int i = 0; i < imageCacheKeys.length; ++i) {
                imageCacheKeys[i] = "";
            }
        }

        int freeSlot = -1;

        for (int i = 0; i < imageCacheKeys.length; ++i) {
            String key = imageCacheKeys[i];
            if (key.compareTo(filename) == 0) {
                return imageCache[i];
            }

            if (imageCacheKeys[i].length() == 0 && freeSlot == -1) {
                freeSlot = i;
            }
        }

        if (archive == null) {
            try {
                // If createImage fails, the slot stays null but its key is still recorded, so
                // later calls return null without retrying.
                imageCache[freeSlot] = Image.createImage(filename);
            } catch (Exception e) {
            }
        } else {
            imageCache[freeSlot] = PetancaScene.loadResourceImage(archive, filename);
        }

        imageCacheKeys[freeSlot] = filename;
        return imageCache[freeSlot];
    }

    /**
     * Writes an int to a byte buffer at the given offset.
     */
    public static void writeInt(int value, byte[] buffer, int offset) {
        // Big-endian: 258 is stored as the bytes 0, 0, 1, 2.
        buffer[offset] = (byte) (value >>> 24);
        buffer[offset + 1] = (byte) (value >>> 16);
        buffer[offset + 2] = (byte) (value >>> 8);
        buffer[offset + 3] = (byte) value;
    }

    /**
     * Reads an int from a byte buffer at the given offset.
     */
    public static int readInt(byte[] buffer, int offset) {
        // Masking with 255 stops sign extension, so a byte of -1 contributes 255 rather than
        // setting all higher bits.
        return (buffer[offset] & 255) << 24 | (buffer[offset + 1] & 255) << 16 | (buffer[offset + 2] & 255) << 8 | buffer[offset + 3] & 255;
    }

    /**
     * Tests whether all the given key flag bits are held down.
     */
    public static boolean isKeyDown(int mask) {
        // Every bit must be set: mask 10 needs both up and left.
        return (keyState & mask) == mask;
    }

    /**
     * Tests whether the key flag bits were held down, then marks them consumed.
     */
    public static boolean consumeKey(int mask) {
        int state;
        // Uses the same monitor as the synchronized key handlers, so reading and clearing are
        // atomic. The bits are cleared even when only some were set.
        synchronized (instance) {
            state = keyState;
            keyState &= ~mask;
        }
        return (state & mask) == mask;
    }

    /**
     * Sets the key flag bits for a pressed key.
     */
    public final synchronized void keyPressed(int keyCode) {
        // These key codes are checked before the game-action mapping and return at once.
        if (keyCode == -6 || keyCode == 6) {
            keyState |= 64;
            return;
        }
        if (keyCode == -7 || keyCode == 7) {
            keyState |= 128;
            return;
        }
        // A key is checked both as a game action and as a digit key; if both match, the same bit
        // is simply set twice.
        switch (this.getGameAction(keyCode)) {
            case UP:
                keyState |= 2;
                break;
            case LEFT:
                keyState |= 8;
                break;
            case RIGHT:
                keyState |= 16;
                break;
            case DOWN:
                keyState |= 4;
                break;
            case FIRE:
                keyState |= 32;
        }

        switch (keyCode) {
            case KEY_NUM2:
                keyState |= 2;
                return;
            case KEY_NUM4:
                keyState |= 8;
                return;
            case KEY_NUM5:
                keyState |= 32;
                return;
            case KEY_NUM6:
                keyState |= 16;
                return;
            case KEY_NUM8:
                keyState |= 4;
            default:
        }
    }

    /**
     * Clears the key flag bits when a key is released.
     */
    public final synchronized void keyReleased(int keyCode) {
        // Mirrors keyPressed: key codes -6/6 and -7/7 clear bit 64 or 128; other keys clear their
        // game-action bit and their digit bit.
        if (keyCode != -6 && keyCode != 6) {
            if (keyCode != -7 && keyCode != 7) {
                switch (this.getGameAction(keyCode)) {
                    case UP:
                        keyState &= ~2;
                        break;
                    case LEFT:
                        keyState &= ~8;
                        break;
                    case RIGHT:
                        keyState &= ~16;
                        break;
                    case DOWN:
                        keyState &= ~4;
                        break;
                    case FIRE:
                        keyState &= ~32;
                        break;
                    default:
                }

                switch (keyCode) {
                    case KEY_NUM2:
                        keyState &= ~2;
                        return;
                    case KEY_NUM4:
                        keyState &= ~8;
                        return;
                    case KEY_NUM5:
                        keyState &= ~32;
                        return;
                    case KEY_NUM6:
                        keyState &= ~16;
                        return;
                    case KEY_NUM8:
                        keyState &= ~4;
                    default:
                }
            } else {
                keyState &= ~128;
            }
        } else {
            keyState &= ~64;
        }
    }

    /**
     * Wraps text into lines fitting a given width, using the bitmap font's
     * character advance table.
     *
     * @param resourcePath path to a text resource to read; used only when
     * {@code content} is null.
     * @param font the bitmap font used for width computation.
     * @param maxWidth maximum pixel width per line (0 = no wrapping).
     * @param content fixed string content used instead of a resource file.
     * @return array of wrapped text lines, or null on failure.
     */
    public static String[] wrapText(String resourcePath, PetancaScene font, int maxWidth, String content) {
        // Reads one character at a time into lineChars, which holds up to 256 per line, tracking
        // pixel width and the last space or newline. A newline, or a character that would push the
        // width past maxWidth, ends the line at the last space, and the rest is carried to the
        // next line. With maxWidth 0 every width counts as 0, so only newlines split lines.
        Vector vector = new Vector();
        int bufIdx = 0;
        boolean unicodeMode = false;
        int posLastSpace = 0;
        int widthSoFar = 0;
        InputStream inputStream = null;
        DataInputStream dataInputStream = null;
        char charValue = ' ';
        String[] result = null;
        char[] lineChars = new char[256];
        if (resourcePath != null) {
            inputStream = instance.getClass().getResourceAsStream(resourcePath);
        }

        // The first character is read below, so string reading continues from index 1.
        int contentIndex = 1;
        if (inputStream != null && content == null) {
            dataInputStream = new DataInputStream(inputStream);

            try {
                int firstByte;
                // a leading 0xFE byte marks a file of UTF-16 chars
                if ((firstByte = dataInputStream.readByte() & 255) == 254) {
                    // Skips the byte after the marker before reading 16-bit chars.
                    dataInputStream.readByte();
                    unicodeMode = true;
                    charValue = dataInputStream.readChar();
                } else {
                    charValue = (char) firstByte;
                }
            } catch (Exception e) {
            }
        } else {
            charValue = content.charAt(0);
        }

        try {
            while (true) {
                boolean readNext = true;
                lineChars[bufIdx] = charValue;
                // A space at the start of an empty line is dropped: bufIdx goes to -1 and is
                // raised back to 0 below.
                if (bufIdx == 0 && widthSoFar == 0 && charValue == ' ') {
                    --bufIdx;
                }

                if (charValue == ' ' || charValue == '\n') {
                    posLastSpace = bufIdx;
                }

                int charWidth;
                if (maxWidth != 0) {
                    charWidth = font.charAdvance(charValue);
                } else {
                    charWidth = 0;
                }

                // Example with maxWidth 20 and 5-pixel characters, input "ab cd": at 'd' the width
                // would be 25, so "ab" is emitted, 'c' is carried with width 5 and 'd' is
                // processed again on the new line.
                if (charValue == '\n' || widthSoFar + charWidth > maxWidth) {
                    // posLastSpace >= bufIdx means the breaking character is itself the last space
                    // or newline, so everything before it forms the line.
                    if (maxWidth == 0 || posLastSpace >= bufIdx) {
                        vector.addElement(new String(lineChars, 0, posLastSpace));
                        bufIdx = 0;
                        widthSoFar = 0;
                    } else {
                        widthSoFar = 0;
                        if (posLastSpace > 0) {
                            vector.addElement(new String(lineChars, 0, posLastSpace));
                            ++posLastSpace;
                            int carried = 0;

                            // move the part after the last space to the next line
                            while (posLastSpace < bufIdx) {
                                lineChars[carried] = lineChars[posLastSpace];
                                widthSoFar += font.charAdvance(lineChars[carried]);
                                ++posLastSpace;
                                ++carried;
                            }

                            bufIdx = carried;
                        } else {
                            // The line has no space, so the word is broken here and the
                            // overflowing character is processed again on the next line.
                            vector.addElement(new String(lineChars, 0, bufIdx));
                            bufIdx = 0;
                        }
                    }

                    posLastSpace = 0;
                    if (charValue != '\n') {
                        readNext = false;
                    }
                } else {
                    ++bufIdx;
                    widthSoFar += charWidth;
                }

                if (readNext) {
                    if (content == null) {
                        if (unicodeMode) {
                            charValue = dataInputStream.readChar();
                        } else {
                            charValue = (char) (dataInputStream.readByte() & 255);
                        }
                    } else {
                        charValue = content.charAt(contentIndex++);
                    }
                }
            }
        } catch (EOFException e) {
            // End of stream finishes normally, adding the partial last line.
            vector.addElement(new String(lineChars, 0, bufIdx));
            result = new String[vector.size()];
            vector.copyInto(result);
        } catch (Exception e) {
            // With string content, reading past the end throws from charAt and finishes the same
            // way; for a stream, any other error returns null.
            if (content != null) {
                vector.addElement(new String(lineChars, 0, bufIdx));
                result = new String[vector.size()];
                vector.copyInto(result);
            }
        }

        try {
            dataInputStream.close();
        } catch (Exception e) {
        }

        vector.removeAllElements();
        return result;
    }

    /**
     * Returns null if the resource is missing or creation fails; the result is typed Object and
     * the helpers below cast it back to Player.
     */
    public final Object createPlayer(String resourcePath, String mimeType) {
        Player player = null;
        InputStream inputStream = null;

        try {
            if ((inputStream = this.getClass().getResourceAsStream(resourcePath)) != null) {
                player = Manager.createPlayer(inputStream, mimeType);
            }
        } catch (Exception e) {
            try {
                inputStream.close();
            } catch (Exception e2) {
            }
        }

        return player;
    }

    public static void closePlayer(Object player) {
        if (player != null) {
            ((Player) player).close();
        }
    }

    public static void startPlayer(Object player, int loopCount) {
        if (player == null) {
            return;
        }

        try {
            // Only bit 0 of loopCount matters: if it is set, the player loops forever; otherwise
            // it plays once.
            if ((loopCount & 1) != 0) {
                ((Player) player).setLoopCount(-1);
            }

            ((Player) player).prefetch();
            ((Player) player).start();
        } catch (Exception e) {
        }

        soundActive = true;
    }

    public static void stopPlayer(Object player) {
        if (player != null) {
            try {
                ((Player) player).stop();
            } catch (Exception e) {
            }
        }

        soundActive = false;
    }

    public final Object openPlayer(String resourcePath, String mimeType) {
        return this.createPlayer(resourcePath, mimeType);
    }

    public final void playSound(Object player, int loopCount) {
        startPlayer(player, loopCount);
    }

    /**
     * Only stops the player; it is not closed.
     */
    public final void releasePlayer(Object player) {
        stopPlayer(player);
    }
}
