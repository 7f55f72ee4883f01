/*
 * Mirrors what one ExoPlayer reports into its TelvaTor and into TelvaTorEngine's static queues.
 * Track changes rebuild the TelvaTor's video, audio and subtitle lists. Video size, playback state
 * and playlist changes each become an EventParams entry, and each player error becomes an
 * ErrorParams entry, both queued for Unity to poll. The first time the player reaches the ready
 * state, the listener also runs the TelvaTor's licence check once.
 */
package es.telvator.unity.android.events;

import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.video.VideoSize;

import es.telvator.unity.android.TelvaTor;
import es.telvator.unity.android.TelvaTorEngine;
import es.telvator.unity.android.tracks.TelvaTorAudioTrack;
import es.telvator.unity.android.tracks.TelvaTorSubtitleTrack;
import es.telvator.unity.android.tracks.TelvaTorVideoTrack;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the events of one ExoPlayer into entries of the engine's event and error queues, and
 * keeps the track lists of its TelvaTor up to date. The player index is the one the player had
 * when it was set up.
 */
public class TelvaTorEventListener implements Player.Listener
{
    /**
     * These codes are what the engine's type getters hand back to the caller; the engine tests
     * check 1, 3 and 4 by their numeric values.
     */
    public static final int TELVATOR_EVENT_PLAYLIST_CHANGE = 1;
    public static final int TELVATOR_EVENT_PLAYBACK_STATE_CHANGE = 2;
    public static final int TELVATOR_EVENT_VIDEO_SIZE_CHANGE = 3;
    public static final int TELVATOR_ERROR_PLAYBACK = 4;

    private final TelvaTor _telvaTor;
    private final ExoPlayer _player;
    private final int _playerIndex;
    private boolean _licenseChecked = false;

    public TelvaTorEventListener(TelvaTor telvaTor, ExoPlayer player, int playerIndex)
    {
        _telvaTor = telvaTor;
        _player = player;
        _playerIndex = playerIndex;
        // A new player has no tracks until its first media is loaded.
        _telvaTor._videoTracks = new ArrayList<>();
        _telvaTor._audioTracks = new ArrayList<>();
        _telvaTor._subtitleTracks = new ArrayList<>();
    }

    @Override
    public void onTracksChanged(Tracks tracks)
    {
        // New lists are filled first and assigned together at the end, so the TelvaTor's lists are
        // swapped whole rather than edited in place, and tracks that disappeared are dropped.
        List<TelvaTorVideoTrack> videoTracks = new ArrayList<>();
        List<TelvaTorAudioTrack> audioTracks = new ArrayList<>();
        List<TelvaTorSubtitleTrack> subtitleTracks = new ArrayList<>();

        // Each entry records its group index and its index inside the group, which together locate
        // its format again in the Tracks groups. With a video group of two tracks followed by an
        // audio group of one, the entries are video (0,0) and (0,1) and audio (1,0).
        for (int groupIndex = 0; groupIndex < tracks.getGroups().size(); ++groupIndex)
        {
            Tracks.Group group = tracks.getGroups().get(groupIndex);
            for (int trackIndex = 0; trackIndex < group.length; ++trackIndex)
            {
                Format format = group.getTrackFormat(trackIndex);
                // Groups of any other type, such as metadata, fall to the default branch and
                // appear in none of the lists.
                switch (group.getType())
                {
                    case C.TRACK_TYPE_VIDEO:
                        videoTracks.add(new TelvaTorVideoTrack(groupIndex, trackIndex, format.id,
                                format.width, format.height, format.bitrate, format.frameRate));
                        break;
                    case C.TRACK_TYPE_AUDIO:
                        audioTracks.add(new TelvaTorAudioTrack(groupIndex, trackIndex, format.id, format.language));
                        break;
                    case C.TRACK_TYPE_TEXT:
                        subtitleTracks.add(new TelvaTorSubtitleTrack(groupIndex, trackIndex, format.id, format.language));
                        break;
                    default:
                        break;
                }
            }
        }
        _telvaTor._videoTracks = videoTracks;
        _telvaTor._audioTracks = audioTracks;
        _telvaTor._subtitleTracks = subtitleTracks;
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize)
    {
        // The TelvaTor gets the new size before the event is queued, and the event carries width,
        // height, unapplied rotation and pixel ratio; for the engine tests' sample clip these are
        // 160, 120, 0 and 1.
        _telvaTor.updateCurrentVideoTrack(videoSize.width, videoSize.height);

        EventParams eventParams = new EventParams();
        eventParams._event = TELVATOR_EVENT_VIDEO_SIZE_CHANGE;
        eventParams._playerIndex = _playerIndex;
        eventParams._param1 = videoSize.width;
        eventParams._param2 = videoSize.height;
        eventParams._param3 = videoSize.unappliedRotationDegrees;
        eventParams._param4 = videoSize.pixelWidthHeightRatio;
        eventParams._stringParam = "TELVATOR_EVENT_VIDEO_SIZE_CHANGE: Parameter 1: Width, Parameter 2: Height, Parameter 3: Rotation degrees, Parameter 4: Pixel width height ratio";
        TelvaTorEngine.addEventToQueue(eventParams);
    }

    @Override
    public void onPlaybackStateChanged(int playbackState)
    {
        EventParams eventParams = new EventParams();
        eventParams._event = TELVATOR_EVENT_PLAYBACK_STATE_CHANGE;
        eventParams._playerIndex = _playerIndex;
        // The state is ExoPlayer's Player.STATE_* number, stored as a float; STATE_READY is 3.
        eventParams._param1 = playbackState;
        eventParams._stringParam = "TELVATOR_EVENT_PLAYBACK_STATE_CHANGE: Parameter 1: Playback state (1 idle, 2 buffering, 3 ready, 4 ended)";
        TelvaTorEngine.addEventToQueue(eventParams);

        // The licence is checked once per player set-up, when it first has media ready to play.
        if (playbackState == Player.STATE_READY && !_licenseChecked)
        {
            // The flag is set before the check runs, so a later ready state in the same set-up,
            // for example after a seek, skips it, as the engine tests expect.
            _licenseChecked = true;
            _telvaTor.checkLicenseKey();
        }
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason)
    {
        // Only playlist edits are reported; timeline updates from loading media or source
        // refreshes return here without queuing anything.
        if (reason != Player.TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED)
        {
            return;
        }
        EventParams eventParams = new EventParams();
        eventParams._event = TELVATOR_EVENT_PLAYLIST_CHANGE;
        eventParams._playerIndex = _playerIndex;
        // Parameter 1 is the playlist length after the edit, so adding three items one at a time
        // queues lengths 1, 2 and 3.
        eventParams._param1 = _player.getMediaItemCount();
        eventParams._stringParam = "TELVATOR_EVENT_PLAYLIST_CHANGE: Parameter 1: PlayList length";
        TelvaTorEngine.addEventToQueue(eventParams);
    }

    @Override
    public void onPlayerError(PlaybackException error)
    {
        // Each error is logged as well as queued, so it reaches the Android log even if nothing
        // polls the error queue.
        Log.e(TelvaTorEngine.TELVATOR_TAG, "TELVATOR - ERROR: Stream " + _playerIndex + ": " + error.getMessage());
        ErrorParams errorParams = new ErrorParams();
        errorParams._error = TELVATOR_ERROR_PLAYBACK;
        errorParams._playerIndex = _playerIndex;
        // errorCode is the PlaybackException code; its thousands digit gives the error group,
        // which is 2 for input and output errors such as a missing file.
        errorParams._param1 = error.errorCode;
        errorParams._stringParam = "TELVATOR_ERROR_PLAYBACK: " + error.getMessage();
        TelvaTorEngine.addErrorToQueue(errorParams);
    }
}
