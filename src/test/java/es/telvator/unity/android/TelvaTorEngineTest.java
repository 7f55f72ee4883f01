/*
 * Runs the engine under Robolectric through the same TelvaTor_* calls that Unity makes, grouped by
 * numbered job, then checks the rules those calls rest on. setUp builds the fake device through
 * UnityHost, launches and initialises an engine and empties its queues. tearDown releases the
 * players and puts back the static buffer settings that one test changes. Asynchronous results are
 * awaited with runUntil, which advances the shadow clock frame by frame. Queued entries are
 * compared as short strings built by drain, and a small MP4 on disk serves as media that the tests
 * expect to report 160 by 120 pixels and 2000 ms.
 */
package es.telvator.unity.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;

import es.telvator.unity.android.utilities.HisCustomerIDs;
import es.telvator.unity.android.utilities.LicenseRequest;
import es.telvator.unity.example.UnityHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Each job of the engine as Unity calls it, then the rules that they rest on. */
@RunWith(RobolectricTestRunner.class)
public class TelvaTorEngineTest
{
    /**
     * Absolute path to the sample clip; tests also append ".missing" to it to get a path with no
     * file behind it, which forces a playback error.
     */
    static final String TINY = new File("src/test/resources/media/tiny.mp4").getAbsolutePath();

    Activity activity;
    TelvaTorEngine engine;

    @Before
    public void setUp()
    {
        // ExoPlayer caches decoder lookups statically, so the cache is cleared before each test's
        // setUpDevice registers the fake decoders again.
        MediaCodecUtil.clearDecoderInfoCache();
        activity = UnityHost.setUpDevice();
        engine = new TelvaTorEngine();
        engine.launchTelvaTor();
        engine.TelvaTor_Init("NO-KEY", "1.0");
        // Whatever Init queued is discarded here, so each test's assertions see only the entries
        // its own calls produce.
        drain();
    }

    @After
    public void tearDown()
    {
        try
        {
            engine.TelvaTor_Release();
        }
        catch (NullPointerException e)
        {
            // A player whose set-up failed has no ExoPlayer to release.
        }
        // The buffer settings are static on TelvaTor and outlive the engine, so values one test
        // sets would reach the next; they are put back to 15000, 50000 and 2500 ms.
        TelvaTor.setMinBufferDurationInMs(15000);
        TelvaTor.setMaxBufferDurationInMs(50000);
        TelvaTor.setPlaybackBufferInMs(2500);
    }

    /** Runs frames until the condition holds, for at most ten seconds of the device's clock. */
    static void runUntil(BooleanSupplier condition) throws InterruptedException
    {
        // At most 1000 rounds of 10 ms; the condition is tested once more after the loop, so a
        // timeout fails with a message instead of passing silently.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); ++i)
        {
            UnityHost.runFrames(10);
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** Pops the queued events and errors as "event TYPE PLAYER PARAM1" and "error TYPE PLAYER". */
    List<String> drain()
    {
        // Reading the type pops the entry, and the player index and first parameter are then read
        // from it. The parameter is cast to int, so a playlist length of 3.0 becomes "event 1 0
        // 3".
        List<String> queued = new ArrayList<>();
        while (!engine.TelvaTor_IsEventQueueEmpty())
        {
            int type = engine.TelvaTor_GetEventType();
            queued.add("event " + type + " " + engine.TelvaTor_GetEventPlayerIndex() + " " + (int) engine.TelvaTor_GetEventParam1());
        }
        while (!engine.TelvaTor_IsErrorQueueEmpty())
        {
            queued.add("error " + engine.TelvaTor_GetErrorType() + " " + engine.TelvaTor_GetErrorPlayerIndex());
        }
        return queued;
    }

    /**
     * Drains both queues and keeps only type 1 entries, the playlist changes; other events and any
     * errors are thrown away rather than left queued.
     */
    List<String> playlistEvents()
    {
        List<String> events = drain();
        events.removeIf(event -> !event.startsWith("event 1 "));
        return events;
    }

    /** Adds a paused stream as player index player and waits until its first item is ready. */
    void addReadyStream(int player, String... urls) throws InterruptedException
    {
        engine.TelvaTor_AddStream(false, false, false, true);
        for (String url : urls)
        {
            engine.TelvaTor_AddVideoContent(player, url, 0);
        }
        // The width stays -1 until the player has reported a video size, so any other value means
        // the first item has loaded.
        runUntil(() -> engine.TelvaTor_GetVideoWidth(player) != -1);
    }

    // Job 1
    @Test
    public void initConnectsToUnitysActivityAndRefusesOldAndroid()
    {
        // A second engine is launched to read its debug log straight after launchTelvaTor, then
        // initialised on the real SDK level to show that Init queues no error.
        TelvaTorEngine unity = new TelvaTorEngine();
        unity.launchTelvaTor();
        assertEquals("TELVATOR: TelvaTorBridge_Success", unity._debugLog);
        unity.TelvaTor_Init("NO-KEY", "1.0");
        assertTrue(unity.TelvaTor_IsErrorQueueEmpty());

        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is set to Android 7.1 (API 25) only for the Init call and restored in finally,
        // so later tests see the real level even if Init throws; Init then queues error type 3.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try
        {
            engine.TelvaTor_Init("NO-KEY", "1.0");
        }
        finally
        {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(3, engine.TelvaTor_GetErrorType());
        assertTrue(engine.TelvaTor_GetErrorStringParam().startsWith("TELVATOR_ERROR_ANDROID_API_NOT_SUPPORTED"));
    }

    // Job 2
    @Test
    public void releasingAStreamRenumbersTheOthers()
    {
        for (int i = 0; i < 3; ++i)
        {
            engine.TelvaTor_AddStream(false, false, false, true);
        }
        engine.TelvaTor_ReleaseStream(1);
        // Releasing index 1 of three players queues one entry with type 10, player index 1 and
        // first parameter 2; the player formerly at index 2 answers as index 1, and index 2 then
        // has no player.
        assertEquals(List.of("event 10 1 2"), drain());

        engine.TelvaTor_Play(1);
        assertTrue(engine.TelvaTor_GetDebugLog(1).startsWith("PlayerIndex: 1, TelvaTor: Play"));
        assertEquals("NULL Player", engine.TelvaTor_GetDebugLog(2));

        // Release removes every player and leaves the event queue empty.
        engine.TelvaTor_Release();
        assertEquals("NULL Player", engine.TelvaTor_GetDebugLog(0));
        assertTrue(engine.TelvaTor_IsEventQueueEmpty());
    }

    // Job 3
    @Test
    public void playlistTakesLocalFilesAndUnityAssetPaths() throws Exception
    {
        // A copy in external storage gives the bare name "tiny.mp4" a file to resolve to, next to
        // an absolute path and a Unity jar:file asset path; each added item queues one playlist
        // event, with lengths 1 to 3.
        Files.copy(new File(TINY).toPath(), new File(Environment.getExternalStorageDirectory(), "tiny.mp4").toPath());
        addReadyStream(0, TINY, "jar:file:///data/app/game.apk!/assets/tiny.mp4", "tiny.mp4");
        assertEquals(List.of("event 1 0 1", "event 1 0 2", "event 1 0 3"), playlistEvents());

        // The reported URL index changes at once, before the item loads; waiting for width 160
        // then shows that items 1 and 2 both load.
        engine.TelvaTor_ChangeVideoContent(0, 1);
        assertEquals(1, engine.TelvaTor_GetCurrentUrlIndex(0));
        runUntil(() -> engine.TelvaTor_GetVideoWidth(0) == 160);
        engine.TelvaTor_ChangeVideoContent(0, 2);
        runUntil(() -> engine.TelvaTor_GetVideoWidth(0) == 160);

        // Changing content by URL string leaves a single-item playlist, hence exactly one playlist
        // event of length 1.
        engine.TelvaTor_ChangeVideoContentStringParam(0, TINY, 0);
        runUntil(() -> engine.TelvaTor_GetVideoWidth(0) == 160);
        assertEquals(List.of("event 1 0 1"), playlistEvents());

        // Clearing the playlist leaves no current item, reported as -1, and queues a playlist
        // event of length 0.
        engine.TelvaTor_CleanPlaylist(0);
        assertEquals(-1, engine.TelvaTor_GetCurrentUrlIndex(0));
        assertEquals(List.of("event 1 0 0"), playlistEvents());
    }

    @Test
    public void prepareAgainRetriesAfterAPlayerError() throws Exception
    {
        engine.TelvaTor_AddStream(false, false, false, true);
        engine.TelvaTor_AddVideoContent(0, TINY + ".missing", 0);
        // The missing file makes the player queue error type 4; after draining it, PrepareAgain
        // must make the player try again and queue the same error anew.
        runUntil(() -> !engine.TelvaTor_IsErrorQueueEmpty());
        drain();

        engine.TelvaTor_PrepareAgain(0);
        runUntil(() -> !engine.TelvaTor_IsErrorQueueEmpty());
        assertEquals(4, engine.TelvaTor_GetErrorType());
    }

    @Test
    public void removingTheCurrentItemMovesOnAndRemovingTheLastRebuildsThePlayer() throws Exception
    {
        addReadyStream(0, TINY, TINY);
        // Index 5 is past the two-item playlist, so the call is refused in the debug log.
        engine.TelvaTor_RemoveVideoContent(0, 5);
        assertTrue(engine.TelvaTor_GetDebugLog(0).endsWith("urlIndex out of bounds: urlIndex 5"));
        drain();

        // Removing the current item at index 0 makes the former second item current at index 0,
        // and the playlist event reports length 1.
        engine.TelvaTor_RemoveVideoContent(0, 0);
        assertEquals(0, engine.TelvaTor_GetCurrentUrlIndex(0));
        assertTrue(drain().contains("event 1 0 1"));

        // Removing the last item empties the playlist with exactly one length 0 event and index
        // -1, and player index 0 still accepts and loads new content afterwards.
        engine.TelvaTor_RemoveVideoContent(0, 0);
        assertEquals(List.of("event 1 0 0"), drain());
        assertEquals(-1, engine.TelvaTor_GetCurrentUrlIndex(0));

        engine.TelvaTor_AddVideoContent(0, TINY, 0);
        runUntil(() -> engine.TelvaTor_GetVideoWidth(0) == 160);
    }

    // Job 4
    @Test
    public void playbackControlsDriveThePlayer() throws Exception
    {
        addReadyStream(0, TINY);
        engine.TelvaTor_Play(0);
        // The position must pass 300 ms before pausing, which shows that Play started playback.
        runUntil(() -> engine.TelvaTor_GetVideoPosition(0) > 300);

        engine.TelvaTor_Pause(0);
        engine.TelvaTor_Seek(0, 1000);
        UnityHost.runFrames(200);
        // While paused, the seek lands on exactly 1000 ms and stays there through 200 ms of
        // frames.
        assertEquals(1000, engine.TelvaTor_GetVideoPosition(0));

        engine.TelvaTor_SetVolume(0, 0.5f);
        // The volume shows up only in the debug log, which ends with the value followed by a
        // space.
        assertTrue(engine.TelvaTor_GetDebugLog(0).endsWith("to 0.5 "));
        engine.TelvaTor_SetPlaybackSpeedRate(0, 2f);
        assertEquals(2f, engine.TelvaTor_GetPlaybackSpeedRate(0), 0f);

        engine.TelvaTor_Stop(0);
        // After Stop, the test waits for a video size again, after which the position is back at
        // 0.
        runUntil(() -> engine.TelvaTor_GetVideoWidth(0) != -1);
        assertEquals(0, engine.TelvaTor_GetVideoPosition(0));
    }

    // Job 5
    @Test
    public void playbackInfoReportsTheMedia() throws Exception
    {
        engine.TelvaTor_AddStream(false, false, false, true);
        // With no content yet, the duration is -1 and the debug log says the stream is not a
        // playlist.
        assertEquals(-1, engine.TelvaTor_GetVideoDuration(0));
        assertTrue(engine.TelvaTor_GetDebugLog(0).contains("Non-playlist"));

        engine.TelvaTor_AddVideoContent(0, TINY, 0);
        runUntil(() -> engine.TelvaTor_GetVideoWidth(0) != -1);
        assertEquals(2000, engine.TelvaTor_GetVideoDuration(0));
        assertEquals(160, engine.TelvaTor_GetVideoWidth(0));
        assertEquals(120, engine.TelvaTor_GetVideoHeight(0));
        assertEquals(0, engine.TelvaTor_GetVideoPosition(0));
        // Reading the position rewrites the debug log, so the log shows the latest getter call
        // rather than the load.
        assertEquals("PlayerIndex: 0, TelvaTor: getCurrentVideoPosition, Position: 0", engine.TelvaTor_GetDebugLog(0));
    }

    // Job 6
    @Test
    public void eventQueueHandsOutEachEventOnce() throws Exception
    {
        // -1 is the type returned when the event queue is empty.
        assertEquals(-1, engine.TelvaTor_GetEventType());
        addReadyStream(0, TINY);

        assertEquals(1, engine.TelvaTor_GetEventType());
        assertEquals(0, engine.TelvaTor_GetEventPlayerIndex());
        assertEquals(1f, engine.TelvaTor_GetEventParam1(), 0f);
        assertEquals("TELVATOR_EVENT_PLAYLIST_CHANGE: Parameter 1: PlayList length", engine.TelvaTor_GetEventStringParam());
        // Events are popped one by one up to the video size event (type 3), and a -1 first would
        // mean the queue ran dry. The parameter getters then read that same entry: 160 by 120, no
        // rotation, pixel ratio 1.
        for (int type = engine.TelvaTor_GetEventType(); type != 3; type = engine.TelvaTor_GetEventType())
        {
            assertTrue(type != -1);
        }
        assertEquals(160f, engine.TelvaTor_GetEventParam1(), 0f);
        assertEquals(120f, engine.TelvaTor_GetEventParam2(), 0f);
        assertEquals(0f, engine.TelvaTor_GetEventParam3(), 0f);
        assertEquals(1f, engine.TelvaTor_GetEventParam4(), 0f);
    }

    // Job 7
    @Test
    public void errorQueueReportsPlayerErrors() throws Exception
    {
        assertEquals(-1, engine.TelvaTor_GetErrorType());
        engine.TelvaTor_AddStream(false, false, false, true);
        engine.TelvaTor_AddVideoContent(0, TINY + ".missing", 0);
        runUntil(() -> !engine.TelvaTor_IsErrorQueueEmpty());

        assertEquals(4, engine.TelvaTor_GetErrorType());
        assertEquals(0, engine.TelvaTor_GetErrorPlayerIndex());
        assertEquals(2, (int) engine.TelvaTor_GetErrorParam1() / 1000); // ExoPlayer's input/output errors
        assertTrue(engine.TelvaTor_GetErrorStringParam().startsWith("TELVATOR_ERROR_PLAYBACK: "));
        // The single read of the type took the only entry, so the queue is empty again.
        assertTrue(engine.TelvaTor_IsErrorQueueEmpty());
    }

    // Job 11
    @Test
    public void bufferSettingsApplyWhenAPlayerIsNextSetUp() throws Exception
    {
        engine.TelvaTor_SetMinBufferDurationInMs(6000);
        engine.TelvaTor_SetMaxBufferDurationInMs(8000);
        engine.TelvaTor_SetPlaybackBufferInMs(7000);
        engine.TelvaTor_AddStream(false, false, false, true);
        // ExoPlayer's load control requires the minimum buffer to be at least the playback buffer,
        // and 6000 ms is less than 7000 ms. Player 0's set-up therefore fails, which leaves it
        // without an ExoPlayer; tearDown tolerates this.
        assertTrue(engine.TelvaTor_GetDebugLog(0).contains("cannot be less than"));

        engine.TelvaTor_SetPlaybackBufferInMs(1000);
        // With the playback buffer lowered to 1000 ms, the next stream set up, index 1, loads
        // normally, while player 0 still reports a null player.
        addReadyStream(1, TINY);
        engine.TelvaTor_AddVideoContent(0, TINY, 0);
        assertTrue(engine.TelvaTor_GetDebugLog(0).endsWith("error Player null"));
    }

    // Job 12
    @Test
    public void licenceIsCheckedWhenThePlayerIsFirstReady() throws Exception
    {
        addReadyStream(0, TINY);
        // The first ready state queues an entry of error type 11 for player 0; no watermark is
        // needed and the playback limit reads -1.
        assertTrue(drain().contains("error 11 0"));
        assertFalse(engine.TelvaTor_IsWatermarkNeeded());
        assertEquals(-1, engine.TelvaTor_GetPlaybackDurationLimit());

        // The seek makes the player buffer and become ready again, yet no second type 11 entry
        // appears, because the listener checks only once.
        engine.TelvaTor_Seek(0, 1000);
        UnityHost.runFrames(300);
        assertFalse(drain().contains("error 11 0"));
    }

    @Test
    public void licenceIsRefusedWithoutAnAutomaticDate() throws Exception
    {
        // With automatic time off, the check queues error type 2 instead, and the watermark flag
        // stays false.
        Settings.Global.putInt(activity.getContentResolver(), Settings.Global.AUTO_TIME, 0);
        addReadyStream(0, TINY);
        assertTrue(drain().contains("error 2 0"));
        assertFalse(LicenseRequest.isWatermarkNeeded);
    }

    // Job 13
    @Test
    public void textureCallsReachThePlayerAndFramesNeedAGlContext() throws Exception
    {
        engine.TelvaTor_SetOpenGLVersion(true);
        addReadyStream(0, TINY);
        // With one player, the same texture call returns 0 when its last argument is 0 and -1 when
        // it is 1.
        assertEquals(0, engine.TelvaTor_SetUnityTexture(7, 160, 120, 0, 0));
        assertEquals(-1, engine.TelvaTor_SetUnityTexture(7, 160, 120, 0, 1));
        engine.TelvaTor_UpdateUnityTexture(7, 160, 120, 0);

        engine.TelvaTor_UpdateFrame(0);
        // Robolectric provides no EGL context, so UpdateFrame stops and records that in the debug
        // log.
        assertEquals("PlayerIndex: 0TelvaTor: updateFrame, EGL_NO_CONTEXT", engine.TelvaTor_GetDebugLog(0));
    }

    // Job 14
    @Test
    public void networkBandwidthComesFromTheActiveNetwork()
    {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).setLinkDownstreamBandwidthKbps(5000);
        // The shadow connectivity manager reports 5000 kbps downstream for the active network, and
        // the engine returns that value as is.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);

        assertEquals(5000, engine.TelvaTor_GetNetworkBandwidth());

        shadowOf(cm).setDefaultNetworkActive(false);
        // Once the default network is marked inactive, the reported bandwidth drops to 0.
        assertEquals(0, engine.TelvaTor_GetNetworkBandwidth());
    }

    // Job 15
    @Test
    public void everyCustomerIsAcceptedWhileNoIdIsListed()
    {
        assertTrue(HisCustomerIDs.getCustomerID("any-customer"));
    }

    @Test
    public void contentTypeMapsToMimeType()
    {
        // Content type 1 maps to the HLS MIME type, 2 to DASH, and 0 to an empty string, which
        // leaves the choice to the URL.
        assertEquals("application/x-mpegURL", engine.getMimeType(1));
        assertEquals("application/dash+xml", engine.getMimeType(2));
        assertEquals("", engine.getMimeType(0));
    }

    @Test
    public void bitrateBoundsMayNotCross() throws Exception
    {
        addReadyStream(0, TINY);
        engine.TelvaTor_SetMinBitrate(0, 1000);
        engine.TelvaTor_SetMaxBitrate(0, 500);
        // Each bound is checked against the other's current value: with min 1000, a max of 500 is
        // refused.
        assertTrue(engine.TelvaTor_GetDebugLog(0).endsWith("error MaxBitrate can't be lower than MinBitRate 1000"));

        engine.TelvaTor_SetMaxBitrate(0, 2000);
        engine.TelvaTor_SetMinBitrate(0, 3000);
        // Once max is 2000, a min of 3000 is refused in the same way.
        assertTrue(engine.TelvaTor_GetDebugLog(0).endsWith("error MinBitrate can't be greater than MaxBitRate 2000"));
    }
}
