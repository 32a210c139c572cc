/*
 * Drives three sound channels over MIDP Players through per-channel event rings, and separately
 * steps through and draws frame sequences from a SpriteSheet. init must run first: it sizes the
 * static tables and sets the enabled flag, and most static calls are no-ops until then. loadSound
 * builds a prefetched Player per sound index, while playOnce, playLooped and stopChannel post
 * five-int events. processQueue drains every ring in order, binding, starting, stopping, pausing
 * or resuming each channel's Player, with channel states 0 idle, 1 ready, 2 playing and 3 paused.
 * The instance side (reset, startSequence, advance and render) animates one track of an attached
 * sheet independently of the channels.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class SoundPlayer
        implements Runnable
{

    /**
     * Sound index bound to each channel, or -1 when the channel has none.
     */
    private static int channelSounds[];
    
    /**
     * Player in use per channel: either the prefetched entry from soundPlayers or one that
     * prepareChannel builds from raw data.
     */
    private static Player players[];
    /**
     * Prefetched Player per sound index, owned by this table: resetChannel leaves these open and
     * releaseSound closes them.
     */
    private static Player soundPlayers[];
    
    private static byte soundData[][];
    
    /**
     * Value of GameEngine.mode at load time, turned into a MIME type by GameEngine.getMimeType.
     */
    private static int mediaTypes[];
    private static int maxSounds;
    
    int positionY;
    int positionX;

    /**
     * Last volume started on each channel, reapplied by setVolume.
     */
    private static int channelVolumes[];
    /**
     * prepareChannel sets this to 1, a start event to 2 and a pause to 3; resetChannel and
     * releaseSound return it to 0.
     */
    private static int channelStates[];
    /**
     * Priority of the playing sound; a larger number counts for less, since prepareChannel refuses
     * to replace a playing channel with a request whose number is greater.
     */
    private static int channelPriorities[];
    private static int channelLoops[];
    
    // per channel a ring of 7 events, 5 ints each
    private static int eventQueue[];
    /**
     * queueHeads holds each ring's oldest slot and queueCounts its live events, 0 to 7. An event
     * is type, sound, priority, volume and loops, and type 0 marks an event cancelled in place,
     * which processQueue skips.
     */
    private static int queueHeads[];
    private static int queueCounts[];
    
    /**
     * Output of dequeue: the five event ints, then at index 5 the count before removal.
     */
    private static int eventBuffer[];
    /**
     * Percentage applied on top of each channel's volume.
     */
    static int masterVolume;
    private static boolean enabled;
    private static int frameDurationScale = 40;
    /**
     * Track of sheet being animated; -1 means none, which makes advance and render return at once
     * and isFinished report true.
     */
    private int trackIndex;
    private int paletteOverride;
    /**
     * Full passes still to play after the current one; a negative value repeats forever.
     */
    private int repeatsLeft;
    private int loopCount;
    private int frameIndex;
    /**
     * Ticks gathered toward the current frame's length.
     */
    private int tickRemainder;
    private int scalePercent;
    private SpriteSheet sheet;
    private boolean ended;
    private static int defaultTrack = -1;
    /**
     * Assigned 3 in the static block; every per-channel array is sized by it.
     */
    private static final int maxChannels;
    private static boolean started = false;

    static 
    {	
        maxChannels = 3;
    }

    SoundPlayer()
    {
        reset();
    }

    private int frameLength()
    {
        // Frame duration is the cell value times frameDurationScale, so a cell of 3 lasts 120 ticks.
        return trackIndex >= 0 ? sheet.getCellDuration(trackIndex, frameIndex) * frameDurationScale : 0;
    }

    static int channelSound(int channelIdx)
    {
        // Gives -1 when disabled or before init has built the table.
        return !enabled ? -1 : channelSounds != null ? channelSounds[channelIdx] : -1;
    }

    private final static int queueIndex(int channel, int slot)
    {
        // Channel 1, slot 2 starts at 1 * 35 + 2 * 5 = 45.
        return channel * 7 * 5 + slot * 5;
    }

    static long rewind(int channel, long duration)
    {
        // Returns the media time the channel's Player actually moved to, or -1 when disabled, when
        // the channel has no Player or when setMediaTime fails.
        if(!enabled)
            return -1;
        long lastMediaTime = -1;
        try { lastMediaTime = players[channel].setMediaTime(0); }
        catch(Exception exception){  }
        return lastMediaTime;
    }

    /**
     * Queues a type 1 event, which processQueue only uses to bind the sound to the channel,
     * without starting it; a negative soundId posts nothing, and the event carries priority 0.
     */
    static void playOnce(int channel, int soundId, int priority)
    {
        if(soundId >= 0)
            queueEvent(channel, 1, soundId, 0, -1, -1);
    }

    /**
     * Queues a type 3 start at volume 100 and priority 0; loops 0 becomes endless looping in
     * processQueue.
     */
    static void playLooped(int channel, int soundId, int loops, int priority, int duration)
    {
        if(soundId >= 0)
            queueEvent(channel, 3, soundId, 0, 100, loops);
    }

    private static void enqueue(int channel, int type, int soundId, int priority, int volume, int loops)
    {
        if(!enabled)
            return;
        int head = queueHeads[channel];
        int queueCount = queueCounts[channel];
        // A full ring gives up its oldest event, so the newest requests win.
        if(queueCount == 7)
        {
            // Dropping the head frees one slot, so the count stays at most 7.
            head = queueHeads[channel] = wrapIndex(head + 1);
            queueCount = --queueCounts[channel];
        }
        // tail is the slot just after the newest event.
        int tail = wrapIndex(head + queueCount);
        // drop queued events of the same type that this one supersedes
        for(int n = 0; n < queueCount; n++)
        {
            // Walks back from the newest event; with head 5 and 3 events, tail is 1 and slots 0, 6
            // and 5 are checked. Same-type events are cancelled, and for types 1 and 3 only those
            // whose priority is not below the new one.
            int slot = queueIndex(channel, wrapIndex(tail - n - 1));
            if(eventQueue[slot] == type && (type != 3 && type != 1 || eventQueue[slot + 2] >= priority))
                eventQueue[slot] = 0;
        }
        int slot = queueIndex(channel, tail);
        eventQueue[slot] = type;
        eventQueue[slot + 1] = soundId;
        eventQueue[slot + 2] = priority;
        eventQueue[slot + 3] = volume;
        eventQueue[slot + 4] = loops;
        queueCounts[channel]++;
    }

    private static void dequeue(int channel, int out[])
    {
        // When the ring is empty, out[5] is 0 and out[0..4] keep their previous values, so callers
        // test out[5] first.
        out[5] = queueCounts[channel];
        if(queueCounts[channel] > 0)
        {
            int slot = queueIndex(channel, queueHeads[channel]);
            System.arraycopy(eventQueue, slot, out, 0, 5);
            queueHeads[channel] = wrapIndex(queueHeads[channel] + 1);
            queueCounts[channel]--;
        }
    }

    /**
     * Does nothing when disabled, for a negative index or for empty data; index must be below 28.
     * It builds, realizes and prefetches a Player from the bytes and then drops the bytes; Player
     * creation errors propagate to the caller.
     */
    static void loadSound(String fileName, int index, boolean suspending) throws IOException, MediaException
    {
        if(!enabled)
            return;
        if(index < 0)
            return;
        GameEngine.loadResource(fileName);
        byte data[] = GameEngine.loadBytes(index);
        int mediaType = GameEngine.mode;
        if(!enabled)
            return;
        if(data == null || data.length <= 0)
            return;

        soundData[index] = data;
        mediaTypes[index] = mediaType;
        if(1 != 0){
            soundPlayers[index] = Manager.createPlayer(new ByteArrayInputStream(soundData[index]), GameEngine.getMimeType(mediaTypes[index]));
            soundPlayers[index].realize();
            soundPlayers[index].prefetch();
            soundData[index] = null;
        }
    }

    protected static boolean isStarted(int channelIdx)
    {
        // False when disabled, for a channel of 3 or more, or when the channel has no Player.
        return !enabled ? false : channelIdx < maxChannels && players[channelIdx] != null ? players[channelIdx].getState() == Player.STARTED : false;
    }

    // wraps an index into the 7-slot ring
    private final static int wrapIndex(int index)
    {
        // For example, 15 wraps to 1 and -2 wraps to 5.
        for(; index >= 7 ; index -= 7){ }
        for(; index < 0 ;  index += 7){ }
        return index;
    }

    static void init(int soundCount)
    {
        // The sound table is fixed at 28 entries; enabled is set last, after every array exists,
        // and each channel starts unbound with an empty ring.
        players = new Player[maxChannels];
        soundPlayers = new Player[28];


        channelSounds = new int[maxChannels];
        channelPriorities = new int[maxChannels];
        channelStates = new int[maxChannels];
        channelVolumes = new int[maxChannels];
        channelLoops = new int[maxChannels];
        eventQueue = new int[maxChannels * 7 * 5];
        queueHeads = new int[maxChannels];
        queueCounts = new int[maxChannels];
        eventBuffer = new int[6];
        for(int j = 0; j < maxChannels; j++)
        {
            channelSounds[j] = -1;
            queueHeads[j] = 0;
            queueCounts[j] = 0;
        }

        maxSounds = 28;
        soundData = new byte[28][];
        mediaTypes = new int[SoundPlayer.maxSounds];
        masterVolume = 100;
        enabled = true;
    }

    private static void prepareChannel(int channelIdx, int soundId, int priority) throws IOException, MediaException
    {
        // Does nothing when a playing channel holds a smaller priority number than requested, or
        // when the same sound is already bound and not idle. Otherwise it releases the old
        // binding, takes the prefetched Player or builds one from raw bytes, and marks the channel
        // ready; with neither available, the channel stays idle.
        if(channelStates[channelIdx] == 2 && channelPriorities[channelIdx] < priority)
            return;
        if(channelSounds[channelIdx] == soundId && channelStates[channelIdx] != 0)
            return;
        resetChannel(channelIdx);
        players[channelIdx] = soundPlayers[soundId];
        if(players[channelIdx] == null)
        {
            if(soundData[soundId] == null)
                return;
            players[channelIdx] = Manager.createPlayer(new ByteArrayInputStream(soundData[soundId]), GameEngine.getMimeType(mediaTypes[soundId]));
        }
        if(players[channelIdx] != null)
        {
            channelStates[channelIdx] = 1;
            channelSounds[channelIdx] = soundId;
        }
    }

    private static void queueEvent(int channel, int type, int soundId, int priority, int volume, int loops)
    {
        enqueue(channel, type, soundId, priority, volume, loops);
    }

    static void processQueue()
    {
        if(!enabled)
            return;
        for(int channel = 0; channel < maxChannels; channel++)
        {
            dequeue(channel, eventBuffer);
            if(eventBuffer[5] > 0)
            {
                // A channel marked playing whose Player has stopped, such as a finished one-shot,
                // goes back to ready so that the events below see its real state.
                if(channelStates[channel] == 2)
                {
                    boolean stillPlaying = false;
                    try
                    {
                        stillPlaying = isStarted(channel);
                    }
                    catch(Exception ex) {}
                    if(!stillPlaying)
                        channelStates[channel] = 1;
                }
                // Each event runs in its own try, so a failing event is dropped and the rest of
                // the ring still drains.
                for( ; eventBuffer[5] > 0; dequeue(channel, eventBuffer))
                    try
                        {
                            switch(eventBuffer[0])
                            {
                                case 1:
                                    prepareChannel(channel, eventBuffer[1], eventBuffer[2]);
                                    break;

                                case 2:
                                    resetChannel(channel);
                                    break;

                                case 3:
                                {
                                    // While GameEngine.suspended is set, a start is discarded
                                    // rather than deferred, because it has already been dequeued.
                                    if(GameEngine.suspended)
                                        break;
                                    int soundId = eventBuffer[1];
                                    int priority = eventBuffer[2];
                                    int loops = eventBuffer[4];
                                    int volume = eventBuffer[3];
                                    if(GameEngine.suspended)
                                        break;
                                    int previousSound = channelSounds[channel];
                                    prepareChannel(channel, soundId, priority);
                                    // Goes on only if prepareChannel left the channel ready; a
                                    // higher-priority sound still playing, or the same sound
                                    // already playing, leaves state 2 and the start is skipped.
                                    if(GameEngine.suspended || channelStates[channel] != 1 || players[channel] == null)
                                        break;
                                    // If the previously bound sound's prefetched Player is still
                                    // started, it is stopped before the new one plays.
                                    if(previousSound >= 0 && previousSound < maxSounds && (enabled && previousSound >= 0 && previousSound < maxSounds && soundPlayers[previousSound] != null? soundPlayers[previousSound].getState(): -1) == Player.STARTED)
                                        soundPlayers[previousSound].stop();
                                    // A loop count of 0 is mapped to -1, which the media API takes
                                    // as endless; other values pass through unchanged.
                                    if(loops == 0)
                                        players[channel].setLoopCount(-1);
                                    else
                                        players[channel].setLoopCount(loops);
                                    ((VolumeControl)players[channel].getControl("VolumeControl")).setLevel(volume * masterVolume * 100 / 10000);
                                    // The level set just above is volume * masterVolume / 100, so
                                    // volume 100 at master 50 gives 50.
                                    players[channel].start();
                                    // These records let setVolume reapply the level and let later
                                    // prepares compare priority.
                                    channelStates[channel] = 2;
                                    channelVolumes[channel] = volume;
                                    channelLoops[channel] = loops;
                                    channelPriorities[channel] = priority;
                                    channelSounds[channel] = soundId;
                                    break;
                                }

                                case 4:
                                    if(players[channel] != null)
                                    {
                                        // Stopping keeps the Player bound, so a later start of the
                                        // same sound reuses it.
                                        players[channel].stop();
                                        channelStates[channel] = 1;
                                    }
                                    break;

                                case 5:
                                    // Pause acts only on a playing channel and resume only on a
                                    // paused one, so a repeated pause or resume does nothing.
                                    if(channelStates[channel] == 2 && players[channel] != null)
                                    {
                                        players[channel].stop();
                                        channelStates[channel] = 3;
                                    }
                                    break;

                                case 6:
                                    if(channelStates[channel] == 3 && players[channel] != null)
                                    {
                                        players[channel].start();
                                        channelStates[channel] = 2;
                                    }
                                    break;

                                default:
                                    break;
                            }
                        }
                        catch(Exception ex) {}
                }

        }

    }

    static void releaseSound(int index)
    {
        // Clears the raw bytes, closes the prefetched Player and makes every channel bound to this
        // sound idle with no Player; the index must be below 28.
        if(!enabled)
            return;
        if(index < 0)
            return;
        soundData[index] = null;
        if(soundPlayers != null && soundPlayers[index] != null)
            soundPlayers[index].close();
        soundPlayers[index] = null;
        for(int j = 0; j < maxChannels; j++)
        {

            if(index != channelSound(j))
                continue;
            channelStates[j] = 0;
            players[j] = null;
        }

    }

    static void stopAll()
    {
        // Stops are only queued, so processQueue runs here to apply them at once, along with
        // anything already queued ahead of them.
        for(int j = 0; j < maxChannels; j++)
            stopChannel(j);

        processQueue();
    }

    static final void stopChannel(int channelIdx)
    {
        queueEvent(channelIdx, 4, -1, -1, -1, -1);
    }

    @Override
    public void run()
    {
    }

    /**
     * Same as stopAll, but any exception is swallowed.
     */
    static void stopAllSafely()
    {
        try{
            stopAll();
        }
        catch (Exception ex){}
    }

    static void setVolume(int volume)
    {
        // Stores the new master and then reapplies each bound channel's level; channel volume 60
        // at master 50 gives 30. An exception ends the loop silently, leaving later channels at
        // their old level.
        if(!enabled)
            return;
        masterVolume = volume;
        try
        {
            for(int j = 0; j < maxChannels; j++)
            {
                if(players[j] != null && players[j] != null){
                    int level = channelVolumes[j] * masterVolume * 100 / 10000;
                    ((VolumeControl)players[j].getControl("VolumeControl")).setLevel(level);
                }
            }

        }
        catch(Exception exception){}
    }

    /**
     * Stops the channel's Player but closes it only when no soundPlayers entry owns it, so
     * prefetched Players stay usable for later plays; the channel then becomes idle and unbound.
     */
    private static void resetChannel(int channelIdx) throws MediaException
    {
        if(!enabled)
            return;
        if(players[channelIdx] != null){
            players[channelIdx].stop();
            int soundId = channelSounds[channelIdx];
            if(soundId < 0 || soundPlayers[soundId] == null){
                (players[channelIdx]).close();
            }
            players[channelIdx] = null;
        }
        channelStates[channelIdx] = 0;
        channelSounds[channelIdx] = -1;
    }

    final void reset()
    {
        // The state starts as ended with the default track -1, so advance and render do nothing
        // until startSequence runs.
        positionX = 0;
        positionY = 0;
        trackIndex = defaultTrack;
        frameIndex = 0;
        sheet = null;
        loopCount = 0;
        tickRemainder = 0;
        repeatsLeft = 1;
        paletteOverride = -1;
        ended = true;
        scalePercent = -1;
    }

    final void advance(int ticks)
    {
        // Steps frames using the ticks saved by earlier calls and only then adds this call's
        // ticks, so new ticks take effect on the next call. With 120-tick frames and 250 ticks
        // saved, it moves two frames and keeps 10. At the last frame it wraps to 0 and uses up a
        // repeat, or ends when no repeats remain.
        if(ended || trackIndex < 0)
            return;
        int remaining = frameLength();
        if(remaining == 0)
            return;
        while(tickRemainder >= remaining)
        {
            tickRemainder -= remaining;
            if(frameIndex < sheet.getAnimationCellCount(trackIndex) - 1)
                frameIndex++;
            else
            {
                if(repeatsLeft == 0)
                {
                    ended = true;
                    break;
                }
                if(repeatsLeft > 0)
                    repeatsLeft--;
                frameIndex = 0;
            }
            remaining = frameLength();
            if(remaining == 0)
                break;
        }
        tickRemainder += ticks;
    }

    final void startSequence(int track, int repeats)
    {
        // Restarts only if the sequence has ended or the track changes. sheet must be
        // set before a track of 0 or more is started.
        if(ended || track != trackIndex)
        {
            trackIndex = track;
            int frame = 0;
            if(trackIndex >= 0)
            {
                int frameCount = trackIndex >= 0 ? sheet.getAnimationCellCount(trackIndex) : -1;
                for( ; frame > frameCount; frame -= frameCount)
                    ;
                // With a non-negative cell count the loop above does not run, so the sequence
                // restarts at frame 0 with no saved ticks.
                frameIndex = frame;
                tickRemainder = 0;
            }
            // repeats of 1 gives one pass, while 0 or below gives a negative count that loops
            // forever.
            repeatsLeft = repeats - 1;
            ended = false;
        }
    }

    final void attachSheet(SpriteSheet sequence)
    {
        // The default track -1 is started here, so nothing is animated until startSequence picks a
        // track.
        sheet = sequence;
        startSequence(defaultTrack, -1);
    }

    final boolean isFinished()
    {
        // A looping sequence never reports finished, and having no track counts as finished.
        return trackIndex < 0 ? true : repeatsLeft < 0 ? false : ended;
    }

    final void render()
    {
        // Draws the current cell at positionX, positionY; a set scalePercent is written to
        // GameEngine.effectConfig[11][1] after enableEffect is called for effect 11 with false.
        if(trackIndex < 0 || ended)
            return;
        // A scalePercent of -1 means no value to apply.
        if(scalePercent != -1)
        {
            GameEngine.enableEffect(11, false);
            GameEngine.effectConfig[11][1] = scalePercent;
        }
        if(paletteOverride != -1)
        {
            int previousPalette = sheet.getCurrentPalette();
            // The sheet's current palette is swapped only for this draw and then restored for other
            // users.
            sheet.setCurrentPalette(paletteOverride);
            sheet.drawCell(GameEngine.graphics, trackIndex, frameIndex, positionX, positionY, 0, 0, 0);
            sheet.setCurrentPalette(previousPalette);
        }
        else
        {
            sheet.drawCell(GameEngine.graphics, trackIndex, frameIndex, positionX, positionY, 0, 0, 0);
        }
        GameEngine.effectFlags &= 0xfffff21f;
    }

    static
    {
        started = false;
    }
}
