import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Base game loop canvas that drives timing, input and rendering.
 *
 * Abstract canvas that manages the main game loop timing, key state tracking,
 * fixed-point math helpers, resource loading and a graphics abstraction that
 * can draw either to the screen or to a software pixel buffer.
 * Subclasses implement tick() to define per-frame game logic.
 *
 * @see SpriteSheet
 * @see PauseHandler
 */
public abstract class GameCanvas extends Canvas implements Runnable {
    public static Graphics graphics = null;
    private static Graphics screenGraphics = null;
    static boolean paused;
    static int loopState;
    private static long now;
    static boolean needsRepaint;
    static int screenWidth = 240;
    static int screenHeight = 320;
    private static Display display;
    private static boolean painting;
    static MIDlet midlet;
    private static int frameDelay = 40;
    private long frameStart;
    private static int lastKey = -1;
    private static Image bufferImage = null;
    private static Graphics bufferGraphics = null;
    private static boolean bufferEnabled = true;
    static int elapsedMs;
    private static long lastTime;
    static int totalMs;
    static int frameCount;
    static GameCanvas instance;
    static byte[] keyStates;
    private static byte[] keyBuffer;
    private static int noValue = -9999;
    private static int timer;
    private static Hashtable specialKeyMap;
    private static Hashtable keyMap;
    static final int FIXED_ONE;
    static final int FIXED_HALF;
    static Random random;
    static int intersectX;
    static int intersectY;
    private static int elemSize;
    private static int elemOffset;
    private static int[] sortIndices;
    private static int[] sortData;
    private static int[] sinTable;
    static final int ANGLES_PER_TURN;
    static final int ANGLE_90;
    static final int ANGLE_180;
    static final int ANGLE_270;
    private static int ANGLE_360;
    static final int TRIG_MAGIC;
    private static String dataName;
    private static InputStream dataStream;
    private static int dataSource;
    private static byte[] dataBytes;
    private static int dataStart;
    private static int dataPos;
    private static short lastSegmentEnd;
    private static int[] entryOffsets;
    private static short segmentTotal;
    private static short[] segmentStarts;
    private static int segmentIndex;
    static int decodedValue;
    private static boolean compressed;
    private static byte[] skipBuffer;
    private static byte[][] stringBlobs;
    private static byte[] lzInput;
    private static int lzInputLength;
    private static long rangeRange;
    private static long rangeCode;
    private static byte[] outputBuffer;
    private static int lzPos;
    private static short[] probs;
    private static long lastVibrate;
    private static int bytesRead;
    private static int stringCount;
    static String encoding;
    private static byte[] stringBytes;
    private static int[] stringOffsets;
    private static String[] stringCache;
    private static String countryEN;
    private static String countryDE;
    private static String countryFR;
    private static String countryIT;
    private static String countryES;
    private static String countryBR;
    private static String countryPT;
    private static String countryJP;
    private static String countryCN;
    private static String countryKR;
    private static String countryRU;
    private static String countryTR;
    private static String countryPL;
    private static String countryCZ;
    private static String countryNL;
    private static RecordStore recordStore;
    private static int fillColor;
    private static int[] fillBuffer;
    private static boolean ready;
    static final boolean enabled;
    private static boolean initialized;
    static int flags;
    static int[][] effectParams;
    static boolean blendFlag;
    static int srcWidth;
    static int srcHeight;
    private static Image tempImage;
    private static Graphics tempGraphics;
    private static int cursorX;
    private static int cursorY;

    static {
        FIXED_ONE = 4096;
        FIXED_HALF = FIXED_ONE >> 1;
        ANGLES_PER_TURN = 2048;
        // With 2048 units per turn, 90, 180 and 270 degrees are 512, 1024 and 1536 units.
        ANGLE_90 = 90 * ANGLES_PER_TURN / 360;
        ANGLE_180 = 180 * ANGLES_PER_TURN / 360;
        ANGLE_270 = 270 * ANGLES_PER_TURN / 360;
        ANGLE_360 = 360 * ANGLES_PER_TURN / 360;
        TRIG_MAGIC = 12867;
        bytesRead = 0;
        encoding = "UTF-8";
        countryEN = "EN";
        countryDE = "DE";
        countryFR = "FR";
        countryIT = "IT";
        countryES = "ES";
        countryBR = "BR";
        countryPT = "PT";
        countryJP = "JP";
        countryCN = "CN";
        countryKR = "KR";
        countryRU = "RU";
        countryTR = "TR";
        countryPL = "PL";
        countryCZ = "CZ";
        countryNL = "NL";
        ready = false;
        enabled = true;
        initialized = false;
        flags = 0;
        effectParams = null;
        tempImage = null;
        tempGraphics = null;
        cursorX = 0;
        cursorY = 0;
    }

    // ── Per-frame logic (implemented by subclasses) ──────────────────
    /**
     * Execute one frame of game logic.
     *
     * <p>Called each frame from paint() after the key states and timing
     * counters have been updated.</p>
     */
    abstract void tick();

    // ── Lifecycle ────────────────────────────────────────────────────
    /**
     * Create the game canvas, make it the current displayable and set up
     * the input mappings.
     *
     * <p>Configures key mappings for both raw keycodes and game actions and
     * initializes the frame timers.</p>
     *
     * @param midletRef  the MIDlet instance for lifecycle management
     * @param displayRef the Display instance for screen rendering
     */
    public GameCanvas(final Object midletRef, final Object displayRef) {
        instance = this;
        // loopState -1 means not started. start() runs only from that state, and an error or stop
        // returns it there.
        GameCanvas.loopState = -1;
        // painting starts true so that a paint arriving before the first run() does nothing. run()
        // clears it.
        GameCanvas.painting = true;
        GameCanvas.midlet = (MIDlet) midletRef;
        GameCanvas.display = (Display) displayRef;
        this.setupDisplay();
        GameCanvas.keyMap = new Hashtable();
        (GameCanvas.specialKeyMap = new Hashtable()).put(new Integer(48), new Integer(6));
        GameCanvas.specialKeyMap.put(new Integer(49), new Integer(7));
        GameCanvas.specialKeyMap.put(new Integer(50), new Integer(1));
        GameCanvas.specialKeyMap.put(new Integer(51), new Integer(9));
        GameCanvas.specialKeyMap.put(new Integer(52), new Integer(3));
        GameCanvas.specialKeyMap.put(new Integer(53), new Integer(5));
        GameCanvas.specialKeyMap.put(new Integer(54), new Integer(4));
        GameCanvas.specialKeyMap.put(new Integer(55), new Integer(13));
        GameCanvas.specialKeyMap.put(new Integer(56), new Integer(2));
        GameCanvas.specialKeyMap.put(new Integer(57), new Integer(15));
        GameCanvas.specialKeyMap.put(new Integer(35), new Integer(17));
        GameCanvas.specialKeyMap.put(new Integer(42), new Integer(16));
        GameCanvas.specialKeyMap.put(new Integer(-6), new Integer(18));
        GameCanvas.specialKeyMap.put(new Integer(-7), new Integer(19));
        // These are the common handset codes for fire and the four directions. They share slots
        // 1..5 with the keypad keys, so 2/4/6/8/5 act as directions too.
        GameCanvas.keyMap.put(new Integer(-5), new Integer(5));
        GameCanvas.keyMap.put(new Integer(-1), new Integer(1));
        GameCanvas.keyMap.put(new Integer(-2), new Integer(2));
        GameCanvas.keyMap.put(new Integer(-3), new Integer(3));
        GameCanvas.keyMap.put(new Integer(-4), new Integer(4));
        GameCanvas.lastTime = System.currentTimeMillis();
        this.frameStart = GameCanvas.lastTime;
    }

    protected final void start() {
        if (GameCanvas.loopState >= 0) {
            return;
        }
        GameCanvas.screenWidth = 240;
        GameCanvas.screenHeight = 320;
        // Key slots run 0..23. Slot 0 collects every unmapped key.
        GameCanvas.keyStates = new byte[24];
        GameCanvas.keyBuffer = new byte[24];
        seedRandom(System.currentTimeMillis());
        GameCanvas.loopState = 0;
        if (GameCanvas.display != null) {
            GameCanvas.display.callSerially(this);
        }
    }

    protected void pauseGame() {
        if (!GameCanvas.paused) {
            GameCanvas.paused = true;
            PauseHandler.stopAll();
        }
    }

    protected void resumeGame() {
        if (GameCanvas.paused) {
            final long current;
            // The timing base moves to the current time on resume, so the paused time is not
            // counted as one long elapsed frame.
            GameCanvas.lastTime = (GameCanvas.now = current = System.currentTimeMillis());
            this.frameStart = current;
            GameCanvas.paused = false;
            this.setupDisplay();
            GameCanvas.needsRepaint = true;
            // A repaint is requested only when no paint is in progress, because paint ignores
            // reentry.
            if (!GameCanvas.painting) {
                this.repaint();
            }
            // Keys are cleared on resume, so presses made before or during the pause are dropped.
            clearKeys();
        }
    }

    /**
     * Called by the platform when the canvas is hidden.
     *
     * <p>Pauses the game via {@link #pauseGame()}.</p>
     */
    public void hideNotify() {
        this.pauseGame();
    }

    /**
     * Called by the platform when the canvas becomes visible again.
     *
     * <p>Resumes the game via {@link #resumeGame()}.</p>
     */
    public void showNotify() {
        this.resumeGame();
    }

    public void sizeChanged(final int width, final int height) {
        GameCanvas.screenWidth = width;
        GameCanvas.screenHeight = height;
    }

    private void setupDisplay() {
        if (GameCanvas.display != null && GameCanvas.display.getCurrent() != this) {
            GameCanvas.display.setCurrent(this);
        }
        this.setFullScreenMode(true);
    }

    public void run() {
        try {
            GameCanvas.painting = false;
            if (GameCanvas.loopState >= 0) {
                if (!GameCanvas.paused) {
                    // repaint followed by serviceRepaints makes paint, and so tick, run before the
                    // frame's sleep is measured.
                    this.repaint();
                    this.serviceRepaints();
                    GameCanvas.needsRepaint = false;
                    final long current = System.currentTimeMillis();
                    // If the clock went backwards, frameStart is clamped so the elapsed time is
                    // never negative.
                    this.frameStart = Math.min(this.frameStart, current);
                    // With frameDelay 40 ms the loop aims at 25 frames per second. A frame that
                    // took 15 ms sleeps 25 ms, and an overrun frame still sleeps 1 ms so other
                    // events can run.
                    Thread.sleep(Math.max(1L, GameCanvas.frameDelay - (current - this.frameStart)));
                    this.frameStart = System.currentTimeMillis();
                } else {
                    this.frameStart = Math.min(this.frameStart, System.currentTimeMillis());
                    Thread.sleep(1L);
                }
                // Each frame schedules the next through callSerially, so painting and game logic
                // stay on the event thread.
                GameCanvas.display.callSerially(this);
                return;
            }
        } catch (Exception ex) {
            // Any exception stops the loop. The code below then frees the input buffers and
            // destroys the MIDlet.
            GameCanvas.loopState = -1;
        }
        GameCanvas.keyStates = null;
        GameCanvas.keyBuffer = null;
        GameCanvas.stringBlobs = null;
        System.gc();
        GameCanvas.midlet.notifyDestroyed();
    }

    // ── Frame rendering ──────────────────────────────────────────────
    /**
     * Render one frame, processing input and delegating to tick().
     *
     * <p>Copies the key buffer into the key states array (advancing the
     * held-frame counters of pressed keys), updates timing counters, and calls
     * tick() for game logic. Does nothing if the game is paused or a paint is
     * already in progress.</p>
     *
     * @param graphics the Graphics context to draw with
     */
    public void paint(final Graphics graphics) {
        if (GameCanvas.paused || GameCanvas.painting) {
            return;
        }
        GameCanvas.painting = true;
        // Buffer encoding: 0 is up, a positive value is the number of frames held (1 means pressed
        // this frame), and a negative value means released since the last frame. The snapshot is
        // copied before the buffer advances.
        for (int i = 0; i < 24; ++i) {
            GameCanvas.keyStates[i] = GameCanvas.keyBuffer[i];
            if (GameCanvas.keyBuffer[i] != 0) {
                // A release is visible for exactly one frame, then the slot returns to 0.
                if (GameCanvas.keyBuffer[i] < 0) {
                    GameCanvas.keyBuffer[i] = 0;
                } else if (GameCanvas.keyBuffer[i] < 126) {
                    ++GameCanvas.keyBuffer[i];
                    // Slots 18 and up (the soft keys) are released automatically after the frame
                    // in which they were seen, so they never report as held.
                    if (i >= 18) {
                        GameCanvas.keyBuffer[i] = (byte) -GameCanvas.keyBuffer[i];
                    }
                }
            }
        }
        // While timer is positive, all input is discarded each frame. Integer.MAX_VALUE keeps the
        // block in place until it is changed elsewhere.
        if (GameCanvas.timer > 0) {
            if (GameCanvas.timer != Integer.MAX_VALUE) {
                GameCanvas.timer -= GameCanvas.elapsedMs;
            }
            clearKeys();
        }
        GameCanvas.now = System.currentTimeMillis();
        // elapsedMs is clamped to 0..1000, so a clock change or a long stall advances game time by
        // at most one second.
        if ((GameCanvas.elapsedMs = (int) (GameCanvas.now - GameCanvas.lastTime)) < 0) {
            GameCanvas.elapsedMs = 0;
        }
        if (GameCanvas.elapsedMs > 1000) {
            GameCanvas.elapsedMs = 1000;
        }
        GameCanvas.lastTime = GameCanvas.now;
        GameCanvas.totalMs += GameCanvas.elapsedMs;
        ++GameCanvas.frameCount;
        try {
            GameCanvas.screenGraphics = graphics;
            GameCanvas.graphics = graphics;
            this.tick();
        } catch (Exception ex) {
            GameCanvas.loopState = -1;
        }
        GameCanvas.painting = false;
    }

    // ── Input: key events ────────────────────────────────────────────
    protected void keyPressed(final int key) {
        final byte index = keyIndex(key);
        if (GameCanvas.keyBuffer == null) {
            return;
        }
        // A key that is already held ignores repeated press events, so the held count is not
        // reset.
        if (GameCanvas.keyBuffer[index] > 0) {
            return;
        }
        // A press arriving in the same frame as a release discards that release, and the key
        // counts as newly pressed.
        if (GameCanvas.keyBuffer[index] < 0) {
            GameCanvas.keyBuffer[index] = 0;
        }
        if (GameCanvas.keyBuffer[index] < 126) {
            ++GameCanvas.keyBuffer[index];
        }
    }

    protected void keyReleased(final int key) {
        final byte index = keyIndex(key);
        if (GameCanvas.keyBuffer == null) {
            return;
        }
        // Only a held key becomes released. Releasing a key that is not down changes nothing.
        if (GameCanvas.keyBuffer[index] > 0) {
            GameCanvas.keyBuffer[index] = (byte) -GameCanvas.keyBuffer[index];
        }
    }

    private static byte keyIndex(final int key) {
        final Integer boxed = new Integer(key);
        if (GameCanvas.specialKeyMap == null) {
            return 0;
        }
        final Integer special;
        if ((special = (Integer) GameCanvas.specialKeyMap.get(boxed)) != null) {
            return special.byteValue();
        }
        final Integer mapped;
        if ((mapped = (Integer) GameCanvas.keyMap.get(boxed)) != null) {
            return mapped.byteValue();
        }
        return 0;
    }

    // ── Input: query ─────────────────────────────────────────────────
    /**
     * Clear all key states and buffered key events.
     *
     * <p>Resets both the per-frame key snapshot and the internal key buffer
     * that tracks key-down events between ticks.</p>
     */
    public static void clearKeys() {
        if (GameCanvas.keyStates == null || GameCanvas.keyBuffer == null) {
            return;
        }
        for (int i = 0; i < 24; ++i) {
            GameCanvas.keyStates[i] = 0;
            GameCanvas.keyBuffer[i] = 0;
        }
    }

    /**
     * Check if a key is currently held down.
     *
     * <p>Returns true if the key was pressed this frame or if it was pressed
     * and has been held for multiple frames.</p>
     *
     * @param keyIndex the key index (0-23)
     * @return true if the key is currently being held
     */
    public static boolean isKeyDown(final int keyIndex) {
        if (GameCanvas.keyStates[keyIndex] > 0) {
            return true;
        }
        return false;
    }

    /**
     * Find the index of the most recently pressed key.
     *
     * <p>Scans from the highest key index down, returning the first key
     * whose state is 1 (pressed this frame).</p>
     *
     * @return key index (23-0), or -1 if no key was pressed
     */
    public static int findLastPressed() {
        int i = 24;
        while (--i >= 0) {
            if (GameCanvas.keyStates[i] == 1) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Find the index of the most recently released key.
     *
     * <p>Scans from the highest key index down, returning the first key
     * whose state is negative (released this frame).</p>
     *
     * @return key index (23-0), or -1 if no key was released
     */
    public static int findLastReleased() {
        int i = 24;
        while (--i >= 0) {
            if (GameCanvas.keyStates[i] < 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Check if a key was pressed this frame (first frame of press).
     *
     * <p>Returns true only on the frame the key transitions from released
     * to pressed, not while it is held.</p>
     *
     * @param keyIndex the key index (0-23)
     * @return true if the key was just pressed this frame
     */
    public static boolean isKeyPressed(final int keyIndex) {
        if (GameCanvas.keyStates[keyIndex] == 1) {
            return true;
        }
        return false;
    }

    /**
     * Check if a key was released this frame.
     *
     * <p>Returns true only on the frame the key transitions from pressed
     * to released.</p>
     *
     * @param keyIndex the key index (0-23)
     * @return true if the key was just released this frame
     */
    public static boolean isKeyReleased(final int keyIndex) {
        if (GameCanvas.keyStates[keyIndex] < 0) {
            return true;
        }
        return false;
    }

    // ── Resource loading ─────────────────────────────────────────────
    /**
     * Open a data file, load the sine table from entry 0 and read entry 1,
     * then close the file.
     *
     * @param levelName      the name of the data resource file
     * @param settingsMode   unused
     * @param currentLevel   unused
     */
    static void loadAssets(final String levelName, final int settingsMode, final int currentLevel) {
        openDataFile(levelName);
        // Entry 0 of the asset file must be the 513-entry sine table that sin() indexes.
        GameCanvas.sinTable = (int[]) readObject(0);
        readObject(1);
        closeData();
    }

    // ── Math utilities ───────────────────────────────────────────────
    /**
     * Round fixed-point value to nearest integer (adds 0.5 before truncating).
     *
     * <p>Adds 0.5 (0.5 * 4096 = 2048) before right-shifting by 12 to round
     * to the nearest integer.</p>
     *
     * @param fixed the 4096-based fixed-point value (e.g., x * 4096)
     * @return rounded integer value
     */
    static final int fixedToInt(final int fixed) {
        // Adding half a unit before the shift rounds to nearest. For example, 6144 (1.5) gives
        // (6144 + 2048) >> 12 = 2.
        return fixed + GameCanvas.FIXED_HALF >> 12;
    }

    private static boolean sameSign(final long a, final long b) {
        // The XOR of two values is non-negative exactly when their sign bits match. Zero counts as
        // positive.
        if ((a ^ b) >= 0L) {
            return true;
        }
        return false;
    }

    // ── Random number generator ────────────────────────────────────────
    /**
     * Initialize or reseed the random number generator.
     * Creates a new Random instance if one does not exist.
     * @param seed the new seed value
     */
    static final void seedRandom(final long seed) {
        if (GameCanvas.random == null) {
            GameCanvas.random = new Random(seed);
            return;
        }
        GameCanvas.random.setSeed(seed);
    }

    /**
     * Generate a random integer in the range [min, max).
     * Uses the Random object for pseudorandom number generation.
     * @param min the minimum value (inclusive)
     * @param max the maximum value (exclusive)
     * @return random integer in the specified range, or max if min equals max
     */
    static int randomRange(final int min, final int max) {
        if (max != min) {
            int value;
            if ((value = GameCanvas.random.nextInt()) < 0) {
                value = -value;
            }
            // The result lies in min..max-1, so the span max-min must be positive.
            return min + value % (max - min);
        }
        return max;
    }

    // ── Trig (fixed-point, 2048 angles per turn) ─────────────────────
    /**
     * Fixed-point sine lookup table (2048 angles per turn).
     *
     * <p>Calculate sin(angle) using a pre-calculated lookup table.
     * Works like a normal sine function but the output is scaled by 4096.
     * The table covers 0-90 degrees and is used for all quadrants.</p>
     *
     * @param angle  the angle in 2048-units-per-turn (0-2047)
     * @return the sine value scaled by 4096 (fixed-point)
     */
    static int sin(int angle) {
        final int idx;
        // The mask wraps angles, negative ones too, into 0..2047, which works because 2048 is a
        // power of two. The table must have 513 entries (0..512 inclusive).
        if ((idx = (angle & (GameCanvas.ANGLE_360 - 1))) <= GameCanvas.ANGLE_90) {
            return GameCanvas.sinTable[idx];
        }
        // The other quadrants reuse the first one through sin(180-a) = sin(a), sin(180+a) =
        // -sin(a) and sin(360-a) = -sin(a).
        if (idx < GameCanvas.ANGLE_180) {
            final int j = GameCanvas.ANGLE_180 - idx;
            return GameCanvas.sinTable[j];
        }
        if (idx <= GameCanvas.ANGLE_270) {
            final int j = idx - GameCanvas.ANGLE_180;
            return -GameCanvas.sinTable[j];
        }
        final int j = GameCanvas.ANGLE_360 - idx;
        return -GameCanvas.sinTable[j];
    }

    /**
     * Fixed-point cos/sin of an angle. Returns Integer.MAX_VALUE where the sine is zero.
     * @param angle the angle in 2048-units-per-turn
     * @return cos(angle) / sin(angle) scaled by 4096 (fixed-point)
     */
    static int tan(final int angle) {
        int sinValue;
        if ((sinValue = sin(angle)) == 0) {
            return Integer.MAX_VALUE;
        }
        // The cosine is taken as sin(90 - angle) and shifted up 12 bits before dividing, so the
        // result keeps 4096 scaling.
        return (sin(GameCanvas.ANGLE_90 - angle) << 12) / sinValue;
    }

    // ── Segment intersection ─────────────────────────────────────────
    /**
     * Test whether two line segments intersect and compute the intersection point.
     *
     * <p>The segments are defined by endpoints (ax, ay)-(bx, by) and (cx, cy)-(dx, dy).
     * If intersecting, the rounded result is stored in intersectX and intersectY.</p>
     *
     * @param ax segment 1 start x
     * @param ay segment 1 start y
     * @param bx segment 1 end x
     * @param by segment 1 end y
     * @param cx segment 2 start x
     * @param cy segment 2 start y
     * @param dx segment 2 end x
     * @param dy segment 2 end y
     * @return 1 if segments intersect (result in intersectX/Y),
     *         0 if no intersection, -1 if collinear
     */
    static int segmentIntersect(final int ax, final int ay, final int bx, final int by, final int cx, final int cy, final int dx, final int dy) {
        // The differences are taken as longs so that the cross products below do not overflow for
        // large coordinates.
        final long abX = bx - ax;
        final long dcX = cx - dx;
        final int minX;
        final int maxX;
        if (abX < 0L) {
            minX = bx;
            maxX = ax;
        } else {
            maxX = bx;
            minX = ax;
        }
        // Reject when the x extents do not overlap
        if (dcX > 0L) {
            if (maxX < dx || cx < minX) {
                return 0;
            }
        } else if (maxX < cx || dx < minX) {
            return 0;
        }
        final long abY = by - ay;
        final long dcY = cy - dy;
        final int minY;
        final int maxY;
        if (abY < 0L) {
            minY = by;
            maxY = ay;
        } else {
            maxY = by;
            minY = ay;
        }
        // Reject when the y extents do not overlap
        if (dcY > 0L) {
            if (maxY < dy || cy < minY) {
                return 0;
            }
        } else if (maxY < cy || dy < minY) {
            return 0;
        }
        final long ac_x = ax - cx;
        final long ac_y = ay - cy;
        // num/den is the position of the crossing along AB, from 0 to 1, and num2/den is its
        // position along CD. Both must lie in 0..den, and the tests flip when den is negative.
        final long num = dcY * ac_x - dcX * ac_y;
        final long den = abY * dcX - abX * dcY;
        if (den > 0L) {
            if (num < 0L || num > den) {
                return 0;
            }
        } else if (num > 0L || num < den) {
            return 0;
        }
        final long num2 = abX * ac_y - abY * ac_x;
        if (den > 0L) {
            if (num2 < 0L || num2 > den) {
                return 0;
            }
        } else if (num2 > 0L || num2 < den) {
            return 0;
        }
        // den is 0 for parallel segments. This is checked only after the range tests, so a
        // parallel pair can still return 0.
        if (den == 0L) {
            return -1;
        }
        final long offX = num * abX;
        // Half of den is added with the quotient's sign, so the division rounds half away from
        // zero. For example, A(0,0)-B(10,0) against C(5,-5)-D(5,5) gives num 50 and den 100, so x
        // = (500 + 50) / 100 = 5.
        final long roundX = sameSign(offX, den) ? den / 2 : -den / 2;
        GameCanvas.intersectX = (int) (ax + (offX + roundX) / den);
        final long offY = num * abY;
        final long roundY = sameSign(offY, den) ? den / 2 : -den / 2;
        GameCanvas.intersectY = (int) (ay + (offY + roundY) / den);
        return 1;
    }

    // ── Sort ─────────────────────────────────────────────────────────
    /**
     * Quick-sort an array of indices using int keys from a flat array.
     * @param data the flat key array
     * @param width row width (unused, set to 1)
     * @param offset key offset within each row (unused, set to 0)
     * @return sorted indices array
     */
    static int[] sortIndicesByKey(final int[] data, final int width, final int offset) {
        // The width and offset arguments are not used. Keys are read one per row at offset 0.
        GameCanvas.elemSize = 1;
        GameCanvas.elemOffset = 0;
        GameCanvas.sortData = data;
        final int count = data.length / GameCanvas.elemSize;
        // The index array is reused across calls of the same length. A different length releases
        // it before allocating again.
        if (GameCanvas.sortIndices != null && GameCanvas.sortIndices.length != count) {
            GameCanvas.sortIndices = null;
            System.gc();
        }
        if (GameCanvas.sortIndices == null) {
            GameCanvas.sortIndices = new int[count];
        }
        for (int i = 0; i < count; ++i) {
            GameCanvas.sortIndices[i] = i;
        }
        // An empty array has nothing to sort, and quickSortRange would read its index 0.
        if (count > 0) {
            quickSortRange(0, count - 1);
        }
        return GameCanvas.sortIndices;
    }

    private static void quickSortRange(int lo, int hi) {
        while (true) {
            final int loStart = lo;
            final int hiStart = hi;
            // This is a hole-filling partition on the first element's key. Elements move into the
            // hole from alternate ends, and the pivot lands where the ends meet.
            final int pivotIdx = GameCanvas.sortIndices[lo];
            final int pivot = GameCanvas.sortData[pivotIdx * GameCanvas.elemSize + GameCanvas.elemOffset];
            while (lo < hi) {
                while (GameCanvas.sortData[GameCanvas.sortIndices[hi] * GameCanvas.elemSize + GameCanvas.elemOffset] >= pivot && lo < hi) {
                    --hi;
                }
                if (lo != hi) {
                    GameCanvas.sortIndices[lo] = GameCanvas.sortIndices[hi];
                    ++lo;
                }
                while (GameCanvas.sortData[GameCanvas.sortIndices[lo] * GameCanvas.elemSize + GameCanvas.elemOffset] <= pivot && lo < hi) {
                    ++lo;
                }
                if (lo != hi) {
                    GameCanvas.sortIndices[hi] = GameCanvas.sortIndices[lo];
                    --hi;
                }
            }
            GameCanvas.sortIndices[lo] = pivotIdx;
            final int mid = lo;
            lo = loStart;
            hi = hiStart;
            // The left part is sorted by recursion and the right part by looping, so only one side
            // uses stack depth.
            if (lo < mid) {
                quickSortRange(lo, mid - 1);
            }
            if (hi <= mid) {
                break;
            }
            lo = mid + 1;
        }
    }

    // ── Fixed-point arithmetic ───────────────────────────────────────
    /**
     * Multiply two fixed-point values with rounding at 4096 precision.
     * @param a first fixed-point operand
     * @param b second fixed-point operand
     * @return product of a and b in fixed-point
     */
    static int fixedMul(final int a, final int b) {
        // For example, 2.0 * 1.5 is 8192 * 6144 + 2048, shifted right 12 bits, which gives 12288
        // (3.0). The long product avoids overflow for operands above about 11.3.
        return (int) ((long) a * b + GameCanvas.FIXED_HALF >> 12);
    }

    /**
     * Divide two fixed-point values at 4096 precision.
     * @param a dividend in fixed-point
     * @param b divisor in fixed-point
     * @return quotient in fixed-point
     */
    static int fixedDiv(final int a, final int b) {
        // The quotient is computed at double precision, then incremented and halved to round. For
        // example, 4096/8192 gives (4096 << 13) / 8192 = 4096, then 4097 >> 1 = 2048 (0.5). A zero
        // divisor throws.
        return (int) (((long) a << 12 << 1) / b + 1L) >> 1;
    }

    // ── Read/Write API ───────────────────────────────────────────────
    /**
     * Open a data file by name and parse its segment/offset table.
     *
     * <p>Reads the segment table and the offset table of the first segment.
     * Does nothing if the same file is already open.</p>
     *
     * @param fileName resource name to open
     */
    static void openDataFile(final String fileName) {
        GameCanvas.dataSource = 1;
        if (GameCanvas.dataName == null || fileName == null || fileName.compareTo(GameCanvas.dataName) != 0) {
            closeData();
            GameCanvas.dataName = fileName;
            GameCanvas.dataBytes = null;
            GameCanvas.dataStart = 0;
            GameCanvas.dataStream = openStream(GameCanvas.dataName);
            // File header: a little-endian short for the end index of the last segment, a short
            // segment count, and one short for each segment's first entry index.
            GameCanvas.lastSegmentEnd = (short) readShort();
            GameCanvas.segmentStarts = new short[GameCanvas.segmentTotal = (short) readShort()];
            for (int i2 = 0; i2 < GameCanvas.segmentTotal; ++i2) {
                GameCanvas.segmentStarts[i2] = (short) readShort();
            }
            GameCanvas.segmentIndex = 0;
            loadEntryOffsets();
        }
    }

    private static InputStream openStream(final String fileName) {
        InputStream stream = null;
        if (GameCanvas.dataSource == 3) {
            stream = new ByteArrayInputStream(GameCanvas.dataBytes, GameCanvas.dataStart, GameCanvas.dataBytes.length - GameCanvas.dataStart);
        } else if (GameCanvas.dataSource == 1) {
            stream = "".getClass().getResourceAsStream(fileName);
        }
        return stream;
    }

    private static void loadEntryOffsets() {
        int count;
        // The last segment has no following start, so its entry count comes from the header's end
        // index instead.
        if (GameCanvas.segmentIndex == GameCanvas.segmentTotal - 1) {
            count = GameCanvas.lastSegmentEnd - GameCanvas.segmentStarts[GameCanvas.segmentIndex];
        } else {
            count = GameCanvas.segmentStarts[GameCanvas.segmentIndex + 1] - GameCanvas.segmentStarts[GameCanvas.segmentIndex];
        }
        // A segment with n entries stores n+1 offsets. Entry i spans offsets i to i+1, so its
        // length is their difference.
        GameCanvas.entryOffsets = new int[count + 1];
        for (int i = 0; i < count + 1; ++i) {
            GameCanvas.entryOffsets[i] = readInt();
        }
    }

    /**
     * Close the current data stream and free its resources.
     */
    static void closeData() {
        closeStream();
        if (GameCanvas.dataSource == 3) {
            GameCanvas.dataBytes = null;
        }
        System.gc();
    }

    private static void closeStream() {
        if (GameCanvas.dataStream != null) {
            try {
                GameCanvas.dataStream.close();
            } catch (Exception ex) {
            }
            GameCanvas.dataStream = null;
        }
        GameCanvas.dataPos = 0;
    }

    /**
     * Seek to an entry by index, load the correct segment if needed, and read
     * the marker byte to determine if it is compressed. The data is not decompressed.
     *
     * @param index entry index in the serialization table
     * @return stored length of the entry after the marker byte, in bytes
     */
    static int seekEntry(final int index) {
        int seg;
        // This finds the highest segment whose first entry index is at or below the requested
        // index. Segment starts must be ascending.
        for (seg = GameCanvas.segmentTotal - 1; seg >= 0 && GameCanvas.segmentStarts[seg] > index; --seg) {
        }
        if (GameCanvas.segmentIndex != seg) {
            GameCanvas.segmentIndex = seg;
            closeData();
            // Segment 0 lives in the base file along with the header, so it is reopened through
            // openDataFile. Clearing dataName first forces that reopen.
            if (GameCanvas.segmentIndex == 0) {
                final String name = GameCanvas.dataName;
                GameCanvas.dataName = null;
                openDataFile(name);
            } else {
                // Segments after the first are separate resources named like "name.1" and
                // "name.2". They contain only their offset table and data.
                GameCanvas.dataStream = openStream(GameCanvas.dataName + "." + GameCanvas.segmentIndex);
                loadEntryOffsets();
            }
        } else if (GameCanvas.dataStream == null) {
            if (GameCanvas.segmentIndex == 0) {
                final String name = GameCanvas.dataName;
                GameCanvas.dataName = null;
                openDataFile(name);
            } else {
                GameCanvas.dataStream = openStream(GameCanvas.dataName + "." + GameCanvas.segmentIndex);
            }
        }
        final int offset = index - GameCanvas.segmentStarts[GameCanvas.segmentIndex];
        final int start = GameCanvas.entryOffsets[offset];
        int length = GameCanvas.entryOffsets[offset + 1] - GameCanvas.entryOffsets[offset];
        if (GameCanvas.dataPos != start) {
            int skip;
            // The stream cannot go backwards, so seeking to an earlier entry reopens the file and
            // skips from the start.
            if (GameCanvas.dataPos > start) {
                closeStream();
                if (GameCanvas.segmentIndex == 0) {
                    GameCanvas.dataStream = openStream(GameCanvas.dataName);
                } else {
                    GameCanvas.dataStream = openStream(GameCanvas.dataName + "." + GameCanvas.segmentIndex);
                }
                skip = start;
            } else {
                skip = start - GameCanvas.dataPos;
            }
            skipBytes(skip);
        }
        GameCanvas.compressed = false;
        if (length > 0) {
            // The first byte of each entry is a marker. Values of 127 and above flag compressed
            // data and leave (marker - 127) in decodedValue. The marker is not counted in the
            // returned length.
            if ((GameCanvas.decodedValue = (readByte() & 0xFF)) >= 127) {
                GameCanvas.decodedValue -= 127;
                GameCanvas.compressed = true;
            }
            --length;
        }
        return length;
    }

    // ── Entry decoding ───────────────────────────────────────────────
    /**
     * Locate an entry by index, decompress it if needed (LZMA-style range
     * decoding), and return the bytes as a byte array.
     *
     * @param index entry index in the serialization table
     * @return the entry's data as a byte array, or null on error
     */
    static byte[] readEntry(final int index) {
        final int size = seekEntry(index);
        byte[] result = null;
        if (GameCanvas.compressed) {
            try {
                // One spare byte is allocated beyond the stored length. It is set to 0xFF below,
                // so the range decoder can read one byte past the payload during its final
                // normalisation.
                final byte[] packed = new byte[size + 1];
                readStreamFully(GameCanvas.dataStream, packed, 0, size);
                int outSize = 0;
                // Bytes 5 to 8 of the entry hold the unpacked size as a little-endian int. Only
                // the low 32 bits of the header's size field are read.
                for (int i = 0; i < 4; ++i) {
                    outSize += (packed[i + 5] & 0xFF) << (i << 3);
                }
                final int props;
                // The first header byte packs the literal and position settings as pb*45 + lp*9 +
                // lc. For example, 93 gives pb 2, lp 0, lc 3.
                final int pb = (props = (packed[0] & 0xFF)) / 45;
                final int lpLp;
                final int lp = (lpLp = props % 45) / 9;
                final int lc = lpLp % 9;
                // The probability table holds 1846 fixed slots followed by 768 literal slots for
                // each lc+lp context. With lc 3 and lp 0 that is 1846 + 6144 = 7990 entries.
                final int probCount = 1846 + ((768 << lc + lp));
                GameCanvas.outputBuffer = new byte[outSize];
                GameCanvas.probs = new short[probCount];

                final int probHalf = probCount << 1;
                final int litCount = 1846 + ((768 << lc + lp));

                int state = 0;
                int prevByte = 0;
                int outByte = 0;
                int rep0 = 1;
                int rep1 = 1;
                int rep2 = 1;
                int rep3 = 1;
                int outPos = 0;
                final int posMask = (1 << pb) - 1;
                final int litMask = (1 << lp) - 1;


                if (probHalf >= (litCount << 1)) {
                    for (int k = 0; k < litCount; ++k) {
                        // Every probability starts at 1024, half of the 11-bit scale (2048),
                        // meaning "0 and 1 equally likely".
                        GameCanvas.probs[k] = 1024;
                    }
                    lzInputLength = (lzInput = packed).length;
                    // The payload starts after the 13-byte header: 1 props byte, 4 dictionary
                    // bytes and 8 size bytes.
                    lzPos = 13;
                    GameCanvas.rangeCode = 0L;
                    GameCanvas.rangeRange = 4294967295L;
                    // Writing the terminator into the spare byte must happen before decoding,
                    // because normalisation can read it.
                    packed[lzInputLength - 1] = -1;
                    // The range decoder is primed with the first 5 payload bytes. The range starts
                    // at the full 32-bit span.
                    for (int k = 0; k < 5; ++k) {
                        GameCanvas.rangeCode = GameCanvas.rangeCode << 8 | (lzInput[lzPos++] & 0xFF);
                    }


                    while (outPos < outSize) {
                        int posBit = outPos & posMask;
                        // Slots 0..191 are the match/literal flags, indexed by state*16 + position
                        // bits.
                        if (decodeBit(0 + (state << 4) + posBit) == 0) {
                            // The literal context combines the low lp bits of the output position
                            // with the top lc bits of the previous byte. Each context owns a
                            // 768-slot tree starting at 1846.
                            int probBase = 1846 + 768 * (((outPos & litMask) << lc) + ((outByte & 0xFF) >> 8 - lc));
                            // This state update after a literal follows the LZMA state machine.
                            // States 0..3 become 0, 4..9 drop by 3, and 10..11 drop by 6.
                            if (state < 4) {
                                state = 0;
                            } else if (state < 10) {
                                state -= 3;
                            } else {
                                state -= 6;
                            }

                            // After a match, the next literal is decoded against the byte at
                            // distance rep0. Each bit uses the 0x100 or 0x200 tree half for as
                            // long as it agrees with that byte.
                            if (prevByte != 0) {
                                // Matched literal with history bit
                                int matchByte = outputBuffer[outPos - rep0];
                                int probIdx = probBase;
                                int sym = 1;
                                do {
                                    int matchBit = (matchByte >> 7) & 1;
                                    matchByte <<= 1;
                                    int bit = decodeBit(probIdx + ((1 + matchBit) << 8) + sym);
                                    sym = (sym << 1) | bit;
                                    // On the first bit that differs from the match byte, decoding
                                    // finishes with the plain literal tree.
                                    if (matchBit != bit) {
                                        while (sym < 256) {
                                            sym = (sym << 1) | decodeBit(probIdx + sym);
                                        }
                                        break;
                                    }
                                } while (sym < 256);
                                outByte = sym & 0xFF;
                                prevByte = 0;
                            } else {
                                // Plain literal with probability tree
                                int probIdx = probBase;
                                int sym = 1;
                                // Eight bits are decoded through a binary tree. The value starts
                                // at 1 and stops once it reaches 256, so sym & 0xFF is the byte.
                                while ((sym = (sym << 1) | decodeBit(probIdx + sym)) < 256) {
                                }
                                outByte = sym & 0xFF;
                            }
                            outputBuffer[outPos++] = (byte) outByte;
                        } else {
                            // ── Match path ──
                            prevByte = 1;
                            int matchLen;
                            // Slot 192+state is the is-rep flag. Slot 204+state selects rep0 or a
                            // deeper repeat distance.
                            if (decodeBit(state + 192) == 1) {
                                if (decodeBit(state + 204) == 0) {
                                    // Short rep — single byte copy from rep0
                                    if (decodeBit(240 + (state << 4) + posBit) == 0) {
                                        state = (state < 7) ? 9 : 11;
                                        outByte = outputBuffer[outPos - rep0] & 0xFF;
                                        outputBuffer[outPos++] = (byte) outByte;
                                        continue;
                                    }
                                    // Long Rep0 — fall through
                                } else {
                                    // Long Rep1-3 — select rep and rotate stack
                                    int rep;
                                    // Slots 216 and 228 pick rep1, rep2 or rep3. The chosen
                                    // distance moves to the front, and the ones above it shift
                                    // down one place.
                                    if (decodeBit(state + 216) == 0) {
                                        rep = rep1;
                                    } else {
                                        if (decodeBit(state + 228) == 0) {
                                            rep = rep2;
                                        } else {
                                            rep = rep3;
                                            rep3 = rep2;
                                        }
                                        rep2 = rep1;
                                    }
                                    rep1 = rep0;
                                    rep0 = rep;
                                }
                                // The rep-length coder starts at 1332 and the match-length coder
                                // at 818. Both return a length minus 2.
                                matchLen = decodeLength(1332, posBit);
                                state = (state < 7) ? 8 : 11;
                            } else {
                                // Normal match — rotate reps and decode new distance
                                rep3 = rep2;
                                rep2 = rep1;
                                rep1 = rep0;
                                state = (state < 7) ? 7 : 10;
                                matchLen = decodeLength(818, posBit);
                                int slot;
                                // The distance slot tree (6 bits) starts at 432. It uses one of
                                // four length contexts: lengths 0,1,2 map to themselves and
                                // anything longer uses context 3.
                                if ((slot = decodeBits(432 + ((matchLen < 4 ? matchLen : 3) << 6), 6)) >= 4) {
                                    // Slot 4+: distance built from the slot and extra bits
                                    int numBits = (slot >> 1) - 1;
                                    int base = (2 | (slot & 1)) << numBits;
                                    if (slot < 14) {
                                        // Slots 4..13 read their extra bits reverse-coded from the
                                        // probability block starting near 688.
                                        rep0 = base + decodeFixedBits(base + 688 - slot - 1, numBits);
                                    } else {
                                        // Slot 14+: Direct bits (binary) + 4 low bits (fixed tree)
                                        int direct = numBits - 4;
                                        long range = rangeRange;
                                        long code = rangeCode;
                                        int bits = 0;
                                        // For large slots, the upper extra bits are read directly
                                        // from the range coder at fixed probability 1/2, by
                                        // halving the range. Only the low 4 bits use the adaptive
                                        // align tree at 802.
                                        for (int n = direct; n > 0; --n) {
                                            range >>= 1;
                                            bits <<= 1;
                                            if (code >= range) {
                                                code -= range;
                                                bits |= 1;
                                            }
                                            // The range is refilled whenever it drops below 2^24,
                                            // keeping at least 24 significant bits.
                                            if (range < 16777216L) {
                                                range <<= 8;
                                                code = code << 8 | (lzInput[lzPos++] & 0xFF);
                                            }
                                        }
                                        rangeRange = range;
                                        rangeCode = code;
                                        rep0 = base + (bits << 4) + decodeFixedBits(802, 4);
                                    }
                                } else {
                                    rep0 = slot;
                                }
                                // Distances are stored minus one, so a decoded 0 means "the
                                // previous byte".
                                ++rep0;  // distance is 0-indexed
                            }
                            // ── Match output: copy matchLen+2 bytes from rep0 distance back ──
                            matchLen += 2;
                            do {
                                // The source and destination may overlap: a distance of 1 with
                                // length 5 repeats one byte five times. Copying byte by byte is
                                // required for this.
                                outByte = outputBuffer[outPos - rep0] & 0xFF;
                                outputBuffer[outPos++] = (byte) outByte;
                            } while (--matchLen > 0 && outPos < outSize);
                        }
                    }
                }
                GameCanvas.probs = null;
                GameCanvas.lzInput = null;
                System.gc();
                // The compressed bytes were consumed from the stream, so the tracked position
                // advances by the stored length, not by the unpacked size.
                GameCanvas.dataPos += size;
                result = GameCanvas.outputBuffer;
                GameCanvas.outputBuffer = null;
            } catch (Exception ex) {
            }
        } else {
            readFully(result = new byte[size], 0, result.length);
        }
        return result;
    }

    /**
     * Skip bytes in the data stream.
     *
     * @param count number of bytes to skip
     */
    static void skipBytes(final int count) {
        if (count == 0) {
            return;
        }
        if (GameCanvas.dataSource == 3) {
            GameCanvas.dataPos += count;
            try {
                int toSkip = count;
                while (toSkip > 0) {
                    // skip may return fewer bytes than requested, so the loop repeats until the
                    // whole count is consumed.
                    toSkip -= (int) GameCanvas.dataStream.skip(toSkip);
                }
            } catch (Exception ex) {
            }
            return;
        }
        if (GameCanvas.skipBuffer == null) {
            GameCanvas.skipBuffer = new byte[256];
        }
        int remaining = count;
        // Other sources are skipped by reading into a 256-byte scratch buffer, one chunk at a
        // time.
        while (remaining > 256) {
            readFully(GameCanvas.skipBuffer, 0, 256);
            remaining -= 256;
        }
        if (remaining > 0) {
            readFully(GameCanvas.skipBuffer, 0, remaining);
        }
    }

    /**
     * Read a single byte from the data stream and advance the position.
     *
     * @return integer value of the byte, or 0 on error
     */
    static int readByte() {
        int value = 0;
        try {
            value = GameCanvas.dataStream.read();
        } catch (Exception ex) {
        }
        // The position advances even when the read fails or hits end of stream, so dataPos stays
        // in step with the offset table.
        ++GameCanvas.dataPos;
        return value;
    }

    /**
     * Read two bytes from the data stream as a little-endian short.
     *
     * @return integer value of the two bytes
     */
    static int readShort() {
        // Both bytes are masked so that a -1 end-of-stream read cannot sign-extend into the high
        // bits.
        return (readByte() & 0xFF) | (readByte() & 0xFF) << 8;
    }

    /**
     * Read four bytes from the data stream as a little-endian int.
     *
     * @return integer value of the four bytes
     */
    static int readInt() {
        return (readByte() & 0xFF) | (readByte() & 0xFF) << 8 | (((readByte() & 0xFF) << 16) | ((readByte() & 0xFF) << 24));
    }

    private static int readFully(final byte[] buf, final int off, final int len) {
        int pos = 0;
        int remaining = len;
        try {
            while (remaining > 0) {
                // read may return fewer bytes than asked, so this loops until len bytes have
                // arrived.
                final int read = GameCanvas.dataStream.read(buf, pos, remaining);
                remaining -= read;
                pos += read;
            }
        } catch (Exception ex) {
        }
        // dataPos advances by the requested length, not by the count actually read.
        GameCanvas.dataPos += len;
        return len;
    }

    /**
     * Read and reconstitute a previously serialized object by index.
     *
     * <p>If the current entry is compressed, decompresses it into a byte
     * array, then reconstitutes the object. Otherwise reads directly from
     * the data stream.</p>
     *
     * @param index object index in the serialization table
     * @return the reconstituted object, or null on error
     */
    static Object readObject(final int index) {
        // The seek is needed here to learn whether the entry is compressed. readEntry seeks again,
        // and that costs nothing because the position already matches.
        seekEntry(index);
        GameCanvas.bytesRead = 0;
        Object result;
        if (GameCanvas.compressed) {
            final byte[] bytes = readEntry(index);
            result = readValue(new ByteArrayInputStream(bytes));
        } else {
            result = readValue(GameCanvas.dataStream);
            // The value was parsed straight from the data stream, so dataPos must be moved by what
            // readValue consumed. Otherwise the next seek would compute a wrong skip.
            GameCanvas.dataPos += GameCanvas.bytesRead;
        }
        return result;
    }

    // ── String table ─────────────────────────────────────────────────
    /**
     * Load byte-packed string data from a resource, once.
     * @param storeName the resource name
     */
    static void loadStringBlobs(final String storeName) {
        if (GameCanvas.stringBlobs == null) {
            // The open data stream is set aside and restored afterwards, so loading strings does
            // not disturb a pending entry read.
            final InputStream savedStream = GameCanvas.dataStream;
            final int savedPos = GameCanvas.dataPos;
            GameCanvas.dataStream = openStream(storeName);
            int count;
            // Blob layout: one count byte, then for each string a length byte followed by that
            // many bytes. Strings are therefore at most 255 bytes.
            GameCanvas.stringBlobs = new byte[count = readByte()][];
            for (int i = 0; i < count; ++i) {
                final int size = readByte();
                GameCanvas.stringBlobs[i] = new byte[size];
                readFully(GameCanvas.stringBlobs[i], 0, size);
            }
            try {
                GameCanvas.dataStream.close();
            } catch (Exception ex) {
            }
            GameCanvas.dataStream = savedStream;
            GameCanvas.dataPos = savedPos;
        }
    }

    /**
     * Retrieve a string from the loaded string data by index.
     * @param index the string index
     * @return the decoded string, or empty string on error
     */
    static String getString(final int index) {
        // An index past the table yields "" rather than throwing.
        if (index >= GameCanvas.stringBlobs.length) {
            return "";
        }
        try {
            return new String(GameCanvas.stringBlobs[index], "UTF-8");
        } catch (Exception ex) {
            return "";
        }
    }

    private static int decodeBit(int index) {
        // Probabilities are 11-bit (0..2048). The split point is range/2048 * p, and a code below
        // it decodes a 0.
        long bound = (GameCanvas.rangeRange >> 11) * GameCanvas.probs[index];
        if (GameCanvas.rangeCode < bound) {
            GameCanvas.rangeRange = bound;
            // Adaptation moves the probability 1/32 of the way toward the decoded bit. For
            // example, 1024 becomes 1024 + 32 = 1056 after a 0.
            GameCanvas.probs[index] += (short) ((2048 - GameCanvas.probs[index]) >> 5);
            if (GameCanvas.rangeRange < 16777216L) {
                GameCanvas.rangeCode = GameCanvas.rangeCode << 8 | (GameCanvas.lzInput[GameCanvas.lzPos++] & 0xFF);
                GameCanvas.rangeRange <<= 8;
            }
            return 0;
        }
        GameCanvas.rangeRange -= bound;
        GameCanvas.rangeCode -= bound;
        GameCanvas.probs[index] -= (short) (GameCanvas.probs[index] >> 5);
        if (GameCanvas.rangeRange < 16777216L) {
            GameCanvas.rangeCode = GameCanvas.rangeCode << 8 | (GameCanvas.lzInput[GameCanvas.lzPos++] & 0xFF);
            GameCanvas.rangeRange <<= 8;
        }
        return 1;
    }

    private static int decodeBits(int base, int count) {
        int sym = 1;
        for (int n = count; n > 0; --n) {
            sym = (sym << 1) + decodeBit(base + sym);
        }
        // The tree value starts at 1, so it carries a leading 1 bit that is removed here. For
        // example, 3 bits produce 8..15, which are returned as 0..7.
        return sym - (1 << count);
    }

    private static int decodeLength(int base, int posBit) {
        // The length is coded as a choice of 0..7 (low tree per posBit), 8..15 (mid tree per
        // posBit) or 16..271 (8-bit high tree).
        if (decodeBit(base) == 0) {
            return decodeBits(base + 2 + (posBit << 3), 3);
        }
        if (decodeBit(base + 1) == 0) {
            return 8 + decodeBits(base + 130 + (posBit << 3), 3);
        }
        return 16 + decodeBits(base + 258, 8);
    }

    private static int decodeFixedBits(int base, int count) {
        int sym = 1;
        int value = 0;
        for (int n = 0; n < count; ++n) {
            int bit = decodeBit(base + sym);
            sym = (sym << 1) + bit;
            // The bits are assembled least-significant first, as LZMA's reverse bit trees require.
            value |= bit << n;
        }
        return value;
    }

    // ── Graphics helpers ─────────────────────────────────────────────
    /**
     * Set the Graphics context used by the drawing helpers.
     * Pass null to restore the screen context of the current frame.
     *
     * @param g the Graphics context to use, or null for screen
     */
    static final void setGraphics(final Graphics g) {
        if (g == null) {
            GameCanvas.graphics = GameCanvas.screenGraphics;
            return;
        }
        GameCanvas.graphics = g;
    }

    static final int clipLeft(final Graphics g) {
        if (SpriteSheet.targetBuffer != null) {
            return SpriteSheet.clipX;
        }
        return g.getClipX();
    }

    static final int clipTop(final Graphics g) {
        if (SpriteSheet.targetBuffer != null) {
            return SpriteSheet.clipY;
        }
        return g.getClipY();
    }

    static final int clipWidth(final Graphics g) {
        if (SpriteSheet.targetBuffer != null) {
            return SpriteSheet.clipWidth;
        }
        return g.getClipWidth();
    }

    static final int clipHeight(final Graphics g) {
        if (SpriteSheet.targetBuffer != null) {
            return SpriteSheet.clipHeight;
        }
        return g.getClipHeight();
    }

    static final void intersectClip(final Graphics g, int x, int y, int w, int h) {
        if (SpriteSheet.targetBuffer != null) {
            SpriteSheet.clipWidth += SpriteSheet.clipX;
            SpriteSheet.clipHeight += SpriteSheet.clipY;
            final int right = x + w;
            final int bottom = y + h;
            // The clip is converted to right and bottom edges, intersected, and then converted
            // back to width and height. An empty result leaves a width or height of zero or less.
            SpriteSheet.clipX = ((SpriteSheet.clipX > x) ? SpriteSheet.clipX : x);
            SpriteSheet.clipY = ((SpriteSheet.clipY > y) ? SpriteSheet.clipY : y);
            SpriteSheet.clipWidth = ((SpriteSheet.clipWidth < right) ? SpriteSheet.clipWidth : right);
            SpriteSheet.clipHeight = ((SpriteSheet.clipHeight < bottom) ? SpriteSheet.clipHeight : bottom);
            SpriteSheet.clipWidth -= SpriteSheet.clipX;
            SpriteSheet.clipHeight -= SpriteSheet.clipY;
            return;
        }
        g.clipRect(x, y, w, h);
    }

    static final void setClipRect(final Graphics g, int x, int y, int w, int h) {
        if (SpriteSheet.targetBuffer != null) {
            SpriteSheet.clipX = x;
            SpriteSheet.clipY = y;
            SpriteSheet.clipWidth = w;
            SpriteSheet.clipHeight = h;
            return;
        }
        g.setClip(x, y, w, h);
    }

    static final boolean hasGraphics(final Graphics g) {
        if (SpriteSheet.targetBuffer != null) {
            return true;
        }
        if (g != null) {
            return true;
        }
        return false;
    }

    static final void drawLine(int x1, int y1, int x2, int y2) {
        if (SpriteSheet.targetBuffer != null) {
            // Pixel-buffer drawing takes its color from the current Graphics with full alpha
            // forced, because getColor carries no alpha.
            SpriteSheet.drawLine(SpriteSheet.targetBuffer, SpriteSheet.targetWidth, SpriteSheet.targetHeight, SpriteSheet.targetMode, x1, y1, x2, y2, 0xFF000000 | GameCanvas.graphics.getColor());
            return;
        }
        GameCanvas.graphics.drawLine(x1, y1, x2, y2);
    }

    static final void fillRect(final Graphics g, int x, int y, int w, int h) {
        if (SpriteSheet.targetBuffer != null) {
            SpriteSheet.fillAlphaRect(SpriteSheet.targetBuffer, SpriteSheet.targetWidth, SpriteSheet.targetHeight, SpriteSheet.targetMode, x, y, w, h, 0xFF000000 | g.getColor());
            return;
        }
        g.fillRect(x, y, w, h);
    }

    static final void drawRect(int x, int y, int w, int h) {
        if (SpriteSheet.targetBuffer != null) {
            SpriteSheet.drawRectOutline(SpriteSheet.targetBuffer, SpriteSheet.targetWidth, SpriteSheet.targetHeight, SpriteSheet.targetMode, x, y, w, h, 0xFF000000 | GameCanvas.graphics.getColor());
            return;
        }
        GameCanvas.graphics.drawRect(x, y, w, h);
    }

    static final void fillArc(int x, int y, int w, int h, int startAngle, int arcAngle) {
        GameCanvas.graphics.fillArc(x, y, w, h, startAngle, arcAngle);
    }

    static final void drawArc(int x, int y, int w, int h, int startAngle, int arcAngle) {
        GameCanvas.graphics.drawArc(x, y, w, h, startAngle, arcAngle);
    }

    static final void drawImage(final Graphics g, final Image image, int x, int y, int anchor) {
        if (SpriteSheet.targetBuffer != null) {
            final int width = image.getWidth();
            final int height = image.getHeight();
            // Anchor bits follow MIDP: RIGHT is 8 and HCENTER is 1, BOTTOM is 32 and VCENTER is 2.
            // They are resolved by hand because the pixel buffer has no anchor support.
            if ((anchor & 0x8) == 0x8) {
                x -= width;
            } else if ((anchor & 0x1) == 0x1) {
                x -= width >> 1;
            }
            if ((anchor & 0x20) == 0x20) {
                y -= height;
            } else if ((anchor & 0x2) == 0x2) {
                y -= height >> 1;
            }
            final int[] buffer;
            // The image is copied in horizontal strips as tall as the shared buffer allows. For
            // example, a 4096-int buffer and a 100-wide image give strips of 40 rows.
            int rows = (buffer = SpriteSheet.acquireBuffer(null)).length / width;
            int done = 0;
            // Copy the image in strips that fit the shared pixel buffer
            while (rows != 0) {
                // The loop ends when the rows left reach 0. This assumes the buffer holds at least
                // one full row, because a zero row count would also stop it at once.
                rows = ((rows < height - done) ? rows : (height - done));
                getImagePixels(image, buffer, 0, width, 0, done, width, rows);
                drawRgb(g, buffer, 0, width, x, y + done, width, rows, false, true, 0);
                done += rows;
            }
            return;
        }
        try {
            g.drawImage(image, x, y, anchor);
        } catch (Exception ex) {
        }
    }

    static final void drawRegion(final Image image, final int srcX, final int srcY, final int w, final int h, final int dstX, final int dstY, final int transform, final int anchor) {
        int width = w;
        int height = h;
        // Width and height are clipped to the image as if the region began at 0,0. The region
        // origin passed in is not used, and the drawing always starts at the image's top-left with
        // a TOP|LEFT anchor (20).
        if (0 + width >= image.getWidth()) {
            width += image.getWidth() - (0 + width);
        }
        if (0 + height >= image.getHeight()) {
            height += image.getHeight() - (0 + height);
        }
        if (height <= 0 || width <= 0) {
            return;
        }
        try {
            GameCanvas.graphics.drawRegion(image, 0, 0, width, height, transform, dstX, dstY, 20);
        } catch (Exception ex) {
        }
    }

    static final Image createImage(final int[] rgb, final int width, final int height, final boolean processAlpha) {
        return Image.createRGBImage(rgb, width, height, processAlpha);
    }

    static final void drawRgb(final Graphics g, final int[] pixels, final int offset, int scanlength, final int x, final int y, int w, int h, final boolean processAlpha, final boolean blend, final int transform) {
        if (SpriteSheet.targetBuffer != null) {
            SpriteSheet.blitClipped(SpriteSheet.targetBuffer, SpriteSheet.targetWidth, SpriteSheet.targetHeight, SpriteSheet.targetMode, x, y, pixels, w, h, processAlpha ? (blend ? 2 : 1) : 0, transform);
            return;
        }
        int[] imageData = pixels;
        if (transform != 0) {
            // Transforms with bit 4 set swap the axes, so width and height swap and the row stride
            // becomes the new width.
            if ((transform & 0x4) != 0x0) {
                final int swap = w;
                w = h;
                h = swap;
                scanlength = w;
            }
            imageData = SpriteSheet.transformImage(imageData, w, h, transform);
        }
        final int translateX = g.getTranslateX();
        final int translateY = g.getTranslateY();
        // The origin is reset and restored around drawRGB, while x and y are offset by the same
        // translation, so the pixels land where a translated draw would put them.
        g.translate(-translateX, -translateY);
        g.drawRGB(imageData, offset, scanlength, x + translateX, y + translateY, w, h, processAlpha);
        g.translate(translateX, translateY);
    }

    /**
     * Vibrate the device, at most once every 200 ms.
     *
     * @param duration duration in milliseconds
     */
    public static void vibrate(final int duration) {
        try {
            // lastVibrate holds the earliest time the next vibration may start. Calls within 200
            // ms are dropped, measured against the frame time in now.
            if (GameCanvas.lastVibrate < GameCanvas.now) {
                GameCanvas.display.vibrate(duration);
                GameCanvas.lastVibrate = GameCanvas.now + 200L;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Extract pixel data from an Image as RGB int array.
     *
     * <p>Used by drawImage and getScaledPixels to convert Images to pixel
     * arrays for software rendering.</p>
     *
     * @param image      the source Image
     * @param pixels     destination RGB array
     * @param offset     offset in destination array
     * @param scanlength stride of destination array
     * @param x          source x offset
     * @param y          source y offset
     * @param w          source region width
     * @param h          source region height
     */
    public static final void getImagePixels(final Image image, final int[] pixels, final int offset, final int scanlength, final int x, final int y, final int w, final int h) {
        image.getRGB(pixels, offset, scanlength, x, y, w, h);
    }

    /**
     * Array copy using System.arraycopy.
     *
     * @param src     source array
     * @param srcPos  source start position
     * @param dst     destination array
     * @param dstPos  destination start position
     * @param length  number of elements to copy
     */
    static void copyArray(final Object src, final int srcPos, final Object dst, final int dstPos, final int length) {
        System.arraycopy(src, srcPos, dst, dstPos, length);
    }

    /**
     * Deserialize a recursive tagged array structure from a stream.
     *
     * @param stream the InputStream to read from
     * @return a typed array reconstructed from the stream data
     */
    private static Object readValue(final InputStream stream) {
        Object result = null;
        try {
            int tag;
            // Tag byte layout: the high nibble is the element width (0 = byte, 1 = short, 2 = int
            // for flat arrays), bit 3 selects a 16-bit count, and the low three bits give the
            // kind.
            final int prec = (tag = readUnsignedByte(stream)) >> 4;
            final int kind = tag & 0x7;
            int count;
            if ((tag & 0x8) != 0x0) {
                count = readUnsignedShort(stream);
            } else {
                count = readUnsignedByte(stream);
            }
            switch (kind) {
                case 0: {
                    final byte[] bytes = new byte[count];
                    for (int j = 0; j < count; ++j) {
                        bytes[j] = (byte) readUnsignedByte(stream);
                    }
                    result = bytes;
                    break;
                }
                case 1: {
                    final short[] shorts = new short[count];
                    if (prec == 0) {
                        for (int j = 0; j < count; ++j) {
                            // Values one byte wide are sign-extended through the byte cast. A
                            // stored 0xFF therefore becomes -1, not 255.
                            shorts[j] = (byte) readUnsignedByte(stream);
                        }
                    } else {
                        for (int j = 0; j < count; ++j) {
                            shorts[j] = (short) readUnsignedShort(stream);
                        }
                    }
                    result = shorts;
                    break;
                }
                case 2: {
                    final int[] ints = new int[count];
                    if (prec == 0) {
                        for (int j = 0; j < count; ++j) {
                            ints[j] = (byte) readUnsignedByte(stream);
                        }
                    } else if (prec == 1) {
                        for (int j = 0; j < count; ++j) {
                            ints[j] = (short) readUnsignedShort(stream);
                        }
                    } else {
                        for (int j = 0; j < count; ++j) {
                            ints[j] = readInt32(stream);
                        }
                    }
                    result = ints;
                    break;
                }
                // Kinds 3 and up are arrays of nested values. kind & 3 picks byte, short or int
                // rows, and prec 2 selects a two-dimensional array over a three-dimensional one.
                default: {
                    final Object[] items;
                    switch (kind & 0x3) {
                        case 0: {
                            if (prec == 2) {
                                items = new byte[count][];
                                break;
                            }
                            items = new byte[count][][];
                            break;
                        }
                        case 1: {
                            if (prec == 2) {
                                items = new short[count][];
                                break;
                            }
                            items = new short[count][][];
                            break;
                        }
                        default: {
                            if (prec == 2) {
                                items = new int[count][];
                                break;
                            }
                            items = new int[count][][];
                            break;
                        }
                    }
                    for (int k = 0; k < count; ++k) {
                        // Each row is itself a tagged value, read recursively in order. A failed
                        // read leaves that row null, because exceptions are caught per call.
                        items[k] = readValue(stream);
                    }
                    result = items;
                    break;
                }
            }
        } catch (Exception ex) {
        }
        return result;
    }

    private static int readUnsignedByte(final InputStream stream) throws IOException {
        final int read;
        if ((read = stream.read()) >= 0) {
            // bytesRead counts only bytes actually delivered. Uncompressed reads rely on it to
            // advance dataPos afterwards.
            ++GameCanvas.bytesRead;
        }
        return read;
    }

    private static int readUnsignedShort(final InputStream stream) throws IOException {
        return (readUnsignedByte(stream) & 0xFF) | (readUnsignedByte(stream) & 0xFF) << 8;
    }

    private static int readInt32(final InputStream stream) throws IOException {
        return (readUnsignedByte(stream) & 0xFF) | (readUnsignedByte(stream) & 0xFF) << 8 | (((readUnsignedByte(stream) & 0xFF) << 16) | ((readUnsignedByte(stream) & 0xFF) << 24));
    }

    private static int readStreamFully(final InputStream stream, final byte[] buf, final int off, final int len) {
        int pos = 0;
        int remaining = len;
        try {
            while (remaining > 0) {
                final int read = stream.read(buf, pos, remaining);
                remaining -= read;
                pos += read;
            }
        } catch (Exception ex) {
        }
        GameCanvas.bytesRead += len;
        return len;
    }

    static String getCountryCode(final int id) {
        switch (id) {
            case 0: {
                return GameCanvas.countryEN;
            }
            case 1: {
                return GameCanvas.countryDE;
            }
            case 2: {
                return GameCanvas.countryFR;
            }
            case 3: {
                return GameCanvas.countryIT;
            }
            case 4: {
                return GameCanvas.countryES;
            }
            case 5: {
                return GameCanvas.countryBR;
            }
            case 6: {
                return GameCanvas.countryPT;
            }
            case 7: {
                return GameCanvas.countryJP;
            }
            case 8: {
                return GameCanvas.countryCN;
            }
            case 9: {
                return GameCanvas.countryKR;
            }
            case 10: {
                return GameCanvas.countryRU;
            }
            case 11: {
                return GameCanvas.countryTR;
            }
            case 12: {
                return GameCanvas.countryPL;
            }
            case 13: {
                return GameCanvas.countryCZ;
            }
            case 14: {
                return GameCanvas.countryNL;
            }
            default: {
                return null;
            }
        }
    }

    /**
     * Load a string-table entry, storing strings as byte arrays.
     * @param stream the InputStream to read from
     * @return bytes consumed
     */
    private static int readStringTable(final InputStream stream) {
        try {
            // The table is a count, then count ending offsets. Slot 0 stays 0, so string i spans
            // offsets i to i+1 and the last offset is the total byte size.
            GameCanvas.stringOffsets = new int[(GameCanvas.stringCount = readInt32(stream)) + 1];
            for (int i = 1; i < GameCanvas.stringCount + 1; ++i) {
                GameCanvas.stringOffsets[i] = readInt32(stream);
            }
            GameCanvas.stringBytes = new byte[GameCanvas.stringOffsets[GameCanvas.stringCount]];
            readStreamFully(stream, GameCanvas.stringBytes, 0, GameCanvas.stringBytes.length);
        } catch (Exception ex) {
        }
        // The return value is the byte count consumed: the string bytes plus (count + 1) four-byte
        // ints. For example, 10 strings in 200 bytes give 200 + 44 = 244.
        return GameCanvas.stringBytes.length + (GameCanvas.stringCount + 1 << 2);
    }

    /**
     * Load a string table entry by name and index, decoding strings immediately.
     * @param fileName   the data file name
     * @param index      the entry index
     */
    static void loadEntry(final String fileName, final int index) {
        // The old cache is dropped first, so getStringAt reads from the new raw table while the
        // cache is rebuilt.
        clearStringCache();
        openDataFile(fileName);
        seekEntry(index);
        if (GameCanvas.compressed) {
            final byte[] bytes = readEntry(index);
            readStringTable(new ByteArrayInputStream(bytes));
        } else {
            readStringTable(GameCanvas.dataStream);
        }
        closeData();
        buildStringCache();
    }

    private static String decodeUtf8(final byte[] bytes, final int off, final int len) {
        final char[] chars = new char[len];
        int outPos = 0;
        int pos = off;
        final int end = off + len;

        while (pos < end) {
            // One, two and three byte UTF-8 forms are decoded. Any other lead byte, or a sequence
            // cut off at the end, makes the whole string "".
            if ((bytes[pos] & 0x80) == 0) {
                chars[outPos++] = (char) bytes[pos++];
            } else if ((bytes[pos] & 0xE0) == 0xE0 && pos + 2 < end
                                   && (bytes[pos + 1] & 0xC0) == 0x80
                                   && (bytes[pos + 2] & 0xC0) == 0x80) {
                chars[outPos++] = (char)
                    (((bytes[pos] & 0x0F) << 12)
                   | ((bytes[pos + 1] & 0x3F) << 6)
                   | (bytes[pos + 2] & 0x3F));
                pos += 3;
            } else if ((bytes[pos] & 0xC0) == 0xC0 && pos + 1 < end
                                   && (bytes[pos + 1] & 0xC0) == 0x80) {
                chars[outPos++] = (char)
                    (((bytes[pos] & 0x1F) << 6)
                   | (bytes[pos + 1] & 0x3F));
                pos += 2;
            } else {
                return "";
            }
        }
        return new String(chars, 0, outPos);
    }

    static String getStringAt(final int index) {
        // Once the cache is built, the raw offsets and bytes are gone, so lookups must go through
        // the cache.
        if (GameCanvas.stringCache != null) {
            return GameCanvas.stringCache[index];
        }
        try {
            final int len;
            // An empty string in the table is reported as null, not "".
            if ((len = GameCanvas.stringOffsets[index + 1] - GameCanvas.stringOffsets[index]) == 0) {
                return null;
            }
            if (!GameCanvas.encoding.equals("UTF-8")) {
                return new String(GameCanvas.stringBytes, GameCanvas.stringOffsets[index], len, GameCanvas.encoding);
            }
            return decodeUtf8(GameCanvas.stringBytes, GameCanvas.stringOffsets[index], len);
        } catch (Exception ex) {
            return null;
        }
    }

    private static void buildStringCache() {
        // The cache is filled while stringCache is still null, so getStringAt decodes from the raw
        // bytes. The raw bytes are freed only afterwards.
        final String[] cache = new String[GameCanvas.stringCount];
        for (int i = 0; i < GameCanvas.stringCount; ++i) {
            cache[i] = getStringAt(i);
        }
        GameCanvas.stringCache = cache;
        GameCanvas.stringOffsets = null;
        GameCanvas.stringBytes = null;
        System.gc();
    }

    static void clearStringCache() {
        if (GameCanvas.stringCache != null) {
            for (int i = 0; i < GameCanvas.stringCount; ++i) {
                GameCanvas.stringCache[i] = null;
            }
            GameCanvas.stringCache = null;
        }
        GameCanvas.stringOffsets = null;
        GameCanvas.stringBytes = null;
        GameCanvas.stringCount = 0;
    }

    // ── Record store (RMS) ───────────────────────────────────────────
    private static void closeRecordStore() {
        if (GameCanvas.recordStore == null) {
            return;
        }
        try {
            GameCanvas.recordStore.closeRecordStore();
        } catch (RecordStoreException ex) {
        }
        GameCanvas.recordStore = null;
    }

    private static void openRecordStore(final String name) throws RecordStoreException {
        GameCanvas.recordStore = RecordStore.openRecordStore(name, true);
    }

    /**
     * Read a record store entry by name.
     * @param recordName the record store name
     * @return record data, or null on error
     */
    static byte[] readRecord(final String recordName) {
        return loadRecord(recordName);
    }

    private static byte[] loadRecord(final String recordName) {
        byte[] bytes = null;
        try {
            openRecordStore(recordName);
            // Each store keeps its data in record 1. An empty store reads as null.
            if (GameCanvas.recordStore.getNumRecords() > 0) {
                bytes = GameCanvas.recordStore.getRecord(1);
            }
        } catch (RecordStoreException ex) {
            final StringBuffer sb = new StringBuffer();
            sb.append("ERROR! Failed reading from RMS: ").append(ex);
            bytes = null;
        }
        // The store is closed after every read or write, even on failure.
        closeRecordStore();
        return bytes;
    }

    /**
     * Write data to a record store entry.
     * @param recordName the record store name
     * @param data       the data to write
     */
    static void saveRecord(final String recordName, final byte[] data) {
        final int length = data.length;
        try {
            openRecordStore(recordName);
            // An existing record 1 is overwritten. Otherwise the first record is added, and it
            // becomes record 1 in a new store.
            if (GameCanvas.recordStore.getNumRecords() > 0) {
                GameCanvas.recordStore.setRecord(1, data, 0, length);
            } else {
                GameCanvas.recordStore.addRecord(data, 0, length);
            }
        } catch (RecordStoreException ex) {
        }
        closeRecordStore();
    }

    /**
     * Fill a reusable 4096-int buffer with a solid color for use with drawRgb.
     * @param color the ARGB color to fill
     */
    public static void fillColorBuffer(final int color) {
        // The buffer is refilled only when the color changes. It holds 4096 pixels, enough for a
        // 64x64 block.
        if (color != GameCanvas.fillColor || GameCanvas.fillBuffer == null) {
            GameCanvas.fillColor = color;
            if (GameCanvas.fillBuffer == null) {
                GameCanvas.fillBuffer = new int[4096];
            }
            for (int i = GameCanvas.fillBuffer.length; i > 0; GameCanvas.fillBuffer[--i] = color) {
            }
        }
    }

    /**
     * Fill a rectangle clipped to the graphics clip area with the fill color buffer.
     * @param graphics the Graphics context
     * @param x        rectangle x
     * @param y        rectangle y
     * @param w        rectangle width
     * @param h        rectangle height
     */
    public static void fillRectClipped(final Graphics graphics, final int x, final int y, final int w, final int h) {
        final int left = clipLeft(graphics);
        final int top = clipTop(graphics);
        final int cw = clipWidth(graphics);
        final int ch = clipHeight(graphics);
        final int x0 = (x > left) ? x : left;
        final int y0 = (y > top) ? y : top;
        final int dw = ((x + w < left + cw) ? (x + w) : (left + cw)) - x0;
        final int dh = ((y + h < top + ch) ? (y + h) : (top + ch)) - y0;
        if (dw <= 0 || dh <= 0) {
            return;
        }
        setClipRect(graphics, x0, y0, dw, dh);
        // Areas under 4096 pixels fit in the buffer at once, using the area width as the stride.
        if (dw * dh < 4096) {
            drawRgb(graphics, GameCanvas.fillBuffer, 0, dw, x0, y0, dw, dh, true, true, 0);
        } else {
            // Larger areas are covered in 64x64 tiles, cut by the clip
            final int endX = dw + x0;
            final int endY = dh + y0;
            for (int bx = x0; bx < endX; bx += 64) {
                for (int by = y0; by < endY; by += 64) {
                    drawRgb(graphics, GameCanvas.fillBuffer, 0, 64, bx, by, 64, 64, true, true, 0);
                }
            }
        }
        setClipRect(graphics, left, top, cw, ch);
    }

    /**
     * Draw RGB data from offset 0 with blending enabled and no transform.
     * @param graphics   the Graphics context
     * @param pixels     ARGB pixel array
     * @param offset     ignored, drawing starts at index 0
     * @param scanlength row stride
     * @param x          destination x
     * @param y          destination y
     * @param w          source width
     * @param h          source height
     * @param processAlpha whether to process the alpha channel
     */
    private static final void drawRgbOpaque(final Graphics graphics, final int[] pixels, final int offset, final int scanlength, final int x, final int y, final int w, final int h, final boolean processAlpha) {
        drawRgb(graphics, pixels, 0, scanlength, x, y, w, h, processAlpha, true, 0);
    }

    /**
     * Initialize the visual effects with default values and reset state.
     *
     * <p>Clears the flags bitmask and sets effect 11 to scale 100 and
     * alpha -1.</p>
     */
    static final void initEffects() {
        GameCanvas.flags = 0;
        GameCanvas.effectParams = new int[12][];
        GameCanvas.effectParams[11] = new int[3];
        // Only effect 11 is set up. Its slots hold blend mode -1 (use the overlay default), scale
        // 100 percent and alpha -1 (keep source alpha).
        GameCanvas.effectParams[11][1] = 100;
        GameCanvas.effectParams[11][2] = -1;
        GameCanvas.effectParams[11][0] = -1;
        GameCanvas.cursorX = 0;
        GameCanvas.initialized = true;
    }

    /**
     * Enable the visual effect. Only the bit of effect 11 (0x800) is used,
     * whatever id is passed.
     *
     * @param id            effect ID (ignored)
     * @param resetTimeline unused
     */
    static final void enableEffect(final int id, final boolean resetTimeline) {
        // All ids map to bit 0x800, the scaling effect that applyEffects reads.
        GameCanvas.flags |= 0x800;
    }

    /**
     * Disable the visual effect (clear bit 0x800 in the flags bitmask).
     *
     * @param id            effect ID (ignored)
     * @param resetTimeline unused
     */
    static final void disableEffect(final int id, final boolean resetTimeline) {
        GameCanvas.flags &= ~0x800;
    }

    /**
     * Check if the visual effect is enabled (bit 0x800 set in the flags bitmask).
     * @param id the effect ID (ignored)
     * @return true if the effect is enabled
     */
    static final boolean isEffectEnabled(final int id) {
        if ((GameCanvas.flags & 0x800) != 0x0) {
            return true;
        }
        return false;
    }

    /**
     * Extract pixels from an image and draw them through applyEffects.
     * @param graphics  the Graphics context
     * @param image     the source image
     * @param x         destination x
     * @param y         destination y
     * @param w         source width
     * @param h         source height
     * @param transform sprite transform
     * @param blend     whether to process alpha
     * @param overlay   default blend mode when the effect does not set one
     * @return result of applyEffects
     */
    static final int[] getScaledPixels(final Graphics graphics, final Image image, final int x, final int y, final int w, final int h, final int transform, final boolean blend, final boolean overlay) {
        final int[] buffer = SpriteSheet.acquireBuffer(null);
        getImagePixels(image, buffer, 0, w, 0, 0, w, h);
        return applyEffects(graphics, buffer, x, y, w, h, transform, blend, overlay);
    }

    /**
     * Apply the enabled visual effects to a pixel buffer.
     *
     * <p>Applies the sprite transform when any of the transform flags is set.
     * When the scaling effect (flag 0x800) is enabled, the pixels are drawn
     * scaled by effectParams[11][1] percent, with alpha effectParams[11][2]
     * (negative keeps the source alpha), and null is returned; if scale is 100
     * and alpha is -1 the transformed pixels are returned undrawn.
     * Otherwise nothing is drawn and null is returned.</p>
     *
     * @param graphics  the Graphics context to draw with
     * @param pixels    ARGB pixel data array
     * @param x         destination x position
     * @param y         destination y position
     * @param srcW      source width in pixels
     * @param srcH      source height in pixels
     * @param transform sprite transform
     * @param blend     whether to process alpha
     * @param overlay   default blend mode when the effect does not set one
     * @return the pixels when no scaling is needed, else null
     */
    static final int[] applyEffects(final Graphics graphics, int[] pixels, int x, int y, int srcW, int srcH, final int transform, final boolean blend, final boolean overlay) {
        GameCanvas.blendFlag = blend;
        GameCanvas.srcWidth = srcW;
        GameCanvas.srcHeight = srcH;
        // Mask 0xD80 covers flags 0x80, 0x100, 0x400 and 0x800. Any of them makes the transform
        // apply before scaling, with width and height swapped for rotations.
        if ((GameCanvas.flags & 0xD80) != 0x0) {
            if ((transform & 0x4) != 0x0) {
                GameCanvas.srcWidth = srcH;
                GameCanvas.srcHeight = srcW;
                srcW = GameCanvas.srcWidth;
                srcH = GameCanvas.srcHeight;
            }
            pixels = SpriteSheet.transformImage(pixels, srcW, srcH, transform);
        }
        // The buffer returned here receives the scaled rows, and its length decides how many rows
        // fit in one batch.
        final int[] blended = SpriteSheet.getBufferFor(pixels, srcW, srcH);
        if ((GameCanvas.flags & 0x800) != 0x0) {
            final int mode = GameCanvas.effectParams[11][0];
            final boolean useBlend = (mode == 1) ? false : ((mode == 2) || overlay);
            // At 100 percent scale with no alpha override, nothing is drawn. The caller receives
            // the transformed pixels to draw itself.
            if (GameCanvas.effectParams[11][1] == 100 && GameCanvas.effectParams[11][2] == -1) {
                return pixels;
            }
            final int scalePct = GameCanvas.effectParams[11][1];
            final int alphaPct = GameCanvas.effectParams[11][2];
            boolean processAlpha = blend;
            final int length = pixels.length;
            int pos = 0;
            // The +1 keeps at least one pixel. For example, 32 pixels at 50 percent give 17.
            final int dstW = srcW * scalePct / 100 + 1;
            final int dstH = srcH * scalePct / 100 + 1;
            // Rows are collected in the buffer and drawn in batches
            final int rowsPerBatch = blended.length / dstW;
            int rowsLeft = rowsPerBatch;
            int drawY = y;
            // The source step per output pixel is in 4096 fixed point. For 32 pixels scaled to 17,
            // it is fixedDiv(32 << 12, 17 << 12), about 7710 (1.88).
            final int stepX = fixedDiv(srcW << 12, dstW << 12);
            final int stepY = fixedDiv(srcH << 12, dstH << 12);
            if (alphaPct < 0) {
                int row = 0;
                int fy = 0;
                while (row < dstH) {
                    final int rowStart = (fy >> 12) * srcW;
                    int col = 0;
                    int fx = 0;
                    while (col < dstW) {
                        final int src;
                        // Sample positions past the end of the source become transparent zeros
                        // instead of reading out of bounds.
                        if ((src = rowStart + (fx >> 12)) < length) {
                            blended[pos++] = pixels[src];
                        } else {
                            blended[pos++] = 0;
                        }
                        col++;
                        fx += stepX;
                    }
                    if (--rowsLeft == 0) {
                        drawRgbOpaque(graphics, blended, 0, dstW, x, drawY, dstW, rowsPerBatch, processAlpha);
                        drawY += rowsPerBatch;
                        rowsLeft = rowsPerBatch;
                        pos = 0;
                    }
                    row++;
                    fy += stepY;
                }
            } else if (!useBlend && !processAlpha) {
                processAlpha = true;
                // alphaPct is used directly as the top byte here, so it acts as a 0..255 alpha and
                // not a percentage.
                final int alphaBits = alphaPct << 24;
                int row = 0;
                int fy = 0;
                while (row < dstH) {
                    final int rowStart = (fy >> 12) * srcW;
                    int col = 0;
                    int fx = 0;
                    while (col < dstW) {
                        final int src;
                        if ((src = rowStart + (fx >> 12)) < length) {
                            blended[pos++] = alphaBits | pixels[src] & 0xFFFFFF;
                        } else {
                            blended[pos++] = 0;
                        }
                        col++;
                        fx += stepX;
                    }
                    if (--rowsLeft == 0) {
                        drawRgbOpaque(graphics, blended, 0, dstW, x, drawY, dstW, rowsPerBatch, true);
                        drawY += rowsPerBatch;
                        rowsLeft = rowsPerBatch;
                        pos = 0;
                    }
                    row++;
                    fy += stepY;
                }
            } else if (!useBlend && processAlpha) {
                processAlpha = true;
                final int alphaBits = alphaPct << 24;
                int row = 0;
                int fy = 0;
                while (row < dstH) {
                    final int rowStart = (fy >> 12) * srcW;
                    int col = 0;
                    int fx = 0;
                    while (col < dstW) {
                        final int src;
                        if ((src = rowStart + (fx >> 12)) < length) {
                            final int rgb;
                            // Magenta marks transparent pixels
                            if ((rgb = pixels[src] & 0xFFFFFF) != 0xFF00FF) {
                                blended[pos++] = alphaBits | rgb;
                            } else {
                                blended[pos++] = 0;
                            }
                        } else {
                            blended[pos++] = 0;
                        }
                        col++;
                        fx += stepX;
                    }
                    if (--rowsLeft == 0) {
                        drawRgbOpaque(graphics, blended, 0, dstW, x, drawY, dstW, rowsPerBatch, true);
                        drawY += rowsPerBatch;
                        rowsLeft = rowsPerBatch;
                        pos = 0;
                    }
                    row++;
                    fy += stepY;
                }
            } else {
                processAlpha = true;
                int row = 0;
                int fy = 0;
                while (row < dstH) {
                    final int rowStart = (fy >> 12) * srcW;
                    int col = 0;
                    int fx = 0;
                    while (col < dstW) {
                        final int src;
                        if ((src = rowStart + (fx >> 12)) < length) {
                            // Scale the source alpha by the effect alpha
                            final int alphaBits = (((pixels[src] >>> 24) * alphaPct >> 8) & 0xFF) << 24;
                            blended[pos++] = alphaBits | pixels[src] & 0xFFFFFF;
                        } else {
                            blended[pos++] = 0;
                        }
                        col++;
                        fx += stepX;
                    }
                    if (--rowsLeft == 0) {
                        drawRgbOpaque(graphics, blended, 0, dstW, x, drawY, dstW, rowsPerBatch, true);
                        drawY += rowsPerBatch;
                        rowsLeft = rowsPerBatch;
                        pos = 0;
                    }
                    row++;
                    fy += stepY;
                }
            }
            // The last partial batch draws only the rows it filled.
            if (rowsLeft != rowsPerBatch) {
                drawRgbOpaque(graphics, blended, 0, dstW, x, drawY, dstW, rowsPerBatch - rowsLeft, processAlpha);
            }
            return null;
        }
        return null;
    }

}
