import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * PauseHandler -- plays a sprite animation sequence and runs the multi-channel
 * sound system.
 *
 * Sound requests are put into a 7-deep command queue per channel and carried
 * out by a background thread.
 *
 * Sound commands (CMD_*):
 *   CMD_PLAY(1) -- assign a sound's player to the channel
 *   CMD_STOP_SLOT(2) -- release the channel's player
 *   CMD_FADEIN_SLOT(3) -- start a sound with volume and loop count
 *   CMD_FADEOUT(4) -- stop the channel's player
 *   CMD_PAUSE_SLOT(5) -- pause a playing channel
 *   CMD_RESUME_SLOT(6) -- resume a paused channel
 */
final class PauseHandler implements Runnable {
    int offsetX;
    int offsetY;
    private int pending;
    private SpriteSheet sequence;
    private int trackIndex;
    private int itemIndex;
    private int elapsed;
    private int repeatsLeft;
    private boolean stopped;
    private int scale;
    private static int ticksPerUnit = 40;
    private int palette;
    private static int noTrack = -1;

    /** Number of sound channels */
    private static final int PLAYER_SLOTS = 0x3;

    PauseHandler() {
        this.reset();
    }

    // =================================================================
    // Animation control
    // =================================================================

    final void reset() {
        // After reset nothing is drawn or advanced until startTrack sets a track, because
        // trackIndex is negative and the handler is stopped.
        this.offsetX = this.offsetY = 0;
        this.trackIndex = PauseHandler.noTrack;
        this.itemIndex = 0;
        this.sequence = null;
        this.pending = 0;
        this.elapsed = 0;
        this.repeatsLeft = 1;
        this.palette = -1;
        this.stopped = true;
        this.scale = -1;
    }

    final void setSequence(SpriteSheet sprite) {
        this.sequence = sprite;
        // Clears the track, so the new sheet shows nothing until startTrack picks a track.
        this.startTrack(PauseHandler.noTrack, -1);
    }

    /**
     * Restarts only when stopped or when the track changes. Calling again with the running track
     * keeps the current frame and time, and ignores the new loop count.
     */
    final void startTrack(int track, int loop) {
        if (this.stopped || track != this.trackIndex) {
            this.trackIndex = track;
            int index = 0;
            if (this.trackIndex >= 0) {
                int frames = (this.trackIndex >= 0)
                        ? this.sequence.getSequenceLength(this.trackIndex) : (-1);
                for (; index > frames; index -= frames) {}
                this.itemIndex = index;
                this.elapsed = 0;
            }
            // loop 1 gives 0 repeats, so the sequence plays once. loop 3 gives 2 repeats. loop -1
            // gives -2, and any negative value repeats forever because advance never counts it
            // down.
            this.repeatsLeft = loop - 1;
            this.stopped = false;
        }
    }

    /**
     * Frame duration scaled by ticksPerUnit, e.g. a duration of 3 gives 120 elapsed units. Returns
     * 0 when there is no track.
     */
    private int getFrameDuration() {
        return (this.trackIndex >= 0)
                ? this.sequence.getStepTime(this.trackIndex, this.itemIndex) * PauseHandler.ticksPerUnit
                : (0);
    }

    final boolean isIdle() {
        if (this.trackIndex < 0) {
            return true;
        } else if (this.repeatsLeft < 0) {
            return false;
        } else {
            return this.stopped;
        }
    }

    final void render() {
        if (this.trackIndex < 0) {
            return;
        }
        if (this.stopped) {
            return;
        }
        if (this.scale != -1) {
            GameCanvas.enableEffect(11, false);
            GameCanvas.effectParams[11][1] = this.scale;
        }
        if (this.palette != -1) {
            // The palette is restored after drawing, so other users of the shared sheet keep their
            // palette.
            int oldPal = this.sequence.getPalette();
            this.sequence.selectPalette(this.palette);
            this.sequence.drawFrameTransformed(GameCanvas.graphics, this.trackIndex, this.itemIndex,
                    this.offsetX, this.offsetY,
                    0, 0, 0);
            this.sequence.selectPalette(oldPal);
        } else {
            this.sequence.drawFrameTransformed(GameCanvas.graphics, this.trackIndex, this.itemIndex,
                    this.offsetX, this.offsetY,
                    0, 0, 0);
        }
        // Clears bits 5 to 8, 10 and 11 of GameCanvas.flags after every draw.
        GameCanvas.flags &= 0xfffff21f;
    }

    /** Advance animation by frame delta. */
    final void advance(int deltaFrames) {
        if (this.stopped) {
            return;
        }
        if (this.trackIndex < 0) {
            return;
        }
        int duration = this.getFrameDuration();
        if (duration == 0) {
            return;
        }
        // Several frames can be skipped in one call. For example, with 120 units per frame and
        // elapsed at 250, the sequence moves two frames and 10 is left over.
        while (this.elapsed >= duration) {
            this.elapsed -= duration;
            if (this.itemIndex < this.sequence.getSequenceLength(this.trackIndex) - 1) {
                this.itemIndex++;
            } else if (this.repeatsLeft == 0) {
                this.stopped = true;
                break;
            } else {
                if (this.repeatsLeft > 0) {
                    this.repeatsLeft--;
                }
                this.itemIndex = 0;
            }
            // Stops at a zero-duration frame; subtracting zero would never end the loop.
            if ((duration = this.getFrameDuration()) == 0) {
                break;
            }
        }
        // The delta is added after stepping, so time given in this call moves frames on the next
        // call.
        this.elapsed += deltaFrames;
    }

    // =================================================================
    // Audio queue system
    // Each channel has a 7-deep command queue processed on a worker thread.
    // =================================================================

    /** Player currently assigned to each channel */
    private static Player[] slotPlayers;

    /** Cached players for each audio track */
    private static Player[] soundPlayers;

    /** Which audio track each slot is currently playing (-1 = idle) */
    private static int[] slotSound;

    /** Per-slot priority of the sound started last */
    private static int[] slotPriority;

    /**
     * Per-slot state: 0=idle, 1=ready, 2=playing, 3=paused.
     */
    private static int[] slotState;

    /** Per-slot volume level (0-100) */
    private static int[] slotVolume;

    /** Per-slot loop count (0 and -1 = endless) */
    private static int[] slotLoops;

    static int soundVolume;
    private static int soundCount;
    private static boolean isInitialized;
    private static byte[][] soundData;
    private static int[] soundTypes;
    private static boolean isDirty = false;
    private static Thread audioThread;
    private static PauseHandler instance;

    static final int CMD_PLAY = 0x1;
    static final int CMD_STOP_SLOT = 0x2;
    static final int CMD_FADEIN_SLOT = 0x3;
    static final int CMD_FADEOUT = 0x4;
    static final int CMD_PAUSE_SLOT = 0x5;
    static final int CMD_RESUME_SLOT = 0x6;

    /** Queued commands per channel */
    private static final int QUEUE_DEPTH = 0x7;

    /** Ints per queued command (cmd, snd, pri, vol, loops) */
    private static final int INTS_PER_CMD = 0x5;

    /** Command ring buffers of all channels */
    private static int[] queueData;

    /** Read head per channel */
    private static int[] queueHead;

    /** Pending command count per channel */
    private static int[] queueCount;

    private static volatile boolean dispatching;

    /** Dequeued command followed by the queue count before dequeuing */
    private static int[] command;

    /**
     * Circular buffer index -- wraps n into [0, QUEUE_DEPTH).
     * Handles negative numbers correctly.
     */
    private static final int wrapIndex(int n) {
        // For example 8 becomes 1 and -1 becomes 6.
        while (n >= QUEUE_DEPTH) {
            n -= QUEUE_DEPTH;
        }
        while (n < 0) {
            n += QUEUE_DEPTH;
        }
        return n;
    }

    /**
     * Offset into queueData array for a given channel and slot.
     */
    private static final int queueOffset(int ch, int slot) {
        // Each channel owns 35 ints (7 commands x 5). Channel 1, slot 2 gives 35 + 10 = 45.
        return ch * QUEUE_DEPTH * INTS_PER_CMD + slot * INTS_PER_CMD;
    }

    // =================================================================
    // Internal queue helpers
    // =================================================================

    /**
     * Enqueue a command into the channel's circular buffer.
     * Queued commands of the same type are dropped first; play commands
     * only if their priority is not lower than the new one's.
     */
    private static synchronized void enqueue(int ch, int cmd, int snd, int pri, int vol, int loops) {
        if (!isInitialized) {
            return;
        }
        int h = queueHead[ch];
        int c = queueCount[ch];
        int tail = wrapIndex(h + c);
        // Walks the pending entries from newest to oldest. A superseded entry is set to 0 but
        // stays in the ring and still counts, and processQueue skips it through the switch
        // default.
        for (int i = 0; i < c; i++) {
            int p = queueOffset(ch, wrapIndex(tail - i - 1));
            if (queueData[p] == cmd && (cmd != CMD_FADEIN_SLOT && cmd != CMD_PLAY
                    || queueData[p + 2] >= pri)) {
                queueData[p] = 0; // drop the superseded queued command
            }
        }
        // The new command goes into the slot just after the last pending one.
        int t = queueOffset(ch, tail);
        queueData[t] = cmd;
        queueData[t + 1] = snd;
        queueData[t + 2] = pri;
        queueData[t + 3] = vol;
        queueData[t + 4] = loops;
        // A full ring gives its oldest command's slot to the new one.
        if (c == QUEUE_DEPTH) {
            queueHead[ch] = wrapIndex(h + 1);
        } else {
            queueCount[ch]++;
        }
    }

    /**
     * Enqueue wrapper used by the public play/stop calls.
     */
    private static void postCommand(int ch, int cmd, int snd, int pri, int vol, int loops) {
        enqueue(ch, cmd, snd, pri, vol, loops);
    }

    /**
     * Dequeue oldest pending command from a channel's queue.
     * Post: out filled with [cmd, snd, pri, vol, loops, count] where count
     * is the queue count BEFORE dequeuing. If the queue is empty, out[5] ==
     * 0 and the head is not advanced.
     */
    private static synchronized void dequeue(int ch, int[] out) {
        // Callers loop while this saved count is above 0. A final call on an empty queue writes 0
        // and ends the loop.
        out[INTS_PER_CMD] = queueCount[ch]; // save count before dequeue

        if (queueCount[ch] > 0) {
            int base = queueOffset(ch, queueHead[ch]);
            System.arraycopy(queueData, base, out, 0, INTS_PER_CMD);
            queueHead[ch] = wrapIndex(queueHead[ch] + 1);
            queueCount[ch]--;
        }
    }

    /**
     * Initialize the audio subsystem: allocates the channel tables, command
     * queues and track tables, then starts the worker thread.
     */
    static void init(int maxSounds) {
        PauseHandler.slotPlayers = new Player[PauseHandler.PLAYER_SLOTS];
        // Room for 28 tracks whatever maxSounds is. Track indexes passed to load, unload and play
        // must be below 28.
        PauseHandler.soundPlayers = new Player[0x1c];
        PauseHandler.slotSound = new int[PauseHandler.PLAYER_SLOTS];
        PauseHandler.slotPriority = new int[PauseHandler.PLAYER_SLOTS];
        PauseHandler.slotState = new int[PauseHandler.PLAYER_SLOTS];
        PauseHandler.slotVolume = new int[PauseHandler.PLAYER_SLOTS];
        PauseHandler.slotLoops = new int[PauseHandler.PLAYER_SLOTS];
        // Queue: PLAYER_SLOTS channels x QUEUE_DEPTH x INTS_PER_CMD.
        PauseHandler.queueData = new int[PauseHandler.PLAYER_SLOTS * QUEUE_DEPTH * INTS_PER_CMD];
        PauseHandler.queueHead = new int[PauseHandler.PLAYER_SLOTS];
        PauseHandler.queueCount = new int[PauseHandler.PLAYER_SLOTS];
        PauseHandler.command = new int[6];
        // slotSound starts at -1, so no track counts as assigned.
        for (int i = 0; i < PauseHandler.PLAYER_SLOTS; i++) {
            PauseHandler.slotSound[i] = -1;
            PauseHandler.queueHead[i] = 0;
            PauseHandler.queueCount[i] = 0;
        }
        soundCount = 0x1c;
        PauseHandler.soundData = new byte[0x1c][];
        PauseHandler.soundTypes = new int[soundCount];
        PauseHandler.soundVolume = 100;
        // The thread starts last, after every table exists. audioThread is set before start, so
        // run's loop condition holds from its first pass.
        isInitialized = true;
        instance = new PauseHandler();
        audioThread = new Thread(instance);
        audioThread.start();
    }

    /**
     * Load an audio track from a data file and create a realized, prefetched
     * player for it. Returns silently if the entry is missing or empty.
     */
    static void load(String filename, int index, boolean sfx) throws Exception {
        if (!isInitialized) {
            return;
        }
        if (index < 0) {
            return;
        }
        GameCanvas.openDataFile(filename);
        byte[] buffer = GameCanvas.readEntry(index);
        int mediaType = GameCanvas.decodedValue;
        if (isInitialized) {
            if (buffer != null && buffer.length > 0) {
                PauseHandler.soundData[index] = buffer;
                PauseHandler.soundTypes[index] = mediaType;
                // GameCanvas.getString of the stored type gives the content type passed to
                // Manager.createPlayer.
                PauseHandler.soundPlayers[index] =
                        Manager.createPlayer(new ByteArrayInputStream(PauseHandler.soundData[index]),
                                GameCanvas.getString(PauseHandler.soundTypes[index]));
                // realize and prefetch run on the caller's thread and may throw MediaException to
                // the caller.
                PauseHandler.soundPlayers[index].realize();
                PauseHandler.soundPlayers[index].prefetch();
                // Raw data is no longer needed once the player exists.
                PauseHandler.soundData[index] = null;
            } else {
                return;
            }
        }
    }

    /**
     * Unload an audio track from memory.
     * Closes the cached player, clears any channel using this track,
     * then calls System.gc().
     */
    static void unload(int index) {
        if (!isInitialized) {
            return;
        }
        if (index < 0) {
            return;
        }
        PauseHandler.soundData[index] = null;
        // Closing the cached player also affects every slot that shares it, so those slots are
        // reset to idle and their players are dropped below.
        if (PauseHandler.soundPlayers != null && PauseHandler.soundPlayers[index] != null) {
            PauseHandler.soundPlayers[index].close();
        }
        PauseHandler.soundPlayers[index] = null;
        for (int i = 0; i < PauseHandler.PLAYER_SLOTS; i++) {
            if (index == getSlotSound(i)) {
                PauseHandler.slotState[i] = 0;
                PauseHandler.slotPlayers[i] = null;
            }
        }
        System.gc();
    }

    /**
     * Queue a play command for a sound on a channel.
     * Actual work happens when run() drains the queue.
     */
    static void play(int channel, int index, int priority) {
        if (index < 0) {
            return;
        }
        postCommand(channel, CMD_PLAY, index, 0, -1, -1);
    }

    /**
     * Queue a sound to start on a channel at full volume with the given
     * loop count (0 = endless).
     */
    static void playWithVolume(int channel, int index, int loops, int priority, int volume) {
        if (index < 0) {
            return;
        }
        postCommand(channel, CMD_FADEIN_SLOT, index, 0, 100, loops);
    }

    /**
     * Queue a stop command for a channel.
     */
    static final void stopChannel(int channel) {
        postCommand(channel, CMD_FADEOUT, -1, -1, -1, -1);
    }

    /**
     * Assign a sound's player to a slot; dispatched by processQueue.
     *
     * Skipped if the slot is playing and its priority is lower than the
     * requested one, or if the same sound is already assigned to an active slot.
     * Uses the cached player if there is one, else creates a player from
     * the raw data. On success the slot becomes ready (1); start() is left
     * to the caller.
     */
    private static void startSlot(int slot, int soundId, int priority) throws Exception {
        // A playing slot is replaced only by a request whose priority is not greater than the
        // stored one.
        if (PauseHandler.slotState[slot] == 2
                && PauseHandler.slotPriority[slot] < priority) {
            return;
        }
        // Same track already assigned: a playing slot stays playing, and a ready slot stays
        // assigned so a fade-in restarts it.
        if (PauseHandler.slotSound[slot] == soundId && PauseHandler.slotState[slot] != 0) {
            return;
        }
        releaseSlot(slot); // stop + close old player
        // Prefer the cached player
        PauseHandler.slotPlayers[slot] = PauseHandler.soundPlayers[soundId];
        if (PauseHandler.slotPlayers[slot] == null) {
            if (PauseHandler.soundData[soundId] == null) {
                return;
            }
            // No cached player -- create one from the raw data
            PauseHandler.slotPlayers[slot] =
                    Manager.createPlayer(new ByteArrayInputStream(PauseHandler.soundData[soundId]),
                            GameCanvas.getString(PauseHandler.soundTypes[soundId]));
        }
        if (PauseHandler.slotPlayers[slot] == null) {
            return;
        }
        PauseHandler.slotState[slot] = 1;
        PauseHandler.slotSound[slot] = soundId;
    }

    /** Start a new worker thread if the last one is not alive; a thread runs only once. */
    static void resume() {
        if (audioThread != null) {
            if (!audioThread.isAlive()) {
                audioThread = new Thread(instance);
                audioThread.start();
            }
        }
    }

    /**
     * Process the command queues -- called by run() on the worker thread.
     * Exceptions thrown by a command are swallowed.
     */
    private static void processQueue() {
        if (!isInitialized) {
            return;
        }
        // Keeps stopAll on a paused game and the worker loop from dispatching at the same time:
        // the flag is tested and set under the class lock.
        synchronized (PauseHandler.class) {
            if (PauseHandler.dispatching) {
                return; // already processing
            }
            PauseHandler.dispatching = true;
        }
        for (int i = 0; i < PauseHandler.PLAYER_SLOTS; i++) {
            dequeue(i, command);
            if (command[INTS_PER_CMD] > 0) {
                {
                    // A slot marked playing whose player has stopped becomes ready again.
                    if (PauseHandler.slotState[i] == 2) {
                        boolean playing = false;
                        try {
                            playing = isSlotPlaying(i);
                        } catch (Exception e) {
                            playing = false;
                        }
                        if (!playing) {
                            PauseHandler.slotState[i] = 1;
                        }
                    }
                    // Runs every pending command of this channel before moving on. An exception in
                    // one command does not stop the rest.
                    while (command[INTS_PER_CMD] > 0) {
                        try {
                            switch (command[0]) {
                                case CMD_PLAY:
                                    startSlot(i, command[1], command[2]);
                                    break;
                                case CMD_STOP_SLOT:
                                    releaseSlot(i);
                                    break;
                                case CMD_FADEIN_SLOT: {
                                    int soundId = command[1];
                                    int priority = command[2];
                                    int loops = command[4];
                                    int volume = command[3];
                                    // Checked both before and after startSlot, so a pause that
                                    // arrives meanwhile leaves the slot assigned but not started.
                                    if (GameCanvas.paused) {
                                        break;
                                    }
                                    int prevSoundIdx = PauseHandler.slotSound[i];
                                    startSlot(i, soundId, priority);
                                    if (GameCanvas.paused) {
                                        break;
                                    }
                                    // Also true when startSlot kept an already playing track, so
                                    // that track is not restarted.
                                    if (PauseHandler.slotState[i] != 1
                                            || PauseHandler.slotPlayers[i] == null) {
                                        break;
                                    }
                                    // Stop the previously assigned cached player if it is still running.
                                    if (prevSoundIdx >= 0 && prevSoundIdx < PauseHandler.soundCount) {
                                        int oldState = !PauseHandler.isInitialized ? -1
                                                : prevSoundIdx >= 0 && prevSoundIdx < PauseHandler.soundCount
                                                        && PauseHandler.soundPlayers[prevSoundIdx] != null
                                                        ? PauseHandler.soundPlayers[prevSoundIdx].getState()
                                                        : -1;
                                        if (oldState == Player.STARTED) {
                                            PauseHandler.soundPlayers[prevSoundIdx].stop();
                                        }
                                    }
                                    // A loop count of 0 means endless.
                                    if (loops == 0) {
                                        // Player.setLoopCount(-1) plays endlessly.
                                        PauseHandler.slotPlayers[i].setLoopCount(-1);
                                    } else {
                                        PauseHandler.slotPlayers[i].setLoopCount(loops);
                                    }
                                    ((VolumeControl) PauseHandler.slotPlayers[i]
                                            .getControl("VolumeControl"))
                                            .setLevel(volume * PauseHandler.soundVolume * 100 / 10000);
                                    // Cached players are reused, so they must be rewound or they
                                    // resume where they last stopped.
                                    PauseHandler.slotPlayers[i].setMediaTime(0L); // rewind to start
                                    PauseHandler.slotPlayers[i].start();
                                    PauseHandler.slotState[i] = 2;
                                    PauseHandler.slotVolume[i] = volume;
                                    PauseHandler.slotLoops[i] = loops;
                                    PauseHandler.slotPriority[i] = priority;
                                    PauseHandler.slotSound[i] = soundId;
                                    break;
                                }
                                case CMD_FADEOUT:
                                    if (PauseHandler.slotPlayers[i] != null) {
                                        // Stop keeps the player assigned and ready (1), unlike
                                        // CMD_STOP_SLOT, which releases it.
                                        PauseHandler.slotPlayers[i].stop();
                                        PauseHandler.slotState[i] = 1;
                                    }
                                    break;
                                case CMD_PAUSE_SLOT:
                                    if (PauseHandler.slotState[i] == 2
                                            && PauseHandler.slotPlayers[i] != null) {
                                        PauseHandler.slotPlayers[i].stop();
                                        // State 3 is the only state CMD_RESUME_SLOT restarts from.
                                        PauseHandler.slotState[i] = 3;
                                    }
                                    break;
                                case CMD_RESUME_SLOT:
                                    if (PauseHandler.slotState[i] == 3
                                            && PauseHandler.slotPlayers[i] != null) {
                                        PauseHandler.slotPlayers[i].start();
                                        PauseHandler.slotState[i] = 2;
                                    }
                                    break;
                                default:
                            }
                        } catch (Exception e) {}
                        dequeue(i, command);
                    }
                }
            }
        }
        PauseHandler.dispatching = false;
    }

    // =================================================================
    // Worker thread
    // =================================================================

    /**
     * Worker thread entry point. While audioThread is set:
     *   1. Process all pending commands (processQueue)
     *   2. Sleep 40ms
     */
    public final void run() {
        // Ends only when audioThread is set to null. Queued commands wait up to about 40 ms.
        while (PauseHandler.audioThread != null) {
            processQueue();
            try {
                Thread.sleep(40);
            } catch (Exception e) {
            }
        }
    }

    /** Whether the slot's player is in the started state. */
    protected static boolean isSlotPlaying(int slot) {
        if (!isInitialized) {
            return false;
        }
        // A slot number of PLAYER_SLOTS or more reports not playing.
        if (slot < PauseHandler.PLAYER_SLOTS && PauseHandler.slotPlayers[slot] != null) {
            if (PauseHandler.slotPlayers[slot].getState() != Player.STARTED) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Release a player slot -- stop playback and close the player unless it
     * is a cached track player. The slot becomes idle and slotSound is set to -1.
     */
    private static void releaseSlot(int slot) throws Exception {
        if (!isInitialized) {
            return;
        }
        if (PauseHandler.slotPlayers[slot] != null) {
            PauseHandler.slotPlayers[slot].stop();
            int soundId = -1;
            // A player is closed only when the slot has no track or the track has no cached
            // player.
            if ((soundId = PauseHandler.slotSound[slot]) < 0 || PauseHandler.soundPlayers[soundId] == null) {
                // Only close non-cached instances, NOT shared cache
                PauseHandler.slotPlayers[slot].close();
            }
            PauseHandler.slotPlayers[slot] = null;
            System.gc();
        }
        PauseHandler.slotState[slot] = 0;
        PauseHandler.slotSound[slot] = -1;
    }

    /** Queue a stop on all channels; processed at once while the game is paused. */
    static void stopAll() {
        for (int i = 0; i < PauseHandler.PLAYER_SLOTS; i++) {
            stopChannel(i);
        }
        // While paused, the stops run at once on the calling thread instead of waiting for the
        // worker.
        if (GameCanvas.paused) {
            processQueue();
        }
    }

    /** Get track index assigned to a channel slot, or -1 if idle. */
    static int getSlotSound(int channel) {
        if (!isInitialized) {
            return -1;
        }
        if (PauseHandler.slotSound != null) {
            return PauseHandler.slotSound[channel];
        }
        return -1;
    }

    static void noop() {}

    /**
     * Set the master volume and apply it to every channel player:
     * level = slotVolume[i] * volume * 100 / 10000.
     * Exceptions are swallowed.
     */
    static void setVolume(int volume) {
        if (!isInitialized) {
            return;
        }
        // The master volume is stored even if no player is assigned, so later fade-ins use it.
        PauseHandler.soundVolume = volume;
        try {
            for (int i = 0; i < PauseHandler.PLAYER_SLOTS; i++) {
                if (PauseHandler.slotPlayers[i] != null) {
                    ((VolumeControl) PauseHandler.slotPlayers[i]
                            .getControl("VolumeControl"))
                            .setLevel(PauseHandler.slotVolume[i] * PauseHandler.soundVolume * 100 / 10000);
                }
            }
        } catch (Exception e) {
        }
    }
}
