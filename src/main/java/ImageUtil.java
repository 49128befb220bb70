import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * ImageUtil -- the game canvas: holds the sprite sheets and shared pixel buffers, and runs the
 * frames.
 */
public class ImageUtil extends ScriptPlayer {
    /** Cleared when no accelerometer can be used. */
    static boolean available = true;
    static boolean mphShortcut = false;
    static StringBuffer mphBuffer = new StringBuffer();
    static Image debugImage;
    /** Sprite sheets; SpriteCache's tables keep textures 179 rows after them. */
    static IndexedSpriteData[] spriteSheets = new IndexedSpriteData[179];
    static IndexedSpriteData[] textureSheets = new IndexedSpriteData[68];
    /** One 240x320 screen of pixels. */
    static int[] tempRgb = new int[240 * 320];
    static int canvasWidth;
    private static Graphics displayGraphics;
    private boolean loaded;

    public ImageUtil(Object midlet, Object display) {
        super(midlet, display);
        canvasWidth = getWidth();
    }

    /** Scales a value given for the 240-wide design to the canvas width. */
    static int scaleValue(int value) {
        // Multiplying first keeps precision: 120 on a 176-wide canvas gives 120 * 176 / 240 = 88.
        return value * canvasWidth / 240;
    }

    /** Moves each of R, G and B by percent of itself, clamped to 0..255; alpha is kept. */
    static int shadeColor(int argb, int percent) {
        int result = argb & 0xFF000000;
        for (int shift = 16; shift >= 0; shift -= 8) {
            // The mask drops the alpha bits and any sign bits the shift brings down.
            int channel = argb >> shift & 255;
            // For example, channel 200 at -25 gives 150, and at +50 gives 300, which is clamped to
            // 255.
            channel += channel * percent / 100;
            result |= (channel < 0 ? 0 : channel > 255 ? 255 : channel) << shift;
        }
        return result;
    }

    /** The colour as this display shows it; alpha is kept. */
    static int adjustPixel(int argb) {
        if (displayGraphics == null) {
            // Made once; the 1x1 image only serves to ask the display how it maps colours.
            displayGraphics = Image.createImage(1, 1).getGraphics();
        }
        return argb & 0xFF000000 | displayGraphics.getDisplayColor(argb & 0xFFFFFF) & 0xFFFFFF;
    }

    /** Moves a colour off the transparency marker 0xFF00FF, so it is not taken for transparent. */
    static int finishPixel(int argb) {
        // For example, 0xFFFF00FF becomes 0xFFFF00FE, one step less blue.
        return (argb & 0xFFFFFF) == 0xFF00FF ? argb - 1 : argb;
    }

    void tick() {
        // Everything loads on the first frame only; later frames just draw.
        if (!loaded) {
            loaded = true;
            loadAssets("/0", 0, 0);
            loadScripts();
            initEffects();
            SpriteCache.initialize(false, 0);
            PauseHandler.init(28);
            Accelerometer.findSensors();
            Accelerometer.openSensor();
        }
        drawScript(graphics, 0, 0, 0);
    }
}
