/*
 * Stand-in sound device for Java Sound, for machines with no sound card: a mixer whose source
 * data lines take the bytes written to them at the pace of their audio format and discard them.
 * Java Sound's synthesizer, which MicroEmulator's MIDI player plays through, needs such a line.
 */
package silentsound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class SilentMixerProvider extends MixerProvider {
    static final Mixer.Info INFO = new Mixer.Info("Silent", "stand-in", "Discards all sound", "1") {
    };
    private static final Mixer MIXER = new SilentMixer();

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info != INFO) {
            throw new IllegalArgumentException("not this provider's mixer");
        }
        return MIXER;
    }

    /** Base of the mixer and its lines: no controls, no listeners. */
    abstract static class SilentLineBase implements Line {
        public Control[] getControls() {
            return new Control[0];
        }

        public boolean isControlSupported(Control.Type control) {
            return false;
        }

        public Control getControl(Control.Type control) {
            throw new IllegalArgumentException("no controls");
        }

        /**
         * Listeners are dropped without being stored, so no open, close, start or stop event ever
         * reaches them, whereas Java Sound's lines notify registered listeners of each such
         * change.
         */
        public void addLineListener(LineListener listener) {
        }

        public void removeLineListener(LineListener listener) {
        }
    }

    static final class SilentMixer extends SilentLineBase implements Mixer {
        private static final Line.Info LINE = new Line.Info(SourceDataLine.class);
        private boolean open;

        public Mixer.Info getMixerInfo() {
            return INFO;
        }

        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[] {LINE};
        }

        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[0];
        }

        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
        }

        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return new Line.Info[0];
        }

        public boolean isLineSupported(Line.Info info) {
            return info.getLineClass().isAssignableFrom(SourceDataLine.class);
        }

        public Line getLine(Line.Info info) throws LineUnavailableException {
            if (!isLineSupported(info)) {
                throw new IllegalArgumentException("only source data lines");
            }
            return new SilentLine();
        }

        public int getMaxLines(Line.Info info) {
            return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
        }

        /**
         * Always empty, even while lines handed out by getLine are open, unlike Mixer's contract,
         * which lists the source lines currently open on the mixer.
         */
        public Line[] getSourceLines() {
            return new Line[0];
        }

        public Line[] getTargetLines() {
            return new Line[0];
        }

        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("no synchronization");
        }

        public void unsynchronize(Line[] lines) {
            throw new IllegalArgumentException("no synchronization");
        }

        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }

        public Line.Info getLineInfo() {
            return new Line.Info(Mixer.class);
        }

        public void open() {
            open = true;
        }

        public void close() {
            open = false;
        }

        public boolean isOpen() {
            return open;
        }
    }

    /**
     * Plays its buffer at the frame rate of its format: written frames count as played as time
     * passes while it runs, and a full buffer makes write wait.
     */
    static final class SilentLine extends SilentLineBase implements SourceDataLine {
        private AudioFormat format = new AudioFormat(44100f, 16, 2, true, false);
        private int bufferFrames;
        private boolean open;
        private boolean running;
        private long written;
        /** Frames played up to playStart. */
        private long played;
        private long playStart;

        public Line.Info getLineInfo() {
            return new DataLine.Info(SourceDataLine.class, format);
        }

        public void open() throws LineUnavailableException {
            open(format);
        }

        public void open(AudioFormat format) throws LineUnavailableException {
            open(format, AudioSystem.NOT_SPECIFIED);
        }

        /**
         * Neither this open nor close ever throws or checks the line's state, so reopening an open
         * line just resets its counts and format, where Java Sound throws IllegalStateException.
         */
        public synchronized void open(AudioFormat format, int bufferSize) {
            this.format = format;
            bufferFrames = bufferSize > 0 ? bufferSize / format.getFrameSize() : (int) format.getFrameRate() / 2;
            written = played = 0;
            open = true;
        }

        public synchronized void close() {
            open = running = false;
            notifyAll();
        }

        public synchronized boolean isOpen() {
            return open;
        }

        /** Frames played by now; when the buffer runs dry, playing waits for more. */
        private long position() {
            if (running) {
                long now = System.nanoTime();
                played += (long) ((now - playStart) * (double) format.getFrameRate() / 1e9);
                playStart = now;
                if (played > written) {
                    played = written;
                }
            }
            return played;
        }

        /**
         * A length that is not a whole number of frames is cut down to whole frames here, where
         * Java Sound throws IllegalArgumentException; the counted bytes are never kept or played.
         */
        public synchronized int write(byte[] data, int offset, int length) {
            int frameSize = format.getFrameSize();
            long frames = length / frameSize;
            long done = 0;
            while (done < frames && open) {
                long space = bufferFrames - (written - position());
                if (space > 0) {
                    long count = Math.min(space, frames - done);
                    written += count;
                    done += count;
                } else {
                    waitFor(running ? 1 + (long) (1000 * (1 - space) / format.getFrameRate()) : 10);
                }
            }
            return (int) (done * frameSize);
        }

        private void waitFor(long millis) {
            try {
                wait(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                open = false;
            }
        }

        public synchronized void drain() {
            while (running && position() < written) {
                waitFor(1 + (long) (1000 * (written - played) / format.getFrameRate()));
            }
        }

        public synchronized void flush() {
            written = position();
            notifyAll();
        }

        public synchronized void start() {
            if (!running) {
                running = true;
                playStart = System.nanoTime();
            }
        }

        public synchronized void stop() {
            position();
            running = false;
            notifyAll();
        }

        public synchronized boolean isRunning() {
            return running;
        }

        public synchronized boolean isActive() {
            return running && position() < written;
        }

        public AudioFormat getFormat() {
            return format;
        }

        public int getBufferSize() {
            return bufferFrames * format.getFrameSize();
        }

        public synchronized int available() {
            return (int) (bufferFrames - (written - position())) * format.getFrameSize();
        }

        public int getFramePosition() {
            return (int) getLongFramePosition();
        }

        public synchronized long getLongFramePosition() {
            return position();
        }

        public long getMicrosecondPosition() {
            return (long) (getLongFramePosition() * 1e6 / format.getFrameRate());
        }

        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }
    }
}
