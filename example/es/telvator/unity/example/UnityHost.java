/*
 * Drives the engine the way a Unity game would, inside a Robolectric test. setUpDevice registers
 * fake H.264 and AAC decoders, builds a live activity, turns on automatic time and stores the
 * activity in UnityPlayer.currentActivity. run creates and launches a TelvaTorEngine, then reads
 * the calls file line by line. It dispatches each line through reflection to the public engine
 * method with the same name and argument count, converting the text arguments to the parameter
 * types. A wait line instead advances the main looper in FRAME_MS steps and then empties both
 * queues to standard output; the engine tests reuse setUpDevice and runFrames.
 */
package es.telvator.unity.example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import es.telvator.unity.android.TelvaTorEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * The example: does Unity's part, no more. It hands Unity's activity over, creates the engine,
 * launches it, then makes the calls of a calls file (-Dcalls=FILE), one a line, by method name as
 * Unity's AndroidJavaObject does, and prints what each returns. "wait MS" runs frames for that
 * long and prints the events and errors that Unity would read from the queues.
 * Run it with: mvn -q test -Dtest=UnityHost -Dcalls=example/calls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost
{
    /**
     * Length of one frame of device time, and the step by which runFrames advances the clock, so a
     * wait is rounded up to whole frames.
     */
    private static final int FRAME_MS = 10;

    /** The device's part: decoders for H.264 and AAC, and the date set to automatic. */
    public static Activity setUpDevice()
    {
        // The video decoder advertises flexible YUV 4:2:0 output and a single profile-level pair,
        // High profile at level 5.1, as its supported range for H.264.
        addDecoder("video/avc", MediaFormat.MIMETYPE_VIDEO_AVC,
                new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible},
                new CodecProfileLevel[] {profileLevel(CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel51)});
        // The AAC decoder gets empty colour-format and profile-level lists, so its capabilities
        // carry only its MIME type.
        addDecoder("audio/aac", MediaFormat.MIMETYPE_AUDIO_AAC, new int[0], new CodecProfileLevel[0]);
        // setup() drives the activity through create, start and resume, so it is already live when
        // stored below and returned.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Automatic time is switched on here because the licence check depends on it;
        // TelvaTorEngineTest turns it off again to get error type 2 instead.
        Settings.Global.putInt(activity.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        UnityPlayer.currentActivity = activity;
        return activity;
    }

    /**
     * Registers one fake codec in two places: its capabilities in the shadow codec list, which
     * codec queries enumerate, and a shadow MediaCodec that can actually be created. Both use the
     * name "fake." plus name, and the two must match for a codec found by a query to be creatable.
     */
    private static void addDecoder(String name, String mime, int[] colorFormats, CodecProfileLevel[] profileLevels)
    {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("fake." + name)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setColorFormats(colorFormats)
                        .setProfileLevels(profileLevels)
                        .build())
                .build());
        // Input and output buffers are 64 KiB each, and the callback copies each input buffer to
        // the output unchanged, so decoding passes the compressed bytes straight through.
        ShadowMediaCodec.addDecoder("fake." + name, new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> out.put(in)));
    }

    /**
     * CodecProfileLevel exposes its values only as public fields, so the pair is filled in field
     * by field.
     */
    private static CodecProfileLevel profileLevel(int profile, int level)
    {
        CodecProfileLevel profileLevel = new CodecProfileLevel();
        profileLevel.profile = profile;
        profileLevel.level = level;
        return profileLevel;
    }

    /** Runs frames for ms milliseconds of the device's clock. */
    public static void runFrames(long ms) throws InterruptedException
    {
        // done counts up in FRAME_MS steps, so a wait of 25 ms runs three frames (at 0, 10 and 20)
        // and a wait of 0 runs none.
        for (long done = 0; done < ms; done += FRAME_MS)
        {
            // idleFor moves the paused main looper's clock forward and runs each message that
            // falls due within that span, which is where the player's main-thread callbacks are
            // delivered.
            shadowOf(getMainLooper()).idleFor(FRAME_MS, TimeUnit.MILLISECONDS);
            // A short real sleep gives the player's own threads wall-clock time to make progress
            // between frames, since the shadow clock alone does not run them.
            Thread.sleep(5);
        }
    }

    @Test
    public void run() throws Exception
    {
        // An empty default lets a missing property fail here with a usage message instead of
        // later, when the file is read.
        String calls = System.getProperty("calls", "");
        if (calls.isEmpty())
        {
            throw new IllegalArgumentException("Give a calls file: mvn -q test -Dtest=UnityHost -Dcalls=FILE");
        }
        // The device is prepared before the engine exists, so the decoders and activity are in
        // place when launchTelvaTor runs.
        setUpDevice();
        TelvaTorEngine engine = new TelvaTorEngine();
        engine.launchTelvaTor();

        for (String line : Files.readAllLines(Paths.get(calls)))
        {
            // After trimming, a blank line splits into one empty word and is skipped by the next
            // check, as is any line whose first word starts with #.
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty() || words[0].startsWith("#"))
            {
                continue;
            }
            // A wait line needs a number as its second word; "wait 50" runs five 10 ms frames,
            // then prints whatever the queues hold.
            if (words[0].equals("wait"))
            {
                runFrames(Long.parseLong(words[1]));
                printQueues(engine);
                continue;
            }
            // Everything after the method name stays text for now; "TelvaTor_Seek 0 1000" gives
            // args {"0", "1000"}.
            String[] args = Arrays.copyOfRange(words, 1, words.length);
            Object result = call(engine, words[0], args);
            // Method.invoke returns null for a void method, so those lines are echoed alone, and
            // any other result is printed after an arrow.
            System.out.println(line.trim() + (result == null ? "" : " -> " + result));
        }
    }

    /**
     * Resolves by name and argument count only, taking the first public method, inherited ones
     * included, that getMethods lists. Any exception the engine method throws arrives wrapped in
     * InvocationTargetException and ends the run.
     */
    private static Object call(TelvaTorEngine engine, String name, String[] args) throws Exception
    {
        for (Method method : TelvaTorEngine.class.getMethods())
        {
            if (method.getName().equals(name) && method.getParameterCount() == args.length)
            {
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; ++i)
                {
                    values[i] = convert(args[i], method.getParameterTypes()[i]);
                }
                return method.invoke(engine, values);
            }
        }
        throw new NoSuchMethodException(name + " with " + args.length + " arguments");
    }

    /**
     * Parses the text as int, long, float or boolean by the parameter's primitive type, and passes
     * any other type the text unchanged. parseBoolean gives false for anything but "true" in any
     * case, while the numeric parsers throw NumberFormatException on bad text.
     */
    private static Object convert(String value, Class<?> type)
    {
        if (type == int.class) return Integer.parseInt(value);
        if (type == long.class) return Long.parseLong(value);
        if (type == float.class) return Float.parseFloat(value);
        if (type == boolean.class) return Boolean.parseBoolean(value);
        return value;
    }

    /**
     * Reading an entry's type takes it off its queue, and the other getters then read that same
     * entry, so the type is read once and first for each entry. Each loop runs until its queue is
     * empty.
     */
    private static void printQueues(TelvaTorEngine engine)
    {
        while (!engine.TelvaTor_IsEventQueueEmpty())
        {
            int type = engine.TelvaTor_GetEventType();
            System.out.println("  event " + type + ", player " + engine.TelvaTor_GetEventPlayerIndex()
                    + ", params " + engine.TelvaTor_GetEventParam1() + " " + engine.TelvaTor_GetEventParam2()
                    + " " + engine.TelvaTor_GetEventParam3() + " " + engine.TelvaTor_GetEventParam4()
                    + ": " + engine.TelvaTor_GetEventStringParam());
        }
        while (!engine.TelvaTor_IsErrorQueueEmpty())
        {
            int type = engine.TelvaTor_GetErrorType();
            System.out.println("  error " + type + ", player " + engine.TelvaTor_GetErrorPlayerIndex()
                    + ", param " + engine.TelvaTor_GetErrorParam1() + ": " + engine.TelvaTor_GetErrorStringParam());
        }
    }
}
