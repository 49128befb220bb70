/*
 * Caches rendered sprite frames per palette and frame, picking storage by bit 0 of the inherited
 * draw flags: set keeps raw ARGB int arrays, clear keeps images. cacheImages renders a frame range
 * and allocates its tables on first use, while cacheFrame stores a frame already given as pixels.
 * drawText sends text through one shared char buffer.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * IndexedSpriteData -- SpriteSheet that keeps rendered frames either as raw ARGB
 * pixel arrays or as images, depending on the draw flags.
 */
public final class IndexedSpriteData extends SpriteSheet {
    private static char[] charBuffer = new char[320];
    private boolean separated = false;

    final void drawText(Graphics g, StringBuffer t, int x, int y, int anchor) {
        // The whole buffer is passed on below, so it is zeroed first; otherwise characters from a
        // longer earlier text would remain.
        int len = charBuffer.length;
        for (int index = 0; index < len; index++) {
            charBuffer[index] = 0;
        }

        t.getChars(0, t.length(), charBuffer, 0);
        drawTextChars(g, null, charBuffer, x, y, anchor, true);
    }

    public final void cacheFrame(int[] imageData, int width, int height, int palIdx, int frame) {
        int length = width * height;
        // Bit 0 of the draw flags: keep raw pixel arrays instead of images
        if ((this.drawFlags & 1) != 0) {
            // An existing array is reused while its length still equals width * height.
            if (this.imageCacheInts[palIdx][frame] == null
                    || this.imageCacheInts[palIdx][frame].length != length) {
                this.imageCacheInts[palIdx][frame] = new int[length];
            }
            System.arraycopy(imageData, 0, this.imageCacheInts[palIdx][frame], 0, length);
        } else {
            boolean hasAlpha = false;
            // One pixel whose top byte is not 0xff is enough to create the image with alpha:
            // 0x80ffffff sets it, 0xff000000 does not.
            for (int index = 0; index < length; index++) {
                if (((imageData[index]) & 0xff000000) != 0xff000000) {
                    hasAlpha = true;
                    break;
                }
            }
            this.imageCache[palIdx][frame] =
                    GameCanvas.createImage(imageData, width, height, hasAlpha);
        }
    }

    final void cacheImages(int palIdx, int startFrame, int endFrame) {
        int frameCount = getFrameCount();
        // With 10 frames, an end of -1 or 12 becomes 9.
        if (endFrame == -1 || endFrame >= frameCount) {
            endFrame = frameCount - 1;
        }

        if ((this.drawFlags & 1) != 0) {
            // Each palette gets its own row on first use, so frames cached for other palettes
            // stay.
            if (this.rawPixelCache == null) {
                this.rawPixelCache = new int[this.paletteCount][][];
            }

            if (this.rawPixelCache[palIdx] == null) {
                this.rawPixelCache[palIdx] = new int[frameCount][];
            }

            for (int index = startFrame; index <= endFrame; index++) {
                this.rawPixelCache[palIdx][index] = renderFrameToArray(index, palIdx, null);
            }
        } else {
            if (this.frameImages == null) {
                this.frameImages = new Image[this.paletteCount][];
            }

            if (this.frameImages[palIdx] == null) {
                this.frameImages[palIdx] = new Image[frameCount];
            }

            for (int index = startFrame; index <= endFrame; index++) {
                this.frameImages[palIdx][index] = createImage(index, palIdx);
            }
        }
    }
}
