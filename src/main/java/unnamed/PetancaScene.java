/*
 * Implements a ball game played on a projected 3D court, together with its menus, bitmap fonts,
 * sprites and ball physics, all in one class whose constructor overload picks the role: sprite
 * bank, court renderer, game scene, menu screen, font or physics ball. Each frame, a menu instance
 * runs updateMenu, which returns the next menu state. The game instance runs updateGame, which
 * handles the turn phases, steps the balls in updatePhysics, draws the court and then the balls
 * far to near, and returns a state code. Most shared state is static (scores, players, camera,
 * projection output, link packet, menu selection), so game and menu instances communicate through
 * those fields rather than through references. Arithmetic is fixed point with 12 fractional bits
 * (4096 = 1.0), and projectCamera leaves its result in projX and projY, which callers read right
 * after each call.
 */
package unnamed;

import app.GameMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Each role reuses the same instance fields with different meanings. For example, radius is a ball
 * radius in 4.12 for a ball, the lateral slide speed for the game scene, the state to return to on
 * Back for a menu, and an accent glyph offset for a font. Check which constructor built an
 * instance before reading any field.
 */
public final class PetancaScene {
    /**
     * Per field, four ints per decoration: scroll position, wrap limit, and x and y offset from
     * the background's top-left corner. scrollDecor changes the position in place, and because the
     * array is static the positions carry over into later games.
     */
    public static int[][] decorData;
    /**
     * Per sprite, four shorts per frame: source x, source y, width and height inside the sprite's
     * sheet. drawFrame clips to the width and height and shifts the sheet by the source corner.
     */
    public static final short[][] frameRects;
    /**
     * Sheet file names per sprite id, loaded into consecutive image slots. Ids 0 to 7 come from
     * the character archive and id 8 from the in-game archive.
     */
    public static final String[][] spriteFiles;
    /**
     * Per sprite, which of its sheets, counted from the sprite's first slot, holds each frame. For
     * example, frames 3 to 6 of sprite 2 come from its second sheet.
     */
    public static final byte[][] frameImages;
    /**
     * Per animation, the compound frame shown at each step. Animation 0 holds frame 0, 1 cycles 0,
     * 1, 0, 2, and 2 and 3 repeat frames 3 and 4 for eight steps.
     */
    private static final byte[][] animSequences;
    /**
     * Per character, (x, y) pairs indexed by throw-animation step times two, giving where the held
     * ball sits relative to the sprite. The first sprite bank built scales these values once.
     */
    public static byte[][] holdOffsets;
    /**
     * Per character, five compound frames stored back to back, each as a part count followed by
     * that many (sub-frame, dx, dy) triples. Records vary in length, so readers walk them with
     * offset += count * 3 + 1.
     */
    private static final byte[][] compoundFrames;
    private static final byte[] spareTable;
    private static final byte[] spareFlags;
    /**
     * Per sprite and animation, a (dx, dy) pixel shift for each step. A dx of -127 means no shift;
     * animation 2 bobs the sprite by 0, -3, -6, -3 pixels.
     */
    private static final byte[][][] animOffsets;
    /**
     * Set by the first sprite bank so the static compoundFrames and holdOffsets tables are scaled
     * only once; each further scaling would shrink them again.
     */
    private static boolean tablesScaled;
    /**
     * Sprite bank: 32 sheet slots. Court: horizontal floor strips. Game scene: one ball image per
     * team, drawn through drawScaled.
     */
    public Image[] images;
    /**
     * Sprite bank: first image slot of each sprite id. Ball: contact flags indexed by the other
     * ball's ident. Game scene: saved active flags during countPoints. Font: six bytes per glyph.
     */
    public byte[] byteData;
    /**
     * Sprite bank: elapsed time and step per animation, two ints each. Game scene: the player
     * sprite's screen x and y. Ball: scratch relative velocity used by collide.
     */
    public int[] animCounters;
    /**
     * Sprite bank: last animation drawn per sprite. Court: near and far floor points, x, y and z
     * each. Game scene: ball indices in draw order. Ball: projected screen x and y written by
     * screenSize.
     */
    public int[] points;
    /**
     * Sprite bank: set when any animation sequence wraps. Game scene: set once a throw is
     * committed, which stops the tally and frameCount accumulation.
     */
    public boolean animDone;
    public Image mainImage;
    public Image[] extraImages;
    /**
     * Game scene: state code returned by updateGame. Court: floor strip height in pixels. Splash:
     * vertical speed of the first logo piece.
     */
    public int stateValue;
    /**
     * Court: background fill colour. Game scene: frame time summed over frameCount frames,
     * averaged in updatePower and sent with a link throw.
     */
    public int tally;
    /**
     * Fill colour drawn behind each field's floor, indexed by fieldIndex.
     */
    public static int[] courtColors;
    /**
     * The most recently built game scene. Balls reach it from integrate to play the ground-contact
     * sound.
     */
    public static PetancaScene scene;
    public static int viewWidth;
    public static int viewHeight;
    public static boolean paused;
    /**
     * Screen position written by projectCamera. The next projectCamera call overwrites it, so
     * callers copy it right away.
     */
    public static int projX;
    public static int projY;
    /**
     * Added to every projected y. updateCourt sets it so the near floor edge lands on the view's
     * bottom row.
     */
    public static int cameraOffsetY;
    /**
     * Turn state: -1 challenge intro text, 0 placing the ball, 1 aiming, 2 spin gauge, 3 power
     * gauge, 4 throw animation until release, 5 after release until the throw sequence wraps, 6
     * waiting for balls to settle and the round banner, 7 link round-end handshake, 8 challenge
     * retry prompt. updateGame also calls updateAi in phase 10.
     */
    public static int phase;
    /**
     * Cumulative points per team, shown in the results table and compared there with the match
     * target.
     */
    public static int[] totalScores;
    /**
     * Points per team per round, ten round columns per team; scoreRound fills column roundIndex.
     */
    public static byte[][] roundScores;
    /**
     * Team that scored the last round, or -1 until one has. It selects the banner colour and the
     * celebrating sprite.
     */
    public static byte roundWinner;
    public static byte roundIndex;
    public static BluetoothLink link;
    /**
     * Camera translation in 4.12 world units, added before the perspective divide. x pans with the
     * ball, and y descends from a raised start down to 2048.
     */
    public static int[] cameraPos;
    /**
     * Camera tilt fed into the rotation in projectCamera; updateCamera keeps it within 163 of
     * baseAngle.
     */
    public static int cameraAngle;
    /**
     * Perspective scale factors in 4.12, derived from the screen size in initProjection.
     */
    public static int focalX;
    public static int focalY;
    /**
     * Character id per player slot, also used as the sprite id for drawing. A link game uses -1 to
     * mark the opponent's choice as not yet known.
     */
    public static byte[] playerChars;
    /**
     * Nonzero for human-controlled slots; updateAi plays the turns of slots holding zero.
     */
    public static byte[] humanPlayers;
    /**
     * Slot that throws first in a round. nextTurn advances it after each round by one, or by two
     * with four players.
     */
    public static byte firstPlayer;
    public static byte lastPlayer;
    public static byte currentPlayer;
    public static byte playerCount;
    public static byte fieldIndex;
    public static byte challengeLevel;
    /**
     * Shared 32-byte link message. Byte 0 is the type (0 position, 3 setup, 4 throw, 126 round
     * done, 127 acknowledge), followed by 4-byte ints at offsets 1, 5, 9 and 13.
     */
    public static byte[] packet;
    public int frameCount;
    public int baseAngle;
    public int rotation;
    /**
     * Game scene: the court renderer. Character select and results: a sprite bank holding the
     * characters on show.
     */
    public PetancaScene court;
    /**
     * Ball bodies. Index 0 is the jack; takeBall hands the rest to players.
     */
    public PetancaScene[] balls;
    public PetancaScene currentBall;
    public Image shadowImage;
    /**
     * Ball: radius in 4.12 (614 for the jack, 1024 otherwise). Game scene: lateral slide speed.
     * Menu: state to return to on Back. Font: glyph offset of one accent mark.
     */
    public int radius;
    public int wobble;
    /**
     * Game scene: time accumulated before the computer player acts. Splash: y offset of the first
     * logo piece.
     */
    public int timer;
    /**
     * Ball: acceleration for this step, cleared in applyStep. Game scene: phases of the six
     * aim-line dots, 682 apart.
     */
    public int[] accel;
    public int markerPhase;
    public int wave;
    public int aimAngle;
    /**
     * Ball: velocity in 4.12. Game scene: aim direction, later scaled by power into the throw
     * velocity.
     */
    public int[] velocity;
    /**
     * Ball: mass-like weight, 4096 by default and 819 for the jack, inverted in collide. Game
     * scene: power gauge value, later the throw multiplier.
     */
    public int power;
    /**
     * Game scene: spin gauge value, later the upward throw component. Menus reuse it as a blink
     * timer.
     */
    public int spin;
    /**
     * Game scene: right gauge fill, taken from power. Ball: count of consecutive frames without
     * movement. Font: tallest glyph height. Menus: slide position.
     */
    public int height;
    /**
     * Game scene: left gauge fill, taken from spin. Splash: frames left before it ends once both
     * pieces rest.
     */
    public int gauge;
    /**
     * Ball: at rest, so integrate skips it. Game scene: set by drawGauge when the spin gauge is at
     * 4014 or more; updatePower then makes a special throw and playerAnimation removes the ball.
     */
    public boolean stopped;
    /**
     * Ball: has hit another ball. Game scene: set by drawGauge and updatePower when the power
     * gauge is at 3276 or more.
     */
    public boolean touched;
    /**
     * Ball: carried by the player and not yet released, so gravity is off. Game scene: result of
     * checkChallenge.
     */
    public boolean held;
    /**
     * Game scene: ball index at one end of the challenge distance line. Menu: remaining blink
     * steps after a confirm, during which the list ignores keys.
     */
    public byte highlight;
    /**
     * Ball: owning team, -1 when unassigned and 126 for the jack. Game scene: ball index at the
     * other end of the challenge distance line. Menu: intro stage.
     */
    public byte team;
    /**
     * Set once checkChallenge has evaluated the round, so the result kept in held is reused.
     */
    public boolean checked;
    /**
     * Ball: world x, y and z in 4.12, with x held in 0..24576 by the side walls. Game scene: aim
     * line start in entries 0..2 and end in 3..5.
     */
    public int[] position;
    public Image[] portraits;
    public Image tileImage;
    public Image arrowImage;
    public Image digitsImage;
    public PetancaScene sprites;
    /**
     * When set, updateGame draws a measured line between the closest ball and the jack, or between
     * the challenge pair.
     */
    public boolean showDistance;
    /**
     * Game scene: help pages are overlaid on the game. Ball: reached the ground before touching
     * any ball; challenge opcode 1 reads this.
     */
    public boolean helpVisible;
    /**
     * Ball: displacement for this frame, computed in integrate and added in applyStep. Game scene:
     * world position of the satellite image.
     */
    public int[] step;
    public int speed;
    /**
     * Set when a special throw leaves the ball falling fast; drawBalls then draws the bouncing
     * satellite image.
     */
    public boolean satelliteVisible;
    /**
     * True once the link acknowledged the pending message. Until then updateGame drops keys and
     * shows the link status.
     */
    public boolean linkReady;
    /**
     * Shared sound handles: 0 the intro tune, 1 ground contact, 3 when a throw leaves another team
     * closest, 4 when it leaves the player's team closest; slot 2 stays empty.
     */
    public static Object[] sounds;
    /**
     * Game scene: time since start; sound effects are held back until it reaches 17 << 12. Ball:
     * rolling animation timer.
     */
    public int clock;
    /**
     * Game scene: the key bit sequence matched in updateGame. Ball: scratch offset to the other
     * ball in collide.
     */
    public int[] code;
    /**
     * Game scene: how many keys of code have been matched. Ball: ident of the ball that last
     * handled a collision with it this frame, reset to -1 by applyStep.
     */
    public int lastHit;
    /**
     * Game scene: time left to press the next key of code. Menus: remaining blink toggles.
     */
    public int blinkCount;
    /**
     * Ball: out of play and skipped by physics. Game scene: set once the whole code sequence is
     * entered, which weakens computer throws and passes challenges.
     */
    public boolean disabled;
    /**
     * Time allowed between keys of the code sequence before the match restarts.
     */
    public static int cheatTimeout;
    /**
     * Id of the sound now playing, or -1. playSound only starts a sound with a higher id.
     */
    public int currentSound;
    /**
     * Written by receivePacket on message 126 and read by updateGame; volatile so a write from
     * another thread is seen.
     */
    public volatile boolean remoteDone;
    public volatile boolean remoteAck;
    /**
     * Vertical slide of the banner's portrait row in 4.12 pixels, 0 when hidden.
     */
    public static int bannerOffset;
    public static boolean showingBanner;
    /**
     * Portrait x positions for 2, 3 and 4 players, indexed by playerCount - 2. They are computed
     * once, from the view width of the first game that shows a banner.
     */
    public static short[][] portraitX;
    public static int bannerPlayer;
    /**
     * Progress from 0 to 4096 of the ball icon moving from the current player's portrait to the
     * next player's.
     */
    public static int bannerSlide;
    public static int bannerHeight;
    /**
     * countPoints result kept for the banner: leading team in the high 16 bits, its point count in
     * the low bits.
     */
    public static int bannerResult;
    /**
     * Ball: rolling frame 0..3. Game scene: height of one row of the arrow sheet, a third of its
     * image.
     */
    public byte arrowStep;
    public static int[] teamDarkColors;
    public static int[] teamColors;
    public int lastAnim;
    public int counter;
    /**
     * Per challenge level and round, a list of opcodes with their arguments, read by
     * checkChallenge.
     */
    public static int[][][] challengeRules;
    /**
     * Ball: index within balls. Game scene: computer-throw step 0..3 in updateAi. Font: accent
     * glyph offset.
     */
    public int ident;
    /**
     * Ball: moved during the last applyStep. Game scene: the computer is aiming at the jack. Menu:
     * intro still running.
     */
    public boolean moving;
    /**
     * Ball: in play and counted. Game scene: the computer is aiming to hit a ball.
     */
    public boolean active;
    /**
     * Pixel sizes of the pre-scaled columns in a ball sheet: row 0 for 24-pixel cells, row 2 for
     * 12-pixel cells. drawScaled picks the nearest entry.
     */
    public static int[][] sizeSteps;
    public String[] challengeTexts;
    public StringBuffer textBuffer;
    public StringBuffer lineBuffer;
    public StringBuffer wordBuffer;
    public static byte[] resourceData;
    /**
     * The current menu instance. The static updateMenuList reads its blink fields and panel image
     * through it.
     */
    public static PetancaScene menu;
    public static int menuWidth;
    public static int menuHeight;
    public static String[] texts;
    /**
     * Help or about text wrapped to the screen width by loadPages.
     */
    public static String[] pageLines;
    public static byte pageCount;
    public static boolean redrawPage;
    public static short pageStart;
    /**
     * Selected item id, shared by the pause menu and all menu screens. In updateMenuList it
     * indexes both texts and menuVisible.
     */
    public static byte selection;
    public static byte selectedChar;
    /**
     * One flag per text line, nonzero for items listed in the current menu.
     */
    public static byte[] menuVisible;
    public static byte visibleCount;
    /**
     * Set by showMenuItem to the last visible id minus the visible count plus one.
     */
    public static byte firstVisible;
    /**
     * Background tile scroll in 4.12 pixels, wrapped by the tile height.
     */
    public static int scrollOffset;
    public static Random random;
    public static boolean introDone;
    /**
     * Character select step: 0 choosing, -1 picked and waiting for the human/computer choice, 1
     * that choice made.
     */
    public static byte selectState;
    public static boolean bluetoothAvailable;
    public static boolean linkMenuShown;
    public static boolean tournament;
    public static boolean challengeMode;
    public static boolean linkGame;
    public static byte wonChallenge;
    /**
     * Locked characters. Slots 4 to 7 start locked, and loadProgress overwrites the flags with
     * saved ones.
     */
    public static boolean[] lockedChars;
    /**
     * Locked fields; slot 0 starts open and the others locked.
     */
    public static boolean[] lockedFields;
    /**
     * Tournament round reached, advanced by setupTournamentRound.
     */
    public static byte tournamentRound;
    /**
     * Current menu state, returned by updateMenu; the cases of its switch list the states.
     */
    public static int menuState;
    /**
     * Link setup step on the results screen: 0 waiting for acknowledgement, 1 exchanging choices,
     * 2 done.
     */
    public static byte linkStep;
    public static Image buttonsImage;
    public String loadedSprite;
    public Image fieldsImage;
    public Image lockImage;
    public Image panelImage;
    public Image selectorImage;
    public Image winnerImage;
    public static int[] charColors;
    public static Object menuMusic;
    /**
     * Top bar y, sliding from -24 to 0 one pixel per frame; bottomBarY slides the bottom bar the
     * same way.
     */
    public static int topBarY;
    public static int bottomBarY;
    /**
     * Lines that fit on one page, counted by loadPages.
     */
    public static short pageLinesPerScreen;
    public Image logoImage;
    public Image logoPieceImage;
    /**
     * Offset into byteData of each character code's glyph. Codes missing from the font map to
     * offset 0.
     */
    public short[] glyphIndex;
    /**
     * Fraction of vertical speed kept after a ground bounce, per field (1024 = 0.25). Normal balls
     * also use it when bouncing off the side walls.
     */
    public static int[] bounceDamping = {1024, 1024, 1536, 2048};
    /**
     * Ground friction per field, scaled by delta and taken off horizontal speed while a ball is on
     * the ground.
     */
    public static int[] friction = {6144, 8192, 2560, 2560};
    /**
     * Counter giving each new ball an ident; the game scene then overwrites the idents with array
     * indices.
     */
    public static int nextIdent;
    public int[] impulse;
    /**
     * Delta of the latest integrate call, reused by collide when it re-integrates both balls after
     * a contact.
     */
    public static int lastDelta;

    static {
        selectState = 0;
        charColors = new int[]{14540253, 3355443, 11171652, 13382451, 4491400, 10079334, 6710954, 8947967};
        courtColors = new int[]{8965375, 10083839, 12303359, 6724044};
        totalScores = new int[]{0, 0, 0, 0};
        // Ten round columns per team; the results table shows nine of them.
        roundScores = new byte[][]{{0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
        playerChars = new byte[]{0, 0, 0, 0};
        humanPlayers = new byte[]{0, 0, 0, 0};
        playerCount = 2;
        fieldIndex = 0;
        packet = new byte[32];
        cheatTimeout = 4096;
        bannerPlayer = -1;
        // Dark and light colours per team index, used for the distance markers and the banner
        // strip.
        teamDarkColors = new int[]{10068, 5505045, 5505045};
        teamColors = new int[]{30719, 16711744, 4184848};
        challengeRules = new int[][][]{{{0, 1, 0, 4096, 0}, {0, 1, 0, 2048, 0}, {2, 0, 1}},
                {{0, 2, 0, 2048, 0}, {0, 2, 0, 6144, 1}, {3, 0, 1}}, {{4, 1}, {1, 3, 0, 1}, {0, 1, 0, 819, 0}}};
        sizeSteps = new int[][]{{24, 20, 16, 12, 8, 4}, {}, {12, 10, 8, 6, 4}};
        // Field 2 has two decorations and the other fields one each. On field 0 the decoration
        // shows while its position runs 0..4096 and hides while it runs -4096..0.
        decorData = new int[][]{{0, 4096, 20, 8}, {0, 2048, 100, 12}, {0, 6144, 60, 6, 0, 3072, 150, 10}, {0, 4096, 120, 4}};
        // The last row is sprite 8, the marker sheet. Frames 0 to 2 are 4, 6 and 8 pixels square,
        // and frames 3 to 5 are 2, 3 and 4 pixels.
        frameRects = new short[][]{{0, 0, 32, 48, 32, 0, 32, 48, 64, 0, 32, 48, 96, 0, 32, 48, 128, 0, 32, 48, 160, 0, 32, 48, 192, 0, 32, 48},
                {0, 0, 32, 48, 32, 0, 32, 48, 64, 0, 32, 48, 96, 0, 32, 48, 128, 0, 32, 48, 160, 0, 32, 48, 192, 0, 32, 48},
                {0, 0, 32, 48, 32, 0, 32, 48, 64, 0, 32, 48, 96, 0, 32, 48, 128, 0, 32, 48, 160, 0, 32, 48, 192, 0, 32, 48},
                {0, 0, 32, 48, 32, 0, 32, 48, 64, 0, 32, 48, 96, 0, 32, 48, 128, 0, 32, 48, 160, 0, 32, 48, 192, 0, 32, 48},
                {0, 0, 32, 48, 32, 0, 32, 48, 64, 0, 32, 48, 96, 0, 32, 48, 128, 0, 32, 48, 160, 0, 32, 48, 192, 0, 32, 48},
                {0, 0, 32, 48, 32, 0, 32, 48, 64, 0, 32, 48, 96, 0, 32, 48, 128, 0, 32, 48, 160, 0, 32, 48, 192, 0, 32, 48},
                {0, 0, 32, 48, 32, 0, 32, 48, 64, 0, 32, 48, 96, 0, 32, 48, 128, 0, 32, 48, 160, 0, 32, 48, 192, 0, 32, 48},
                {0, 0, 32, 48, 32, 0, 32, 48, 64, 0, 32, 48, 96, 0, 32, 48, 128, 0, 32, 48, 160, 0, 32, 48, 192, 0, 32, 48},
                {0, 0, 4, 4, 4, 0, 6, 6, 10, 0, 8, 8, 18, 0, 2, 2, 20, 0, 3, 3, 23, 0, 4, 4}};
        // Characters with two or three sheets spread their frames over consecutive image slots.
        spriteFiles = new String[][]{{"sepia_t.png"}, {"ninja_t.png"}, {"mono1_t.png", "mono2_t.png"}, {"torero_t.png"},
                {"ferdis_t.png"}, {"vaca1_t.png", "vaca2_t.png"}, {"animad2_t.png", "animad1_t.png", "animad3_t.png"},
                {"robot1_t.png", "robot2_t.png"}, {"flechas_a.png"}};
        // Row 8 has six entries, one per marker frame.
        frameImages = new byte[][]{{0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 1, 1, 1, 1}, {0, 0, 0, 0, 0, 0, 0},
                {0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 1, 1, 1, 1}, {0, 1, 2, 2, 2, 2, 2}, {0, 0, 0, 1, 1, 1, 1},
                {0, 0, 0, 0, 0, 0}};
        animSequences = new byte[][]{{0}, {0, 1, 0, 2}, {3, 3, 3, 3, 3, 3, 3, 3}, {4, 4, 4, 4, 4, 4, 4, 4}};
        // Four (x, y) pairs per character, one per throw-animation step.
        holdOffsets = new byte[][]{{45, 36, 39, 45, 45, 36, 45, 24},
                {45, 36, 39, 45, 45, 36, 45, 24},
                {45, 36, 39, 45, 45, 36, 45, 24},
                {45, 36, 39, 45, 45, 36, 45, 24},
                {45, 36, 39, 45, 45, 36, 45, 24},
                {45, 36, 39, 45, 45, 36, 45, 24},
                {45, 36, 39, 45, 45, 36, 45, 24},
                {45, 36, 39, 45, 45, 36, 45, 24}};
        // Each character's five records hold one part each: sub-frame k at dx 0, dy 0. Compound
        // frame k is therefore plain frame k until the scaling in the constructor adjusts it.
        compoundFrames = new byte[][]{{1, 0, 0, 0, 1, 1, 0, 0, 1, 2, 0, 0, 1, 3, 0, 0, 1, 4, 0, 0},
                {1, 0, 0, 0, 1, 1, 0, 0, 1, 2, 0, 0, 1, 3, 0, 0, 1, 4, 0, 0},
                {1, 0, 0, 0, 1, 1, 0, 0, 1, 2, 0, 0, 1, 3, 0, 0, 1, 4, 0, 0},
                {1, 0, 0, 0, 1, 1, 0, 0, 1, 2, 0, 0, 1, 3, 0, 0, 1, 4, 0, 0},
                {1, 0, 0, 0, 1, 1, 0, 0, 1, 2, 0, 0, 1, 3, 0, 0, 1, 4, 0, 0},
                {1, 0, 0, 0, 1, 1, 0, 0, 1, 2, 0, 0, 1, 3, 0, 0, 1, 4, 0, 0},
                {1, 0, 0, 0, 1, 1, 0, 0, 1, 2, 0, 0, 1, 3, 0, 0, 1, 4, 0, 0},
                {1, 0, 0, 0, 1, 1, 0, 0, 1, 2, 0, 0, 1, 3, 0, 0, 1, 4, 0, 0}};
        spareTable = new byte[]{};
        spareFlags = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        animOffsets = new byte[][][]{{{-127, 0}, {-127, 0, -127, 0, -127, 0, -127, 0},
                        {0, 0, 0, -3, 0, -6, 0, -3, 0, 0, 0, -3, 0, -6, 0, -3}, {-127, 0, -127, 0, -127, 0, -127, 0, -127, 0, -127, 0, -127, 0, -127, 0}},
                {{-127, 0}, {-127, 0, -127, 0, -127, 0, -127, 0},
                        {0, 0, 0, -3, 0, -6, 0, -3, 0, 0, 0, -3, 0, -6, 0, -3}, {-127, 0, -127, 0, -127, 0, -127, 0, -127, 0, -127, 0, -127, 0, -127, 0}},
                {{-127, 0}, {-127, 0, -127, 0, -127, 0, -127, 0},
                        {0, 0, 0, -3, 0, -6, 0, -3, 0, 0, 0, -3, 0, -6, 0, -3}, {-127, 0, -127, 0, -127, 0, -127, 0, -127, 0, -127, 0, -127, 0, -127, 0}},
                {{-127, 0}, {-127, 0, -127, 0, -127, 0, -127, 0},
                        {0, 0, 0, -3, 0, -6, 0, -3, 0, 0, 0, -3, 0, -6, 0, -3}, {-127, 0, -127, 0, -127, 0, -127, 0, -127, 0, -127, 0, -127, 0, -127, 0}},
                {{-127, 0}, {-127, 0, -127, 0, -127, 0, -127, 0},
                        {0, 0, 0, -3, 0, -6, 0, -3, 0, 0, 0, -3, 0, -6, 0, -3}, {-127, 0, -127, 0, -127, 0, -127, 0, -127, 0, -127, 0, -127, 0, -127, 0}},
                {{-127, 0}, {-127, 0, -127, 0, -127, 0, -127, 0},
                        {0, 0, 0, -3, 0, -6, 0, -3, 0, 0, 0, -3, 0, -6, 0, -3}, {-127, 0, -127, 0, -127, 0, -127, 0, -127, 0, -127, 0, -127, 0, -127, 0}},
                {{-127, 0}, {-127, 0, -127, 0, -127, 0, -127, 0},
                        {0, 0, 0, -3, 0, -6, 0, -3, 0, 0, 0, -3, 0, -6, 0, -3}, {-127, 0, -127, 0, -127, 0, -127, 0, -127, 0, -127, 0, -127, 0, -127, 0}},
                {{-127, 0}, {-127, 0, -127, 0, -127, 0, -127, 0},
                        {0, 0, 0, -3, 0, -6, 0, -3, 0, 0, 0, -3, 0, -6, 0, -3}, {-127, 0, -127, 0, -127, 0, -127, 0, -127, 0, -127, 0, -127, 0, -127, 0}}};
    }

    /**
     * Builds a sprite bank. The first bank built also rescales the shared offset tables to the
     * screen.
     */
    public PetancaScene() {
        images = new Image[32];
        // byteData and points are sized by the number of sprites; animCounters has two ints per
        // animation.
        byteData = new byte[spriteFiles.length];
        animCounters = new int[animSequences.length << 1];
        points = new int[spriteFiles.length];
        if (!tablesScaled) {
            tablesScaled = true;
            // offsets are authored at full size and scaled down once to the screen width
            int scale = GameCanvas.screenWidth >= 176 ? 2730 : 2048;
            for (int set = 0; set < compoundFrames.length; set++) {
                int offset = 0;
                // Each set is assumed to hold exactly five frame records.
                for (int frame = 0; frame < 5; frame++) {
                    for (int part = 0; part < compoundFrames[set][offset]; part++) {
                        int base = part * 3 + 1;
                        // The byte is lifted to 4.12, scaled, and shifted back, dropping the
                        // fraction.
                        int px = compoundFrames[set][offset + base + 1] << 12;
                        compoundFrames[set][offset + base + 1] = (byte) (mul(px, scale) >> 12);
                        int py = compoundFrames[set][offset + base + 2] << 12;
                        compoundFrames[set][offset + base + 2] = (byte) (mul(py, scale) >> 12);
                        // After scaling, only character 0's sub-frame 4 part gets an extra 8 or 6
                        // pixels downward.
                        if (set == 0 && compoundFrames[set][offset + base] == 4) {
                            if (GameCanvas.screenWidth >= 176) {
                                compoundFrames[set][offset + base + 2] += 8;
                            } else {
                                compoundFrames[set][offset + base + 2] += 6;
                            }
                        }
                    }
                    // Skip the count byte and its triples to reach the next frame record.
                    offset += compoundFrames[set][offset] * 3 + 1;
                }
            }
            for (int set = 0; set < holdOffsets.length; set++) {
                for (int k = 0; k < holdOffsets[set].length; k++) {
                    int value = holdOffsets[set][k] << 12;
                    holdOffsets[set][k] = (byte) (mul(value, scale) >> 12);
                    // Character 0's first y offset is pushed down by the same 8 or 6 pixels as its
                    // sub-frame 4 above.
                    if (set == 0 && k == 1) {
                        if (GameCanvas.screenWidth >= 176) {
                            holdOffsets[set][k] += 8;
                        } else {
                            holdOffsets[set][k] += 6;
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds the first empty slot that starts a run of empty slots long enough for all of the
     * sprite's sheets, records it in byteData[id] and loads the sheets there. When no such run
     * exists, nothing is loaded and byteData[id] keeps its old value.
     */
    public final void loadSprite(int id) {
        for (int slot = 0; slot < 32; slot++) {
            if (images[slot] == null) {
                int length = spriteFiles[id].length;
                int free = 0;
                // Counts empty slots in the window starting at slot, stopping at slot 32, so a
                // window that runs past the end never matches.
                for (int k = slot; k < slot + length && k < 32; k++) {
                    if (images[k] == null) {
                        free++;
                    }
                }
                // Loading the same id again takes a new run and repoints byteData[id] to it; the
                // earlier copy stays in its slots until releaseImages.
                if (length == free) {
                    byteData[id] = (byte) slot;
                    int n = 0;
                    try {
                        for (; n < free; n++) {
                            // Sprite 8 comes from the in-game archive; every character sheet comes
                            // from the character archive.
                            if (id != 8) {
                                images[slot + n] = loadResourceImage("/personajes.d", spriteFiles[id][n]);
                            } else {
                                images[slot + n] = loadResourceImage("/ingame.d", spriteFiles[id][n]);
                            }
                        }
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Clears every slot so loadSprite can reuse them. byteData still holds the old slot numbers,
     * which point at empty slots until the sprites are reloaded.
     */
    public final void releaseImages() {
        for (int k = 0; k < 32; k++) {
            images[k] = null;
        }
        System.gc();
    }

    /**
     * Saves the clip, narrows it to the frame's rectangle at (x, y), draws the whole sheet shifted
     * by the frame's source corner so only that frame shows, then restores the clip. For sprite 0
     * frame 2 the source is (64, 0), 32x48, so the sheet is drawn at x - 64.
     */
    public final void drawFrame(Graphics graphics, int sprite, int frame, int x, int y) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int base = frame * 4;
        // clipRect intersects with the caller's clip, so a frame never draws outside it.
        graphics.clipRect(x, y, frameRects[sprite][base + 2], frameRects[sprite][base + 3]);
        // Image slot is the sprite's first slot plus the sheet index for this frame.
        graphics.drawImage(images[byteData[sprite] + frameImages[sprite][frame]], x - frameRects[sprite][base],
                y - frameRects[sprite][base + 1], 0);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static int frameWidth(int sprite, int frame) {
        return frameRects[sprite][frame * 4 + 2];
    }

    public static int frameHeight(int sprite, int frame) {
        return frameRects[sprite][frame * 4 + 3];
    }

    /**
     * Walks the variable-length records up to the requested frame, then draws each part. x is
     * shifted by the first part's dx, so that part lands exactly at x and the other parts keep
     * their spacing from it.
     */
    public final void drawCompound(Graphics graphics, int sprite, int frame, int x, int y) {
        int offset = 0;
        // frame must be below the number of records (five per character), or the walk runs past
        // the data.
        for (int k = 0; k < frame; k++) {
            offset += compoundFrames[sprite][offset] * 3 + 1;
        }
        for (int part = 0; part < compoundFrames[sprite][offset]; part++) {
            int base = part * 3 + 1;
            byte subFrame = compoundFrames[sprite][offset + base];
            byte dx = compoundFrames[sprite][offset + base + 1];
            byte dy = compoundFrames[sprite][offset + base + 2];
            drawFrame(graphics, sprite, subFrame, x - compoundFrames[sprite][offset + 2] + dx, y + dy);
        }
    }

    /**
     * Advances one animation of one sprite by delta and draws its current compound frame, shifted
     * by that step's offset.
     */
    public final void drawAnimation(Graphics graphics, int delta, int sprite, int anim, int frameTime, int x, int y) {
        // Switching a sprite to another animation restarts that animation's counters. The counters
        // belong to the animation, not the sprite, so two sprites playing the same animation share
        // timing.
        if (points[sprite] != anim) {
            points[sprite] = anim;
            animCounters[anim * 2] = 0;
            animCounters[anim * 2 + 1] = 0;
            animDone = false;
        }
        int index = anim << 1;
        animCounters[index] += delta;
        // One step per frameTime of accumulated delta, and leftover time is dropped. With delta
        // 300 and frameTime 819, a step happens on every third call.
        if (animCounters[index] >= frameTime) {
            animCounters[index] = 0;
            animCounters[index + 1]++;
            // Wrapping past the last step sets animDone on the bank; callers read it to learn that
            // a cycle finished.
            if (animCounters[index + 1] >= animSequences[index >> 1].length) {
                animCounters[index + 1] = 0;
                animDone = true;
            }
        }
        byte frame = animSequences[index >> 1][animCounters[index + 1]];
        // A dx of -127 marks a step with no offset, and dy is then ignored as well.
        if (animOffsets[sprite][index >> 1][(animCounters[index + 1] << 1) + 0] > -127) {
            x += animOffsets[sprite][index >> 1][(animCounters[index + 1] << 1) + 0];
            y += animOffsets[sprite][index >> 1][(animCounters[index + 1] << 1) + 1];
        }
        drawCompound(graphics, sprite, frame, x, y);
    }

    /**
     * Returns the step within the sequence, not the compound frame number; releaseBall and
     * drawBalls use it to follow the throw.
     */
    public final int currentFrame(int anim) {
        return animCounters[(anim << 1) + 1];
    }

    public static int sequenceLength(int anim) {
        return animSequences[anim].length;
    }

    /**
     * Unlike releaseImages, this also drops the array, so the bank cannot load sprites afterwards.
     */
    public final void dispose() {
        for (int k = 0; k < images.length; k++) {
            images[k] = null;
        }
        images = null;
    }

    /**
     * Builds a court renderer: cuts the floor image into strips, loads the background and its
     * decoration images, and sets the near and far floor points used for projection.
     */
    public PetancaScene(String backName, String floorName, int color, int sliceHeight) {
        this.tally = color;
        this.stateValue = sliceHeight;
        try {
            Image image = Image.createImage(floorName);
            // The game scene passes a strip height of 1, giving one strip per pixel row, which the
            // loop below fills.
            images = new Image[image.getHeight() / this.stateValue];
            for (int row = 0; row < image.getHeight(); row++) {
                Graphics graphics = (images[row] = Image.createImage(image.getWidth(), this.stateValue)).getGraphics();
                // Each strip is made by drawing the floor image shifted up by row times the strip
                // height.
                graphics.drawImage(image, 0, -row * this.stateValue, 0);
            }
            System.gc();
            mainImage = Image.createImage(backName);
            // One decoration image per four-int group in the current field's decorData row.
            extraImages = new Image[decorData[fieldIndex].length >> 2];
            // Names derive from the background path: "/fond_1.png" yields "fond_1", then
            // "fond_11.png", "fond_12.png" and so on.
            String base = backName.substring(1, backName.length() - 4);
            for (int k = 0; k < extraImages.length; k++) {
                extraImages[k] = loadResourceImage("/ingame.d", base + (k + 1) + ".png");
            }
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Near point (12288, 0, 0) and far point (12288, 0, 40960): the middle of the court's
        // width at its two ends.
        points = new int[6];
        points[0] = 12288;
        points[2] = 0;
        points[3] = 12288;
        points[5] = 40960;
    }

    public void releaseCourt() {
        mainImage = null;
        if (images != null) {
            for (int k = 0; k < images.length; k++) {
                images[k] = null;
            }
        }
        images = null;
        if (extraImages != null) {
            for (int k = 0; k < extraImages.length; k++) {
                extraImages[k] = null;
            }
        }
        extraImages = null;
    }

    /**
     * Expects cameraOffsetY to be 0 when called, because projectCamera adds the current offset to
     * projY; the game constructor resets it first.
     */
    public void updateCourt() {
        projectCamera(points[0], points[1], points[2]);
        cameraOffsetY = viewHeight - projY;
    }

    /**
     * Each position grows by delta and jumps from the limit back to minus the limit, so a
     * decoration shows for half of every 2 * limit cycle.
     */
    public void scrollDecor(int delta) {
        for (int k = 0; k < extraImages.length; k++) {
            decorData[fieldIndex][k << 2] += delta;
            if (decorData[fieldIndex][k << 2] > decorData[fieldIndex][(k << 2) + 1]) {
                decorData[fieldIndex][k << 2] = -decorData[fieldIndex][(k << 2) + 1];
            }
        }
    }

    /**
     * Fills the sky colour, then draws the floor as one strip per screen row between the far and
     * near projected edges. Each strip is chosen in proportion to its row and shifted horizontally
     * from the far x toward the near x; the background and any visible decorations go above the
     * far edge.
     */
    public void drawCourt(Graphics graphics) {
        graphics.setColor(tally);
        graphics.fillRect(0, 0, viewWidth, viewHeight);
        projectCamera(points[0], points[1], points[2]);
        int nearX = projX;
        int nearY = projY;
        projectCamera(points[3], points[4], points[5]);
        int farX = projX;
        int farY = projY;
        int rows;
        // A zero row span is raised to 1 so the step divisions below cannot divide by zero.
        if ((rows = nearY - farY) == 0) {
            rows = 1;
        }
        int offsetX = 0;
        int slice = 0;
        int stepX = (nearX - farX << 12) / rows;
        // With 80 strips over 100 rows the strip step is 3276, so row 50 uses strip 39 (163800 >>
        // 12).
        int stepSlice = (images.length << 12) / rows;
        // Rows past the view's bottom edge are dropped after the steps were computed from the full
        // span, so the visible part is not stretched.
        if (farY + rows > viewHeight) {
            rows -= farY + rows - viewHeight;
        }
        for (int row = 0; row < rows; row++) {
            graphics.drawImage(images[slice >> 12], farX + (offsetX >> 12), farY + row, Graphics.TOP | Graphics.HCENTER);
            offsetX += stepX;
            slice += stepSlice;
        }
        // The background is anchored by its bottom centre at the far edge point; decorations are
        // offset from its top-left corner.
        graphics.drawImage(mainImage, farX, farY, Graphics.BOTTOM | Graphics.HCENTER);
        int left = farX - (mainImage.getWidth() >> 1);
        int top = farY - mainImage.getHeight();
        for (int k = 0; k < extraImages.length; k++) {
            if (decorData[fieldIndex][k << 2] >= 0) {
                graphics.drawImage(extraImages[k], left + decorData[fieldIndex][(k << 2) + 2],
                        top + decorData[fieldIndex][(k << 2) + 3], 0);
            }
        }
    }

    /**
     * Builds a game scene for the current static setup (players, characters, field, mode). It
     * loads the court, sprites, ball images and sounds, places the camera and creates the balls,
     * and starts the intro tune when sound is on.
     */
    public PetancaScene(int width, int height) {
        // Key bits that updateGame matches in order.
        code = new int[]{2, 4, 2, 4, 8, 16, 8, 16};
        currentSound = -1;
        remoteDone = false;
        remoteAck = false;
        moving = false;
        active = false;
        // Texts and sounds are static and are loaded only when no earlier scene left them;
        // releaseGame nulls sounds, so the next game reloads them.
        if (texts == null) {
            texts = GameCanvas.wrapText("/menu.txt", GameMIDlet.font, 0, null);
        }
        if (sounds == null) {
            sounds = new Object[5];
            sounds[0] = GameCanvas.instance.createPlayer("/short.mid", "audio/midi");
            sounds[1] = GameCanvas.instance.openPlayer("/ball_ground.wav", "audio/x-wav");
            sounds[3] = GameCanvas.instance.openPlayer("/boo.wav", "audio/x-wav");
            sounds[4] = GameCanvas.instance.openPlayer("/claps.wav", "audio/x-wav");
        }
        scene = this;
        viewWidth = width;
        viewHeight = height;
        // Clears the link's pending-acknowledgement flag before play starts.
        if (bluetoothAvailable && link != null) {
            link.ackPending = false;
        }
        currentPlayer = challengeMode ? 0 : firstPlayer;
        // When first and last player coincide, as after the menus reset both to 0, the round runs
        // through every slot: with three players lastPlayer becomes 2.
        if (lastPlayer == firstPlayer) {
            lastPlayer = (byte) (playerCount - 1);
        }
        // A challenge begins at -1 so its goal text shows before play.
        phase = challengeMode ? -1 : 0;
        cameraOffsetY = 0;
        paused = false;
        roundWinner = -1;
        court = new PetancaScene("/fond_" + (fieldIndex + 1) + ".png", "/suelo" + (fieldIndex + 1) + ".png",
                courtColors[fieldIndex], 1);
        // A single sprite bank holds every player's character sheets plus the marker sheet, id 8.
        sprites = new PetancaScene();
        for (int k = 0; k < playerCount; k++) {
            sprites.loadSprite(playerChars[k]);
        }
        // The game scene's animCounters hold the player sprite's screen x and y, not animation
        // counters.
        animCounters = new int[2];
        sprites.loadSprite(8);
        arrowImage = loadResourceImage("/ingame.d", "flech.png");
        digitsImage = loadResourceImage("/ingame.d", "numpeque.png");
        initProjection();
        cameraPos = new int[]{-12288, 2048, 8192};
        court.updateCourt();
        cameraAngle = 0;
        // projY starts at the view height so the loop runs at least once. The tilt rises in steps
        // of 50 until a point 16384 beyond the far edge projects into the upper half of the view.
        projY = viewHeight;
        while (projY > viewHeight >> 1) {
            projectCamera(court.points[3], court.points[4], court.points[5] + 16384);
            cameraAngle += 50;
        }
        // baseAngle is the rest tilt that updateCamera eases back to.
        baseAngle = cameraAngle;
        // The camera starts 10240 higher. updateGame lowers it to 2048, and play controls wait
        // until it is within 2457.
        cameraPos[1] += 10240;
        // Measures the court's projected width between x = 0 and x = 24576 and compares it with
        // how far the floor strips reach past the view. The ratio becomes rotation, the camera pan
        // per unit of ball slide; for example, 100 extra pixels over a 200-pixel span gives 2048.
        projectCamera(0, court.points[1], court.points[2]);
        int leftX = projX;
        projectCamera(24576, court.points[1], court.points[2]);
        int span = projX - leftX;
        radius = 4096;
        int travel = court.images[0].getWidth() - 1 - viewWidth;
        int ratio = div(travel << 12, span << 12);
        rotation = mul(radius, ratio);
        // A challenge needs two ball images: player team 0 and opponent team 1. Four players form
        // two teams and share two images.
        images = new Image[!challengeMode ? playerCount : 2];
        if (playerCount < 4) {
            for (int k = 0; k < playerCount; k++) {
                images[k] = loadGameImage("/bola" + (k + 1) + ".png");
            }
        } else {
            images[0] = loadGameImage("/bola1.png");
            images[1] = loadGameImage("/bola2.png");
        }
        mainImage = loadGameImage("/boliche.png");
        if (challengeMode) {
            images[1] = loadGameImage("/bola2.png");
        }
        shadowImage = loadGameImage("/sombra_b1.png");
        extraImages = new Image[2];
        try {
            tileImage = loadResourceImage("/ingame.d", "satelite.png");
            extraImages[0] = loadResourceImage("/ingame.d", "m_fuerza.png");
            extraImages[1] = loadResourceImage("/ingame.d", "barras.png");
            System.gc();
            portraits = new Image[playerCount];
            Image image = Image.createImage("/chrico.png");
            for (int k = 0; k < playerCount; k++) {
                portraits[k] = Image.createImage(24, image.getHeight());
                portraits[k].getGraphics().drawImage(image, -playerChars[k] * 23, 0, 0);
            }
            System.gc();
        } catch (Exception e) {}
        // One jack plus three balls per player, so 7 balls with two players and 13 with four;
        // challenges use 6.
        int ballCount = !challengeMode ? 1 + playerCount * 3 : 6;
        balls = new PetancaScene[ballCount];
        points = new int[ballCount];
        Random rnd = new Random();
        // Outside challenges and link games the jack lands up to 4095 units either way from
        // (12288, 20480). The other modes use the exact spot, which setupChallenge places its
        // preset balls around.
        if (!challengeMode && !linkGame) {
            balls[0] = new PetancaScene(12288 + rnd.nextInt() % 4096, 0, 20480 + rnd.nextInt() % 4096, 614);
        } else {
            balls[0] = new PetancaScene(12288, 0, 20480, 614);
        }
        // Weight 819 makes the jack light. Its inverse weight in collide is about 20485 against
        // 4096 for a ball, so it takes about five sixths of each impulse.
        balls[0].power = 819;
        balls[0].active = true;
        balls[0].stopped = true;
        // Team 126 never equals a player team.
        balls[0].team = 126;
        balls[0].ident = 0;
        // Player balls start inactive at the origin; takeBall activates one per turn.
        for (int k = 1; k < balls.length; k++) {
            balls[k] = new PetancaScene(0, 0, 0, 1024);
            balls[k].active = false;
            balls[k].ident = k;
        }
        try {
            // With four players the ball belongs to the pair firstPlayer >> 1.
            currentBall = takeBall(playerCount < 4 ? firstPlayer : firstPlayer >> 1);
        } catch (Exception e) {}
        if (challengeMode) {
            setupChallenge(roundIndex);
            showDistance = true;
        }
        // position holds the aim line. accel holds six dot phases spaced 682 apart, so the dots
        // are strung evenly along the line.
        position = new int[6];
        velocity = new int[3];
        accel = new int[6];
        for (int k = 0; k < 6; k++) {
            accel[k] = 682 * k;
        }
        // Start point of the satellite image: court centre x, 32768 high, 20480 deep.
        step = new int[]{12288, 32768, 20480};
        if (GameMIDlet.sSound) {
            playSound(0);
        }
        // Cleared after starting the tune, so a later effect does not stop it through playSound;
        // updateGame stops the tune when the clock runs out.
        currentSound = -1;
    }

    /**
     * Starts sound id unless a sound with an equal or higher id is current, stopping the current
     * one first. Effects (id above 0) are ignored until the intro clock reaches 17 << 12. For
     * example, while id 4 plays, a request for id 1 is ignored until releaseBall or stopSounds
     * resets currentSound to -1.
     */
    public void playSound(int id) {
        if (id > 0 && clock >> 12 < 17) {
            return;
        }
        if (id > currentSound) {
            if (currentSound != -1) {
                GameCanvas.stopPlayer(sounds[currentSound]);
            }
            GameCanvas.startPlayer(sounds[id], 0);
            currentSound = id;
        }
    }

    /**
     * Also resets currentSound, so any sound may start next.
     */
    public void stopSounds() {
        if (sounds != null) {
            for (int k = 0; k < sounds.length; k++) {
                GameCanvas.stopPlayer(sounds[k]);
            }
            currentSound = -1;
        }
    }

    /**
     * Closes the shared players and drops the court, balls, images and sprite bank; the scene
     * cannot run updateGame after this.
     */
    public void releaseGame() {
        for (int k = 0; k < sounds.length; k++) {
            if (sounds[k] != null) {
                GameCanvas.closePlayer(sounds[k]);
            }
        }
        sounds = null;
        court.releaseCourt();
        court = null;
        balls = null;
        extraImages[0] = null;
        extraImages[1] = null;
        extraImages = null;
        if (portraits != null) {
            for (int k = 0; k < portraits.length; k++) {
                portraits[k] = null;
            }
        }
        portraits = null;
        tileImage = null;
        sprites.releaseImages();
        sprites = null;
    }

    /**
     * Allocates eight slots only if no array exists; the static initialiser already provides four.
     */
    public static void setPlayerChar(int slot, int type) {
        if (playerChars == null) {
            playerChars = new byte[8];
        }
        playerChars[slot] = (byte) type;
    }

    /**
     * focalX is the screen width divided by 11182 / 4096, and focalY twice the screen height, both
     * in 4.12. A 176-pixel width gives focalX 264066, about 64.5.
     */
    public static void initProjection() {
        focalX = div(GameCanvas.screenWidth << 12, 11182);
        focalY = div(GameCanvas.screenHeight << 12, 2048);
        cameraPos = new int[]{-12288, 2048, 8192};
    }

    /**
     * Applies a link message from the opponent. Type 0 moves the opponent's ball and camera during
     * placement, type 4 delivers the throw, and types 126 and 127 set the round-done and
     * acknowledge flags.
     */
    public void receivePacket(byte[] data) {
        switch (data[0]) {
            case 0:
                currentBall.position[0] = GameCanvas.readInt(data, 1);
                currentBall.position[1] = GameCanvas.readInt(data, 5);
                cameraPos[0] = GameCanvas.readInt(data, 9);
                phase = data[0];
                return;
            case 4:
                // Only the first type-4 message of a turn takes effect; repeats while already in
                // phase 4 are ignored.
                if (phase != 4) {
                    phase = 4;
                    spin = GameCanvas.readInt(data, 1);
                    velocity[0] = GameCanvas.readInt(data, 5);
                    velocity[2] = GameCanvas.readInt(data, 9);
                    tally = GameCanvas.readInt(data, 13);
                    // animDone stops the local frame-time tally, just as updatePower does for a
                    // local throw.
                    animDone = true;
                    return;
                }
                break;
            case 126:
                remoteDone = true;
                return;
            case 127:
                remoteAck = true;
                break;
            default:
                break;
        }
    }

    /**
     * Runs one frame of play: input, link traffic, the turn phase handler, camera, physics,
     * drawing and overlays. Returns stateValue, or 13 to go to results after a link round. It
     * returns before drawing the balls once viewMode turns 0.
     */
    public int updateGame(Graphics graphics, int delta) {
        if (!disabled) {
            // Each frame with a key down that matches the next bit of code advances the match;
            // matching all eight sets disabled and starts over.
            if (GameCanvas.keyState != 0 && !paused && lastHit < code.length && GameCanvas.isKeyDown(code[lastHit])) {
                lastHit++;
                if (lastHit == code.length) {
                    disabled = true;
                    lastHit = 0;
                }
                blinkCount = cheatTimeout;
            }
            // Without a matching key within cheatTimeout of the last one, the match restarts from
            // the first key.
            blinkCount -= delta;
            if (blinkCount < 0) {
                lastHit = 0;
            }
        }
        // The clock runs only up to 17 << 12 (69632). Whenever the tune is not playing, including
        // when sound is off, the clock jumps there, which also unlocks sound effects in playSound.
        if (clock >> 12 < 17) {
            if (delta > 0) {
                clock += delta;
            }
            if (((Player) sounds[0]).getState() != Player.STARTED) {
                clock = 69632;
            }
            if (clock >> 12 >= 17) {
                GameCanvas.stopPlayer(sounds[0]);
            }
        }
        // The help overlay replaces the whole frame; the game is frozen because nothing below
        // runs.
        if (helpVisible) {
            if (redrawPage) {
                redrawPage = false;
                graphics.setColor(4050165);
                graphics.fillRect(0, 0, viewWidth, viewHeight);
            }
            if (GameCanvas.consumeKey(128)) {
                helpVisible = false;
                return stateValue;
            }
            // drawPage returns true after the last page, which closes the overlay.
            helpVisible = !drawPage(graphics, 0, false, true);
            return stateValue;
        }
        // Key 128 pauses, except on the retry prompt, which uses that key itself, and while the
        // round banner plays.
        if (phase != 8 && GameCanvas.consumeKey(128) && !showingBanner) {
            paused = true;
        }
        // A zero delta freezes physics, since updatePhysics returns at once, and makes ballsMoving
        // report movement.
        if (paused) {
            delta = 0;
        }
        // Until a throw is committed, time and frames are summed so updatePower can average the
        // frame time.
        if (!this.animDone) {
            frameCount++;
            tally += delta;
        }
        // Before the link acknowledges, input is discarded. Once it does, the side waiting for the
        // other's turn sends an acknowledge (127).
        if (linkGame && !linkReady && link != null) {
            linkReady = link.sendPendingAck();
            GameCanvas.keyState = 0;
            if (linkReady && (link.clientMode && currentPlayer == 0 || link.serverMode && currentPlayer == 1)) {
                packet[0] = 127;
                link.send(packet);
                remoteAck = false;
            }
        }
        // In a link game the server throws for slot 0 and the client for slot 1. Each frame, the
        // side whose opponent is throwing drops its keys and sends 127. The side whose turn it is
        // drops keys until the other's 127 sets remoteAck.
        if (linkGame && linkReady) {
            if (link != null) {
                if (link.serverMode && currentPlayer == 1) {
                    if (!paused) {
                        GameCanvas.keyState = 0;
                    }
                    packet[0] = 127;
                    link.send(packet);
                    remoteAck = false;
                }
                if (link.serverMode && currentPlayer == 0 && !remoteAck) {
                    GameCanvas.keyState = 0;
                }
                if (link.clientMode && currentPlayer == 0) {
                    if (!paused) {
                        GameCanvas.keyState = 0;
                    }
                    packet[0] = 127;
                    link.send(packet);
                    remoteAck = false;
                }
                if (link.clientMode && currentPlayer == 1 && !remoteAck && !paused) {
                    GameCanvas.keyState = 0;
                }
            }
            // Phase 7 ends a link round. Each frame sends 126 until the opponent's 126 has
            // arrived, then sends one more and moves to results.
            if (phase == 7) {
                if (remoteDone) {
                    packet[0] = 126;
                    link.send(packet);
                    GameCanvas.viewMode = 0;
                    GameCanvas.transitionTimer = 5;
                    stopSounds();
                    return 13;
                }
                packet[0] = 126;
                link.send(packet);
            }
        }
        // Camera descent: y moves toward 2048 by the fraction (delta / 2) / 4096 of the gap each
        // frame. Any key jumps straight to the bottom and is consumed.
        if (cameraPos[1] > 2048) {
            cameraPos[1] = lerp(cameraPos[1], 2048, delta >> 1);
            if (GameCanvas.keyState != 0) {
                GameCanvas.keyState = 0;
                cameraPos[1] = 2048;
            }
            if (cameraPos[1] < 2048) {
                cameraPos[1] = 2048;
            }
        }
        // Handlers are checked from phase 4 down to 0, so a handler that advances the phase does
        // not also trigger the next handler in the same frame.
        if (!paused) {
            if (phase == 4) {
                releaseBall();
            }
            if (phase == 3) {
                updatePower(delta);
            }
            if (phase == 2) {
                updateSpin(delta);
            }
            if (phase == 1) {
                updateAim(delta);
            }
            if (phase == 0) {
                updatePosition(delta);
            }
        }
        // Phase 10 hands the turn to updateAi once the camera is down.
        if (cameraPos[1] <= 2457 && phase == 10) {
            updateAi(delta);
        }
        // Physics runs before drawing, so balls appear at this frame's positions on top of the
        // freshly drawn court.
        updateCamera(delta);
        updatePhysics(delta);
        court.scrollDecor(delta);
        court.drawCourt(graphics);
        if (phase == 1) {
            drawAimLine(graphics, delta);
        }
        // viewMode 0 means a state change was requested this frame, so ball drawing and overlays
        // are skipped.
        if (GameCanvas.viewMode == 0) {
            return stateValue;
        }
        PetancaScene closest = null;
        PetancaScene jack = balls[0];
        // In a challenge the measured pair is the fixed balls[highlight] and balls[team] chosen by
        // setupChallenge, not the closest ball.
        if (showDistance) {
            try {
                closest = closestBall(-1);
            } catch (Exception e) {}
            if (challengeMode) {
                closest = balls[highlight];
                jack = balls[team];
            }
        }
        // The returned size belongs to the last ball drawn and is used below to place the player's
        // hand.
        int size = drawBalls(graphics, delta);
        if (showDistance) {
            drawDistance(graphics, closest, jack);
        }
        // Phase 6 ends once the throw animation has finished and no ball has moved for more than
        // ten calls (in a challenge, only after checkChallenge ran). The banner then plays, and
        // when it reports done nextTurn runs and the frame tally resets.
        if (phase == 6 && (checked || !challengeMode)) {
            boolean finished = sprites.animDone;
            if (ballsMoving(delta)) {
                finished = false;
            }
            if (finished) {
                showingBanner = true;
            }
            if (showingBanner && drawRoundBanner(graphics, delta)) {
                finished = true;
                showingBanner = false;
            }
            if (finished && !showingBanner) {
                satelliteVisible = false;
                step[1] = 32768;
                nextTurn();
                this.animDone = false;
                tally = 0;
                frameCount = 0;
            }
        }
        // While the ball is held and not being thrown, the player sprite is placed so its hand
        // offset lands on the ball. ident moving from 1 to 2 tells updateAi that the computer's
        // ball has been placed and drawn.
        if (currentBall.held && phase != 4) {
            animCounters[0] = currentBall.points[0] - holdOffsets[playerChars[currentPlayer]][0] - size;
            animCounters[1] = currentBall.points[1] - holdOffsets[playerChars[currentPlayer]][1] - size;
            if (ident == 1) {
                ident = 2;
            }
        }
        // Draws the current player in the animation from playerAnimation, stepping every 819 of
        // delta. After a scored round it draws the winner's character in animation 2 instead; with
        // four players that is the pair's first slot.
        sprites.drawAnimation(graphics, delta,
                playerChars[roundWinner == -1 ? currentPlayer : playerCount != 4 ? roundWinner : roundWinner << 1],
                roundWinner == -1 ? playerAnimation(delta) : 2, 819, animCounters[0], animCounters[1]);
        boolean showGauges = false;
        if (phase > 1 && phase < 4) {
            showGauges = true;
        }
        // After release, a human still sees the gauges until the ball climbs to 4096.
        if (phase >= 4 && humanPlayers[currentPlayer] != 0 && currentBall.position[2] < 4096) {
            showGauges = true;
        }
        // The right gauge shows the power fill (height) and the left the spin fill (gauge);
        // drawGauge also updates the touched and stopped flags from them.
        if (cameraPos[1] <= 2457 && showGauges) {
            drawGauge(graphics, viewWidth - (extraImages[0].getWidth() >> 1) - 1, viewHeight - extraImages[0].getHeight() - 1,
                    height);
            drawGauge(graphics, 1, viewHeight - extraImages[0].getHeight() - 1, gauge);
        }
        // The challenge intro text index is (level - 1) * 3 + round; any key starts placement.
        if (phase == -1) {
            graphics.setClip(0, 0, viewWidth, viewHeight);
            drawChallengeText(graphics, (challengeLevel - 1) * 3 + roundIndex);
            if (texts != null) {
                GameMIDlet.font.drawString(graphics, texts[21], viewWidth >> 1, viewHeight - GameMIDlet.font.height - 2, 1);
            }
            if (GameCanvas.keyState != 0) {
                phase = 0;
            }
        }
        if (phase == 8) {
            drawRetryPrompt(graphics);
        }
        if (paused) {
            drawPauseMenu(graphics);
        }
        graphics.setClip(0, 0, viewWidth, viewHeight);
        // A small black square in the bottom-left corner shows that the code sequence was entered.
        if (disabled) {
            graphics.setColor(0);
            graphics.fillRect(0, viewHeight - 8, 8, 8);
        }
        if (linkGame && !linkReady && link != null) {
            graphics.setClip(0, 0, viewWidth, viewHeight);
            drawText(graphics, BluetoothLink.statusText, viewWidth >> 1, viewHeight - GameMIDlet.font.height >> 1, 1);
        }
        return stateValue;
    }

    /**
     * Plays the between-throws banner and returns true once it has fully finished. The first call
     * picks the next player and, if that completes the round, scores it. Portraits slide down, a
     * ball icon slides from the current player's portrait to the next player's, then the portraits
     * slide back up and every banner field resets.
     */
    public boolean drawRoundBanner(Graphics graphics, int delta) {
        if (challengeMode) {
            showingBanner = false;
            return true;
        }
        if (bannerPlayer == -1) {
            bannerPlayer = currentPlayer;
            bannerPlayer++;
            // Wrapping past lastPlayer ends the round only once the last team has taken three
            // balls; the banner then shows the round result recorded by scoreRound.
            if (bannerPlayer > lastPlayer || bannerPlayer >= playerCount) {
                if (bannerPlayer == lastPlayer + 1 && countBalls(playerCount < 4 ? lastPlayer : lastPlayer >> 1) >= 3) {
                    bannerPlayer = currentPlayer;
                    scoreRound();
                }
                if (bannerPlayer >= playerCount) {
                    bannerPlayer = 0;
                }
            }
            // The banner shows the leader's count under its portraits and 0 under the rest.
            bannerResult = countPoints();
        }
        // Positions for 2, 3 and 4 players are cached statically from the view width and portrait
        // size at the first call.
        if (portraitX == null) {
            portraitX = new short[3][];
            portraitX[0] = new short[]{2, (short) (viewWidth - portraits[0].getWidth() - 2)};
            portraitX[1] = new short[]{2, (short) (viewWidth - portraits[0].getWidth() >> 1),
                    (short) (viewWidth - portraits[0].getWidth() - 2)};
            portraitX[2] = new short[]{2, (short) portraits[0].getWidth(), (short) (viewWidth - portraits[0].getWidth() * 2 - 1),
                    (short) (viewWidth - portraits[0].getWidth() - 2)};
        }
        // Slides in by delta * 32 (4.12 pixels) per frame until the row rests two pixels below the
        // top.
        int target = portraits[0].getHeight() + 2 << 12;
        boolean settled = true;
        if (bannerOffset < target && bannerSlide < 4096) {
            settled = false;
            bannerOffset += delta << 5;
            if (bannerOffset >= target) {
                bannerOffset = target;
            }
        }
        int boxHeight = portraits[0].getHeight() + GameMIDlet.sFontBig.height + 2;
        // After a scored round, a team-coloured strip grows from the centre by delta * 128 per
        // frame up to the box height.
        if (bannerPlayer == currentPlayer) {
            graphics.setColor(teamColors[roundWinner]);
            graphics.fillRect(0, viewHeight - (bannerHeight >> 12) >> 1, viewWidth, bannerHeight >> 12);
            if (bannerHeight < boxHeight << 12) {
                bannerHeight += delta << 7;
            }
        }
        int ballX = portraitX[playerCount - 2][currentPlayer];
        int rowY = -portraits[0].getHeight() + (bannerOffset >> 12);
        int winner = bannerResult >> 16;
        int count = bannerResult & 0xffff;
        for (int p = 0; p < playerCount; p++) {
            graphics.drawImage(portraits[p], portraitX[playerCount - 2][p], rowY, 0);
            // With four players, scores appear only under each pair's first portrait, the pair
            // being p >> 1.
            if (playerCount < 4 || playerCount == 4 && (p & 1) == 0) {
                if (playerCount != 4 && p == winner || playerCount == 4 && p >> 1 == winner) {
                    GameMIDlet.sFontBig.drawString(graphics, "" + count, portraitX[playerCount - 2][p] + 1, rowY + 1, 0);
                } else {
                    GameMIDlet.sFontBig.drawString(graphics, "0", portraitX[playerCount - 2][p] + 1, rowY + 1, 0);
                }
            }
        }
        // The icon uses the current player's ball image until the slide completes, then the next
        // player's; with four players the images are per pair.
        int ballIndex = bannerSlide < 4096 ? currentPlayer : bannerPlayer;
        if (playerCount > 3) {
            ballIndex >>= 1;
        }
        if (settled) {
            if (bannerSlide < 4096) {
                bannerSlide += delta;
                if (bannerSlide >= 4096) {
                    bannerSlide = 4096;
                }
            }
            // Example: slide 2048 between x = 2 and x = 150 puts the icon at x = 76.
            ballX = lerp(portraitX[playerCount - 2][currentPlayer] << 12, portraitX[playerCount - 2][bannerPlayer] << 12,
                    bannerSlide) >> 12;
        }
        if (bannerPlayer != currentPlayer) {
            drawScaled(graphics, images[ballIndex], 24, ballX + portraits[0].getWidth() - 6,
                    rowY + portraits[0].getHeight() - 6, 12);
        } else {
            // Centres the player sprite horizontally for the celebration.
            animCounters[0] = viewWidth - frameWidth(currentPlayer, 2) >> 1;
            int boxY = viewHeight - boxHeight >> 1;
            if (playerCount < 4) {
                graphics.drawImage(portraits[roundWinner], viewWidth - portraits[0].getWidth() >> 1, boxY, 0);
            } else {
                int left = viewWidth - (portraits[0].getWidth() << 1) >> 1;
                graphics.drawImage(portraits[roundWinner << 1], left, boxY, 0);
                graphics.drawImage(portraits[(roundWinner << 1) + 1], left + portraits[0].getWidth(), boxY, 0);
            }
            int textY = boxY + (portraits[0].getHeight() + 2);
            // The result text is chosen by this round's points: texts 50, 51 and 52 for 1, 2 and 3
            // points.
            GameMIDlet.sFontBig.drawString(graphics, texts[50 + (roundScores[roundWinner][roundIndex] - 1)], viewWidth >> 1,
                    textY, 1);
        }
        // The slide-out starts only after the icon slide ends; reaching 0 resets every banner
        // field for the next turn.
        if (bannerOffset > 0 && bannerSlide >= 4096) {
            bannerOffset -= delta << 5;
            if (bannerOffset <= 0) {
                bannerOffset = 0;
                bannerPlayer = -1;
                bannerSlide = 0;
                showingBanner = false;
                bannerHeight = 0;
                return true;
            }
        }
        return false;
    }

    /**
     * Marks two balls with arrows in their team colour, joins them with a thick line, and labels
     * its midpoint with the distance in hundredths. Nothing is drawn while either ball is held or
     * the first is out of play.
     */
    public void drawDistance(Graphics graphics, PetancaScene first, PetancaScene second) {
        if (first != null && second != null) {
            if (!first.held && !second.held && !first.disabled) {
                if (arrowStep == 0) {
                    // The arrow sheet holds three rows, one per team colour.
                    arrowStep = (byte) (arrowImage.getHeight() / 3);
                }
                byte colorIndex;
                // Teams 3 and above, including the jack's 126, use colour 0.
                if (first.team < 3) {
                    colorIndex = first.team;
                } else {
                    colorIndex = 0;
                }
                int x1 = first.points[0] - (arrowImage.getWidth() >> 1);
                int y1 = first.points[1] - (first.wave << 1) - arrowStep - 1;
                int x2 = second.points[0] - (arrowImage.getWidth() >> 1);
                int y2 = second.points[1] - (second.wave << 1) - arrowStep - 1;
                graphics.setClip(x1, y1, arrowImage.getWidth(), arrowStep);
                graphics.drawImage(arrowImage, x1, y1 - arrowStep * colorIndex, 0);
                graphics.setClip(x2, y2, arrowImage.getWidth(), arrowStep);
                graphics.drawImage(arrowImage, x2, y2 - arrowStep * colorIndex, 0);
                graphics.setClip(0, 0, viewWidth, viewHeight);
                // The ends are ordered left to right before the end posts are drawn, then top to
                // bottom for placing the label.
                if (x2 < x1) {
                    int tx = x2;
                    int ty = y2;
                    x2 = x1;
                    y2 = y1;
                    x1 = tx;
                    y1 = ty;
                }
                y1 -= 8;
                y2 -= 8;
                x1 += 5;
                x2 += 2;
                graphics.setColor(teamDarkColors[colorIndex]);
                graphics.fillRect(x1 - 4 + 1, y1, 4, 8);
                graphics.fillRect(x2, y2, 4, 8);
                graphics.setColor(teamColors[colorIndex]);
                graphics.fillRect(x1 - 4 + 2, y1 + 1, 2, 7);
                graphics.fillRect(x2 + 1, y2 + 1, 2, 7);
                drawThickLine(graphics, x1, y1, x2, y2, teamColors[colorIndex], teamDarkColors[colorIndex], 4);
                if (y2 < y1) {
                    int ty = y2;
                    int tx = x2;
                    y2 = y1;
                    x2 = x1;
                    y1 = ty;
                    x1 = tx;
                }
                // mul(dist, 100) turns a 4.12 distance into hundredths, so 6144 (1.5) prints as
                // 150. Challenges measure surface to surface by subtracting both radii, with a
                // floor of 0.
                int dist = distance(first.position, second.position);
                if (challengeMode) {
                    dist = dist - first.radius - second.radius;
                }
                if (dist < 0) {
                    dist = 0;
                }
                String s = "" + mul(dist, 100);
                // The label is centred on the midpoint, counting two extra 6-pixel cells for the
                // suffix glyphs that drawNumber adds.
                drawNumber(graphics, s, x1 + (x2 - x1 >> 1) - ((s.length() + 2) * 6 >> 1), y1 + (y2 - y1 >> 1) - 7);
            }
        }
    }

    public static void drawThickLine(Graphics graphics, int x1, int y1, int x2, int y2, int inner, int outer, int thickness) {
        if (y2 < y1) {
            int tx = x1;
            int ty = y1;
            x1 = x2;
            y1 = y2;
            x2 = tx;
            y2 = ty;
        }
        int dx;
        if ((dx = x2 - x1) < 0) {
            dx = -dx;
        }
        if (y2 - y1 < dx) {
            for (int k = 0; k < thickness; k++) {
                if (k != 0 && k != thickness - 1) {
                    graphics.setColor(inner);
                } else {
                    graphics.setColor(outer);
                }
                graphics.drawLine(x1, y1 + k, x2, y2 + k);
            }
            return;
        }
        if (x2 < x1) {
            int tx = x1;
            int ty = y1;
            x1 = x2;
            y1 = y2;
            x2 = tx;
            y2 = ty;
        }
        int startX = x1 - (thickness >> 1);
        for (int k = 0; k < thickness; k++) {
            if (k != 0 && k != thickness - 1) {
                graphics.setColor(inner);
            } else {
                graphics.setColor(outer);
            }
            graphics.drawLine(startX + k, y1, x2 + k, y2);
        }
    }

    public void drawNumber(Graphics graphics, String s, int x, int y) {
        for (int k = 0; k < s.length(); k++) {
            int digit = s.charAt(k) - 48;
            graphics.setClip(x, y, 6, 7);
            graphics.drawImage(digitsImage, x, y - digit * 7, 0);
            x += 6;
        }
        y++;
        graphics.setClip(x, y, 6, 6);
        graphics.drawImage(digitsImage, x, y - 70, 0);
        x += 6;
        graphics.setClip(x, y, 7, 6);
        graphics.drawImage(digitsImage, x, y - 70 - 6, 0);
        graphics.setClip(0, 0, viewWidth, viewHeight);
    }

    public int drawBalls(Graphics graphics, int delta) {
        int size = 0;
        for (int k = 0; k < balls.length; k++) {
            int idx = points[k];
            if (balls[idx].active || balls[idx].held || balls[idx].disabled) {
                if ((size = balls[idx].screenSize(idx == 0 ? 4 : 8, 0)) == 0) {
                    size = 1;
                }
                int shadow;
                if ((shadow = mul(div(size << 12, 98304), 49152) >> 12) == 0) {
                    shadow = 1;
                }
                byte colorIndex = balls[idx].team;
                if (balls[idx] != currentBall || balls[idx] == currentBall && !currentBall.held) {
                    drawScaled(graphics, shadowImage, 12, balls[idx].points[0] - size, balls[idx].points[1] - (shadow << 1),
                            size << 1);
                    if (colorIndex < 0) {
                        colorIndex = 0;
                    }
                    size = balls[idx].screenSize(idx == 0 ? 6 : 8, balls[idx].position[1]);
                    if (idx == 0) {
                        drawScaled(graphics, mainImage, 12, balls[idx].points[0] - size, balls[idx].points[1] - (size << 1),
                                size << 1);
                    } else {
                        if (satelliteVisible && balls[idx] == currentBall) {
                            projectCamera(step[0], step[1], step[2]);
                            graphics.drawImage(tileImage, projX, projY, Graphics.VCENTER | Graphics.HCENTER);
                            if (step[1] >= 0) {
                                step[1] -= speed += delta >> 1;
                            } else {
                                step[1] = 0;
                                speed = -speed >> 2;
                            }
                        }
                        drawScaled(graphics, images[colorIndex], 24, balls[idx].points[0] - size,
                                balls[idx].points[1] - (size << 1), size << 1);
                    }
                }
                if (balls[idx] == currentBall && currentBall.held) {
                    if (phase != 4) {
                        size = currentBall.screenSize(8, currentBall.position[1]);
                        drawScaled(graphics, images[playerCount < 4 ? currentPlayer : currentPlayer >> 1], 24,
                                currentBall.points[0] - size, currentBall.points[1] - (size << 1), size << 1);
                    } else {
                        size = currentBall.screenSize(8, currentBall.position[1]);
                        currentBall.points[0] = animCounters[0] + holdOffsets[playerChars[currentPlayer]][sprites.currentFrame(1) << 1]
                                + size;
                        currentBall.points[1] = animCounters[1]
                                + holdOffsets[playerChars[currentPlayer]][(sprites.currentFrame(1) << 1) + 1] + size;
                        drawScaled(graphics, images[playerCount < 4 ? currentPlayer : currentPlayer >> 1], 24,
                                currentBall.points[0] - size, currentBall.points[1] - (size << 1), size << 1);
                    }
                }
            }
        }
        return size;
    }

    public void drawRetryPrompt(Graphics graphics) {
        graphics.setClip(0, 0, viewWidth, viewHeight);
        if (GameCanvas.consumeKey(64)) {
            stateValue = -1;
            roundIndex = 0;
        }
        if (GameCanvas.consumeKey(128)) {
            GameCanvas.transitionTimer = 5;
            stateValue = 2;
            GameCanvas.viewMode = 0;
            stopSounds();
        }
        GameMIDlet.font.drawString(graphics, texts[43], viewWidth >> 1, viewHeight - GameMIDlet.font.height >> 1, 1);
        GameMIDlet.font.drawString(graphics, texts[44], 1, viewHeight - GameMIDlet.font.height - 1, 0);
        GameMIDlet.font.drawString(graphics, texts[45], viewWidth - GameMIDlet.font.stringWidth(texts[45]) - 1,
                viewHeight - GameMIDlet.font.height - 1, 0);
    }

    public void drawPauseMenu(Graphics graphics) {
        graphics.setClip(0, 0, viewWidth, viewHeight);
        int rowHeight = GameMIDlet.font.height + 2;
        int y = viewHeight - (rowHeight + 4) * 4 >> 1;
        for (int k = 0; k < 4; k++) {
            graphics.setColor(906);
            graphics.fillRect(0, y, viewWidth, rowHeight);
            int width;
            int x;
            if (k != 0) {
                width = GameMIDlet.font.stringWidth(texts[46 + k]);
                x = viewWidth - width >> 1;
                GameMIDlet.font.drawString(graphics, texts[46 + k], x, y + 1, 0);
            } else {
                width = GameMIDlet.font.stringWidth(texts[46 + k] + texts[GameMIDlet.sSound ? 18 : 19]);
                x = viewWidth - width >> 1;
                GameMIDlet.font.drawString(graphics, texts[46 + k] + texts[GameMIDlet.sSound ? 18 : 19], x, y + 1, 0);
            }
            if (k == selection) {
                drawScaled(graphics, images[1], 24, x - rowHeight, y + 2, rowHeight - 4);
                drawScaled(graphics, images[1], 24, x + (width - 2), y + 2, rowHeight - 4);
            }
            y += rowHeight + 4;
        }
        if (GameCanvas.consumeKey(4)) {
            selection++;
        }
        if (GameCanvas.consumeKey(2)) {
            selection--;
        }
        if (selection < 0) {
            selection = 3;
        }
        if (selection >= 4) {
            selection = 0;
        }
        if (GameCanvas.consumeKey(64) || GameCanvas.consumeKey(32)) {
            switch (selection) {
                case 0:
                    GameMIDlet.sSound = !GameMIDlet.sSound;
                    saveRecord("petanca_movilenio_sfx", new byte[]{GameMIDlet.sSound ? (byte) 1 : (byte) 0});
                    stopSounds();
                    return;
                case 1:
                    loadPages("/help.txt", viewHeight);
                    helpVisible = true;
                    return;
                case 2:
                    paused = false;
                    return;
                case 3:
                    GameCanvas.transitionTimer = 5;
                    stateValue = 2;
                    GameCanvas.viewMode = 0;
                    stopSounds();
                    break;
                default:
                    break;
            }
        }
    }

    public void drawGauge(Graphics graphics, int x, int y, int value) {
        boolean right = false;
        graphics.setClip(x, y + 9, extraImages[0].getWidth() >> 1, extraImages[0].getHeight() - 9);
        if (x > viewWidth >> 1) {
            if (height >= 3276) {
                touched = true;
            } else {
                touched = false;
            }
            x -= extraImages[0].getWidth() >> 1;
            right = true;
        } else if (gauge >= 4014) {
            stopped = true;
        } else {
            stopped = false;
        }
        graphics.drawImage(extraImages[0], x, y, 0);
        int fill = value * extraImages[1].getHeight() >> 12;
        if (right) {
            if (touched) {
                graphics.setClip(x + (extraImages[0].getWidth() >> 1), y + 37, extraImages[0].getWidth() >> 1, 9);
                graphics.drawImage(extraImages[0], x, y + 37, 0);
            }
            x += (extraImages[1].getWidth() >> 1) + 12;
            y += 18;
            graphics.setClip(x, y + extraImages[1].getHeight() - fill, extraImages[1].getWidth() >> 1, fill);
        }
        if (!right) {
            if (stopped) {
                graphics.setClip(x, y + 17, extraImages[0].getWidth() >> 1, 9);
                graphics.drawImage(extraImages[0], x, y + 17, 0);
            }
            x -= 9;
            y += 26;
            graphics.setClip(x + (extraImages[1].getWidth() >> 1), y + extraImages[1].getHeight() - fill,
                    extraImages[1].getWidth() >> 1, fill);
        }
        graphics.drawImage(extraImages[1], x, y, 0);
    }

    public int playerAnimation(int delta) {
        switch (phase) {
            case 4:
                lastAnim = 1;
                return 1;
            case 5:
                if (sprites.currentFrame(1) != 0) {
                    lastAnim = 1;
                    return 1;
                }
                sprites.animDone = false;
                phase = 6;
                break;
            case 6:
                if (!ballsMoving(delta)) {
                    if (!currentBall.disabled) {
                        showDistance = true;
                    }
                    if (!challengeMode) {
                        if (stopped) {
                            currentBall.disabled = true;
                            currentBall.position[0] = -4096;
                            currentBall.position[2] = -4096;
                        }
                        PetancaScene closest = null;
                        try {
                            closest = closestBall(-1);
                        } catch (Exception e) {}
                        if ((playerCount != 4 && closest.team == currentPlayer || playerCount == 4 && closest.team == currentPlayer >> 1)
                                && !currentBall.disabled) {
                            animCounters[0] = viewWidth - frameWidth(currentPlayer, 2) >> 1;
                            if (GameMIDlet.sSound) {
                                playSound(4);
                            }
                            lastAnim = 2;
                            return 2;
                        }
                        if (GameMIDlet.sSound) {
                            playSound(3);
                        }
                        animCounters[0] = viewWidth - frameWidth(currentPlayer, 1) >> 1;
                        lastAnim = 3;
                        return 3;
                    }
                    held = checkChallenge(roundIndex);
                    int anim = held ? 2 : 3;
                    lastAnim = anim;
                    return anim;
                }
                break;
            case 8:
                lastAnim = 3;
                return 3;
            default:
                break;
        }
        if (lastAnim != 3 && lastAnim != 2) {
            return 0;
        }
        if (phase == 6) {
            return lastAnim;
        }
        return 0;
    }

    public boolean ballsMoving(int delta) {
        if (delta == 0) {
            return true;
        }
        int k = balls.length;
        while (--k >= 0) {
            if (balls[k].moving) {
                counter = 0;
                return true;
            }
        }
        counter++;
        if (counter > 10) {
            counter = 0;
            return false;
        }
        return true;
    }

    public void nextTurn() {
        boolean roundOver = false;
        try {
            currentPlayer++;
            if (currentPlayer > lastPlayer || currentPlayer >= playerCount) {
                if (currentPlayer == lastPlayer + 1 && countBalls(playerCount < 4 ? lastPlayer : lastPlayer >> 1) >= 3) {
                    roundOver = true;
                }
                if (currentPlayer >= playerCount) {
                    currentPlayer = 0;
                }
            }
            if (challengeMode) {
                roundOver = true;
            }
            if (!roundOver) {
                currentBall = takeBall(playerCount < 4 ? currentPlayer : currentPlayer >> 1);
                phase = 0;
                cameraPos[0] = -12288;
            } else {
                if (playerCount != 4) {
                    firstPlayer++;
                } else {
                    firstPlayer += 2;
                }
                if (firstPlayer == playerCount) {
                    firstPlayer = 0;
                }
                lastPlayer += playerCount < 4 ? 1 : 2;
                if (lastPlayer >= playerCount) {
                    lastPlayer = 0;
                    if (playerCount == 4) {
                        lastPlayer = 1;
                    }
                }
                roundIndex++;
                if (linkGame) {
                    phase = 7;
                    currentPlayer = 1;
                } else if (!challengeMode) {
                    GameCanvas.transitionTimer = 5;
                    stateValue = 13;
                    GameCanvas.viewMode = 0;
                    stopSounds();
                } else if (held) {
                    stateValue = -1;
                    wonChallenge = challengeLevel;
                    if (roundIndex == 3) {
                        lockedFields[challengeLevel] = false;
                        wonChallenge = challengeLevel;
                        saveProgress();
                        GameCanvas.transitionTimer = 5;
                        stateValue = 13;
                        GameCanvas.viewMode = 0;
                        stopSounds();
                    }
                } else {
                    phase = 8;
                }
            }
        } catch (Exception e) {}
        gauge = 0;
        height = 0;
        stopped = false;
        touched = false;
        remoteDone = false;
    }

    public boolean checkChallenge(int round) {
        if (disabled) {
            held = true;
        }
        if (checked) {
            return held;
        }
        checked = true;
        boolean result = false;
        int pos = 0;
        while (pos < challengeRules[challengeLevel - 1][round].length) {
            switch (challengeRules[challengeLevel - 1][round][pos]) {
                case 0:
                    {
                        pos++;
                        PetancaScene first = balls[challengeRules[challengeLevel - 1][round][pos++]];
                        PetancaScene second = balls[challengeRules[challengeLevel - 1][round][pos++]];
                        int limit = challengeRules[challengeLevel - 1][round][pos++];
                        boolean closer = challengeRules[challengeLevel - 1][round][pos++] == 0;
                        int gap = distance(second.position, first.position) - second.radius - first.radius;
                        result = (gap < limit) == closer;
                        break;
                    }
                case 1:
                    pos++;
                    result = !currentBall.helpVisible;
                    break;
                case 2:
                    {
                        pos++;
                        int slot = challengeRules[challengeLevel - 1][round][pos++];
                        int value = challengeRules[challengeLevel - 1][round][pos++];
                        result = balls[1].byteData[slot] == value;
                        break;
                    }
                case 3:
                    {
                        pos++;
                        pos++;
                        boolean wantOwn = challengeRules[challengeLevel - 1][round][pos++] == 1;
                        PetancaScene closest = null;
                        try {
                            closest = closestBall(-1);
                        } catch (Exception e) {}
                        result = (closest.team == 0) == wantOwn;
                        break;
                    }
                case 4:
                    {
                        pos++;
                        int needed = challengeRules[challengeLevel - 1][round][pos];
                        PetancaScene closest = null;
                        try {
                            closest = closestBall(-1);
                        } catch (Exception e) {}
                        closest.active = false;
                        int found = 0;
                        if (closest.team == 0) {
                            result = true;
                            int k;
                            for (k = 1; k < needed; k++) {
                                try {
                                    closest = closestBall(-1);
                                } catch (Exception e) {}
                                if (closest.team != 0) {
                                    break;
                                }
                            }
                            found = k;
                        } else {
                            result = false;
                        }
                        if (result) {
                            result = found == needed;
                        }
                        for (pos = 0; pos < balls.length; pos++) {
                            balls[pos].active = true;
                        }
                        break;
                    }
                default:
                    break;
            }
            if (!result) {
                break;
            }
        }
        return result;
    }

    public void setupChallenge(int round) {
        switch ((challengeLevel - 1) * 3 + round) {
            case 0:
            case 1:
            case 2:
                highlight = 0;
                team = 1;
                return;
            case 3:
                balls[2].active = true;
                balls[2].team = 0;
                balls[2].position[0] = 18432;
                balls[2].position[2] = balls[0].position[2] - 4096;
                highlight = 0;
                team = 2;
                return;
            case 4:
                balls[2].active = true;
                balls[2].team = 1;
                balls[2].position[0] = 11879;
                balls[2].position[2] = balls[0].position[2] - 2048;
                highlight = 0;
                team = 2;
                return;
            case 5:
                balls[2].active = true;
                balls[2].team = 1;
                balls[2].position[0] = 12288;
                balls[2].position[2] = balls[0].position[2] - 2048;
                return;
            case 6:
                for (int k = 2; k < balls.length; k++) {
                    balls[k].active = true;
                    balls[k].team = 1;
                }
                balls[2].position[0] = 12288;
                balls[2].position[2] = balls[0].position[2] + 4096;
                balls[3].position[0] = 12288;
                balls[3].position[2] = balls[0].position[2] - 4096;
                balls[4].position[0] = 8192;
                balls[4].position[2] = balls[0].position[2] - 2457;
                balls[5].position[0] = 16384;
                balls[5].position[2] = balls[0].position[2] - 2457;
                return;
            case 7:
                {
                    for (int k = 2; k < 5; k++) {
                        balls[k].active = true;
                    }
                    balls[2].team = 0;
                    balls[4].team = 1;
                    balls[3].team = 1;
                    balls[3].position[0] = 10240;
                    balls[3].position[2] = balls[0].position[2] - 2457;
                    balls[4].position[0] = 14336;
                    balls[4].position[2] = balls[0].position[2] - 2457;
                    balls[2].position[0] = 12288;
                    balls[2].position[2] = balls[0].position[2] - 2457;
                    break;
                }
            default:
                break;
        }
    }

    public void scoreRound() {
        int result = countPoints();
        int winner = result >> 16;
        int count = result & 0xffff;
        roundWinner = (byte) winner;
        roundScores[roundWinner][roundIndex] = (byte) count;
        totalScores[roundWinner] += roundScores[roundWinner][roundIndex];
    }

    // packs the leading team (high 16 bits) and how many of its balls lie closest to the jack (max 3)
    public int countPoints() {
        byte leader = 0;
        int count = 1;
        if (byteData == null) {
            byteData = new byte[13];
        }
        for (int k = 0; k < balls.length; k++) {
            if (balls[k].active) {
                byteData[k] = 1;
            } else {
                byteData[k] = 0;
            }
        }
        try {
            PetancaScene first = closestBall(-1);
            leader = first.team;
            first.active = false;
            do {
                PetancaScene next;
                if ((next = closestBall(-1)).team != leader) {
                    break;
                }
                count++;
                next.active = false;
            } while (count != 3);
        } catch (Exception e) {}
        for (int k = 0; k < balls.length; k++) {
            if (byteData[k] == 1) {
                balls[k].active = true;
            }
        }
        return count | leader << 16;
    }

    public PetancaScene closestBall(int teamFilter) throws Exception {
        PetancaScene best = null;
        PetancaScene jack = balls[0];
        int bestDist = 536870911;
        for (int k = 1; k < balls.length; k++) {
            int dist;
            if (balls[k].active && (teamFilter == -1 || balls[k].team == teamFilter)
                    && (dist = distance(balls[k].position, jack.position)) < bestDist) {
                best = balls[k];
                bestDist = dist;
            }
        }
        if (best == null) {
            throw new Exception("Error in closestBall() > No ball found closer than 0x1fffffff to the jack.");
        }
        return best;
    }

    public int countBalls(int teamFilter) {
        int count = 0;
        for (int k = 1; k < balls.length; k++) {
            if (teamFilter != -1) {
                if (balls[k].team == teamFilter) {
                    count++;
                }
            } else if (balls[k].active) {
                count++;
            }
        }
        return count;
    }

    public PetancaScene takeBall(int owner) {
        PetancaScene ball = null;
        int k = 1;
        while (k < balls.length) {
            if (balls[k].active || balls[k].disabled) {
                k++;
                continue;
            }
            (ball = balls[k]).position[0] = 12288;
            ball.position[1] = playerChars[currentPlayer] != 0 ? 2048 : 1228;
            ball.position[2] = 4;
            ball.active = true;
            ball.held = true;
            ball.team = (byte) owner;
            break;
        }
        return ball;
    }

    public void drawAimLine(Graphics graphics, int delta) {
        projectCamera(position[3], 0, position[5]);
        int endX = projX;
        int endY = projY;
        projectCamera(position[0], 0, position[2]);
        for (int k = 0; k < 6; k++) {
            int size;
            if (accel[k] < 1365) {
                size = 0;
            } else if (accel[k] >= 1365 && accel[k] < 2730) {
                size = 1;
            } else {
                size = 2;
            }
            int frameIndex = 3 + size;
            int x = lerp(projX << 12, endX << 12, accel[k]) >> 12;
            int y = lerp(projY << 12, endY << 12, accel[k]) >> 12;
            if (size == 0) {
                x--;
            }
            sprites.drawFrame(graphics, 8, frameIndex, x - (frameWidth(8, frameIndex) >> 1), y);
            accel[k] += delta >> 2;
            if (accel[k] >= 4096) {
                accel[k] -= 4096;
            }
        }
        sprites.drawFrame(graphics, 8, 2, endX - (frameWidth(8, 2) >> 1), endY);
        if (markerPhase >= 0) {
            int size;
            if (markerPhase < 1365) {
                size = 0;
            } else if (markerPhase >= 1365 && markerPhase < 2730) {
                size = 1;
            } else {
                size = 2;
            }
            int x = lerp(projX << 12, endX << 12, markerPhase) >> 12;
            int y = lerp(projY << 12, endY << 12, markerPhase) >> 12;
            if (size == 0) {
                x--;
            }
            sprites.drawFrame(graphics, 8, size, x - (frameWidth(8, size) >> 1), y);
        }
        if (markerPhase > 4096) {
            markerPhase = -12288;
        }
        markerPhase += delta;
    }

    public void releaseBall() {
        if (sprites.currentFrame(1) < sequenceLength(1) - 1) {
            return;
        }
        currentBall.held = false;
        currentBall.addForce(velocity[0], mul(spin, 10240), velocity[2], 4096);
        wave = 0;
        phase = 5;
        currentSound = -1;
    }

    public void updatePower(int delta) {
        power = sin(wave += mul(10240, delta));
        if (wave >= 12867) {
            wave = 0;
        }
        height = power;
        if (GameCanvas.consumeKey(32) || GameCanvas.consumeKey(64)) {
            power = 4096 + mul(power, 8192);
            spin = mul(spin, 10240);
            if (height >= 3276) {
                touched = true;
            } else {
                touched = false;
            }
            if (touched) {
                power = 32768;
            }
            if (stopped) {
                if (!touched) {
                    spin = 10240;
                    power = 0;
                } else {
                    spin = 20480;
                    power = 0;
                }
            }
            velocity[0] = mul(velocity[0], power);
            velocity[2] = mul(velocity[2], power);
            wave = 0;
            tally /= frameCount;
            frameCount = 0;
            animDone = true;
            if (linkGame && linkReady) {
                packet[0] = 4;
                GameCanvas.writeInt(spin, packet, 1);
                GameCanvas.writeInt(velocity[0], packet, 5);
                GameCanvas.writeInt(velocity[2], packet, 9);
                GameCanvas.writeInt(tally, packet, 13);
                link.send(packet);
            }
            phase = 4;
        }
    }

    public void updateSpin(int delta) {
        spin = sin(wave += mul(10240, delta));
        gauge = spin;
        if (wave >= 12867) {
            wave = 0;
        }
        if (GameCanvas.consumeKey(32) || GameCanvas.consumeKey(64)) {
            wave = 0;
            phase = 3;
        }
    }

    public void updateAim(int delta) {
        if (GameCanvas.consumeKey(32) || GameCanvas.consumeKey(64)) {
            phase = 2;
        }
        if (GameCanvas.isKeyDown(8)) {
            aimAngle += delta >> 1;
        }
        if (GameCanvas.isKeyDown(16)) {
            aimAngle -= delta >> 1;
        }
        updateAimVector();
    }

    public void updateAimVector() {
        velocity[0] = cos(aimAngle);
        velocity[2] = sin(aimAngle);
        position[0] = currentBall.position[0];
        position[2] = currentBall.position[2] + 1638;
        position[3] = position[0] + mul(velocity[0], 16384);
        position[5] = position[2] + mul(velocity[2], 16384);
    }

    public void updatePosition(int delta) {
        if (humanPlayers[currentPlayer] == 0) {
            if (cameraPos[1] <= 2457) {
                updateAi(delta);
            }
            return;
        }
        if (GameCanvas.consumeKey(32) || GameCanvas.consumeKey(64)) {
            showDistance = false;
            aimAngle = 12867;
            updateAimVector();
            phase = 1;
        }
        if (GameCanvas.isKeyDown(8)) {
            if (currentBall.position[0] > 0) {
                currentBall.position[0] -= mul(radius, delta);
                currentBall.position[1] += mul(sin(wobble), 32);
                if (currentBall.position[0] < 0) {
                    currentBall.position[0] = 0;
                }
                cameraPos[0] += mul(rotation, delta);
            }
            wobble += 2048;
        }
        if (GameCanvas.isKeyDown(16)) {
            if (currentBall.position[0] < 24576) {
                currentBall.position[0] += mul(radius, delta);
                currentBall.position[1] -= mul(sin(wobble), 32);
                if (currentBall.position[0] > 24576) {
                    currentBall.position[0] = 24576;
                }
                cameraPos[0] -= mul(rotation, delta);
            }
            wobble -= 2048;
        }
        if (linkGame && linkReady && (link.serverMode && currentPlayer == 0 || link.clientMode && currentPlayer == 1) && remoteAck) {
            packet[0] = (byte) phase;
            GameCanvas.writeInt(currentBall.position[0], packet, 1);
            GameCanvas.writeInt(currentBall.position[1], packet, 5);
            GameCanvas.writeInt(cameraPos[0], packet, 9);
            link.send(packet);
        }
    }

    public void updateAi(int delta) {
        timer += delta;
        if (timer < 2048) {
            return;
        }
        showDistance = false;
        PetancaScene target = null;
        try {
            target = closestBall(-1);
        } catch (Exception e) {}
        int myTeam = playerCount < 4 ? currentPlayer : currentPlayer >> 1;
        if (target.team != myTeam || countBalls(myTeam) <= 1) {
            if (distance(target.position, balls[0].position) < 4096) {
                active = true;
            } else {
                moving = true;
                active = false;
                target = balls[0];
            }
        }
        if ((target.team == myTeam || active) && countBalls(myTeam) > 1) {
            active = true;
            moving = false;
            int best = 8192;
            int bestTeam = -1;
            PetancaScene candidate = null;
            for (int t = 0; t < (playerCount < 4 ? playerCount : 2); t++) {
                if (t != currentPlayer) {
                    try {
                        candidate = closestBall(t);
                    } catch (Exception e) {}
                    int dist;
                    if (candidate != null && (dist = distance(candidate.position, balls[0].position)) < best
                            && candidate.team != myTeam) {
                        best = dist;
                        bestTeam = t;
                        target = candidate;
                    }
                }
            }
            if (bestTeam == -1) {
                moving = true;
                active = false;
                target = balls[0];
            }
        }
        if (ident == 0) {
            ident = 1;
            if (target.position[0] < balls[0].position[0]) {
                currentBall.position[0] = target.position[0] + randomInt(6144);
                currentBall.position[0] += randomInt(3072);
            } else if (target.position[0] > balls[0].position[0]) {
                currentBall.position[0] = target.position[0] - randomInt(6144);
                currentBall.position[0] -= randomInt(3072);
            } else {
                currentBall.position[0] += randomInt(1536) * (randomInt(100) < 50 ? -1 : 1);
            }
            if (currentBall.position[0] < 0) {
                currentBall.position[0] = 1;
            }
            if (currentBall.position[0] > 24576) {
                currentBall.position[0] = 24575;
            }
            cameraPos[0] = -12288 - (currentBall.position[0] - 12288) / 4;
        }
        int[] direction = null;
        if (ident == 2) {
            int offset = 0;
            if (active && target.position[2] < balls[0].position[2]) {
                if (target.position[0] <= balls[0].position[0]) {
                    offset = target.radius;
                } else {
                    offset = -target.radius;
                }
            }
            normalize(direction = new int[]{target.position[0] - currentBall.position[0] + offset, 0,
                    target.position[2] - currentBall.position[2]});
            ident = 3;
        }
        if (ident == 3) {
            velocity[0] = direction[0];
            velocity[2] = direction[2];
            int factor = div(distance(currentBall.position, target.position),
                    40960 - (moving ? fieldIndex != 1 ? 8192 : 12288 : 16384));
            int jitter = randomInt(5120);
            spin = 5120 + jitter;
            power = mul(12288, factor);
            power += mul(2048 - jitter, factor);
            if (fieldIndex >= 2 && moving) {
                power = mul(3072, power);
            }
            if (disabled) {
                power = 2048;
            }
            velocity[0] = mul(velocity[0], power);
            velocity[2] = mul(velocity[2], power);
            phase = 4;
            timer = 0;
            ident = 0;
        }
    }

    public void updateCamera(int delta) {
        if (GameCanvas.isKeyDown(2)) {
            if (cameraAngle < baseAngle + 163) {
                cameraAngle += delta >> 4;
                return;
            }
        } else if (GameCanvas.isKeyDown(4)) {
            if (cameraAngle > baseAngle - 163) {
                cameraAngle -= delta >> 4;
                return;
            }
        } else {
            cameraAngle += mul(baseAngle - cameraAngle, delta << 2);
        }
    }

    public void updatePhysics(int delta) {
        if (delta == 0) {
            return;
        }
        int count = balls.length;
        int k = count;
        while (--k >= 0) {
            if (balls[k].active && !balls[k].disabled) {
                balls[k].integrate(delta, true);
            }
        }
        int first = count;
        while (--first >= 0) {
            int second = count;
            while (--second >= 0) {
                if (first != second && balls[first].active && balls[second].active && !balls[first].disabled
                        && !balls[second].disabled) {
                    balls[first].collide(balls[second]);
                }
            }
        }
        int n = count;
        while (--n >= 0) {
            if (balls[n].active && !balls[n].disabled) {
                balls[n].applyStep();
            }
        }
        if (touched && stopped && currentBall.velocity[1] < -16384) {
            satelliteVisible = true;
        }
        // sort balls far to near so nearer ones are drawn on top
        for (int a = 0; a < count; a++) {
            int rank = 0;
            for (int b = 0; b < count; b++) {
                if (a != b) {
                    if (balls[a].position[2] < balls[b].position[2]) {
                        rank++;
                    }
                    if (balls[a].position[2] == balls[b].position[2] && balls[a].ident < balls[b].ident) {
                        rank++;
                    }
                }
            }
            points[rank] = a;
        }
    }

    public static void projectCamera(int x, int y, int z) {
        int rotY = mul(cosQuarter(cameraAngle), -y) - mul(sinHalf(cameraAngle), z);
        int rotZ = mul(sinHalf(cameraAngle), rotY) + mul(cosQuarter(cameraAngle), z);
        int cx = x + cameraPos[0];
        int cy = rotY + cameraPos[1];
        int cz = rotZ + cameraPos[2];
        projX = (div(mul(cx, focalX), cz) >> 12) + (GameCanvas.screenWidth >> 1);
        projY = (div(mul(cy, focalY), cz) >> 12) + (GameCanvas.screenHeight >> 1) + cameraOffsetY;
    }

    public static Image loadGameImage(String name) {
        if (name.startsWith("/")) {
            return loadResourceImage("/ingame.d", name.substring(1));
        }
        return loadResourceImage("/ingame.d", name);
    }

    public static void drawScaled(Graphics graphics, Image image, int type, int x, int y, int size) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int row = 0;
        int cell = 0;
        switch (type) {
            case 12:
                cell = 24;
                row = 0;
                if (image.getWidth() < sizeSteps[0][0] * 3) {
                    cell = 12;
                    row = 2;
                }
                break;
            case 24:
                cell = 24;
                row = 0;
                break;
            default:
                break;
        }
        int bestDiff = 9999999;
        int best = 0;
        for (int k = 0; k < sizeSteps[row].length; k++) {
            int diff;
            if ((diff = size - sizeSteps[row][k]) < 0) {
                diff = -diff;
            }
            if (diff < bestDiff) {
                best = k;
                bestDiff = diff;
            }
        }
        graphics.setClip(x, y, cell, cell);
        graphics.drawImage(image, x - cell * best, y, 0);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public void drawChallengeText(Graphics graphics, int index) {
        if (challengeTexts == null) {
            challengeTexts = GameCanvas.wrapText("/challenge.txt", GameMIDlet.font, 0, null);
            textBuffer = new StringBuffer();
            lineBuffer = new StringBuffer();
            wordBuffer = new StringBuffer();
        }
        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(challengeTexts[index]);
        lineBuffer.delete(0, lineBuffer.length());
        wordBuffer.delete(0, wordBuffer.length());
        int y = viewHeight - (GameMIDlet.font.stringWidth(challengeTexts[index]) / viewWidth + 2) * GameMIDlet.font.height >> 1;
        int pos = 0;
        do {
            wordBuffer.delete(0, wordBuffer.length());
            while (textBuffer.charAt(pos) != ' ' && pos < textBuffer.length() - 1) {
                wordBuffer.append(textBuffer.charAt(pos++));
            }
            wordBuffer.append(textBuffer.charAt(pos++));
            if (GameMIDlet.font.stringWidth(lineBuffer.toString() + wordBuffer.toString()) >= viewWidth) {
                GameMIDlet.font.drawString(graphics, lineBuffer.toString(), viewWidth >> 1, y, 1);
                lineBuffer.delete(0, lineBuffer.length());
                pos -= wordBuffer.length();
                y += GameMIDlet.font.height;
            } else {
                lineBuffer.append((Object) wordBuffer);
            }
        } while (pos < textBuffer.length() - 1);
        GameMIDlet.font.drawString(graphics, lineBuffer.toString(), viewWidth >> 1, y, 1);
    }

    public static int lerp(int from, int to, int t) {
        return mul(4096 - t, from) + mul(t, to);
    }

    public static int div(int a, int b) {
        if (a == 0) {
            return 0;
        }
        if (b == 0) {
            if (a < 0) {
                return -Integer.MAX_VALUE;
            }
            return Integer.MAX_VALUE;
        }
        return (int) (((long) a << 12) / b);
    }

    public static int mul(int a, int b) {
        if (a != 0 && b != 0) {
            return (int) ((long) a * b >> 12);
        }
        return 0;
    }

    public static int sinHalf(int angle) {
        int sign = 1;
        int a;
        if ((a = angle % (25735 * 2)) < 0) {
            a = 25735 * 2 + a;
        }
        if (a > 12867 && a <= 25735) {
            a = 25735 - a;
        } else if (a > 25735 && a <= 25735 + 12867) {
            a -= 25735;
            sign = -1;
        } else if (a > 25735 + 12867) {
            a = (25735 << 1) - a;
            sign = -1;
        }
        int square = mul(a, a);
        int term = mul(62, square);
        term -= 1360;
        int poly = mul(term, square);
        poly += 8192;
        return sign * mul(poly, a) >> 1;
    }

    public static int cosQuarter(int angle) {
        return sinHalf(12867 - angle) >> 1;
    }

    public static int sin(int angle) {
        int sign = 1;
        int a;
        if ((a = angle % (25735 * 2)) < 0) {
            a = 25735 * 2 + a;
        }
        if (a > 12867 && a <= 25735) {
            a = 25735 - a;
        } else if (a > 25735 && a <= 25735 + 12867) {
            a -= 25735;
            sign = -1;
        } else if (a > 25735 + 12867) {
            a = (25735 << 1) - a;
            sign = -1;
        }
        int square = mulHalf(a, a);
        int term = mulHalf(62, square);
        term -= 1360;
        int poly = mulHalf(term, square);
        poly += 8192;
        return sign * mulHalf(poly, a) >> 1;
    }

    public static int cos(int angle) {
        return sin(12867 - angle);
    }

    public static int mulHalf(int a, int b) {
        if (a != 0 && b != 0) {
            return (int) ((long) a * b >> 13);
        }
        return 0;
    }

    // looks an entry up by name in a packed archive and leaves its bytes in resourceData
    public static int findResource(String archive, String name) {
        resourceData = null;
        System.gc();
        InputStream resourceAsStream = "".getClass().getResourceAsStream(archive);
        DataInputStream stream = new DataInputStream(resourceAsStream);
        char[] nameChars = new char[16];
        try {
            stream.skip(4L);
            int tableSize = stream.readUnsignedByte() | stream.readUnsignedByte() << 8 | stream.readUnsignedByte() << 16
                    | stream.readUnsignedByte() << 24;
            for (int pos = 0; pos < tableSize; pos += 22) {
                int nameLength = 0;
                for (int k = 0; k < 16; k++) {
                    nameChars[k] = (char) stream.readByte();
                    if (nameChars[k] != '\0') {
                        nameLength++;
                    }
                }
                boolean match = true;
                if (nameLength == name.length()) {
                    for (int k = 0; k < nameLength; k++) {
                        if (nameChars[k] != name.charAt(k)) {
                            match = false;
                            break;
                        }
                    }
                } else {
                    match = false;
                }
                if (match) {
                    int length = stream.readUnsignedByte() | stream.readUnsignedByte() << 8;
                    int offset = stream.readUnsignedByte() | stream.readUnsignedByte() << 8
                            | stream.readUnsignedByte() << 16 | stream.readUnsignedByte() << 24;
                    resourceData = new byte[length];
                    while (pos < tableSize - 22) {
                        pos += 22;
                        stream.skip(22L);
                    }
                    stream.skip(offset);
                    for (int k = 0; k < length; k++) {
                        resourceData[k] = stream.readByte();
                    }
                    stream.close();
                    stream = null;
                    System.gc();
                    return 1;
                }
                stream.skip(6L);
            }
            stream.close();
            return 0;
        } catch (Exception e) {
            try {
                stream.close();
            } catch (IOException e2) {}
            System.gc();
            return 0;
        }
    }

    public static Image loadResourceImage(String archive, String name) {
        Image image = null;
        findResource(archive, name);
        if (resourceData != null) {
            image = Image.createImage(resourceData, 0, resourceData.length);
        }
        resourceData = null;
        System.gc();
        return image;
    }

    public PetancaScene(int state, int width, int height) {
        currentSound = 0;
        menu = this;
        menuState = state;
        menuWidth = width;
        menuHeight = height;
        random = new Random();
        GameCanvas.frameLimited = false;
        switch (menuState) {
            case 0:
                {
                    byte[] bs;
                    GameMIDlet.sSound = (bs = loadRecord("petanca_movilenio_sfx")) == null || bs[0] != 0;
                    menuMusic = GameCanvas.instance.createPlayer("/long.mid", "audio/midi");
                    bluetoothAvailable = true;
                    try {
                        Class.forName("javax.bluetooth.LocalDevice");
                    } catch (Exception e) {
                        bluetoothAvailable = false;
                    }
                    texts = GameCanvas.wrapText("/menu.txt", GameMIDlet.font, 0, null);
                    menuVisible = new byte[texts.length];
                    lockedChars = new boolean[8];
                    for (int k = 4; k < lockedChars.length; k++) {
                        lockedChars[k] = true;
                    }
                    lockedFields = new boolean[4];
                    for (int k = 1; k < lockedFields.length; k++) {
                        lockedFields[k] = true;
                    }
                    loadProgress();
                    initSplash();
                    return;
                }
            case 1:
                if (GameMIDlet.sSound) {
                    GameCanvas.instance.playSound(menuMusic, 1);
                }
                selection = 0;
                moving = true;
                arrowImage = GameCanvas.loadImage(null, "/menu2.png");
                buttonsImage = GameCanvas.loadImage("/menu.d", "botones.png");
                shadowImage = loadGameImage("/bola1.png");
                panelImage = GameCanvas.loadImage(null, "/marcadores.png");
                topBarY = -24;
                bottomBarY = -(panelImage.getHeight() - 24);
                mainImage = GameCanvas.loadImage(null, "/menu.png");
                return;
            case 2:
                if (menuMusic == null) {
                    menuMusic = GameCanvas.instance.createPlayer("/long.mid", "audio/midi");
                }
                if (GameMIDlet.sSound && !GameCanvas.soundActive) {
                    GameCanvas.instance.playSound(menuMusic, 1);
                }
                selection = 0;
                arrowImage = GameCanvas.loadImage(null, "/menu2.png");
                buttonsImage = GameCanvas.loadImage("/menu.d", "botones.png");
                panelImage = GameCanvas.loadImage(null, "/marcadores.png");
                mainImage = GameCanvas.loadImage(null, "/menu.png");
                if (!introDone) {
                    wave = 4096;
                    introDone = true;
                }
                hideMenuItems();
                showMenuItem((byte) 0);
                showMenuItem((byte) 2);
                showMenuItem((byte) 3);
                showMenuItem((byte) 4);
                showMenuItem((byte) 6);
                return;
            case 3:
            case 4:
                this.radius = 2;
                loadPages(menuState == 4 ? "/about.txt" : "/help.txt", menuHeight);
                return;
            case 5:
                linkGame = false;
                panelImage = GameCanvas.loadImage(null, "/marcadores.png");
                buttonsImage = GameCanvas.loadImage("/menu.d", "botones.png");
                mainImage = GameCanvas.loadImage(null, "/menu.png");
                arrowImage = GameCanvas.loadImage(null, "/menu2.png");
                this.radius = 2;
                selection = 7;
                linkMenuShown = false;
                hideMenuItems();
                showMenuItem((byte) 7);
                showMenuItem((byte) 8);
                showMenuItem((byte) 9);
                return;
            case 6:
                buttonsImage = GameCanvas.loadImage("/menu.d", "botones.png");
                panelImage = GameCanvas.loadImage(null, "/marcadores.png");
                this.radius = 5;
                selection = 53;
                hideMenuItems();
                showMenuItem((byte) 53);
                showMenuItem((byte) 54);
                return;
            case 7:
                this.radius = 6;
                panelImage = GameCanvas.loadImage(null, "/marcadores.png");
                link = new BluetoothLink("D120F9E231CF49518E9085E270A9259E", 32, true);
                return;
            case 8:
                this.radius = 6;
                buttonsImage = GameCanvas.loadImage("/menu.d", "botones.png");
                panelImage = GameCanvas.loadImage(null, "/marcadores.png");
                link = new BluetoothLink("D120F9E231CF49518E9085E270A9259E", 32, false);
                linkMenuShown = false;
                selection = 0;
                return;
            case 9:
                panelImage = GameCanvas.loadImage(null, "/marcadores.png");
                buttonsImage = GameCanvas.loadImage("/menu.d", "botones.png");
                selection = 12;
                this.radius = 5;
                hideMenuItems();
                showMenuItem((byte) 12);
                showMenuItem((byte) 13);
                showMenuItem((byte) 14);
                linkMenuShown = false;
                return;
            case 11:
                panelImage = GameCanvas.loadImage(null, "/marcadores.png");
                buttonsImage = GameCanvas.loadImage("/menu.d", "botones.png");
                selectedChar = 0;
                selection = 15;
                selectState = 0;
                this.radius = 9;
                digitsImage = GameCanvas.loadImage(null, "/chrico.png");
                selectorImage = GameCanvas.loadImage("/menu.d", "selector.png");
                court = new PetancaScene();
                loadedSprite = "";
                wave = 4096;
                counter = menuWidth << 13;
                rotation = 77205;
                spin = 0;
                blinkCount = 0;
                currentPlayer = 0;
                hideMenuItems();
                showMenuItem((byte) 15);
                showMenuItem((byte) 16);
                return;
            case 12:
                panelImage = GameCanvas.loadImage(null, "/marcadores.png");
                this.radius = 2;
                selection = 0;
                fieldIndex = -1;
                fieldsImage = loadResourceImage("/menu.d", "campos.png");
                lockImage = loadResourceImage("/menu.d", "candado.png");
                counter = menuHeight << 12;
                return;
            case 13:
                if (GameMIDlet.sSound && !GameCanvas.soundActive) {
                    menuMusic = GameCanvas.instance.createPlayer("/long.mid", "audio/midi");
                    GameCanvas.instance.playSound(menuMusic, 1);
                }
                panelImage = GameCanvas.loadImage(null, "/marcadores.png");
                this.radius = 2;
                linkMenuShown = false;
                winnerImage = loadResourceImage("/menu.d", "ganador.png");
                if (linkGame && linkStep == 0) {
                    link.ackPending = false;
                    return;
                }
                court = new PetancaScene();
                for (int k = 0; k < playerCount; k++) {
                    court.loadSprite(playerChars[k]);
                }
                break;
            default:
                break;
        }
    }

    public void releaseMenu() {
        mainImage = null;
        arrowImage = null;
        digitsImage = null;
        tileImage = null;
        buttonsImage = null;
        if (court != null) {
            court.dispose();
        }
        court = null;
        loadedSprite = null;
        fieldsImage = null;
        lockImage = null;
        panelImage = null;
        selectorImage = null;
        winnerImage = null;
        System.gc();
    }

    public int updateMenu(Graphics graphics, int delta) {
        if (delta < 0) {
            return menuState;
        }
        if (delta > 8192) {
            return menuState;
        }
        if (highlight != 0) {
            if (menuState != 11) {
                drawMenuBackground(graphics, false, delta);
                updateMenuList(graphics, delta);
                drawBars(graphics, null);
            } else {
                updateMenuList(graphics, delta);
            }
            if (highlight == 0) {
                return menuState;
            }
            return -2;
        }
        switch (menuState) {
            case 0:
                GameCanvas.frameLimited = true;
                drawSplash(graphics);
                if (updateSplash()) {
                    menuState = 1;
                    releaseSplash();
                    GameCanvas.frameLimited = false;
                }
                break;
            case 1:
                menuState = updateTitle(graphics, delta);
                drawSoftkeys(graphics, true, false);
                break;
            case 2:
                menuState = updateMainMenu(graphics, delta);
                drawSoftkeys(graphics, true, false);
                break;
            case 3:
            case 4:
                if (GameCanvas.consumeKey(128)) {
                    menuState = radius;
                }
                if (redrawPage) {
                    redrawPage = false;
                    graphics.setClip(0, 0, menuWidth, menuHeight);
                    drawMenuBackground(graphics, false, delta);
                }
                if (drawPage(graphics, 0, menuState == 4, true)) {
                    menuState = radius;
                }
                break;
            case 5:
                menuState = updateGameTypeMenu(graphics, delta);
                drawSoftkeys(graphics, true, true);
                break;
            case 6:
                menuState = updateLinkMenu(graphics, delta);
                drawSoftkeys(graphics, true, true);
                break;
            case 7:
                menuState = updateHosting(graphics, delta);
                drawSoftkeys(graphics, false, true);
                break;
            case 8:
                menuState = updateSearching(graphics, delta);
                drawSoftkeys(graphics, link.state == 10, true);
                break;
            case 9:
                menuState = updatePlayersMenu(graphics, delta);
                drawSoftkeys(graphics, true, true);
                break;
            case 11:
                menuState = updateCharacterSelect(graphics, delta);
                drawSoftkeys(graphics, true, true);
                break;
            case 12:
                menuState = updateFieldSelect(graphics, delta);
                drawSoftkeys(graphics, true, true);
                break;
            case 13:
                menuState = updateResults(graphics, delta);
                if (!linkGame) {
                    drawSoftkeys(graphics, true, false);
                    break;
                }
                if (linkMenuShown) {
                    drawSoftkeys(graphics, true, true);
                    break;
                }
                drawSoftkeys(graphics, false, true);
                break;
            default:
                break;
        }
        if (highlight == 0) {
            return menuState;
        }
        return -2;
    }

    public int updateTitle(Graphics graphics, int delta) {
        drawMenuBackground(graphics, false, delta);
        if (moving) {
            moving = updateIntro(graphics, delta);
            return menuState;
        }
        graphics.drawImage(arrowImage, menuWidth - arrowImage.getWidth() >> 1, 0, 0);
        graphics.drawImage(mainImage, menuWidth - mainImage.getWidth() >> 1, menuHeight - mainImage.getHeight(), 0);
        if (GameCanvas.keyState != 0) {
            GameCanvas.keyState = 0;
            menuState = 2;
        }
        return menuState;
    }

    public boolean updateIntro(Graphics graphics, int delta) {
        if (GameCanvas.keyState != 0) {
            GameCanvas.keyState = 0;
            return false;
        }
        switch (team) {
            case 0:
                {
                    ident = menuWidth >> 1;
                    int amplitude = mul(menuHeight << 12, wave) >> 12;
                    lastHit = menuHeight - 12 - (sin(power) * amplitude >> 12);
                    power += delta << 2;
                    int ballSize;
                    if ((ballSize = mul(wave, 98304) >> 12) < 2) {
                        ballSize = 2;
                    }
                    drawScaled(graphics, shadowImage, 24, ident - (ballSize >> 1), lastHit, ballSize);
                    currentSound += delta << 3;
                    if (currentSound >> 12 >= 4) {
                        currentSound = 0;
                    }
                    wave += delta >> 2;
                    if (wave >= 4096) {
                        wave = 4096;
                    }
                    if (power >= 25735 && wave < 4096) {
                        power = 0;
                    }
                    if (lastHit >= menuHeight) {
                        team = 1;
                        clock = menuHeight << 12;
                        height = menuHeight << 12;
                        wave = 0;
                    }
                    return true;
                }
            case 1:
                if (slideInTitle(graphics, delta)) {
                    return false;
                }
                return true;
            default:
                return false;
        }
    }

    public boolean slideInTitle(Graphics graphics, int delta) {
        height = lerp(menuHeight << 12, 0, wave);
        graphics.drawImage(arrowImage, menuWidth - arrowImage.getWidth() >> 1, height >> 12, 0);
        clock = lerp(menuHeight << 12, menuHeight - mainImage.getHeight() << 12, wave);
        graphics.drawImage(mainImage, menuWidth - mainImage.getWidth() >> 1, clock >> 12, 0);
        if (wave < 4096) {
            wave += delta >> 1;
            return false;
        }
        wave = 4096;
        return true;
    }

    public boolean slideOutTitle(Graphics graphics, int delta) {
        if (mainImage == null) {
            return true;
        }
        if (arrowImage == null) {
            return true;
        }
        clock = lerp(menuHeight << 12, menuHeight - mainImage.getHeight() << 12, wave);
        height = lerp(menuHeight << 12, 0, wave);
        graphics.drawImage(arrowImage, menuWidth - arrowImage.getWidth() >> 1, height >> 12, 0);
        graphics.drawImage(mainImage, menuWidth - mainImage.getWidth() >> 1, clock >> 12, 0);
        if (wave > 0) {
            wave -= delta;
            return false;
        }
        wave = 0;
        return true;
    }

    public void drawBars(Graphics graphics, String title) {
        graphics.setClip(0, topBarY, menuWidth, 24);
        graphics.drawImage(panelImage, 0, topBarY, 0);
        if (topBarY < 0 && highlight == 0) {
            topBarY++;
        }
        if (title != null) {
            GameMIDlet.sFontBig.drawString(graphics, title, menuWidth >> 1, 24 - GameMIDlet.sFontBig.height >> 1, 1);
        }
        graphics.setClip(0, menuHeight - (panelImage.getHeight() - 24) - bottomBarY, menuWidth, panelImage.getHeight() - 24);
        graphics.drawImage(panelImage, 0, menuHeight - panelImage.getHeight() - bottomBarY, 0);
        if (bottomBarY < 0 && topBarY > -18 && highlight == 0) {
            bottomBarY++;
        }
    }

    public void drawMenuBackground(Graphics graphics, boolean withTitle, int delta) {
        if (tileImage == null) {
            tileImage = GameCanvas.loadImage("/menu.d", "fondo.png");
        }
        int columns;
        if ((columns = menuWidth / tileImage.getWidth()) * tileImage.getWidth() < menuWidth) {
            columns++;
        }
        int rows;
        if ((rows = menuHeight / tileImage.getHeight()) * tileImage.getHeight() < menuHeight) {
            rows++;
        }
        rows++;
        int startX = menuWidth - columns * tileImage.getWidth() >> 1;
        int y = 0;
        for (int row = 0; row < rows; row++) {
            int x = startX;
            for (int column = 0; column < columns; column++) {
                graphics.drawImage(tileImage, x, y - (scrollOffset >> 12), 0);
                x += tileImage.getWidth();
            }
            y += tileImage.getHeight();
        }
        scrollOffset += delta << 4;
        if (scrollOffset >> 12 > tileImage.getHeight()) {
            scrollOffset -= tileImage.getHeight() << 12;
        }
        if (withTitle) {
            graphics.drawImage(arrowImage, menuWidth - arrowImage.getWidth() >> 1, 0, 0);
            graphics.drawImage(mainImage, menuWidth - mainImage.getWidth() >> 1, menuHeight - mainImage.getHeight(), 0);
        }
    }

    public int updateMainMenu(Graphics graphics, int delta) {
        drawMenuBackground(graphics, false, delta);
        if (slideOutTitle(graphics, delta)) {
            updateMenuList(graphics, delta);
            drawBars(graphics, null);
        }
        return menuState;
    }

    public int updateGameTypeMenu(Graphics graphics, int delta) {
        drawMenuBackground(graphics, false, delta);
        updateMenuList(graphics, delta);
        drawBars(graphics, null);
        return menuState;
    }

    public int updatePlayersMenu(Graphics graphics, int delta) {
        drawMenuBackground(graphics, false, delta);
        updateMenuList(graphics, delta);
        drawBars(graphics, null);
        return menuState;
    }

    public int updateLinkMenu(Graphics graphics, int delta) {
        drawMenuBackground(graphics, false, delta);
        updateMenuList(graphics, delta);
        drawBars(graphics, null);
        return menuState;
    }

    public int updateHosting(Graphics graphics, int delta) {
        drawMenuBackground(graphics, false, delta);
        drawText(graphics, BluetoothLink.statusText, menuWidth >> 1, menuHeight >> 1, 1);
        if (link != null && link.state == 6) {
            menuState = linkedState(11);
            linkGame = true;
        }
        drawBars(graphics, null);
        return menuState;
    }

    public int updateSearching(Graphics graphics, int delta) {
        drawMenuBackground(graphics, false, delta);
        if (link.state == 10) {
            int x = menuWidth - buttonsImage.getWidth() >> 1;
            int y = menuHeight - link.deviceCount * ((buttonsImage.getHeight() >> 1) + 4) >> 1;
            for (int k = 0; k < link.deviceCount; k++) {
                graphics.setClip(x, y, buttonsImage.getWidth(), buttonsImage.getHeight() >> 1);
                graphics.drawImage(buttonsImage, x, y - (k != selection ? 0 : buttonsImage.getHeight() >> 1), 0);
                GameMIDlet.sFontBig.drawString(graphics, link.deviceNames[k].toUpperCase(), x,
                        y + ((buttonsImage.getHeight() >> 1) - GameMIDlet.sFontBig.height >> 1), 0);
                y += (buttonsImage.getHeight() >> 1) + 4;
            }
            if (GameCanvas.consumeKey(4)) {
                selection++;
            }
            if (GameCanvas.consumeKey(2)) {
                selection--;
            }
            if (selection < 0) {
                selection = (byte) (link.deviceCount - 1);
            }
            if (selection >= link.deviceCount) {
                selection = 0;
            }
            if (GameCanvas.consumeKey(32) || GameCanvas.consumeKey(64)) {
                link.connectDevice(selection);
            }
        } else {
            drawText(graphics, BluetoothLink.statusText, menuWidth >> 1, menuHeight >> 1, 1);
        }
        if (link.state == 6) {
            linkGame = true;
            menuState = linkedState(11);
        }
        drawBars(graphics, null);
        return menuState;
    }

    public static int linkedState(int target) {
        if (link.sendPendingAck()) {
            if (target != 0) {
                return target;
            }
            return 1;
        }
        return menuState;
    }

    public int updateCharacterSelect(Graphics graphics, int delta) {
        drawMenuBackground(graphics, false, delta);
        boolean centered = false;
        boolean arrived = false;
        int limit;
        if ((limit = menuHeight) > 280) {
            limit = 280;
        }
        int diff = counter - ((limit - panelImage.getHeight() >> 1) - 24 << 12);
        counter -= mul(diff, delta << 1);
        if (diff < 0) {
            diff = -diff;
        }
        if (diff < 4096) {
            arrived = true;
        }
        int centerY = menuHeight >> 1;
        for (int k = 0; k < 8; k++) {
            int x = (menuWidth >> 1) + (mul(cos(-rotation + 6433 * (k + 2)), counter) >> 12);
            int y = centerY + (mul(sin(-rotation + 6433 * (k + 2)), counter) >> 12);
            graphics.setClip(x - 12, y - 12, 24, 24);
            if (!lockedChars[k]) {
                graphics.drawImage(digitsImage, x - 12 - k * 23, y - 12, 0);
            } else {
                graphics.drawImage(digitsImage, x - 12 - 184, y - 12, 0);
            }
        }
        graphics.setClip(0, 0, menuWidth, menuHeight);
        graphics.drawImage(selectorImage, menuWidth >> 1, centerY + (counter >> 12) - 1, Graphics.VCENTER | Graphics.HCENTER);
        if (!lockedChars[selectedChar]) {
            drawText(graphics, texts[30 + selectedChar], menuWidth >> 1, centerY + (counter >> 12) + (selectorImage.getHeight() >> 1), 1);
        }
        int offset = rotation - selectedChar * 6433;
        int remaining = offset;
        int clamped = offset;
        if (offset > 1608) {
            clamped = 1608;
        }
        if (clamped < -1609) {
            clamped = -1609;
        }
        int move = mul(clamped, delta * 24);
        rotation -= move;
        if (move < 0) {
            if (rotation > selectedChar * 6433) {
                rotation = selectedChar * 6433;
            }
        } else if (rotation < selectedChar * 6433) {
            rotation = selectedChar * 6433;
        }
        if (remaining < 0) {
            remaining = -remaining;
        }
        if (remaining < 204) {
            centered = true;
        }
        if (arrived && selectState == 0) {
            if (GameCanvas.consumeKey(16)) {
                centered = false;
                selectedChar++;
                stopped = false;
            }
            if (GameCanvas.consumeKey(8)) {
                centered = false;
                selectedChar--;
                stopped = false;
            }
        }
        if (selectedChar < 0) {
            selectedChar = 7;
            rotation += 51470;
        }
        if (selectedChar >= 8) {
            selectedChar = 0;
            rotation -= 51470;
        }
        if (centered && arrived && !lockedChars[selectedChar]) {
            int boxX = menuWidth - 62 >> 1;
            if (loadedSprite.compareTo(spriteFiles[selectedChar][0]) != 0) {
                court.releaseImages();
                court.loadSprite(selectedChar);
                loadedSprite = spriteFiles[selectedChar][0];
            }
            int spriteX = menuWidth - frameWidth(selectedChar, 1) >> 1;
            int boxY = menuHeight - 62 >> 1;
            graphics.setClip(boxX, boxY, 63, 63);
            graphics.setColor(charColors[selectedChar]);
            graphics.fillRect(boxX, boxY, 62, 62);
            if (blinkCount > 0) {
                court.drawAnimation(graphics, delta, selectedChar, 2, 409, spriteX, boxY + 62 - frameHeight(selectedChar, 1));
            } else {
                court.drawFrame(graphics, selectedChar, 1, spriteX, boxY + 62 - frameHeight(selectedChar, 1));
            }
            graphics.setColor((blinkCount & 1) == 0 ? 0 : 16777215);
            if (spin > 0 && (selectState == 1 || tournament || linkGame || challengeMode)) {
                spin -= delta;
                if (spin <= 0 && blinkCount > 0) {
                    blinkCount--;
                    spin = 409;
                }
                if (spin <= 0 && blinkCount == 0) {
                    selectedChar = 0;
                    counter = menuWidth << 13;
                    rotation = 77205;
                    selectState = 0;
                    if (currentPlayer == playerCount || linkGame && link.serverMode) {
                        menuState = 12;
                    }
                    if (linkGame && link.clientMode) {
                        menuState = 13;
                    }
                    if (tournament) {
                        setupTournamentRound();
                        menuState = 13;
                    }
                    if (challengeMode) {
                        menuState = 0;
                        GameCanvas.viewMode = 1;
                    }
                }
            }
            graphics.drawRect(boxX, boxY, 62, 62);
            graphics.drawRect(boxX + 1, boxY + 1, 60, 60);
        }
        if ((selectState == 0 || tournament || linkGame || challengeMode) && (GameCanvas.consumeKey(32) || GameCanvas.consumeKey(64))
                && !lockedChars[selectedChar]) {
            selectState = -1;
            spin = 409;
            blinkCount = 10;
            byte slot;
            if (!linkGame) {
                slot = currentPlayer;
                currentPlayer = (byte) (slot + 1);
            } else {
                slot = link.serverMode ? (byte) 0 : (byte) 1;
            }
            setPlayerChar(slot, selectedChar);
        }
        graphics.setClip(0, 0, menuWidth, menuHeight);
        if (selectState == -1 && !tournament && !linkGame && !challengeMode) {
            updateMenuList(graphics, delta);
        }
        drawBars(graphics, !stopped ? texts[24] : texts[30 + selectedChar].toUpperCase());
        return menuState;
    }

    public static void setupTournamentRound() {
        int lockedChar = 0;
        for (int k = 0; k < 8; k++) {
            if (lockedChars[k]) {
                lockedChar = k;
                break;
            }
        }
        playerCount = 2;
        if (tournamentRound >= 2) {
            playerCount = 3;
        }
        fieldIndex = tournamentRound;
        for (int p = 1; p < playerCount; p++) {
            int pick = -1;
            while (pick == -1) {
                pick = randomInt(8);
                if (lockedChars[pick]) {
                    pick = -1;
                }
                for (int q = 0; q < playerCount; q++) {
                    if (playerChars[q] == pick) {
                        pick = -1;
                    }
                }
                if (tournamentRound >= 3 && p == 2 && lockedChar != 0) {
                    pick = lockedChar;
                }
            }
            playerChars[p] = (byte) pick;
            humanPlayers[p] = 0;
        }
        tournamentRound++;
    }

    public int updateFieldSelect(Graphics graphics, int delta) {
        drawMenuBackground(graphics, false, delta);
        int cellW = fieldsImage.getWidth() >> 1;
        int cellH = fieldsImage.getHeight() >> 1;
        int gap = menuWidth - (cellW << 1) >> 1;
        int x = menuWidth - (fieldsImage.getWidth() + gap) >> 1;
        int y = menuHeight - (fieldsImage.getHeight() + gap) >> 1;
        for (int k = 0; k < 4; k++) {
            int baseX = x;
            int baseY = y;
            int cellX = (k & 1) == 0 ? x - (counter >> 12) : x + (counter >> 12);
            int cellY = k < 2 ? y - (counter >> 12) : y + (counter >> 12);
            graphics.setClip(0, 0, menuWidth, menuHeight);
            graphics.setColor(0);
            graphics.fillRect(cellX + 2, cellY + 2, cellW + 4, cellH + 4);
            graphics.setColor(k == selection && ((blinkCount & 1) != 0 || fieldIndex == -1) ? 16777215 : 0);
            graphics.fillRect(cellX - 2, cellY - 2, cellW + 4, cellH + 4);
            graphics.setClip(cellX, cellY, cellW, cellH);
            graphics.drawImage(fieldsImage, cellX - ((k & 1) == 1 ? cellW : 0), cellY - (k > 1 ? cellH : 0), 0);
            if (lockedFields[k] && (fieldIndex != -1 || blinkCount == 0)) {
                graphics.drawImage(lockImage, cellX + ((fieldsImage.getWidth() >> 1) - lockImage.getWidth() >> 1), cellY, 0);
            }
            graphics.setClip(0, 0, menuWidth, menuHeight);
            if (counter < 8192) {
                int textId = 26 + k;
                if (k != selection) {
                    drawText(graphics, texts[textId], cellX + (cellW - textWidth(texts[textId]) >> 1), cellY + cellH + 8, 0);
                } else {
                    drawText(graphics, "<" + texts[textId] + ">",
                            cellX + (cellW - textWidth("<" + texts[textId] + ">") >> 1), cellY + cellH + 8, 0);
                }
            }
            y = baseY;
            x = baseX + (cellW + gap);
            if (k == 1) {
                y += cellH + gap;
                x = menuWidth - (fieldsImage.getWidth() + gap) >> 1;
            }
        }
        if (fieldIndex == -1) {
            spin += delta;
            blinkCount = spin >> 12 & 1;
        }
        counter = lerp(counter, 0, delta << 1);
        if (fieldIndex == -1) {
            if (GameCanvas.consumeKey(8)) {
                selection--;
            }
            if (GameCanvas.consumeKey(16)) {
                selection++;
            }
            if (GameCanvas.consumeKey(2)) {
                selection -= 2;
            }
            if (GameCanvas.consumeKey(4)) {
                selection += 2;
            }
            if (selection == -1) {
                selection = 3;
            }
            if (selection == 4) {
                selection = 0;
            }
            if (selection < 0) {
                selection += 4;
            }
            if (selection > 4) {
                selection -= 4;
            }
            if ((GameCanvas.consumeKey(32) || GameCanvas.consumeKey(64)) && !lockedFields[selection]) {
                fieldIndex = selection;
                spin = 409;
                blinkCount = 10;
            }
        }
        if (spin > 0 && fieldIndex != -1) {
            spin -= delta;
            if (spin <= 0 && blinkCount > 0) {
                blinkCount--;
                spin = 409;
            }
            if (spin <= 0 && blinkCount == 0) {
                menuState = 13;
            }
        }
        drawBars(graphics, texts[25]);
        return menuState;
    }

    public int updateResults(Graphics graphics, int delta) {
        drawMenuBackground(graphics, false, delta);
        if (linkStep == 2) {
            linkGame = true;
            linkMenuShown = true;
        }
        if (linkGame && !linkMenuShown) {
            switch (linkStep) {
                case 0:
                    if (link.sendPendingAck()) {
                        playerChars[link.serverMode ? 1 : 0] = -1;
                        linkStep++;
                    }
                    break;
                case 1:
                    packet[0] = 3;
                    packet[1] = link.serverMode ? (byte) 0 : (byte) 1;
                    packet[2] = playerChars[link.serverMode ? 0 : 1];
                    packet[3] = fieldIndex;
                    link.send(packet);
                    if (playerChars[link.serverMode ? 1 : 0] != -1) {
                        court = new PetancaScene();
                        for (int k = 0; k < playerCount; k++) {
                            court.loadSprite(playerChars[k]);
                        }
                        humanPlayers[1] = 1;
                        humanPlayers[0] = 1;
                        linkMenuShown = true;
                        linkStep = 2;
                    }
                    break;
                default:
                    break;
            }
            drawText(graphics, BluetoothLink.statusText, menuWidth >> 1, menuHeight >> 1, 1);
            drawBars(graphics, null);
            return menuState;
        }
        PetancaScene font = GameMIDlet.font;
        int rowHeight = font.height + 2;
        byte rows = playerCount < 4 ? playerCount : 2;
        int tableHeight = rowHeight * rows;
        graphics.setColor(0);
        int imageX = menuWidth - winnerImage.getWidth() >> 1;
        int imageY = menuHeight - (winnerImage.getHeight() + 10 + tableHeight) >> 1;
        graphics.fillRect(imageX - 2, imageY - 2, winnerImage.getWidth() + 4, winnerImage.getHeight() + 4);
        graphics.fillRect(imageX + 2, imageY + 2, winnerImage.getWidth() + 4, winnerImage.getHeight() + 4);
        graphics.drawImage(winnerImage, imageX, imageY, 0);
        graphics.setClip(imageX, imageY, winnerImage.getWidth(), winnerImage.getHeight());
        int slotWidth = winnerImage.getWidth() / playerCount;
        int charX = imageX + (slotWidth >> 1);
        for (int p = 0; p < playerCount; p++) {
            if (roundIndex == 0) {
                roundWinner = (byte) p;
                if (playerCount == 4) {
                    roundWinner = (byte) (p >> 1);
                }
            }
            boolean winner = playerCount != 4 && roundWinner == p || playerCount == 4 && p < 2 && roundWinner == 0
                    || playerCount == 4 && p >= 2 && roundWinner == 1;
            if (challengeMode) {
                winner = true;
            }
            court.drawCompound(graphics, playerChars[p], winner ? 3 : 4, charX - (frameWidth(playerChars[p], winner ? 1 : 2) >> 1),
                    imageY + winnerImage.getHeight() - frameHeight(playerChars[p], winner ? 1 : 2));
            charX += slotWidth;
        }
        graphics.setClip(0, 0, menuWidth, menuHeight);
        if (!challengeMode && roundIndex > 0) {
            int cell = font.charWidth('W') + 2;
            int top = (menuHeight - (winnerImage.getHeight() + 10 + tableHeight) >> 1) + winnerImage.getHeight() + 10;
            int tableWidth = cell * 11 + 8;
            int left = menuWidth - tableWidth >> 1;
            graphics.setColor(5988042);
            graphics.fillRect(left, top, cell, tableHeight);
            graphics.setColor(16777215);
            graphics.drawRect(left, top, cell, tableHeight);
            int rowY = top;
            for (int row = 0; row < rows; row++) {
                graphics.drawLine(left, rowY, left + cell, rowY);
                font.drawString(graphics, "" + (row + 1), left + 2, rowY + 2, 0);
                rowY += rowHeight;
            }
            int middleX = left + (4 + cell);
            graphics.setColor(906);
            graphics.fillRect(middleX, top, tableWidth - 8 - cell * 2, tableHeight);
            graphics.setColor(16777215);
            graphics.drawRect(middleX, top, tableWidth - 8 - cell * 2, tableHeight);
            rowY = top;
            for (int row = 0; row < rows; row++) {
                graphics.drawLine(middleX, rowY, middleX + tableWidth - 8 - cell * 2, rowY);
                rowY += rowHeight;
            }
            int columnX = middleX;
            for (int column = 0; column < 9; column++) {
                graphics.drawLine(columnX, top, columnX, top + tableHeight);
                columnX += cell;
            }
            rowY = top;
            for (int row = 0; row < rows; row++) {
                int cellX = middleX;
                for (int column = 0; column < roundIndex; column++) {
                    font.drawString(graphics, "" + roundScores[row][column], cellX + 2, rowY + 2, 0);
                    cellX += cell;
                }
                rowY += rowHeight;
            }
            int rightX = middleX + (tableWidth - 4 - cell * 2);
            graphics.setColor(5988042);
            graphics.fillRect(rightX, top, cell, tableHeight);
            graphics.setColor(16777215);
            graphics.drawRect(rightX, top, cell, tableHeight);
            rowY = top;
            for (int row = 0; row < rows; row++) {
                graphics.drawLine(rightX, rowY, rightX + cell, rowY);
                font.drawString(graphics, "" + totalScores[row], rightX + 2, rowY + 2, 0);
                rowY += rowHeight;
            }
        }
        graphics.setClip(0, 0, menuWidth, menuHeight);
        int target = tournament || playerCount != 2 ? 3 : 5;
        boolean finished = false;
        for (int p = 0; p < playerCount; p++) {
            if (totalScores[p] >= target) {
                finished = true;
            }
        }
        boolean playerWon = finished && roundWinner == 0;
        if (playerWon && tournamentRound == 4 && aimAngle == 0) {
            for (int k = 0; k < lockedChars.length; k++) {
                if (lockedChars[k]) {
                    lockedChars[k] = false;
                    aimAngle = k;
                    saveProgress();
                    break;
                }
            }
        }
        if (GameCanvas.keyState != 0 && !GameCanvas.isKeyDown(128)) {
            GameCanvas.instance.releasePlayer(menuMusic);
            if (!finished && !challengeMode) {
                if (linkGame) {
                    GameCanvas.frameLimited = true;
                }
                GameCanvas.viewMode = 1;
                menuState = 0;
            } else {
                for (int p = 0; p < playerCount; p++) {
                    roundIndex = 0;
                    totalScores[p] = 0;
                    for (int column = 0; column < roundScores[p].length; column++) {
                        roundScores[p][column] = 0;
                    }
                }
                if (!tournament) {
                    return 2;
                }
                if (tournamentRound > 3 || !playerWon) {
                    tournamentRound = 0;
                    fieldIndex = 0;
                    saveProgress();
                    return 2;
                }
                setupTournamentRound();
                menuState = -1;
                if (tournament) {
                    saveProgress();
                }
            }
        }
        if (roundIndex > 0) {
            if (aimAngle == 0 && tournament) {
                if (playerWon) {
                    drawBars(graphics, finished ? texts[40] : texts[39] + " " + roundIndex);
                } else {
                    drawBars(graphics, finished ? texts[42] : texts[39] + " " + roundIndex);
                }
            }
            if (tournament && aimAngle != 0 || challengeMode) {
                spin += delta;
                if (spin > 1024) {
                    spin = -1024;
                    blinkCount++;
                }
                if ((blinkCount & 1) == 0) {
                    if (!challengeMode) {
                        drawBars(graphics, texts[30 + aimAngle].toUpperCase());
                    } else {
                        drawBars(graphics, texts[26 + wonChallenge].toUpperCase());
                    }
                } else {
                    drawBars(graphics, texts[41]);
                }
            } else {
                drawBars(graphics, finished ? tournament && playerWon ? texts[40] : texts[42] : texts[39] + " " + roundIndex);
            }
        } else {
            drawBars(graphics, texts[38]);
            lastPlayer = 0;
            firstPlayer = 0;
        }
        return menuState;
    }

    public static int randomInt(int bound) {
        if (random == null) {
            random = new Random();
        }
        int value;
        if ((value = random.nextInt() % bound) >= 0) {
            return value;
        }
        return -value;
    }

    public void drawSoftkeys(Graphics graphics, boolean showLeft, boolean showRight) {
        graphics.setClip(0, 0, menuWidth, menuHeight);
        int y = menuHeight - GameMIDlet.font.height - 1;
        if (showLeft) {
            drawText(graphics, texts[22], 0, y, 0);
        }
        if (showRight) {
            int x = menuWidth - GameMIDlet.font.stringWidth(texts[23]);
            drawText(graphics, texts[23], x, y, 0);
        }
        if (showRight && GameCanvas.consumeKey(128)) {
            menuState = radius;
            if (bluetoothAvailable) {
                if (link != null) {
                    link.close();
                }
                link = null;
            }
        }
    }

    public static byte updateMenuList(Graphics graphics, int delta) {
        if (menu.highlight > 0) {
            GameCanvas.keyState = 0;
            menu.spin += delta;
            if (menu.spin >= 409) {
                menu.highlight--;
                menu.spin = 0;
                if (menu.highlight == 0) {
                    menu.spin = 409;
                    menu.blinkCount = 10;
                }
            }
        }
        if (GameCanvas.consumeKey(4)) {
            selection++;
            if (selection >= menuVisible.length) {
                selection = 0;
            }
            while (menuVisible[selection] == 0) {
                selection++;
                if (selection >= visibleCount + firstVisible) {
                    selection = 0;
                    while (menuVisible[selection] == 0) {
                        selection++;
                    }
                }
            }
        }
        if (GameCanvas.consumeKey(2)) {
            selection--;
            if (selection < 0) {
                selection = (byte) (menuVisible.length - 1);
            }
            while (menuVisible[selection] == 0) {
                selection--;
                if (selection < 0) {
                    selection = (byte) (menuVisible.length - 1);
                    while (menuVisible[selection] == 0) {
                        selection--;
                    }
                }
            }
        }
        int item = 0;
        int y = 24 + (menuHeight - menu.panelImage.getHeight() - visibleCount * ((buttonsImage.getHeight() >> 1) + 4) >> 1);
        for (int k = 0; k < visibleCount; k++) {
            for (; menuVisible[item] == 0; item++) {}
            int x = menuWidth - buttonsImage.getWidth() >> 1;
            graphics.setClip(x, y, buttonsImage.getWidth(), buttonsImage.getHeight() >> 1);
            graphics.drawImage(buttonsImage, x,
                    y - (item == selection && (item != selection || (menu.highlight & 1) != 1) ? buttonsImage.getHeight() >> 1 : 0), 0);
            if (item != 2) {
                int textX = menuWidth - GameMIDlet.sFontBig.stringWidth(texts[item]) >> 1;
                GameMIDlet.sFontBig.drawString(graphics, texts[item], textX,
                        y + ((buttonsImage.getHeight() >> 1) - GameMIDlet.sFontBig.height >> 1), 0);
            } else {
                int textX = menuWidth - (GameMIDlet.sFontBig.stringWidth(texts[item])
                        + GameMIDlet.sFontBig.stringWidth(texts[GameMIDlet.sSound ? 18 : 19])) >> 1;
                GameMIDlet.sFontBig.drawString(graphics, texts[item] + texts[GameMIDlet.sSound ? 18 : 19], textX,
                        y + ((buttonsImage.getHeight() >> 1) - GameMIDlet.sFontBig.height >> 1), 0);
            }
            y += (buttonsImage.getHeight() >> 1) + 4;
            item++;
        }
        if (GameCanvas.consumeKey(32) || GameCanvas.consumeKey(64)) {
            menu.highlight = 7;
            switch (selection) {
                case 0:
                    menuState = 5;
                    break;
                case 2:
                    GameMIDlet.sSound = !GameMIDlet.sSound;
                    saveRecord("petanca_movilenio_sfx", new byte[]{GameMIDlet.sSound ? (byte) 1 : (byte) 0});
                    if (GameCanvas.soundActive) {
                        GameCanvas.instance.releasePlayer(menuMusic);
                    }
                    if (GameMIDlet.sSound) {
                        GameCanvas.instance.playSound(menuMusic, 1);
                    }
                    break;
                case 3:
                    menuState = 3;
                    break;
                case 4:
                    menuState = 4;
                    break;
                case 6:
                    menu.highlight = 0;
                    GameCanvas.instance.destroyed = true;
                    break;
                case 7:
                    challengeMode = false;
                    tournament = false;
                    roundIndex = 0;
                    humanPlayers[0] = 1;
                    firstPlayer = 0;
                    lastPlayer = 0;
                    menuState = 9;
                    tournament = false;
                    challengeMode = false;
                    break;
                case 8:
                    challengeMode = false;
                    roundIndex = 0;
                    humanPlayers[0] = 1;
                    humanPlayers[1] = 0;
                    humanPlayers[2] = 0;
                    humanPlayers[3] = 0;
                    firstPlayer = 0;
                    lastPlayer = 0;
                    for (int p = 0; p < playerCount; p++) {
                        roundIndex = 0;
                        totalScores[p] = 0;
                        for (int column = 0; column < roundScores[p].length; column++) {
                            roundScores[p][column] = 0;
                        }
                    }
                    loadProgress();
                    menuState = 11;
                    tournamentRound = 0;
                    menu.aimAngle = -1;
                    tournament = true;
                    break;
                case 9:
                    challengeMode = true;
                    tournament = false;
                    playerCount = 1;
                    roundIndex = 0;
                    humanPlayers[0] = 1;
                    firstPlayer = 0;
                    lastPlayer = 0;
                    menuState = 11;
                    if (lockedFields[lockedFields.length - 1]) {
                        for (int k = 1; k < lockedFields.length; k++) {
                            if (lockedFields[k]) {
                                challengeLevel = (byte) k;
                                break;
                            }
                        }
                    } else {
                        challengeLevel = (byte) (1 + randomInt(3));
                    }
                    fieldIndex = challengeLevel;
                    break;
                case 10:
                    playerCount = 2;
                    menuState = 11;
                    break;
                case 11:
                    playerCount = 2;
                    menuState = 6;
                    linkStep = 0;
                    break;
                case 12:
                case 13:
                case 14:
                    if (bluetoothAvailable && selection == 12) {
                        if (!linkMenuShown) {
                            linkMenuShown = true;
                            hideMenuItems();
                            showMenuItem((byte) 10);
                            showMenuItem((byte) 11);
                            selection = 10;
                            menu.highlight = 0;
                        }
                    } else {
                        playerCount = (byte) (selection + 2 - 12);
                        menuState = 11;
                    }
                    roundIndex = 0;
                    for (int p = 0; p < playerCount; p++) {
                        roundIndex = 0;
                        totalScores[p] = 0;
                        for (int column = 0; column < roundScores[p].length; column++) {
                            roundScores[p][column] = 0;
                        }
                    }
                    break;
                case 15:
                case 16:
                    if (selection == 15) {
                        humanPlayers[currentPlayer - 1] = 1;
                    } else {
                        humanPlayers[currentPlayer - 1] = 0;
                    }
                    selectState = 1;
                    break;
                case 53:
                    menuState = 7;
                    linkStep = 0;
                    break;
                case 54:
                    menuState = 8;
                    break;
                default:
                    break;
            }
        }
        return selection;
    }

    public static void loadPages(String file, int areaHeight) {
        int available = areaHeight - GameMIDlet.font.height;
        pageLines = GameCanvas.wrapText(file, GameMIDlet.font, menuWidth, null);
        pageStart = 0;
        pageCount = 1;
        int remaining = available;
        pageLinesPerScreen = 0;
        boolean firstPageFull = false;
        for (int k = 0; k < pageLines.length; k++) {
            remaining -= GameMIDlet.font.height;
            if (!firstPageFull) {
                pageLinesPerScreen++;
            }
            if (remaining <= 0) {
                firstPageFull = true;
                pageCount++;
                remaining = available;
            }
        }
        redrawPage = true;
    }

    public static boolean drawPage(Graphics graphics, int y, boolean centered, boolean verticalCenter) {
        if (verticalCenter) {
            int lines = pageLines.length - pageStart;
            if (pageLinesPerScreen < lines) {
                lines = pageLinesPerScreen;
            }
            y = menuHeight - lines * GameMIDlet.font.height >> 1;
        }
        for (int k = 0; k < pageLinesPerScreen && k + pageStart < pageLines.length; k++) {
            if (centered) {
                GameMIDlet.font.drawString(graphics, pageLines[k + pageStart], menuWidth >> 1, y, 1);
            } else {
                GameMIDlet.font.drawString(graphics, pageLines[k + pageStart], 0, y, 0);
            }
            y += GameMIDlet.font.height;
        }
        if (GameCanvas.keyState != 0 && !GameCanvas.isKeyDown(128)) {
            GameCanvas.keyState = 0;
            if (pageStart + pageLinesPerScreen >= pageLines.length) {
                return true;
            }
            pageStart += pageLinesPerScreen;
            redrawPage = true;
        }
        return false;
    }

    public static void showMenuItem(byte id) {
        menuVisible[id] = 1;
        visibleCount = 0;
        firstVisible = 0;
        int last = -1;
        for (int k = 0; k < menuVisible.length; k++) {
            if (menuVisible[k] != 0) {
                visibleCount++;
                last = k;
            }
        }
        firstVisible = (byte) (last - visibleCount + 1);
    }

    public static void hideMenuItems() {
        visibleCount = 0;
        firstVisible = 0;
        for (int k = 0; k < menuVisible.length; k++) {
            menuVisible[k] = 0;
        }
    }

    public static void drawText(Graphics graphics, String s, int x, int y, int anchor) {
        GameMIDlet.font.drawString(graphics, s, x, y, anchor);
    }

    public static int textWidth(String s) {
        return GameMIDlet.font.stringWidth(s);
    }

    public static void saveProgress() {
        int pos = 0;
        byte[] bs = new byte[32];
        for (int k = 0; k < lockedChars.length; k++) {
            bs[pos++] = lockedChars[k] ? (byte) 1 : (byte) 0;
        }
        for (int k = 0; k < lockedFields.length; k++) {
            bs[pos++] = lockedFields[k] ? (byte) 1 : (byte) 0;
        }
        bs[pos++] = playerChars[0];
        bs[pos++] = playerChars[1];
        bs[pos++] = playerChars[2];
        bs[pos++] = playerCount;
        bs[pos++] = tournamentRound;
        bs[pos] = fieldIndex;
        saveRecord("petanca_movilenio", bs);
    }

    public static void loadProgress() {
        byte[] bs;
        if ((bs = loadRecord("petanca_movilenio")) == null) {
            return;
        }
        int pos = 0;
        for (int k = 0; k < lockedChars.length; k++) {
            lockedChars[k] = bs[pos++] == 1;
        }
        for (int k = 0; k < lockedFields.length; k++) {
            lockedFields[k] = bs[pos++] == 1;
        }
    }

    public static void saveRecord(String storeName, byte[] bs) {
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore(storeName, true)).getNumRecords() == 0) {
                store.addRecord(bs, 0, bs.length);
            } else {
                store.setRecord(1, bs, 0, bs.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static byte[] loadRecord(String storeName) {
        byte[] bs = null;
        try {
            RecordStore store;
            bs = (store = RecordStore.openRecordStore(storeName, false)).getRecord(1);
            store.closeRecordStore();
        } catch (Exception e) {}
        return bs;
    }

    public void initSplash() {
        GameCanvas.keyState = 0;
        try {
            logoImage = Image.createImage("/m.png");
            logoPieceImage = Image.createImage("/p.png");
        } catch (Exception e) {}
        timer = -100;
        stateValue = 0;
        wobble = -150;
        speed = 0;
        gauge = 32;
    }

    public void releaseSplash() {
        logoPieceImage = null;
        logoImage = null;
    }

    public boolean updateSplash() {
        if (++stateValue > 9) {
            stateValue = 9;
        }
        if ((timer += stateValue) > 13) {
            timer = 13;
            stateValue = -stateValue * 3 / 4;
        }
        if (++speed > 9) {
            speed = 9;
        }
        if ((wobble += speed) > 13) {
            wobble = 13;
            speed = -speed * 3 / 4;
        }
        if (timer == 13 && stateValue == 0 && wobble == 13 && speed == 0) {
            gauge--;
        }
        if (gauge != 0 && GameCanvas.keyState == 0) {
            return false;
        }
        return true;
    }

    public void drawSplash(Graphics graphics) {
        int w = menuWidth;
        int h = menuHeight;
        int x = w - logoImage.getWidth() >> 1;
        int y = h - logoImage.getHeight() >> 1;
        graphics.setColor(16737792);
        graphics.fillRect(0, 0, w, h);
        graphics.drawImage(logoImage, x, y, 0);
        graphics.drawImage(logoPieceImage, x + 103, y + timer, 0);
        graphics.drawImage(logoPieceImage, x + 137, y + wobble, 0);
    }

    public PetancaScene(String fontFile) {
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(fontFile));
            stream.readByte();
            int size = stream.readInt();
            byte[] bs = new byte[size];
            readFully(stream, bs, 0, size);
            panelImage = Image.createImage(bs, 0, size);
            int glyphs = (stream.readByte() & 0xff) + 1;
            this.byteData = new byte[glyphs * 6];
            glyphIndex = new short[256];
            height = 0;
            for (int k = 0; k < glyphs; k++) {
                int base = k * 6;
                int charCode = stream.readByte() & 0xff;
                this.byteData[base + 0] = stream.readByte();
                this.byteData[base + 1] = stream.readByte();
                this.byteData[base + 2] = stream.readByte();
                byte glyphHeight = stream.readByte();
                this.byteData[base + 3] = glyphHeight;
                if (glyphHeight > height) {
                    height = this.byteData[base + 3];
                }
                this.byteData[base + 4] = stream.readByte();
                this.byteData[base + 5] = stream.readByte();
                glyphIndex[charCode] = (short) base;
            }
            stream.close();
            // glyphs of the accent marks drawn over the next character
            radius = glyphIndex[180];
            power = glyphIndex[168];
            ident = glyphIndex[96];
            lastHit = glyphIndex[94];
            clock = glyphIndex[126];
        } catch (Exception e) {}
    }

    public int charAdvance(char ch) {
        return byteData[glyphIndex[ch & 0xff] + 5];
    }

    public int charWidth(char ch) {
        return byteData[glyphIndex[ch & 0xff] + 2];
    }

    public int stringWidth(String s) {
        int width = 0;
        int pos = 0;
        for (int left = s.length(); left != 0; left--) {
            short glyph;
            if ((glyph = glyphIndex[s.charAt(pos) & 0xff]) != radius && glyph != power && glyph != ident && glyph != lastHit && glyph != clock) {
                width += left > 1 ? byteData[glyph + 5] : byteData[glyph + 2];
            }
            pos++;
        }
        return width;
    }

    public void drawString(Graphics graphics, String s, int x, int y, int anchor) {
        int accent = 0;
        if ((anchor & 0xf) != 0) {
            x -= (stringWidth(s) >> 1) * (anchor & 0xf);
        }
        if ((anchor & 0xf0) != 0) {
            y -= (height >> 1) * (anchor >> 4 & 0xf);
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int pos = 0;
        for (int left = s.length(); left != 0; left--) {
            char ch;
            switch (ch = s.charAt(pos)) {
                case '^':
                    accent = lastHit;
                    break;
                case '`':
                    accent = ident;
                    break;
                case '~':
                    accent = clock;
                    break;
                case '\u00a8':
                    accent = power;
                    break;
                case '\u00b4':
                    accent = radius;
                    break;
                default:
                    {
                        short glyph = glyphIndex[ch & 0xff];
                        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                        graphics.clipRect(x, y + byteData[glyph + 4], byteData[glyph + 2], byteData[glyph + 3]);
                        graphics.drawImage(panelImage, x - (byteData[glyph + 0] & 0xff),
                                y + byteData[glyph + 4] - (byteData[glyph + 1] & 0xff), 0);
                        if (accent != 0) {
                            int accentX = x + byteData[glyph + 5] - byteData[accent + 5];
                            int accentY = y + byteData[accent + 4];
                            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                            graphics.clipRect(accentX, accentY, byteData[accent + 2], byteData[accent + 3]);
                            graphics.drawImage(panelImage, accentX - (byteData[accent + 0] & 0xff),
                                    accentY - (byteData[accent + 1] & 0xff), 0);
                            accent = 0;
                        }
                        x += byteData[glyph + 5];
                        break;
                    }
            }
            pos++;
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static void readFully(InputStream stream, byte[] bs, int offset, int length) throws IOException {
        int read;
        for (; length > 0; length -= read) {
            read = stream.read(bs, offset, length);
            if (read < 0) {
                throw new IOException("end of stream");
            }
            offset += read;
        }
    }

    public PetancaScene(int x, int y, int z, int radius) {
        power = 4096;
        position = new int[]{x, y, z};
        this.radius = radius;
        points = new int[]{0, 0};
        velocity = new int[]{0, 0, 0};
        accel = new int[]{0, 0, 0};
        step = new int[]{0, 0, 0};
        code = new int[3];
        animCounters = new int[3];
        impulse = new int[3];
        lastHit = -1;
        ident = nextIdent++;
        team = -1;
        stopped = false;
        byteData = new byte[13];
    }

    public void integrate(int delta, boolean walls) {
        if (stopped) {
            return;
        }
        lastDelta = delta;
        int drag = mul(friction[fieldIndex], delta);
        if (position[1] <= 409) {
            int axis = 3;
            while (--axis >= 0) {
                if (axis == 1) {
                    continue;
                }
                if (velocity[axis] < 0) {
                    velocity[axis] += drag;
                    if (velocity[axis] > 0) {
                        velocity[axis] = 0;
                    }
                }
                if (velocity[axis] > 0) {
                    velocity[axis] -= drag;
                    if (velocity[axis] < 0) {
                        velocity[axis] = 0;
                    }
                }
            }
        }
        if (!held) {
            accel[1] -= mul(20480, delta);
        } else {
            accel[1] = 0;
        }
        int n = 3;
        while (--n >= 0) {
            step[n] = mul(velocity[n] += accel[n], delta);
        }
        if (position[1] + step[1] <= 0) {
            if (step[1] < 0 && GameMIDlet.sSound) {
                scene.playSound(1);
            }
            if (!touched) {
                helpVisible = true;
            }
            position[1] = 0;
            accel[1] = 0;
            velocity[1] = -mul(velocity[1], bounceDamping[fieldIndex]);
            step[1] = mul(velocity[1] += accel[1], delta);
            if (step[1] < 409) {
                step[1] = 0;
            }
        }
        if (position[2] + step[2] >= 34816 && walls) {
            accel[2] = 0;
            if (radius != 614) {
                velocity[2] = -mul(velocity[2], 409);
            } else {
                velocity[2] = -mul(velocity[2], 2048);
            }
            step[2] = mul(velocity[2] += accel[2], delta);
        }
        if ((position[0] < 0 || position[0] > 24576) && walls) {
            accel[0] = 0;
            if (radius != 614) {
                velocity[0] = -mul(velocity[0], bounceDamping[fieldIndex]);
            } else {
                velocity[0] = -mul(velocity[0], 2048);
            }
            step[0] = mul(velocity[0] += accel[0], delta);
        }
        if (moving) {
            this.clock += delta << 2;
            arrowStep = (byte) (this.clock >> 12);
            if (arrowStep == 4) {
                arrowStep = 0;
                this.clock = 0;
            }
        }
    }

    public void applyStep() {
        moving = false;
        int axis = 3;
        while (--axis >= 0) {
            position[axis] += step[axis];
            if (step[axis] != 0) {
                moving = true;
            }
            accel[axis] = 0;
        }
        lastHit = -1;
        if (!moving) {
            height++;
        } else {
            height = 0;
        }
        if (height > 10) {
            stopped = true;
        }
    }

    public void addForce(int fx, int fy, int fz, int scale) {
        accel[0] += mul(fx, scale);
        accel[1] += mul(fy, scale);
        accel[2] += mul(fz, scale);
        stopped = false;
    }

    public boolean collide(PetancaScene other) {
        if (step[0] == 0 && step[1] == 0 && step[2] == 0) {
            return false;
        }
        if (lastHit == other.ident) {
            return false;
        }
        int axis = 3;
        while (--axis >= 0) {
            code[axis] = other.position[axis] - position[axis];
            animCounters[axis] = other.velocity[axis] - velocity[axis];
        }
        if (dot(animCounters, code) >= 0) {
            return false;
        }
        other.lastHit = ident;
        int[] relative = {step[0] - other.step[0], step[1] - other.step[1], step[2] - other.step[2]};
        int stepX = relative[0] / 16;
        int stepY = relative[1] / 16;
        int stepZ = relative[2] / 16;
        int[] probe = {position[0], position[1], position[2]};
        int reach = radius + other.radius;
        boolean hit = false;
        for (int k = 0; k < 16; k++) {
            if (distance(probe, other.position) < reach - 40) {
                hit = true;
                break;
            }
            probe[0] += stepX;
            probe[1] += stepY;
            probe[2] += stepZ;
        }
        if (hit) {
            stopped = false;
            other.stopped = false;
            if (!touched) {
                touched = true;
                other.touched = true;
                byteData[other.ident] = 1;
                other.byteData[ident] = 1;
            }
            int approach;
            if ((approach = dot(animCounters, code)) < 0) {
                int factor = div(approach, dot(code, code));
                int n = 3;
                while (--n >= 0) {
                    impulse[n] = mul(6144, mul(factor, code[n]));
                }
                int inverseA = div(4096, power);
                int inverseB = div(4096, other.power);
                velocity[0] += div(mul(impulse[0], inverseA), inverseA + inverseB);
                velocity[1] += div(mul(impulse[1], inverseA), inverseA + inverseB);
                velocity[2] += div(mul(impulse[2], inverseA), inverseA + inverseB);
                other.velocity[0] -= div(mul(impulse[0], inverseB), inverseA + inverseB);
                other.velocity[1] -= div(mul(impulse[1], inverseB), inverseA + inverseB);
                other.velocity[2] -= div(mul(impulse[2], inverseB), inverseA + inverseB);
                integrate(lastDelta, true);
                other.integrate(lastDelta, true);
                applyStep();
                other.applyStep();
            }
        }
        return hit;
    }

    public int screenSize(int baseSize, int lift) {
        projectCamera(position[0] + radius, lift, position[2]);
        int rightX = projX;
        projectCamera(position[0] - radius, lift, position[2]);
        int half = rightX - projX >> 1;
        points[0] = projX + half;
        points[1] = projY;
        int scale;
        if ((scale = div(45056 - position[2], 40960)) > 0 && scale < 4096) {
            if (scale < 2048) {
                scale = 2048;
            }
            this.wave = mul(baseSize, scale);
            return this.wave;
        }
        this.wave = baseSize;
        return this.wave;
    }

    public static void normalize(int[] vector) {
        int len = length(vector);
        int axis = 3;
        while (--axis >= 0) {
            vector[axis] = div(vector[axis], len);
        }
    }

    public static int distance(int[] a, int[] b) {
        int dx = a[0] - b[0];
        int dy = a[1] - b[1];
        int dz = a[2] - b[2];
        return sqrt(mul(dx, dx) + mul(dy, dy) + mul(dz, dz));
    }

    public static int length(int[] vector) {
        return sqrt(mul(vector[0], vector[0]) + mul(vector[1], vector[1]) + mul(vector[2], vector[2]));
    }

    public static int dot(int[] a, int[] b) {
        return mul(a[0], b[0]) + mul(a[1], b[1]) + mul(a[2], b[2]);
    }

    public static int sqrt(int value) {
        int root = 0;
        int bit = 32768;
        do {
            if ((root ^= bit) * root > value) {
                root ^= bit;
            }
        } while ((bit >>= 1) != 0);
        return root << 6;
    }
}
