import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Helpers for tests that run inside MicroEmulator (see Emulated). */
public class TestHost {
    /** Files written here are resources of the program. */
    static final File DATA = new File("target/test-data");

    /** Lets the game run its first frames, then pauses it. */
    public static void pauseAfterFrames() throws InterruptedException {
        for (int wait = 0; GameCanvas.frameCount < 3 && wait < 500; wait++) {
            Thread.sleep(20);
        }
        GameCanvas.instance.hideNotify();
    }

    /** Runs one frame of the paused game on the event thread, drawing to g. */
    static void frame(final Graphics g) throws InterruptedException {
        onEventThread(new Runnable() {
            public void run() {
                GameCanvas.paused = false;
                try {
                    GameCanvas.instance.paint(g);
                } finally {
                    GameCanvas.paused = true;
                }
            }
        });
    }

    /** Runs the task on the event thread, where the game loop runs, and waits for it. */
    static void onEventThread(final Runnable task) throws InterruptedException {
        final boolean[] done = {false};
        Display.getDisplay(GameCanvas.midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    task.run();
                } finally {
                    synchronized (done) {
                        done[0] = true;
                        done.notifyAll();
                    }
                }
            }
        });
        synchronized (done) {
            while (!done[0]) {
                done.wait();
            }
        }
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    /** Writes a resource the program can open as "/" + name. */
    static void writeResource(String name, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(new File(DATA, name));
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }
}
