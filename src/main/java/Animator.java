/**
 * Runs one timed sequence and holds a static pixel filler beside it. start arms the sequence,
 * advance moves its elapsed time forward and counts down repeats, and render hands its fields to
 * SpriteCache to draw the current frame. The stopped flag gates both advance and render, and stop
 * clears the elapsed time, so a stopped animator does nothing until start runs again. The static
 * fillGradient uses none of that state: it fills an ARGB pixel array with a solid colour or an
 * alpha fade, chosen by a mode number.
 */
public class Animator {
    int imageId;
    int speed;
    boolean loop;
    int volume;
    boolean active;
    /**
     * -1 means no pan is set; any other value is kept in 0..255 by setVolume.
     */
    int pan;
    int elapsed;
    int duration;
    int initRepeat;
    /**
     * -1 means endless looping, a value above 1 counts the passes still to come, and 1 marks the
     * last pass.
     */
    int repeats;
    boolean stopped;

    public Animator() {
    }

    /**
     * Writes width*height ARGB pixels row by row at index row*width+col, so pixels needs at least
     * that many entries. A null array is ignored, and modes other than 0, 1, 2, 3 and 5 leave it
     * untouched. Outside mode 5, color is ORed under the alpha unmasked, so it should carry no
     * bits in its top byte.
     */
    public static final void fillGradient(int[] pixels, int width, int height, int fadeLength, int color, int endColor, int startAlpha, int endAlpha, int mode) {
        if (pixels != null) {
            int row;
            int col;
            if (mode == 0) {
                for(row = 0; row < height; ++row) {
                    for(col = 0; col < width; ++col) {
                        // Mode 0 is a flat fill at startAlpha.
                        pixels[row * width + col] = startAlpha << 24 | color;
                    }
                }
            } else if (mode == 1) {
                for(row = 0; row < height; ++row) {
                    for(col = 0; col < width; ++col) {
                        // Mode 1 ramps alpha over the first fadeLength columns and then holds
                        // endAlpha; with start 0, end 200 and fadeLength 10, column 5 gets 100.
                        int fadeAlpha = col > fadeLength ? endAlpha : Math.abs(startAlpha + (endAlpha - startAlpha) * col / fadeLength);
                        pixels[row * width + col] = fadeAlpha << 24 | color;
                    }
                }
            } else {
                int alpha;
                if (mode == 2) {
                    for(row = 0; row < height; ++row) {
                        for(col = 0; col < width; ++col) {
                            // Mode 2 ramps across the whole width; with start 0, end 255 and width
                            // 100, column 50 gets 255*50/100 = 127.
                            alpha = Math.abs(startAlpha + (endAlpha - startAlpha) * col / width);
                            pixels[row * width + col] = alpha << 24 | color;
                        }
                    }
                } else if (mode == 5) {
                    for(row = 0; row < height; ++row) {
                        for(col = 0; col < width; ++col) {
                            // Mode 5 blends across the width, from the end values at column 0.
                            int mixedAlpha = Math.abs(startAlpha + (endAlpha - startAlpha) * (width - col) / width);
                            // Red, green and blue take the same weight as alpha, so with width 4 a
                            // red going from 0 in color to 200 in endColor gets 100 at column 2.
                            int red = color >> 16 & 255;
                            int green = color >> 8 & 255;
                            int blue = color & 255;
                            int endRed = endColor >> 16 & 255;
                            int endGreen = endColor >> 8 & 255;
                            int endBlue = endColor & 255;
                            int mixedRed = Math.abs(red + (endRed - red) * (width - col) / width);
                            int mixedGreen = Math.abs(green + (endGreen - green) * (width - col) / width);
                            int mixedBlue = Math.abs(blue + (endBlue - blue) * (width - col) / width);
                            pixels[row * width + col] = mixedAlpha << 24 | mixedRed << 16 | mixedGreen << 8 | mixedBlue;
                        }
                    }
                } else if (mode == 3) {
                    for(row = 0; row < height; ++row) {
                        for(col = 0; col < width; ++col) {
                            // Mode 3 ramps up over the first fadeLength columns and back down over
                            // the last fadeLength; with width 100, fadeLength 10, start 0 and end
                            // 200, columns 5 and 95 both get 100 and column 50 gets 200.
                            alpha = col > fadeLength ? endAlpha : Math.abs(startAlpha + (endAlpha - startAlpha) * col / fadeLength);
                            // The down-ramp applies only past the first fadeLength columns, so
                            // where the two ranges overlap the up-ramp wins.
                            if (col > fadeLength && col >= width - fadeLength) {
                                alpha = Math.abs(startAlpha + (endAlpha - startAlpha) * (width - col) / fadeLength);
                            }

                            pixels[row * width + col] = alpha << 24 | color;
                        }
                    }
                }
            }
        }

    }

    public Animator(boolean idle) {
        // Starts stopped, so advance and render do nothing until start is called.
        this.stopped = true;
        this.imageId = -1;
        this.speed = -1;
        this.volume = 0;
        this.active = false;
        this.pan = -1;
        this.elapsed = 0;
        this.duration = 0;
        this.repeats = 0;
        this.loop = false;
    }

    public void start(int x, int y, int width, int height) {
        this.stopped = false;
        // Sets up a 1000-unit cycle with repeats ending at -1, which advance treats as looping
        // forever.
        this.imageId = 162;
        this.speed = 0;
        this.elapsed = 0;
        this.duration = 1000;
        this.initRepeat = -1;
        if (this.initRepeat == 0) {
            this.initRepeat = 1;
        }

        this.repeats = this.initRepeat;
    }

    /**
     * Marks the render state active and stores pan, clamped into 0..255 unless it is -1, which is
     * kept as no pan; 300 becomes 255 and -5 becomes 0.
     */
    public void setVolume(int level, boolean enabled, int pan) {
        this.volume = 0;
        this.active = true;
        if ((this.pan = pan) != -1) {
            if (this.pan < 0) {
                this.pan = 0;
                return;
            }

            if (this.pan > 255) {
                this.pan = 255;
            }
        }

    }

    public void advance(int delta) {
        if (!this.stopped) {
            // Only one duration is removed per call, so a delta of more than two durations leaves
            // elapsed above duration until later calls catch up. For example, duration 1000,
            // elapsed 950 and delta 100 give 1050; with 3 repeats that becomes 50 with 2 left.
            this.elapsed += delta;
            if (this.elapsed > this.duration && this.repeats > 1) {
                this.elapsed -= this.duration;
                --this.repeats;
            } else if (this.elapsed > this.duration && this.repeats == 1) {
                // On the last pass the animator stops and elapsed returns to 0.
                this.stop();
            } else if (this.elapsed > this.duration && this.repeats == -1) {
                // Endless looping wraps elapsed without touching repeats; a repeats value of 0 or
                // below -1 matches no branch, so elapsed keeps growing.
                this.elapsed -= this.duration;
            }
        }
    }

    public void render(int x, int y, int anchor, int flags) {
        if (!this.stopped) {
            // Render state is set just before this one draw and reset straight after it.
            SpriteCache.setRenderState(this.volume, this.active, this.pan);
            SpriteCache.drawSequenceFrame(this.imageId, this.speed, anchor, x, y, 0, this.elapsed, this.duration, this.loop);
            SpriteCache.reset();
        }
    }

    public void stop() {
        this.stopped = true;
        this.elapsed = 0;
    }
}
