/*
 * Checks PauseHandler's sound channels against an archive holding two identical MIDI tracks and an
 * empty entry, written once before all tests. A test loads tracks, queues play, stop and volume
 * commands, and then polls with TestHost.eventually, because a worker thread carries the commands
 * out later. The same static PauseHandler and GameCanvas state is shared by every test. After each
 * test the game is paused, every channel is stopped and tracks 0 and 1 are unloaded, so the next
 * test starts silent. Two tests use reflection to reach PauseHandler's private command queue and
 * its worker thread.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Jobs 13 and 2: MIDI tracks from an archive play on PauseHandler's channels through
 * MicroEmulator's MIDI player (on the silent sound device), and pausing the game stops them.
 */
@RunWith(Emulated.class)
public class SoundTest {
    /**
     * Resource path the loads read; writeTracks stores the archive under the same name without the
     * leading slash.
     */
    private static final String ARCHIVE = "/sounds";

    @BeforeClass
    public static void writeTracks() throws Exception {
        // The marker value 1 picks BLOBS[1], "audio/midi", as the content type.
        byte[] midi = midi();
        // Entries 0 and 1 carry the same track and entry 2 is empty, which loadSkipsEmptyEntries
        // relies on.
        TestHost.writeResource("sounds", TestHost.archive(new byte[][] {
                TestHost.entry(1, midi), TestHost.entry(1, midi), new byte[0]}));
    }

    /** Ten seconds of notes, so a started track is still playing when looked at. */
    private static byte[] midi() throws Exception {
        // At 24 ticks a quarter note, each note starts on its beat (beat * 24) and ends 20 ticks
        // later, so the 20 notes fill 480 ticks; at the MIDI default of 120 beats a minute that is
        // ten seconds.
        Sequence sequence = new Sequence(Sequence.PPQ, 24);
        Track track = sequence.createTrack();
        for (int beat = 0; beat < 20; beat++) {
            // Channel 0, notes 60 to 79, velocity 90; the matching NOTE_OFF gives each note a
            // 4-tick gap before the next.
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60 + beat, 90), beat * 24));
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60 + beat, 0), beat * 24 + 20));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Type 0, a single-track standard MIDI file.
        MidiSystem.write(sequence, 0, out);
        return out.toByteArray();
    }

    @After
    public void silence() throws Exception {
        // Pausing comes first: as aPausedGameStartsNoFadeIn expects, a paused game starts no
        // queued play, so what stopAll stops stays stopped.
        GameCanvas.paused = true;
        PauseHandler.stopAll();
        PauseHandler.unload(0);
        PauseHandler.unload(1);
    }

    /**
     * The second argument of load is the archive entry, which becomes that track number;
     * playWithVolume later names the channel first and the track second.
     */
    private static void load() throws Exception {
        TestHost.loadBlobs();
        PauseHandler.load(ARCHIVE, 0, false);
        PauseHandler.load(ARCHIVE, 1, false);
        // Unpaused last, since a paused game starts no track.
        GameCanvas.paused = false;
    }

    /**
     * Condition for TestHost.eventually that holds once the channel's playing state matches the
     * wanted one; polling is needed because the worker applies commands asynchronously.
     */
    private static TestHost.Condition playing(final int channel, final boolean playing) {
        return new TestHost.Condition() {
            public boolean holds() {
                return PauseHandler.isSlotPlaying(channel) == playing;
            }
        };
    }

    @Test
    public void sound() throws Exception {
        load();
        // Channel 0, track 1.
        PauseHandler.playWithVolume(0, 1, 1, 0, 100);
        assertTrue(TestHost.eventually(playing(0, true)));
        assertEquals(1, PauseHandler.getSlotSound(0));
        PauseHandler.setVolume(50);
        // A volume change is stored in soundVolume and must not stop the playing channel, as the
        // next check shows.
        assertEquals(50, PauseHandler.soundVolume);
        assertTrue(PauseHandler.isSlotPlaying(0));
        PauseHandler.stopChannel(0);
        assertTrue(TestHost.eventually(playing(0, false)));
        // Stopping clears the playing flag but leaves the slot's track number.
        assertEquals("a stopped channel keeps its track", 1, PauseHandler.getSlotSound(0));
        PauseHandler.setVolume(100);
        // Unloading releases the channel: its track no longer plays there.
        PauseHandler.unload(1);
        PauseHandler.playWithVolume(0, 1, 1, 0, 100);
        // A fixed wait instead of eventually, because the assertion is that nothing starts; 100 ms
        // gives the worker its chance to wrongly start.
        Thread.sleep(100);
        assertFalse(PauseHandler.isSlotPlaying(0));
    }

    @Test
    public void loadSkipsEmptyEntries() throws Exception {
        TestHost.loadBlobs();
        // Entry 2 is the empty byte array, so no track 2 exists; the slot still reads -1
        // afterwards, meaning nothing was assigned.
        PauseHandler.load(ARCHIVE, 2, false);
        GameCanvas.paused = false;
        PauseHandler.playWithVolume(2, 2, 1, 0, 100);
        Thread.sleep(100);
        assertFalse(PauseHandler.isSlotPlaying(2));
        assertEquals(-1, PauseHandler.getSlotSound(2));
    }

    @Test
    public void aNewTrackReplacesThePlayingOne() throws Exception {
        load();
        // Channel 1 takes track 0, then track 1 with no stop between; the condition waits until
        // the slot names track 1 and plays it.
        PauseHandler.playWithVolume(1, 0, 0, 0, 100);
        assertTrue(TestHost.eventually(playing(1, true)));
        PauseHandler.playWithVolume(1, 1, 0, 0, 100);
        assertTrue(TestHost.eventually(new TestHost.Condition() {
            public boolean holds() {
                return PauseHandler.getSlotSound(1) == 1 && PauseHandler.isSlotPlaying(1);
            }
        }));
    }

    @Test
    public void aPausedGameStartsNoFadeIn() throws Exception {
        load();
        GameCanvas.paused = true;
        // Picks whichever track is not already on channel 0, so the final check shows that the
        // paused call assigned nothing.
        int track = PauseHandler.getSlotSound(0) == 0 ? 1 : 0;
        PauseHandler.playWithVolume(0, track, 1, 0, 100);
        Thread.sleep(100);
        assertFalse(PauseHandler.isSlotPlaying(0));
        assertTrue(PauseHandler.getSlotSound(0) != track);
    }

    /**
     * Reads a private static field of PauseHandler by reflection.
     */
    private static Object field(String name) throws Exception {
        Field field = PauseHandler.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    @Test
    public void aNewCommandDropsAQueuedOneOfTheSameKind() throws Exception {
        load();
        Field dispatching = PauseHandler.class.getDeclaredField("dispatching");
        dispatching.setAccessible(true);
        // Held, as while stopAll dispatches, so that the commands wait in channel 2's queue.
        dispatching.setBoolean(null, true);
        // Once more, in case the worker was dispatching and has just let go.
        Thread.sleep(5);
        dispatching.setBoolean(null, true);
        try {
            PauseHandler.playWithVolume(2, 0, 1, 0, 100);
            PauseHandler.stopChannel(2);
            PauseHandler.playWithVolume(2, 1, 1, 0, 100);
            int[] commands = (int[]) field("queueData");
            int head = ((int[]) field("queueHead"))[2];
            assertEquals(3, ((int[]) field("queueCount"))[2]);
            // The first play's record reads kind 0: the later play of the same kind dropped it,
            // yet its record still counts among the three.
            int[] expected = {0, PauseHandler.CMD_FADEOUT, PauseHandler.CMD_FADEIN_SLOT};
            for (int k = 0; k < 3; k++) {
                // Each channel's queue is 7 records of 5 ints, 35 ints per channel, read
                // circularly from the head; with head 5 and k 2, record (5 + 2) % 7 = 0 is at
                // index 70.
                assertEquals(expected[k], commands[2 * 35 + (head + k) % 7 * 5]);
            }
            // The second int of the surviving play record is its track, 1.
            assertEquals(1, commands[2 * 35 + (head + 2) % 7 * 5 + 1]);
        } finally {
            // Released in finally so that a failed assertion cannot leave the worker blocked for
            // later tests.
            dispatching.setBoolean(null, false);
        }
        // Once released, the worker runs the queue, and channel 2 ends up playing track 1 from the
        // last play.
        assertTrue(TestHost.eventually(playing(2, true)));
        assertEquals(1, PauseHandler.getSlotSound(2));
    }

    @Test
    public void resumeStartsANewWorkerWhenTheLastOneDied() throws Exception {
        Field field = PauseHandler.class.getDeclaredField("audioThread");
        field.setAccessible(true);
        Thread worker = (Thread) field.get(null);
        // The worker's loop ends once the field is null; put back, it names a thread that has died.
        field.set(null, null);
        worker.join(2000);
        field.set(null, worker);
        PauseHandler.resume();
        assertTrue(((Thread) field.get(null)).isAlive());
        load();
        PauseHandler.playWithVolume(0, 0, 1, 0, 100);
        assertTrue("the new worker plays queued commands", TestHost.eventually(playing(0, true)));
    }

    @Test
    public void pauseAndResume() throws Exception {
        load();
        PauseHandler.playWithVolume(0, 0, 0, 0, 100);
        PauseHandler.playWithVolume(1, 1, 0, 0, 100);
        assertTrue(TestHost.eventually(playing(0, true)));
        assertTrue(TestHost.eventually(playing(1, true)));
        // A key goes down before the pause; the last assertion expects resuming to drop it.
        GameCanvas.instance.keyPressed(-5);
        GameCanvas.instance.hideNotify();
        assertTrue(GameCanvas.paused);
        assertFalse("stopped at once", PauseHandler.isSlotPlaying(0));
        assertFalse(PauseHandler.isSlotPlaying(1));
        int frames = GameCanvas.frameCount;
        // paint drives one game frame, so an unchanged frameCount shows no frame ran while paused,
        // and after showNotify exactly one does.
        GameCanvas.instance.paint(Image.createImage(240, 320).getGraphics());
        assertEquals("no frame runs while paused", frames, GameCanvas.frameCount);
        GameCanvas.instance.showNotify();
        assertFalse(GameCanvas.paused);
        GameCanvas.instance.paint(Image.createImage(240, 320).getGraphics());
        assertEquals(frames + 1, GameCanvas.frameCount);
        assertFalse("keys pressed before resuming are dropped", GameCanvas.isKeyDown(5));
    }
}
