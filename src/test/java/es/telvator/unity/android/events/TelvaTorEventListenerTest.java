/*
 * Drives a TelvaTorEventListener by hand under Robolectric, with no media playing, and checks what
 * its callbacks leave in the shared TelvaTor and in the engine's event queue. Each test builds
 * ExoPlayer track groups, video sizes or timelines and passes them to the listener. It then reads
 * back the track lists, the chosen video index and the queued events. Events are read by polling
 * TelvaTor_GetEventType, and the other getters are then read for the event that was just taken.
 */
package es.telvator.unity.android.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.video.VideoSize;
import com.google.common.collect.ImmutableList;

import es.telvator.unity.android.TelvaTor;
import es.telvator.unity.android.TelvaTorEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Robolectric runner supplies the Android application context that ExoPlayer.Builder needs.
 */
@RunWith(RobolectricTestRunner.class)
public class TelvaTorEventListenerTest
{
    private final TelvaTorEngine engine = new TelvaTorEngine();
    private final TelvaTor telvaTor = new TelvaTor(engine, false, 0, false, false, true);
    private final ExoPlayer player = new ExoPlayer.Builder(RuntimeEnvironment.getApplication()).build();
    /**
     * The 2 is the player index that the tests expect back from TelvaTor_GetEventPlayerIndex.
     */
    private final TelvaTorEventListener listener = new TelvaTorEventListener(telvaTor, player, 2);

    @Before
    public void emptyTheQueues()
    {
        // Each poll takes one event, and -1 ends the loop as an empty queue. Anything already
        // queued would otherwise shift the reads in the tests.
        while (engine.TelvaTor_GetEventType() != -1)
        {
        }
    }

    private static Tracks.Group group(Format... formats)
    {
        // The support and selection arrays are sized to the formats, and all their entries are
        // zero and false, so no track is marked selected.
        return new Tracks.Group(new TrackGroup(formats), false, new int[formats.length], new boolean[formats.length]);
    }

    private static Format video(String id, int width, int bitrate)
    {
        // Height is width * 3 / 4 in integer math, so 320 gives 240 and 160 gives 120, as asserted
        // below.
        return new Format.Builder().setId(id).setSampleMimeType(MimeTypes.VIDEO_H264)
                .setWidth(width).setHeight(width * 3 / 4).setPeakBitrate(bitrate).setFrameRate(25f).build();
    }

    @Test
    public void tracksAreSortedByTypeWithTheirGroupAndIndex()
    {
        // Group order sets the expected group indices: the ID3 group is 0, video is 1, audio is 2
        // and text is 3.
        listener.onTracksChanged(new Tracks(ImmutableList.of(
                group(new Format.Builder().setId("meta").setSampleMimeType(MimeTypes.APPLICATION_ID3).build()),
                group(video("hi", 320, 60000), video("lo", 160, 30000)),
                group(new Format.Builder().setId("aspa").setSampleMimeType(MimeTypes.AUDIO_AAC).setLanguage("spa").build()),
                group(new Format.Builder().setId("sen").setSampleMimeType(MimeTypes.TEXT_VTT).setLanguage("en").build()))));

        assertEquals(2, telvaTor._videoTracks.size());
        // "lo" is the second format of group 1, so both its list position and its track index are
        // 1.
        assertEquals("lo", telvaTor._videoTracks.get(1)._id);
        assertEquals(1, telvaTor._videoTracks.get(1)._groupIndex);
        assertEquals(1, telvaTor._videoTracks.get(1)._trackIndex);
        assertEquals(160, telvaTor._videoTracks.get(1)._width);
        assertEquals(120, telvaTor._videoTracks.get(1)._height);
        // The expected bitrate is the peak bitrate given in video().
        assertEquals(30000, telvaTor._videoTracks.get(1)._bitrate);
        assertEquals(25f, telvaTor._videoTracks.get(1)._frameRate, 0f);
        assertEquals("es", telvaTor._audioTracks.get(0)._language); // ExoPlayer normalizes "spa"
        assertEquals(2, telvaTor._audioTracks.get(0)._groupIndex);
        assertEquals("sen", telvaTor._subtitleTracks.get(0)._id);
        assertEquals("en", telvaTor._subtitleTracks.get(0)._language);

        // 160 by 120 matches "lo", so index 1 is chosen. 100 by 100 matches no track, and the
        // index stays at 1.
        listener.onVideoSizeChanged(new VideoSize(160, 120));
        assertEquals(1, telvaTor._videoIndex);
        listener.onVideoSizeChanged(new VideoSize(100, 100));
        assertEquals(1, telvaTor._videoIndex);
        // Both size changes queue a type 3 event. After the second read, the getters report the
        // 100 by 100 event.
        assertEquals(3, engine.TelvaTor_GetEventType());
        assertEquals(3, engine.TelvaTor_GetEventType());
        assertEquals(2, engine.TelvaTor_GetEventPlayerIndex());
        assertEquals(100f, engine.TelvaTor_GetEventParam2(), 0f);
    }

    @Test
    public void onlyPlaylistChangesQueueAPlaylistEvent()
    {
        // A source update queues nothing. Only a playlist change queues a type 1 event, with
        // param1 0 for the empty timeline.
        listener.onTimelineChanged(Timeline.EMPTY, Player.TIMELINE_CHANGE_REASON_SOURCE_UPDATE);
        assertTrue(engine.TelvaTor_IsEventQueueEmpty());

        listener.onTimelineChanged(Timeline.EMPTY, Player.TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED);
        assertEquals(1, engine.TelvaTor_GetEventType());
        assertEquals(0f, engine.TelvaTor_GetEventParam1(), 0f);
    }
}
