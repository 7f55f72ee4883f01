/*
 * Connects a Unity app to a list of TelvaTor video players and exposes flat, index-based methods
 * for Unity to call. The expected order is launchTelvaTor, which fetches the Unity activity by
 * reflection, then TelvaTor_Init, which stores the license data and creates the player list, then
 * TelvaTor_AddStream before any per-player call. Per-player methods look the player up with
 * getTelvaTor; for an index outside the list they do nothing, or return -1, an empty string or a
 * fixed text. Results flow back through two static FIFO queues, one for events and one for errors.
 * Unity polls a queue, pops an item with the type getter and reads that item's fields with the
 * other getters.
 */
package es.telvator.unity.android;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.google.android.exoplayer2.util.MimeTypes;

import es.telvator.unity.android.events.ErrorParams;
import es.telvator.unity.android.events.EventParams;
import es.telvator.unity.android.utilities.TelvaTorMetrics;
import es.telvator.unity.android.utilities.LicenseRequest;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Bridge between Unity and TelvaTor
 *
 */
public class TelvaTorEngine {

    // tag name visible in log console
    public static final String TELVATOR_TAG = "TELVATOR";
    /**
     * Loaded by name in launchTelvaTor; its public currentActivity field supplies the activity the
     * players and the license check use.
     */
    private static final String DEFAULT_UNITY_ACTIVITY = "com.unity3d.player.UnityPlayer";

    /**
     * Set only by launchTelvaTor. TelvaTor_Init, TelvaTor_AddStream, checkLicense and
     * TelvaTor_GetNetworkBandwidth all read it, so it stays null for all of them if the reflection
     * lookup failed.
     */
    private Activity _unityActivity; // Activity object reference from unity app

    /**
     * False until TelvaTor_SetOpenGLVersion is called. It is read only when a stream is added.
     */
    private boolean _isOpengl3 = false;

    /**
     * _appID, _license and _sdkVersion are set only by TelvaTor_Init, and TelvaTor_CheckLicense
     * reads them all.
     */
    private String _appID;
    private String _license;
    private String _sdkVersion;
    
    /**
     * Counts live players and is kept equal to _players.size(). After TelvaTor_Release it is back
     * to zero, because each TelvaTor_ReleaseStream in that loop decrements it.
     */
    private int _totalPlayers = 0;

    private List<TelvaTor> _players; // all players created with UNITY
    /**
     * Static, so every engine instance shares the queue, and code without an engine reference can
     * still fill it through the static add methods. Items come out in the order they were added.
     */
    private static final Queue<EventParams> _eventQueue = new LinkedList<>();
    private static final Queue<ErrorParams> _errorQueue = new LinkedList<>();
    /**
     * Holds the item most recently popped by TelvaTor_GetEventType. Null until the first pop, so
     * the getters return -1 (or "-1" for the string) until then.
     */
    private static EventParams _nextEvent;
    /**
     * The error-queue counterpart of _nextEvent. It is set only by TelvaTor_GetErrorType and is
     * null until the first pop, so the error getters return -1 or "-1" until then.
     */
    private static ErrorParams _nextError;

    /**
     * Most bridge methods overwrite this with the name of the last call. TelvaTor_Init appends any
     * exception message to it, so after a failed Init it holds the failure text.
     */
    String _debugLog = "Not data yet";

    /**
     * Called from Unity to connect Unity activity with TelvaTor.
     */
    public void launchTelvaTor() {
        try {
            Class<?> unityClass = Class.forName(DEFAULT_UNITY_ACTIVITY); // get class name
            Field activity = unityClass.getField("currentActivity"); // get "currentActivity" field
            // currentActivity is read as a static field, so the object passed to get is ignored.
            // The success text is written only after the activity has been read without an
            // exception.
            _unityActivity = (Activity) activity.get(this); // retrieve Activity object
            _debugLog = TELVATOR_TAG + ": TelvaTorBridge_Success";
        } catch (ClassNotFoundException | IllegalAccessException | NoSuchFieldException e) {
            // On failure only the log records it. _unityActivity keeps its previous value, which
            // is null on a first call.
            Log.e(TELVATOR_TAG, e.getMessage());
        }
    }

    ////////////////////////////////////////////////////
    ///////////// Main
    ////////////////////////////////////////////////////

    public void TelvaTor_Init(String license, String sdkVersion) {
        try {
            _debugLog = "InitTelvaTor";
            // If launchTelvaTor failed, _unityActivity is null and this line throws. The catch
            // below then only appends to _debugLog, and _players stays null, so every later
            // call that indexes players throws.
            _appID = _unityActivity.getPackageName();
            _license = license;
            _sdkVersion = sdkVersion;
            // _totalPlayers is not reset here, so the new empty list matches the counter only
            // while the counter is already zero. TelvaTor_AddStream relies on that match.
            _players = new ArrayList<>();
            // Check if the Android API level is supported
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            {
                Log.e(TELVATOR_TAG, "Android version not supported: " + Build.VERSION.SDK_INT);
                // Init does not stop on an API level below Android O. The list is still created
                // and streams can still be added, and Unity learns of the problem only by polling
                // error code 3 from the error queue.
                ErrorParams params = new ErrorParams();
                params._error = 3;
                params._stringParam = "TELVATOR_ERROR_ANDROID_API_NOT_SUPPORTED: Android version not supported: " + Build.VERSION.SDK_INT;
                TelvaTorEngine.addErrorToQueue(params);
            }
        } catch (Exception e) {
            // Exceptions are swallowed here. Nothing is queued, so Unity sees the failure only
            // through _debugLog.
            _debugLog += " - " + e.getMessage();
        }
    }
    /**
     * checkLicense reports its result only through the error queue, tagging the error with
     * playerIndex. The index is not checked against the player list.
     */
    public void TelvaTor_CheckLicense(int playerIndex)
    {
        // Arguments follow checkLicense's order (authKey, appId, sdkVersion). The values come from
        // TelvaTor_Init, so before Init they are all null.
        checkLicense(_license, _appID, _sdkVersion, playerIndex);
    }

    public void TelvaTor_Release() {
        // Releasing from the end keeps each index valid, because TelvaTor_ReleaseStream removes
        // the player and renumbers the rest. Going forward would skip players: with three,
        // releasing 0 renumbers the others to 0 and 1, then i=1 releases the old third player and
        // the old second one is left.
        for (int i = _players.size() - 1; i >= 0; i--) {
            TelvaTor_ReleaseStream(i);
        }
        // When every release succeeds, the loop has already emptied the list. Clearing the event
        // queue also drops the stream-release events the loop just queued, so a full release sends
        // none of them to Unity. _nextEvent and _nextError are left as they are, so their getters
        // still return the last popped item.
        _players.clear();
        _eventQueue.clear();
        _errorQueue.clear();
    }

    public void TelvaTor_AddStream(boolean autoplay, boolean isFlippedVertically, boolean loopPlayback, boolean autoTransition)
    {
        _debugLog = TELVATOR_TAG + ": addStream, Autoplay: " + autoplay;
        // The new index is _totalPlayers. It equals the list position only while _totalPlayers
        // matches _players.size(), which this ++ and the -- in TelvaTor_ReleaseStream keep in
        // step.
        TelvaTor telvaTor = new TelvaTor(this, autoplay, _totalPlayers, isFlippedVertically, loopPlayback, autoTransition);
        _players.add(telvaTor);
        // init runs before setOpenGLVersion. The GL flag is copied at add time, so a later
        // TelvaTor_SetOpenGLVersion only affects players added after it.
        _players.get(_totalPlayers).init(_unityActivity);
        _players.get(_totalPlayers).setOpenGLVersion(_isOpengl3);
        // The increment comes after init and setOpenGLVersion so that both get(_totalPlayers)
        // calls above return the new player. For example, with two players the new one sits at
        // index 2, and the counter then becomes 3.
        ++_totalPlayers;
    }

    public void TelvaTor_ReleaseStream(int playerIndex)
    {
        _debugLog = TELVATOR_TAG + ": TelvaTor_NextMediaItem, PlayerIndex: " + playerIndex;
        // An index outside the list leaves the list, the counter and the queues untouched. Only
        // the log shows the call was ignored.
        TelvaTor telvaTor = getTelvaTor(playerIndex);

        if (telvaTor == null) {
            Log.i(TELVATOR_TAG, _debugLog + ", NULL");
            return;
        }

        // The player is released before it is removed, so it is shut down while it still has its
        // old index.
        telvaTor.release();
        // Removal is by object rather than by index, so the rest of the list shifts down by one.
        _players.remove(telvaTor);
        --_totalPlayers;

        //Re-Arrange PlayerIndex
        for (int i = 0; i < _players.size(); ++i)
        {
            TelvaTor player = _players.get(i);
            // Each remaining player's stored index is set to its new list position. For example,
            // removing index 1 of three players moves the old index 2 to 1.
            player.setPlayerIndex(i);
        }
        _debugLog = TELVATOR_TAG + ", TelvaTor_ReleaseStream: PlayerIndex: " + playerIndex;
        Log.i(TELVATOR_TAG, _debugLog + ", list size: " + _players.size());
        EventParams eventParams = new EventParams();
        // Event 10 carries the index the released player had. Another player may now hold that
        // index. _param1 is the number of players left: releasing index 0 of three gives
        // _playerIndex 0 and _param1 2.
        eventParams._event = 10;
        eventParams._playerIndex = playerIndex;
        eventParams._param1 = _totalPlayers;
        eventParams._stringParam = "TELVATOR_EVENT_ON_STREAM_RELEASE: Parameter 1: Number of player after releasing";
        TelvaTorEngine.addEventToQueue(eventParams);
    }

    public void TelvaTor_PrepareAgain(int playerIndex)
    {
        // Like most per-player commands, this one silently ignores an index that getTelvaTor
        // rejects, with no event or error queued.
        TelvaTor telvaTor = getTelvaTor(playerIndex);

        if (telvaTor == null) {
            return;
        }

        telvaTor.prepareAgain ();
    }

    public void TelvaTor_Play(int playerIndex)
    {
        _debugLog = TELVATOR_TAG + ": play, playerIndex: " + playerIndex;
        TelvaTor telvaTor = getTelvaTor(playerIndex);

        if (telvaTor == null) {
            return;
        }

        telvaTor.play();
    }

    public void TelvaTor_Pause(int playerIndex)
    {
        _debugLog = TELVATOR_TAG + ":  pause, playerIndex: " + playerIndex;
        TelvaTor telvaTor = getTelvaTor(playerIndex);

        if (telvaTor == null) {
            return;
        }

        telvaTor.pause();
    }

    public void TelvaTor_Stop(int playerIndex)
    {
        _debugLog = TELVATOR_TAG + ": stop, playerIndex: " + playerIndex;
        TelvaTor telvaTor = getTelvaTor(playerIndex);
        if (telvaTor == null) {
            return;
        }

        telvaTor.stop();
    }

    public void TelvaTor_Seek(int playerIndex, long posMs)
    {
        _debugLog = TELVATOR_TAG + ": seek, playerIndex: " + playerIndex;
        TelvaTor telvaTor = getTelvaTor(playerIndex);

        if (telvaTor == null) {
            return;
        }

        telvaTor.seek(posMs);
    }

    public void TelvaTor_SetVolume(int playerIndex, float volume)
    {
        _debugLog = TELVATOR_TAG + ": setVolume, playerIndex: " + playerIndex;
        TelvaTor telvaTor = getTelvaTor(playerIndex);

        if (telvaTor == null) {
            return;
        }

        telvaTor.setVolume(volume);
    }

    public void TelvaTor_AddVideoContent(int playerIndex, String url, int type)
    {
        _debugLog = TELVATOR_TAG + ": addVideoContent, PlayerIndex: " + playerIndex;
        TelvaTor telvaTor = getTelvaTor(playerIndex);

        if (telvaTor == null) {
            Log.i(TELVATOR_TAG, _debugLog + ", NULL");
            return;
        }
        // getMimeType turns Unity's numeric type into a MIME string. An unknown type passes an
        // empty string on to the player.
        telvaTor.addVideoContent(url, getMimeType(type));
    }

    public void TelvaTor_ChangeVideoContent(int playerIndex, int urlIndex)
    {
        _debugLog = TELVATOR_TAG + ": TelvaTor_NextMediaItem, PlayerIndex: " + playerIndex;
        TelvaTor telvaTor = getTelvaTor(playerIndex);

        if (telvaTor == null) {
            Log.i(TELVATOR_TAG, _debugLog + ", NULL");
            return;
        }
        telvaTor.changeVideoContent(urlIndex);
    }

    public void TelvaTor_ChangeVideoContentStringParam(int playerIndex, String url, int type)
    {
        TelvaTor telvaTor = getTelvaTor(playerIndex);

        if (telvaTor == null) {
            return;
        }
        // The same type mapping as TelvaTor_AddVideoContent applies, including the empty string
        // for unknown types.
        telvaTor.changeVideoContentStringParam(url, getMimeType(type));
    }

    public void TelvaTor_RemoveVideoContent(int playerIndex, int urlIndex)
    {
        _debugLog = TELVATOR_TAG + ": TelvaTor_NextMediaItem, PlayerIndex: " + playerIndex;
        TelvaTor telvaTor = getTelvaTor(playerIndex);

        if (telvaTor == null) {
            Log.i(TELVATOR_TAG, _debugLog + ", NULL");
            return;
        }
        telvaTor.removeVideoContent(urlIndex);
    }

    public void TelvaTor_CleanPlaylist(int playerIndex)
    {
        TelvaTor telvaTor = getTelvaTor(playerIndex);

        if (telvaTor == null) {
            return;
        }

        telvaTor.cleanPlaylist();
    }

    public void TelvaTor_EnableABR(int playerIndex)
    {
        TelvaTor telvaTor = getTelvaTor(playerIndex);

        if (telvaTor == null) {
            return;
        }
        telvaTor.enableABR();
    }

    public void TelvaTor_DisableABR(int playerIndex)
    {
        TelvaTor telvaTor = getTelvaTor(playerIndex);

        if (telvaTor == null) {
            return;
        }
        telvaTor.disableABR();
    }
    public void TelvaTor_SetPlaybackSpeedRate(int playerIndex, float speedRate)
    {
        _debugLog = TELVATOR_TAG + ": setPlaybackSpeedRate, playerIndex: " + playerIndex;
        TelvaTor telvaTor = getTelvaTor(playerIndex);

        if (telvaTor == null) {
            return;
        }

        telvaTor.setPlaybackSpeedRate(speedRate);
    }
    public String TelvaTor_GetDebugLog(int playerIndex)
    {
        // Returns the player's own debug log, not the engine's _debugLog. A bad index gives the
        // fixed text "NULL Player".
        TelvaTor telvaTor = getTelvaTor(playerIndex);

        if (telvaTor == null) {
            return "NULL Player";
        }

        return telvaTor.getDebugLog();
    }

    public long TelvaTor_GetVideoPosition(int playerIndex)
    {
        TelvaTor telvaTor = getTelvaTor(playerIndex);

        if (telvaTor == null) {
            // -1 tells Unity there is no such player. The position and duration getters both use
            // it.
            return -1;
        }

        return telvaTor.getVideoPosition();
    }

    public long TelvaTor_GetVideoDuration(int playerIndex)
    {
        TelvaTor telvaTor = getTelvaTor(playerIndex);

        if (telvaTor == null) {
            return -1;
        }

        return telvaTor.getVideoDuration();
    }

    public float TelvaTor_GetPlaybackSpeedRate(int playerIndex)
    {
        TelvaTor telvaTor = getTelvaTor(playerIndex);

        if (telvaTor == null) {
            // The float getters use -1.0f as the marker for a missing player.
            return -1.0f;
        }

        return telvaTor.getPlaybackSpeedRate();
    }

    public int TelvaTor_GetVideoWidth(int playerIndex)
    {
        _debugLog = TELVATOR_TAG + ": getVideoWidth, playerIndex: " + playerIndex;
        TelvaTor telvaTor = getTelvaTor(playerIndex);

        if (telvaTor == null) {
            return -1;
        }

        return telvaTor.getVideoWidth();
    }

    public int TelvaTor_GetVideoHeight(int playerIndex)
    {
        _debugLog = TELVATOR_TAG + " getVideoHeight, playerIndex: " + playerIndex;
        TelvaTor telvaTor = getTelvaTor(playerIndex);

        if (telvaTor == null) {
            return -1;
        }

        return telvaTor.getVideoHeight();
    }

    public int TelvaTor_GetCurrentUrlIndex(int playerIndex)
    {
        TelvaTor telvaTor = getTelvaTor(playerIndex);

        if (telvaTor == null) {
            return -1;
        }
        return telvaTor.getCurrentUrlIndex();
    }

    public void TelvaTor_SetOpenGLVersion(boolean isOpengl3)
    {
        Log.i(TELVATOR_TAG, "GLVERSION IS 3: " + isOpengl3);
        // Only stores the flag. Players already added keep the value they were given, and the next
        // TelvaTor_AddStream applies the new one.
        _isOpengl3 = isOpengl3;
    }
    ///////////////////////////////////////////////////////////////////////////////////////////
    //// Video Texture
    ///////////////////////////////////////////////////////////////////////////////////////////

    public int TelvaTor_SetUnityTexture(int nativeTexture, int width, int height, int format, int playerIndex)
    {
        _debugLog = TELVATOR_TAG + ": Set Unity texture: " + nativeTexture + ", Width: " + width + ", Height: " + height;
        TelvaTor telvaTor = getTelvaTor(playerIndex);

        if (telvaTor == null) {
            // A missing player gives -1. Otherwise the result is always 0, whatever the player's
            // texture call does.
            return -1;
        }

        telvaTor.SetUnityTexture(nativeTexture, width, height, format);
        return 0;
    }

    public void TelvaTor_UpdateUnityTexture(int unityTextureID, int width, int height, int playerIndex)
    {
        _debugLog =  TELVATOR_TAG + ": Update Unity texture: " + unityTextureID + ", Width: " + width + ", Height: " + height;
        TelvaTor telvaTor = getTelvaTor(playerIndex);

        if (telvaTor == null) {
            return;
        }

        telvaTor.UpdateUnityTexture(unityTextureID, width, height);
    }

    public void TelvaTor_UpdateFrame(int playerIndex)
    {
        _debugLog =  TELVATOR_TAG + ": Update Frame: ";
        TelvaTor telvaTor = getTelvaTor(playerIndex);

        if (telvaTor == null) {
            return;
        }

        telvaTor.updateFrame();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    //// Events queue
    ///////////////////////////////////////////////////////////////////////////////////////////

    public static void addEventToQueue(EventParams params)
    {
        // Static, so any code can queue an event without an engine reference. Unity drains the
        // queue with TelvaTor_GetEventType.
        _eventQueue.add(params);
    }

    public boolean TelvaTor_IsEventQueueEmpty()
    {
        _debugLog = TELVATOR_TAG + ": isEventQueueEmpty";
        // Unity can poll this before popping. TelvaTor_GetEventType also returns -1 on an empty
        // queue, so the check is not required.
        return _eventQueue.isEmpty();
    }

    public int TelvaTor_GetEventType()
    {
        _debugLog = TELVATOR_TAG + ": getEventType";
        if(_eventQueue.isEmpty())
        {
            return -1;
        }

        // Each successful call removes one event, and the getters below keep reading it until the
        // next successful pop. On an empty queue _nextEvent keeps the previous event, so the
        // getters then return stale values instead of -1.
        _nextEvent = _eventQueue.remove();
        return _nextEvent._event;
    }

    public int TelvaTor_GetEventPlayerIndex()
    {
        _debugLog = TELVATOR_TAG + ": getEventPlayerIndex";
        if(_nextEvent == null)
        {
            return -1;
        }

        // The index the event's producer recorded. After a TelvaTor_ReleaseStream renumbering, it
        // can refer to a different player.
        return _nextEvent._playerIndex;
    }

    public float TelvaTor_GetEventParam1()
    {
        _debugLog = TELVATOR_TAG + ": getEventParam1";
        if(_nextEvent == null)
        {
            // The int -1 is widened to -1.0f, the same marker the other param getters use.
            return -1;
        }

        return _nextEvent._param1;
    }

    public float TelvaTor_GetEventParam2()
    {
        _debugLog = TELVATOR_TAG + ": getEventParam2";
        if(_nextEvent == null)
        {
            return -1;
        }

        return _nextEvent._param2;
    }

    public float TelvaTor_GetEventParam3()
    {
        _debugLog = TELVATOR_TAG + ": getEventParam3";
        if(_nextEvent == null)
        {
            return -1;
        }

        return _nextEvent._param3;
    }

    public float TelvaTor_GetEventParam4()
    {
        _debugLog = TELVATOR_TAG + ": getEventParam4";
        if(_nextEvent == null)
        {
            return -1;
        }

        return _nextEvent._param4;
    }

    public String TelvaTor_GetEventStringParam()
    {
        _debugLog = TELVATOR_TAG + ": getEventParam1";
        if(_nextEvent == null)
        {
            // The string getter returns the text "-1" rather than null when no event has been
            // popped yet.
            return "-1";
        }

        return _nextEvent._stringParam;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    //// Error queue
    ///////////////////////////////////////////////////////////////////////////////////////////
    public static void addErrorToQueue(ErrorParams params)
    {
        // Static like addEventToQueue. Errors stay queued until TelvaTor_GetErrorType pops them or
        // TelvaTor_Release clears them.
        _errorQueue.add(params);
    }

    public boolean TelvaTor_IsErrorQueueEmpty()
    {
        _debugLog = TELVATOR_TAG + ": IsErrorQueueEmpty";
        return _errorQueue.isEmpty();
    }

    public int TelvaTor_GetErrorType()
    {
        _debugLog = TELVATOR_TAG + ": getErrorType";
        if(_errorQueue.isEmpty())
        {
            return -1;
        }

        // The same pop protocol as the event queue: an empty queue returns -1 and leaves the
        // previously popped error in place for the getters.
        _nextError = _errorQueue.remove();
        return  _nextError._error;
    }

    public int TelvaTor_GetErrorPlayerIndex()
    {
        _debugLog = TELVATOR_TAG + ": getEventPlayerIndex";
        if(_nextError == null)
        {
            return -1;
        }

        return _nextError._playerIndex;
    }

    public float TelvaTor_GetErrorParam1()
    {
        _debugLog = TELVATOR_TAG + ": getEventParam1";
        if(_nextError == null)
        {
            return -1;
        }

        // Errors expose only one numeric parameter. No getter reads further numeric fields.
        return _nextError._param1;
    }

    public String TelvaTor_GetErrorStringParam()
    {
        _debugLog = TELVATOR_TAG + ": getEventParam1";
        if(_nextError == null)
        {
            return "-1";
        }

        return _nextError._stringParam;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    //// ABR
    ///////////////////////////////////////////////////////////////////////////////////////////
    public void TelvaTor_SetMaxBitrate(int playerIndex, int maxBitrate)
    {
        _debugLog = TELVATOR_TAG + ": TelvaTor_SetMaxBitrate: ";
        TelvaTor telvaTor = getTelvaTor(playerIndex);

        if (telvaTor == null) {
            return;
        }

        // Bitrate limits are passed straight to the player, and no range check happens at this
        // level.
        telvaTor.setMaxBitrate(maxBitrate);
    }

    public void TelvaTor_SetMinBitrate(int playerIndex, int minBitrate)
    {
        _debugLog = TELVATOR_TAG + ": TelvaTor_SetMinBitrate: ";
        TelvaTor telvaTor = getTelvaTor(playerIndex);

        if (telvaTor == null) {
            return;
        }

        telvaTor.setMinBitrate(minBitrate);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    //// MultiTracks
    ///////////////////////////////////////////////////////////////////////////////////////////
    public void TelvaTor_SelectTrack(int playerIndex, int index)
    {
        _debugLog = TELVATOR_TAG + ": TelvaTor_SelectTrack: ";
        TelvaTor telvaTor = getTelvaTor(playerIndex);

        if (telvaTor == null) {
            return;
        }

        // The index is passed as it is to the player's video-track selection, with no bounds check
        // here.
        telvaTor.selectVideoTrack(index);
    }

    public String TelvaTor_GetTrackID(int playerIndex, int index)
    {
        _debugLog = TELVATOR_TAG + ": GetTrackID: ";
        TelvaTor telvaTor = getTelvaTor(playerIndex);

        if (telvaTor == null) {
            // The string getters return an empty string for a missing player, while the numeric
            // getters return -1.
            return "";
        }

        return telvaTor.getTrackID(index);
    }

    public int TelvaTor_GetTrackBitrate(int playerIndex, int index)
    {
        _debugLog = TELVATOR_TAG + ": GetTrackBitrate: ";
        TelvaTor telvaTor = getTelvaTor(playerIndex);

        if (telvaTor == null) {
            return -1;
        }

        return telvaTor.getTrackBitrate(index);
    }

    public float TelvaTor_GetTrackFrameRate(int playerIndex, int index)
    {
        _debugLog = TELVATOR_TAG + ": GetTrackFrameRate: ";
        TelvaTor telvaTor = getTelvaTor(playerIndex);

        if (telvaTor == null) {
            return -1;
        }

        return telvaTor.getTrackFrameRate(index);
    }

    public int TelvaTor_GetTrackWidth(int playerIndex, int index)
    {
        _debugLog = TELVATOR_TAG + ": GetTrackWidth: ";
        TelvaTor telvaTor = getTelvaTor(playerIndex);

        if (telvaTor == null) {
            return -1;
        }

        return telvaTor.getTrackWidth(index);
    }

    public int TelvaTor_GetTrackHeight(int playerIndex, int index)
    {
        _debugLog = TELVATOR_TAG + ": GetTrackHeight: ";
        TelvaTor telvaTor = getTelvaTor(playerIndex);

        if (telvaTor == null) {
            return -1;
        }

        return telvaTor.getTrackHeight(index);
    }

    public int TelvaTor_GetTrackCount(int playerIndex)
    {
        _debugLog = TELVATOR_TAG + ": GetTrackCount: ";
        TelvaTor telvaTor = getTelvaTor(playerIndex);

        if (telvaTor == null) {
            return -1;
        }

        // Unity can call this first and use the count to bound the index for the per-track
        // getters.
        return telvaTor.getTrackCount();
    }

    public int TelvaTor_GetCaptionCount(int playerIndex)
    {
        _debugLog = TELVATOR_TAG + ": GetCaptionCount: ";
        TelvaTor telvaTor = getTelvaTor(playerIndex);

        if (telvaTor == null) {
            return -1;
        }

        return telvaTor.getCaptionCount();
    }

    public String TelvaTor_GetCaptionID(int playerIndex, int index)
    {
        _debugLog = TELVATOR_TAG + ": GetCaptionID: ";
        TelvaTor telvaTor = getTelvaTor(playerIndex);

        if (telvaTor == null) {
            return "";
        }

        return telvaTor.getCaptionID(index);
    }

    public String TelvaTor_GetCaptionLanguage(int playerIndex, int index)
    {
        _debugLog = TELVATOR_TAG + ": GetCaptionLanguage: ";
        TelvaTor telvaTor = getTelvaTor(playerIndex);

        if (telvaTor == null) {
            return "";
        }

        return telvaTor.getCaptionLanguage(index);
    }

    public void TelvaTor_EnableCaptions(int playerIndex, boolean enable)
    {
        _debugLog = TELVATOR_TAG + ": EnableCaptions";
        TelvaTor telvaTor = getTelvaTor(playerIndex);

        if (telvaTor == null) {
            return;
        }

        telvaTor.enableCaptions(enable);
    }

    public void TelvaTor_SelectCaptionTrack(int playerIndex, int index)
    {
        _debugLog = TELVATOR_TAG + ": SelectCaptionTrack";
        TelvaTor telvaTor = getTelvaTor(playerIndex);

        if (telvaTor == null) {
            return;
        }

        telvaTor.selectCaptionTrack(index);
    }

    public int TelvaTor_GetAudioCount(int playerIndex)
    {
        _debugLog = TELVATOR_TAG + ": GetAudioCount: ";
        TelvaTor telvaTor = getTelvaTor(playerIndex);

        if (telvaTor == null) {
            return -1;
        }

        return telvaTor.getAudioCount();
    }

    public String TelvaTor_GetAudioID(int playerIndex, int index)
    {
        _debugLog = TELVATOR_TAG + ": GetAudioID: ";
        TelvaTor telvaTor = getTelvaTor(playerIndex);

        if (telvaTor == null) {
            return "";
        }

        return telvaTor.getAudioID(index);
    }

    public String TelvaTor_GetAudioLanguage(int playerIndex, int index)
    {
        _debugLog = TELVATOR_TAG + ": GetAudioLanguage: ";
        TelvaTor telvaTor = getTelvaTor(playerIndex);

        if (telvaTor == null) {
            return "";
        }

        return telvaTor.getAudioLanguage(index);
    }

    public void TelvaTor_SelectAudioTrack(int playerIndex, int index)
    {
        _debugLog = TELVATOR_TAG + ": SelectAudioTrack";
        TelvaTor telvaTor = getTelvaTor(playerIndex);

        if (telvaTor == null) {
            return;
        }

        telvaTor.selectAudioTrack(index);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    //// TelvaTor Metrics
    ///////////////////////////////////////////////////////////////////////////////////////////
    public int TelvaTor_GetNetworkBandwidth ()
    {
        // Uses the Unity activity as the Context, so this needs launchTelvaTor to have succeeded.
        return TelvaTorMetrics.getNetworkBandwidth(_unityActivity);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    //// License key
    ///////////////////////////////////////////////////////////////////////////////////////////
    private TelvaTor getTelvaTor(int playerIndex)
    {
        // Both ends are excluded: with two players, index 2 or -1 returns null. If TelvaTor_Init
        // never ran, _players is null and this line throws instead of returning null.
        if (playerIndex >= _players.size() || playerIndex < 0)
            return null;

        return _players.get(playerIndex);
    }

    /**
     *
     * @param appId package name
     * @param authKey authentication key
     * @param sdkVersion SDK version
     */
    private void checkLicense(String authKey, String appId, String sdkVersion, int playerIndex) {

        try {
            int ret;
            // With _unityActivity null this throws, and the catch below logs it without queuing
            // any error.
            if (isTimeAutomatic(_unityActivity)) {
                ret = LicenseRequest.sendLicenseRequest(authKey, appId, sdkVersion);
            } else {
                Log.w(TELVATOR_TAG, "Please set the mobile date to automatic setting");
                // No request is sent when automatic time is off. Integer.MAX_VALUE matches no
                // case, so it falls to the default branch and queues error 2.
                ret = Integer.MAX_VALUE;
            }

            ErrorParams params = new ErrorParams();
            // Every error queued below carries the caller's player index, so Unity can match the
            // license result to a stream.
            params._playerIndex = playerIndex;
            // converse error code
            switch (ret) {
                case -2:
                    // Code -2 queues error 11 and also logs the success message.
                    params._error = 11;
                    addErrorToQueue(params);
                    Log.i(TELVATOR_TAG, "License request was successful");
                    break;
                case -1:
                    // -1 is the only result that queues nothing. Unity sees no license error in
                    // that case.
                    Log.i(TELVATOR_TAG, "License request was successful");
                    break;
                case 0:
                    params._error = 1;
                    addErrorToQueue(params);
                    break;
                case 2:
                    // Result 2 maps to error code 0, so the error queue can hold an entry whose
                    // type is 0.
                    params._error = 0;
                    addErrorToQueue(params);
                    break;
                case 4:
                    params._error = 6;
                    addErrorToQueue(params);
                    break;
                case 5:
                    params._error = 18;
                    addErrorToQueue(params);
                    break;
                case 6:
                    params._error = 5;
                    addErrorToQueue(params);
                    break;
                case 7:
                    params._error = 12;
                    addErrorToQueue(params);
                    break;
                default:
                    // Any result not listed above, including the automatic-time fallback, becomes
                    // error 2.
                    params._error = 2;
                    addErrorToQueue(params);
                    break;
            }
        } catch (Exception e) {

            // Nothing is queued on an exception. From Unity's side, a failed check looks like
            // result -1.
            Log.e(TELVATOR_TAG,"TELVATOR - ERROR: license key checking error");
            Log.e(TELVATOR_TAG,"TELVATOR - ERROR: " + e.getMessage());
        }
    }

    public boolean TelvaTor_IsWatermarkNeeded()
    {
        // Reads static state on LicenseRequest directly. The value is shared by every engine and
        // player, not kept per stream.
        return LicenseRequest.isWatermarkNeeded;
    }

    public int TelvaTor_GetPlaybackDurationLimit()
    {
        return LicenseRequest.playbackDurationLimit;
    }


    private boolean IsLocalPlayBack(String videoURL)
    {
        return !videoURL.toLowerCase().startsWith( "http://" ) && !videoURL.toLowerCase().startsWith( "https://" );
    }

    /**
     * @param context Context object
     * @return true if date is automatic setting
     */
    public static boolean isTimeAutomatic(Context context) {
        // A setting read that fails to find AUTO_TIME yields 0, so the method returns false. Only
        // the value 1 counts as automatic.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 0) == 1;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    //// Min Buffer Duration
    ///////////////////////////////////////////////////////////////////////////////////////////
    public void TelvaTor_SetMinBufferDurationInMs(int minBufferDurationInMs)
    {
        // This is a static method on TelvaTor, so it takes no player index and does not target a
        // single player.
        TelvaTor.setMinBufferDurationInMs(minBufferDurationInMs);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    //// Max Buffer Duration
    ///////////////////////////////////////////////////////////////////////////////////////////
    public void TelvaTor_SetMaxBufferDurationInMs(int maxBufferDurationInMs)
    {
        // Static on TelvaTor like the minimum, so no player index applies.
        TelvaTor.setMaxBufferDurationInMs(maxBufferDurationInMs);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    //// Playback Buffer
    ///////////////////////////////////////////////////////////////////////////////////////////
    public void TelvaTor_SetPlaybackBufferInMs(int playbackBufferInMs)
    {
        // Static on TelvaTor, so no player index applies.
        TelvaTor.setPlaybackBufferInMs(playbackBufferInMs);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    //// Content type
    ///////////////////////////////////////////////////////////////////////////////////////////
    public String getMimeType(int type)
    {
        // Maps Unity's content type to an ExoPlayer MIME string: 1 gives the HLS playlist type, 2
        // the DASH manifest type. Any other number, including 0, gives an empty string.
        switch (type) {
            case 1:
                return MimeTypes.APPLICATION_M3U8;
            case 2:
                return MimeTypes.APPLICATION_MPD;
            default:
                return "";
        }
    }
}
