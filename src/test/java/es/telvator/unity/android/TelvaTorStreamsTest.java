package es.telvator.unity.android;

import static es.telvator.unity.android.TelvaTorEngineTest.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.sun.net.httpserver.HttpServer;

import es.telvator.unity.example.UnityHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/** Streams served from loopback, with their video, caption and audio tracks. */
@RunWith(RobolectricTestRunner.class)
public class TelvaTorStreamsTest
{
    HttpServer server;
    String base;
    TelvaTorEngine engine;

    @Before
    public void setUp() throws Exception
    {
        Path media = Paths.get("src/test/resources/media");
        // Port 0 lets the system choose a free port, and base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The leading slash is dropped so the path resolves inside the media folder;
            // /hls/master.m3u8 maps to media/hls/master.m3u8.
            Path file = media.resolve(exchange.getRequestURI().getPath().substring(1));
            byte[] body = Files.exists(file) ? Files.readAllBytes(file) : new byte[0];
            // A missing or empty file is answered with 404 and length -1, meaning no body; any
            // other file gets 200 with its exact length.
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        MediaCodecUtil.clearDecoderInfoCache();
        UnityHost.setUpDevice();
        engine = new TelvaTorEngine();
        engine.launchTelvaTor();
        engine.TelvaTor_Init("NO-KEY", "1.0");
        engine.TelvaTor_AddStream(false, false, false, true);
    }

    @After
    public void tearDown()
    {
        engine.TelvaTor_Release();
        server.stop(0);
    }

    ExoPlayer player()
    {
        // Field names must match the engine's private fields, and a mismatch surfaces only when a
        // test runs.
        List<TelvaTor> players = ReflectionHelpers.getField(engine, "_players");
        return ReflectionHelpers.getField(players.get(0), "_player");
    }

    /** The format that the player plays for a track type, or null. */
    Format selected(int trackType)
    {
        for (Tracks.Group group : player().getCurrentTracks().getGroups())
        {
            for (int i = 0; i < group.length; ++i)
            {
                if (group.getType() == trackType && group.isTrackSelected(i))
                {
                    return group.getTrackFormat(i);
                }
            }
        }
        return null;
    }

    void addReady(String path, int type) throws InterruptedException
    {
        // Type 1 asks for HLS and 2 for DASH, while 0 leaves it to the URL's extension.
        engine.TelvaTor_AddVideoContent(0, base + path, type);
        runUntil(() -> engine.TelvaTor_GetVideoWidth(0) != -1);
    }

    // Job 3, HLS: by type or by the .m3u8 extension
    @Test
    public void hlsStreamsPlayByTypeOrExtension() throws Exception
    {
        addReady("hls/master.m3u8", 1);
        // Both sample streams last 4000 ms.
        assertEquals(4000, engine.TelvaTor_GetVideoDuration(0));

        // With type 0, the .m3u8 extension alone picks HLS, and the single-variant playlist pl_lo
        // plays at width 160.
        engine.TelvaTor_ChangeVideoContentStringParam(0, base + "hls/pl_lo.m3u8", 0);
        runUntil(() -> engine.TelvaTor_GetVideoWidth(0) == 160);
    }

    // Job 3, DASH: by type or by the .mpd extension
    @Test
    public void dashStreamsPlayByTypeOrExtension() throws Exception
    {
        addReady("dash/manifest.mpd", 2);
        assertEquals(4000, engine.TelvaTor_GetVideoDuration(0));

        // The same manifest given with type 0 relies on the .mpd extension alone.
        engine.TelvaTor_ChangeVideoContentStringParam(0, base + "dash/manifest.mpd", 0);
        runUntil(() -> engine.TelvaTor_GetVideoDuration(0) == 4000);
    }

    // Job 3, progressive stream over http
    @Test
    public void progressiveStreamsPlayOverHttp() throws Exception
    {
        addReady("tiny.mp4", 0);
        assertEquals(2000, engine.TelvaTor_GetVideoDuration(0));
        assertEquals(160, engine.TelvaTor_GetVideoWidth(0));
    }

    // Job 8
    @Test
    public void videoTracksAreListedAndOneCanBePinned() throws Exception
    {
        addReady("hls/master.m3u8", 1);
        // The HLS master lists two video variants: track 1 is 160 by 120 at 50600 bps and 10 fps,
        // and track 0 has 83600 bps.
        assertEquals(2, engine.TelvaTor_GetTrackCount(0));
        assertEquals("1", engine.TelvaTor_GetTrackID(0, 1));
        assertEquals(50600, engine.TelvaTor_GetTrackBitrate(0, 1));
        assertEquals(160, engine.TelvaTor_GetTrackWidth(0, 1));
        assertEquals(120, engine.TelvaTor_GetTrackHeight(0, 1));
        assertEquals(10f, engine.TelvaTor_GetTrackFrameRate(0, 1), 0f);
        assertEquals(83600, engine.TelvaTor_GetTrackBitrate(0, 0));

        engine.TelvaTor_SelectTrack(0, 1);
        // Selecting track 1 pins both the minimum and maximum video bitrate to 50600, so
        // adaptation can only pick that variant.
        assertEquals(50600, player().getTrackSelectionParameters().minVideoBitrate);
        assertEquals(50600, player().getTrackSelectionParameters().maxVideoBitrate);
        runUntil(() -> selected(C.TRACK_TYPE_VIDEO) != null && selected(C.TRACK_TYPE_VIDEO).bitrate == 50600);

        engine.TelvaTor_SetMaxBitrate(0, 40000);
        // The pinned minimum then blocks a maximum of 40000.
        assertTrue(engine.TelvaTor_GetDebugLog(0).endsWith("error MaxBitrate can't be lower than MinBitRate 50600"));
    }

    @Test
    public void enableAbrRestoresTheBoundsThatDisableAbrSaved() throws Exception
    {
        addReady("hls/master.m3u8", 1);
        engine.TelvaTor_SetMinBitrate(0, 40000);
        engine.TelvaTor_DisableABR(0);
        // The playing variant is found by comparing the current width with track 0's, and
        // DisableABR pins both bounds to its bitrate.
        int playing = engine.TelvaTor_GetVideoWidth(0) == engine.TelvaTor_GetTrackWidth(0, 0) ? 0 : 1;
        int pinned = engine.TelvaTor_GetTrackBitrate(0, playing);
        assertEquals(pinned, player().getTrackSelectionParameters().minVideoBitrate);
        assertEquals(pinned, player().getTrackSelectionParameters().maxVideoBitrate);

        engine.TelvaTor_EnableABR(0);
        // EnableABR restores the minimum set before (40000) and a maximum of Integer.MAX_VALUE.
        assertEquals(40000, player().getTrackSelectionParameters().minVideoBitrate);
        assertEquals(Integer.MAX_VALUE, player().getTrackSelectionParameters().maxVideoBitrate);
    }

    // Job 9
    @Test
    public void captionsAreListedSelectedAndSwitchedOff() throws Exception
    {
        addReady("hls/master.m3u8", 1);
        // Two caption tracks; track 0's ID is subs:English and track 1's language is es.
        assertEquals(2, engine.TelvaTor_GetCaptionCount(0));
        assertEquals("subs:English", engine.TelvaTor_GetCaptionID(0, 0));
        assertEquals("es", engine.TelvaTor_GetCaptionLanguage(0, 1));

        engine.TelvaTor_SelectCaptionTrack(0, 1);
        // Captions are chosen by language: selecting track 1 makes es the preferred text language,
        // and ExoPlayer then selects a Spanish text track.
        assertEquals("es", player().getTrackSelectionParameters().preferredTextLanguages.get(0));
        runUntil(() -> selected(C.TRACK_TYPE_TEXT) != null && "es".equals(selected(C.TRACK_TYPE_TEXT).language));

        engine.TelvaTor_EnableCaptions(0, false);
        // Switching captions off adds the text type to disabledTrackTypes, after which no text
        // track is selected.
        assertTrue(player().getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
        runUntil(() -> selected(C.TRACK_TYPE_TEXT) == null);
    }

    // Job 10
    @Test
    public void audioLanguagesAreListedAndSelected() throws Exception
    {
        addReady("dash/manifest.mpd", 2);
        // The DASH manifest has two audio tracks, English at index 0 and ID 3 at index 1.
        assertEquals(2, engine.TelvaTor_GetAudioCount(0));
        assertEquals("3", engine.TelvaTor_GetAudioID(0, 1));
        assertEquals("en", engine.TelvaTor_GetAudioLanguage(0, 0));

        engine.TelvaTor_SelectAudioTrack(0, 1);
        // Selecting audio track 1 makes es the preferred audio language, which ExoPlayer then
        // plays.
        assertEquals("es", player().getTrackSelectionParameters().preferredAudioLanguages.get(0));
        runUntil(() -> selected(C.TRACK_TYPE_AUDIO) != null && "es".equals(selected(C.TRACK_TYPE_AUDIO).language));
    }

    @Test
    public void trackIndicesOutOfRangeAreOnlyLogged() throws Exception
    {
        addReady("hls/master.m3u8", 1);
        engine.TelvaTor_SelectTrack(0, 2);
        // Index 2 of two video tracks, -1 for captions and 2 for audio are each refused in the
        // debug log.
        assertTrue(engine.TelvaTor_GetDebugLog(0).endsWith("error index out of bounds, trackIndex: 2"));
        engine.TelvaTor_SelectCaptionTrack(0, -1);
        assertTrue(engine.TelvaTor_GetDebugLog(0).endsWith("error index out of bounds, cctrackIndex: -1"));
        engine.TelvaTor_SelectAudioTrack(0, 2);
        assertTrue(engine.TelvaTor_GetDebugLog(0).endsWith("error index out of bounds, cctrackIndex: 2"));
        // None of the refused calls changed the selection: the minimum video bitrate is still 0
        // and no audio language is preferred.
        assertEquals(0, player().getTrackSelectionParameters().minVideoBitrate);
        assertTrue(player().getTrackSelectionParameters().preferredAudioLanguages.isEmpty());
    }
}
