/*
 * Plays a playlist of local or remote video through one ExoPlayer instance and copies its frames
 * into a Unity OpenGL texture. init creates the texture manager and then runs setUpExoPlayer,
 * which applies the shared static buffer settings, binds the player's output to a Surface over the
 * texture manager's SurfaceTexture, and attaches the event listener. After SetUnityTexture gives
 * the target texture, updateFrame must be called on a thread with a current EGL context to copy
 * each new frame across. Most playlist, transport, bitrate, audio and caption calls check for a
 * missing player or an empty playlist and record failures in _debugLog rather than throwing.
 * Removing the last item or cleaning the playlist releases the player and builds a new one with
 * the same settings.
 */
package es.telvator.unity.android;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.opengl.Matrix;
import android.util.Log;
import android.view.Surface;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DefaultAllocator;

import es.telvator.unity.android.events.EventParams;
import es.telvator.unity.android.events.TelvaTorEventListener;
import es.telvator.unity.android.tracks.TelvaTorAudioTrack;
import es.telvator.unity.android.tracks.TelvaTorSubtitleTrack;
import es.telvator.unity.android.tracks.TelvaTorVideoTrack;
import es.telvator.unity.android.utilities.MediaSourceCreator;
import es.telvator.unity.android.utilities.TextureManager;

import java.util.List;
import java.util.Objects;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

/**
 * Each instance owns one player and one Surface, and _playerIndex tags its log lines, events and
 * license checks so the engine can tell instances apart.
 */
public class TelvaTor {
    private SurfaceTexture _surfaceTexture;
    private Surface _playerSurface;
    private TextureManager _textureManager;
    private MediaSourceCreator _mediaSourceCreator;
    private Activity _unityActivity;
    private TelvaTorEngine _telvaTorEngine;
    private int _playerIndex;
    /**
     * Index into _videoTracks of the track now playing. updateCurrentVideoTrack moves it by
     * matching resolution, and disableABR reads it to choose the bitrate to pin.
     */
    public int _videoIndex = 0;
    private String _debugLog;
    private final boolean _isFlippedVertically;
    private ExoPlayer _player;
    private final boolean _autoplay;
    private final boolean _loopPlayback;
    private final boolean _autoTransition;
    //Playback Features
    private float _currentSpeed=1;
    private float _currentPitch=1;
    //Buffer values by default
    private static int _minBufferDurationInMs=15000; //By default 15 sec.
    private static int _maxBufferDurationInMs=50000; //By default 50 sec.
    private static int _playbackBufferInMs=2500; //Buffered before playing
    //Current media track information
    public List<TelvaTorVideoTrack> _videoTracks;
    public List<TelvaTorAudioTrack> _audioTracks;
    public List<TelvaTorSubtitleTrack> _subtitleTracks;
    /**
     * Saved video bitrate bounds. disableABR stores the player's bounds here before pinning, and
     * enableABR restores them. With the defaults 0 and Integer.MAX_VALUE, re-enabling lifts every
     * limit.
     */
    private int _minBitrate=0;
    private int _maxBitrate=Integer.MAX_VALUE;
    private boolean _isAbrEnabled =true;
    //Unity Update method
    private long _lastSTTimeStamp =0;
    /**
     * Set by the SurfaceTexture frame listener and read by updateFrame. The shown code never sets
     * it back to false, so once the first frame arrives every later updateFrame call latches a
     * frame.
     */
    private boolean _updateST =false;
    //Unity Texture transform data
    private final float[] _transMatrix = new float[16];
    private final float[] _texMatrix = new float[16];
    /**
     * Viewport size handed to the copy step. It stays 0 until SetUnityTexture or
     * UpdateUnityTexture is called.
     */
    private int _viewPortWidth;
    private int _viewPortHeight;

    /**
     * Only stores configuration. No player exists until init runs, so every method that checks for
     * a null player just logs or returns -1 before then.
     */
    public TelvaTor(TelvaTorEngine telvaTorEngine, boolean autoplay, int playerIndex,
                     boolean isFlippedVertically, boolean loopPlayback, boolean autoTransition) {
        _telvaTorEngine=telvaTorEngine;
        _autoplay=autoplay;
        _playerIndex=playerIndex;
        _isFlippedVertically=isFlippedVertically;
        _loopPlayback=loopPlayback;
        _autoTransition=autoTransition;
    }

    /**
     * The texture manager must exist before setUpExoPlayer, because prepareUnityView takes its
     * SurfaceTexture. Slot 0 is the only texture slot this class uses.
     */
    public void init(Activity unityActivity) {
        _unityActivity=unityActivity;
        _textureManager = new TextureManager(0, _isFlippedVertically);
        setUpExoPlayer();
    }

    public void setPlayerIndex(int playerIndex) {
        _playerIndex = playerIndex;
    }

    /**
     * Builds a new player each time it is called, which is how buffer changes reach an existing
     * instance. removeVideoContent and cleanPlaylist call it after release. Any exception is only
     * added to _debugLog, so a failure can leave _player null or still pointing at the old,
     * released instance.
     */
    private void setUpExoPlayer() {
        try {
            _debugLog="PlayerIndex: "+_playerIndex+"TelvaTor: setUpExoPlayer";
            // Duration arguments in order are minimum buffer, maximum buffer, amount buffered
            // before playback starts, and a fixed 5000 ms needed before playback resumes after a
            // rebuffer. A target of -1 lets the durations decide memory use. The builder throws
            // IllegalArgumentException for inconsistent values, such as a minimum above the
            // maximum, and the catch below records it.
            DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                    .setAllocator(new DefaultAllocator(true, 64 * 1024))
                    .setBufferDurationsMs(_minBufferDurationInMs, _maxBufferDurationInMs, _playbackBufferInMs, 5000)
                    .setTargetBufferBytes(-1)
                    .setPrioritizeTimeOverSizeThresholds(false)
                    .build();
            Log.d("TELVATOR", "A buffer has been created with a min buffer duration of: " + _minBufferDurationInMs + " and a max buffer duration of: " + _maxBufferDurationInMs);

            _player = new ExoPlayer.Builder
                    (_unityActivity.getApplicationContext())
                    .setLoadControl(loadControl).build();
            // Caches the player's default speed and pitch so setNewPlaybackParameters can change
            // speed alone while keeping pitch.
            _currentSpeed = _player.getPlaybackParameters().speed;
            _currentPitch = _player.getPlaybackParameters().pitch;

            _mediaSourceCreator=new MediaSourceCreator(_unityActivity, _playerIndex);

            _debugLog="TelvaTor: addSurface";
            // The Surface is bound before the listener is added and before any media is queued, so
            // the first decoded frame already goes to the Unity-side SurfaceTexture.
            prepareUnityView();

            //Listener for ExoPlayer events
            TelvaTorEventListener exoPlayerEventsListener
                    = new TelvaTorEventListener(this, _player, _playerIndex);
            _player.addListener(exoPlayerEventsListener);

            // Only loopPlayback=false with autoTransition=true lets the playlist move to the next
            // item. Every other combination repeats the current item: for example, false and false
            // still gives REPEAT_MODE_ONE. prepareAgain repeats this choice.
            if(!_loopPlayback && _autoTransition){
                _player.setRepeatMode(Player.REPEAT_MODE_OFF);
            }else{
                _player.setRepeatMode(Player.REPEAT_MODE_ONE);
            }

            _debugLog="TelvaTor: New stream added" +
                    "\n PlayerIndex added = "+_playerIndex;
        }catch(Exception ex)
        {
            _debugLog+=" - "+ex.getMessage();
        }

    }

    public void setOpenGLVersion(boolean isOpenGL3) {
        _textureManager.setOpenGL3(isOpenGL3);
    }

    /**
     * Detaches the surface before releasing. It throws NullPointerException if init never built a
     * player, and the released instance stays in _player until setUpExoPlayer replaces it.
     */
    public void release() {
        Objects.requireNonNull(_player).setVideoSurface(null);
        _player.release();
    }

    /**
     * play, pause, stop, seek and setVolume share one pattern: reset _debugLog, refuse when the
     * player is null or the playlist is empty, and catch any exception from the player into the
     * log.
     */
    public void play() {

        _debugLog="PlayerIndex: "+_playerIndex+", TelvaTor: Play";
        if(_player==null)
        {
            _debugLog+=" error Player null";
        }
        else if(_player.getMediaItemCount()==0)
        {
            _debugLog+="error Non-playlist, NVideosPlayer: "+_player.getMediaItemCount();
        }
        else
        {
            try{
                _player.play();
                _debugLog+=", Played: Stream "+_playerIndex;
            }catch(Exception e)
            {
                _debugLog+=": "+e.getMessage();
            }
        }
    }


    public void pause() {

        _debugLog="PlayerIndex: "+_playerIndex+", TelvaTor: Pause";
        if(_player==null)
        {
            _debugLog+=" error Player null";
        }
        else if(_player.getMediaItemCount()==0)
        {
            _debugLog+="error Non-playlist, NVideosPlayer: "+_player.getMediaItemCount();
        }
        else
        {
            try{
                _player.pause();
                _debugLog+=", Paused: Stream "+_playerIndex;
            }catch(Exception e)
            {
                _debugLog+=": "+e.getMessage();
            }
        }
    }


    public void stop() {

        _debugLog="PlayerIndex: "+_playerIndex+", TelvaTor: Stop";
        if(_player==null)
        {
            _debugLog+=" error Player null";
        }
        else if(_player.getMediaItemCount()==0)
        {
            _debugLog+="error Non-playlist, NVideosPlayer: "+_player.getMediaItemCount();
        }
        else
        {
            // The surface is rebuilt first. Then stop, prepare, pause and seekTo(0) leave the
            // current item loaded and paused at its start rather than idle, so a later play() can
            // start without another prepare.
            try{
                resetExoPlayerSurface();
                _player.stop();
                _player.prepare();
                _player.pause();
                _player.seekTo(0);
                _debugLog+=", Stopped: Stream "+_playerIndex;
            }catch(Exception e)
            {
                _debugLog+=": "+e.getMessage();
            }
        }
    }


    public void seek(long msec) {

        _debugLog="PlayerIndex: "+_playerIndex+", TelvaTor: Seek";
        if(_player==null)
        {
            _debugLog+=" error Player null";
        }
        else if(_player.getMediaItemCount()==0)
        {
            _debugLog+="error Non-playlist, NVideosPlayer: "+_player.getMediaItemCount();
        }
        else
        {
            try{
                // Seeks inside the current playlist item only. Moving to a different item goes
                // through changeVideoContent.
                _player.seekTo(msec);
                _debugLog+=", Sought: Stream "+_playerIndex+", to "+msec+" ms";
            }catch(Exception e)
            {
                _debugLog+=": "+e.getMessage();
            }
        }
    }

    //In a range from 0.0 to 1.0.
    public void setVolume(float volumeValue) {

        _debugLog="PlayerIndex: "+_playerIndex+", TelvaTor: SetVolume";
        if(_player==null)
        {
            _debugLog+=" error Player null";
        }
        else if(_player.getMediaItemCount()==0)
        {
            _debugLog+="error Non-playlist, NVideosPlayer: "+_player.getMediaItemCount();
        }
        else
        {
            try{
                _player.setVolume(volumeValue);
                _debugLog+=", New Volume Value: Stream "+_playerIndex+", to "+volumeValue+" ";
            }catch(Exception e)
            {
                _debugLog+=": "+e.getMessage();
            }
        }
    }


    /**
     * Appends to the playlist and never replaces it. Paths that MediaSourceCreator reports as
     * local become plain media items; any other string is parsed as a URI and wrapped in a source
     * built for the given MIME type.
     */
    public void addVideoContent(String url, String mimeType) {

        try {
            _debugLog="PlayerIndex: "+_playerIndex+", TelvaTor: addVideoContent";
            if(_player==null)
            {
                _debugLog+=", error Player null";
            }

            else  {

                //1. Create a local media item or a remote media source
                if(_mediaSourceCreator.isLocalPlayback(url)){
                    MediaItem mediaItem = _mediaSourceCreator.createMediaItemFromLocal(url);
                    _player.addMediaItem(mediaItem);
                }
                else
                {
                    MediaSource mediaSource = _mediaSourceCreator.buildMediaSource(Uri.parse(url), mimeType);
                    _player.addMediaSource(mediaSource);
                }

                //2. Only the first item prepares the player
                if (_player.getMediaItemCount()>1){
                    return;
                    }

                //3. Set the ExoPlayer to prepare the video
                _player.prepare();

                //4. Player play content behaviour
                _player.setPlayWhenReady(_autoplay);

                //5.Enable subtitles support. Disabled by default.
                _player.setTrackSelectionParameters(_player.getTrackSelectionParameters()
                        .buildUpon()
                        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                        .build());

            }

        } catch (Exception e) {
            _debugLog+=": "+e.getMessage();
            }
        }
        
        /**
         * Needs at least two items: with one item it logs that there are no more videos, and an
         * index equal to the current item returns with only a warning.
         */
        public void changeVideoContent(int urlIndex){//It will seek to the given urlIndex of the current media

            try {
                _debugLog="PlayerIndex: "+_playerIndex+"TelvaTor: changeVideoContent";
                if(_player==null){

                    _debugLog+=", error Player null";

                } else if (_player.getMediaItemCount()>1) {

                    if(urlIndex<0||urlIndex>=_player.getMediaItemCount()) {//Check for valid urlIndex

                        _debugLog+= "error, urlIndex out of bounds: urlIndex "+urlIndex;

                    } else {

                        int currentIndex = _player.getCurrentMediaItemIndex();

                        if (currentIndex == urlIndex) {

                            Log.w("TELVATOR", "TELVATOR current urlIndex " + urlIndex + " is already playing");
                            return;
                        }
                        // Steps one item at a time toward the target. For example, from item 1 to
                        // item 3 it calls seekToNextMediaItem twice, and from 3 to 1 it calls
                        // seekToPreviousMediaItem twice. The direction is fixed by comparing the
                        // start index with the target.
                        int seekIndex = currentIndex;

                        while (seekIndex != urlIndex) {
                            if (currentIndex < urlIndex) {
                                _player.seekToNextMediaItem();
                                ++seekIndex;
                            } else {
                                _player.seekToPreviousMediaItem();
                                --seekIndex;
                            }
                        }

                        //Changes to playing state again
                        stop();
                        _player.setPlayWhenReady(_autoplay);
                    }

                } else {
                    _debugLog+=", there is no more videos in the playlist";
                }
                
            } catch (Exception e) {

                _debugLog+=": "+e.getMessage();

            }

        }


        /**
         * Replaces the whole playlist with this one item and prepares it at once. Unlike
         * addVideoContent it has no null-player check and does not reset _debugLog, so its error
         * text is appended to whatever the previous call left.
         */
        public void changeVideoContentStringParam(String url,String mimeType){

        try{

            if(_mediaSourceCreator.isLocalPlayback(url)){
                MediaItem mediaItem = _mediaSourceCreator.createMediaItemFromLocal(url);
                _player.setMediaItem(mediaItem);
            }
            else
            {
                MediaSource mediaSource = _mediaSourceCreator.buildMediaSource(Uri.parse(url), mimeType);
                _player.setMediaSource(mediaSource);
            }

            _player.prepare();
            _player.setPlayWhenReady(_autoplay);
            _player.setTrackSelectionParameters(_player.getTrackSelectionParameters()
                    .buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                    .build());

        }catch (Exception e){

            _debugLog+= ": "+ e.getMessage();

        }

    }

    /**
     * Removes one playlist entry by index. When that entry is the one playing, playback first
     * moves to a neighbour so the player never keeps a removed item current.
     */
    public void removeVideoContent(int index){
        try{

            _debugLog="PlayerIndex: "+_playerIndex+"TelvaTor: removeVideoContent";
            if (_player == null) {

                _debugLog+=", error Player null";
                Log.e("TELVATOR",_debugLog);

            } else if (_player.getMediaItemCount()==0){

                _debugLog+=", there are no videos in the playlist";
                Log.e("TELVATOR",_debugLog);

            }else {//Check urlIndex range

                if (index < 0 || index >= _player.getMediaItemCount()) {

                    _debugLog += "error, urlIndex out of bounds: urlIndex " + index;
                    Log.e("TELVATOR",_debugLog);

                } else {

                    //Gets the current playing urlIndex
                    int currentIndex = _player.getCurrentMediaItemIndex();

                    if (currentIndex == index) {//If current urlIndex is removed, we need to change the url

                        // The previous item is preferred. For example, removing current item 2 of
                        // 4 switches to item 1, while removing current item 0 switches to item 1.
                        // With a single item neither neighbour exists, so only the surface is
                        // reset.
                        if (_player.hasPreviousMediaItem()) {//Update to previous item

                            changeVideoContent(currentIndex-1);

                        } else if (_player.hasNextMediaItem()) {//Update to next Item

                            changeVideoContent(currentIndex+1);

                        } else {//When just is one item in the list

                            resetExoPlayerSurface();

                        }
                    }

                    // The last item is never removed from the existing player. A
                    // TELVATOR_EVENT_PLAYLIST_CHANGE with length 0 is queued, and the player is
                    // released and rebuilt empty, which also applies any buffer settings changed
                    // since.
                    if(_player.getMediaItemCount()==1){//On delete, if only 1 media remains the
                        //ExoPlayer is restarted with an empty playlist
                        _debugLog="TelvaTor, onTimelineChanged: PlayerIndex: "+_playerIndex+"PLAYLIST MODIFIED";
                        EventParams eventParams=new EventParams();
                        eventParams._event=TelvaTorEventListener.TELVATOR_EVENT_PLAYLIST_CHANGE;
                        eventParams._playerIndex=_playerIndex;
                        eventParams._param1=0;
                        eventParams._stringParam="TELVATOR_EVENT_PLAYLIST_CHANGE: Parameter 1: PlayList length";
                        TelvaTorEngine.addEventToQueue(eventParams);
                        release();
                        setUpExoPlayer();
                        return;
                    }

                    // Reached only with two or more items, after any switch away from the removed
                    // index.
                    _player.removeMediaItem(index);
                }
            }

        }catch (Exception e){

            _debugLog+=": "+e.getMessage();

        }

    }

    /**
     * Empties the playlist and rebuilds the player the same way as removing the last item, so
     * buffer settings changed since the last setup take effect. The listener queues the playlist
     * change (length 0) for the removal.
     */
    public void cleanPlaylist(){

        // The items are removed from the old player before release, so that player still reports
        // the timeline change before it is discarded. There is no null or empty check, so an
        // uninitialised instance throws here.
        _player.removeMediaItems(0,_player.getMediaItemCount());
        release();
        setUpExoPlayer();

    }

    /**
     * Prepares the current playlist again and reapplies the same repeat-mode choice made in
     * setUpExoPlayer.
     */
    public void prepareAgain(){

    if(!_loopPlayback && _autoTransition){
        _player.setRepeatMode(Player.REPEAT_MODE_OFF);
    }else{
        _player.setRepeatMode(Player.REPEAT_MODE_ONE);
    }

        _player.prepare();

    }

    
    /**
     * Restores the bitrate bounds saved in _minBitrate and _maxBitrate. It does nothing if ABR is
     * already marked on, so a second call cannot overwrite bounds that are already in effect.
     */
    public void enableABR()
    {
        if (_player == null)
            return;
        else if (_player.getMediaItemCount() == 0) {
            Log.e("TELVATOR", "TELVATOR - ERROR: Stream " + _playerIndex+". Failed to DisableABR, there are no videos");
            return;
        }
        else if (_isAbrEnabled) {
            Log.w("TELVATOR", "TELVATOR - WARNING: Stream " + _playerIndex+" ABR is already on");
            return;
        }

        _isAbrEnabled = true;
        _player.setTrackSelectionParameters(_player.getTrackSelectionParameters()
                .buildUpon()
                .setMinVideoBitrate(_minBitrate)
                .setMaxVideoBitrate(_maxBitrate)
                .build());
    }

    /**
     * Pins minimum and maximum video bitrate to the same value, which leaves the track selector
     * only tracks of that exact bitrate.
     */
    public void disableABR()
    {
        if (_player == null)
            return;
        else if (_player.getMediaItemCount() == 0) {
            Log.e("TELVATOR", "TELVATOR - ERROR: Stream " + _playerIndex+". Failed to DisableABR, there are no videos");
            return;
        }
        else if (!_isAbrEnabled) {
        Log.w("TELVATOR", "TELVATOR - WARNING: Stream " + _playerIndex+" ABR is already off");
        return;
        }

        _isAbrEnabled = false;
        // The current bounds are saved before pinning so enableABR can return to them. For
        // example, bounds of 500000 and 4000000 are restored after the pin is lifted.
        _minBitrate=_player.getTrackSelectionParameters().minVideoBitrate;
        _maxBitrate=_player.getTrackSelectionParameters().maxVideoBitrate;
        // Uses the track recorded by updateCurrentVideoTrack, so _videoTracks must be filled and
        // _videoIndex must be in range.
        int forcedBitrate=_videoTracks.get(_videoIndex)._bitrate;
        _player.setTrackSelectionParameters(_player.getTrackSelectionParameters()
                .buildUpon()
                .setMinVideoBitrate(forcedBitrate)
                .setMaxVideoBitrate(forcedBitrate)
                .build());
    }

    /**
     * Takes the first track whose width and height both match. If none matches, _videoIndex keeps
     * its previous value.
     */
    public void updateCurrentVideoTrack(int videoWidth, int videoHeight) {
        for (int i=0;i<_videoTracks.size();++i)
        {
            int width=_videoTracks.get(i)._width;
            int height=_videoTracks.get(i)._height;

            if (width==videoWidth && height==videoHeight) {
                _videoIndex=i;
                break;
            }
        }
    }

    /**
     * Only speed changes here. The cached pitch is reused, so a pitch of 1 stays 1 while speed
     * moves to, for example, 1.5.
     */
    public void setPlaybackSpeedRate(float playbackSpeedFactorValue) {

        _debugLog="PlayerIndex: "+_playerIndex+", TelvaTor: SetPlayerSpeedFactor";
        if(_player==null)
        {
            _debugLog+=" error Player null";
        }
        else if(_player.getMediaItemCount()==0)
        {
            _debugLog+="error Non-playlist, NVideosPlayer: "+_player.getMediaItemCount();
        }
        else
        {
            try{
                _currentSpeed =playbackSpeedFactorValue;
                setNewPlaybackParameters();
                _debugLog+=", New Speed Value: Stream "+_playerIndex+", to "+ playbackSpeedFactorValue+" ";
            }catch(Exception e)
            {
                _debugLog+=": "+e.getMessage();
            }
        }
    }

    private void setNewPlaybackParameters (){

        _player.setPlaybackParameters(new PlaybackParameters(_currentSpeed, _currentPitch));

    }


    /**
     * Returns the position within the current item's content in milliseconds, or -1 when the
     * player is missing, the playlist is empty, or the call throws.
     */
    public long getVideoPosition() {

        _debugLog="PlayerIndex: "+_playerIndex+", TelvaTor: getCurrentVideoPosition";
        if(_player==null)
        {
            _debugLog+=" error Player null";
        }
        else if(_player.getMediaItemCount()==0)
        {
            _debugLog+="error Non-playlist, NVideosPlayer: "+_player.getMediaItemCount();
        }
        else
        {
            try{
                long value=_player.getContentPosition();
                _debugLog+=", Position: "+value;
                return value;
            }catch(Exception e)
            {
                _debugLog+=": "+e.getMessage();
            }
        }
        return -1;
    }

    /**
     * The -1 fallback covers only a missing player, an empty playlist or an exception. While the
     * duration is still unknown, the player's own C.TIME_UNSET value is passed through.
     */
    public long getVideoDuration() {

        _debugLog="PlayerIndex: "+_playerIndex+", TelvaTor: getVideoDuration";
        if(_player==null)
        {
            _debugLog+=" error Player null";
        }
        else if(_player.getMediaItemCount()==0)
        {
            _debugLog+="error Non-playlist, NVideosPlayer: "+_player.getMediaItemCount();
        }
        else
        {
            try{
                long value=_player.getDuration();
                _debugLog+=", Duration: "+value;
                return value;
            }catch(Exception e)
            {
                _debugLog+=": "+e.getMessage();
            }
        }
        return -1;
    }

    /**
     * Width and height are reported only in STATE_READY with a known video format. Buffering, idle
     * and ended states all return -1.
     */
    public int getVideoWidth() {
        if(_player==null || _player.getPlaybackState()!=Player.STATE_READY || _player.getVideoFormat()==null)
            return -1;

        return _player.getVideoFormat().width;
    }

    public int getVideoHeight()
    {
        if(_player==null || _player.getPlaybackState()!=Player.STATE_READY || _player.getVideoFormat()==null)
            return -1;

        return _player.getVideoFormat().height;
    }

    /**
     * Returns the cached speed last set through this class, not a value read back from the player.
     */
    public float getPlaybackSpeedRate() {

        _debugLog="PlayerIndex: "+_playerIndex+", TelvaTor: getCurrentPlayerSpeedFactor";
        if(_player==null)
        {
            _debugLog+=" error Player null";
        }
        else if(_player.getMediaItemCount()==0)
        {
            _debugLog+="error Non-playlist, NVideosPlayer: "+_player.getMediaItemCount();
        }
        else
        {
            return _currentSpeed;
        }
        return -1;
    }

    /**
     * Holds only the outcome of the most recent logged call, because most methods overwrite it
     * before appending.
     */
    public String getDebugLog() {

        return _debugLog;

    }

    /**
     * Returns -1 for a missing player or an empty playlist, so -1 never means a valid item.
     */
    public int getCurrentUrlIndex(){

        if(_player==null) {
            Log.e("TELVATOR", "TELVATOR - ERROR: Native player is null, playerIndex " + _playerIndex);
            return -1;
        }else if(_player.getMediaItemCount()==0){
            Log.e("TELVATOR", "TELVATOR - ERROR: getCurrentUrlIndex() there are no elements in the playlist, playerIndex " + _playerIndex);
            return -1;
        }
        else {
            return _player.getCurrentMediaItemIndex();
        }
    }


//Binds the player output to a new Surface over the texture manager's SurfaceTexture

    private void prepareUnityView()
    {
        try
        {
            _debugLog="PlayerIndex: "+_playerIndex+"TelvaTor: prepareUnityView";
            if (_player == null) {
                _debugLog+=" error Player null";
                return;
            }

            // The Surface is built over the texture manager's SurfaceTexture, so frames the player
            // decodes land in that texture manager's external texture.
            _surfaceTexture = _textureManager.getSurfaceTexture();
            // The previous Surface is no longer the player's output here, so it can be released.
            if (_playerSurface != null) {
                _playerSurface.release();
            }
            _playerSurface = new Surface(_surfaceTexture);

            _player.setVideoSurface(_playerSurface);

            // Only raises the flag, because updateTexImage must run on the thread holding the GL
            // context, which is the thread calling updateFrame.
            _surfaceTexture.setOnFrameAvailableListener(surfaceTexture -> {
                _updateST =true;
            });
            _debugLog+="Success";
        }
        catch (Exception ex)
        {
            _debugLog+=": "+ex.getMessage();
        }
    }

    /**
     * Called once per Unity frame on the render thread. It does nothing and only logs if the
     * SurfaceTexture is missing, no EGL context is current on this thread, or the texture manager
     * is absent.
     */
    public void updateFrame() {

        if(_surfaceTexture==null)
        {
            _debugLog="PlayerIndex: "+_playerIndex+"TelvaTor: updateFrame, SurfaceTexture = null";
        }
        else if(((EGL10)EGLContext.getEGL()).eglGetCurrentContext().equals(EGL10.EGL_NO_CONTEXT))
        {
            _debugLog="PlayerIndex: "+_playerIndex+"TelvaTor: updateFrame, EGL_NO_CONTEXT";
        }
        else if(_textureManager==null)
        {
            _debugLog="PlayerIndex: "+_playerIndex+"TelvaTor: updateFrame, TextureManager == null";
        }
        else
        {
            // No frame is latched until the player has delivered its first frame through the
            // listener.
            if(_updateST)
            {
                _surfaceTexture.updateTexImage();

                if(_surfaceTexture.getTimestamp()==_lastSTTimeStamp)
                {
                    _lastSTTimeStamp=_surfaceTexture.getTimestamp();
                }

                // The SurfaceTexture's transform for the latched frame is read each time, because
                // it can differ between frames and between SurfaceTexture instances.
                _surfaceTexture.getTransformMatrix(_texMatrix);

                if(_textureManager!=null)
                {
                    // Copies into slot 0 using the identity matrix, the frame's texture transform
                    // and the viewport set by SetUnityTexture or UpdateUnityTexture.
                    _textureManager.
                            copyFrameToTexture(0, _transMatrix, _texMatrix, _viewPortWidth, _viewPortHeight);
                }
            }
        }
    }

    /**
     * Unbinds the player, releases the current SurfaceTexture and binds a new Surface through
     * prepareUnityView. It must be called only after a player and SurfaceTexture exist, since
     * neither is null-checked.
     */
    public void resetExoPlayerSurface(){

        _player.clearVideoSurface();
        _player.setVideoSurface(null);
        _surfaceTexture.releaseTexImage();
        _surfaceTexture.release();
        prepareUnityView();

    }

    /**
     * Creates a texture manager if none exists, resets the transform to identity and points slot 0
     * at the Unity texture. The format argument is not used.
     */
    public void SetUnityTexture(int unityTextureID, int width, int height, int format)
    {
        if(_textureManager==null)
        {
            _textureManager = new TextureManager(0, _isFlippedVertically);
        }
        Matrix.setIdentityM(_transMatrix, 0);
        _textureManager.setTextureId(0, unityTextureID);
        _viewPortWidth=width;
        _viewPortHeight=height;
    }

    /**
     * Same as SetUnityTexture but keeps the existing transform matrix, for when only the texture
     * id or size changes.
     */
    public void UpdateUnityTexture(int unityTextureID, int width, int height)
    {
        if(_textureManager==null)
        {
            _textureManager = new TextureManager(0, _isFlippedVertically);
        }
        _textureManager.setTextureId(0, unityTextureID);
        _viewPortWidth=width;
        _viewPortHeight=height;
    }

    //Dynamic ABR methods
    public void setMaxBitrate(int maxBitrate){
        // The new maximum is checked against the player's current minimum. While a bitrate is
        // pinned, for example at 2000000, any maximum below 2000000 is rejected. An accepted value
        // is also saved for enableABR.
        _debugLog="setMaxBitrate: "+", PlayerIndex: "+ _playerIndex;
        if(_player==null) {
            _debugLog+=", error Player null";
        }else {
            if (_player.getMediaItemCount() == 0) {
                _debugLog+=", error Non-playlist, NVideosPlayer: " + _player.getMediaItemCount();
            }else {
                int minBitRate=_player.getTrackSelectionParameters().minVideoBitrate;
                if(maxBitrate<minBitRate){
                    _debugLog+=", error MaxBitrate can't be lower than MinBitRate "+minBitRate;
                }
                else {
                    _maxBitrate=maxBitrate;
                    _player.setTrackSelectionParameters(_player.getTrackSelectionParameters()
                            .buildUpon()
                            .setMaxVideoBitrate(maxBitrate)
                            .build());
                    _debugLog+=", new MaxBitrate: "+ Objects.requireNonNull(_player.getTrackSelectionParameters()).maxVideoBitrate;
                }
            }
        }
    }

    /**
     * Mirrors setMaxBitrate: the new minimum may not exceed the player's current maximum, and an
     * accepted value is saved in _minBitrate for enableABR to restore.
     */
    public void setMinBitrate(int minBitrate){
        _debugLog="setMinBitrate: "+", PlayerIndex: "+ _playerIndex;
        if(_player==null) {
            _debugLog+=", error Player null";
        }else {
            if (_player.getMediaItemCount() == 0) {
                _debugLog+=", error Non-playlist, NVideosPlayer: " + _player.getMediaItemCount();
            }else {
                int maxBitrate=_player.getTrackSelectionParameters().maxVideoBitrate;
                if(minBitrate>maxBitrate) {
                    _debugLog+=", error MinBitrate can't be greater than MaxBitRate "+maxBitrate;
                }
                else {
                    _minBitrate=minBitrate;
                    _player.setTrackSelectionParameters(_player.getTrackSelectionParameters()
                            .buildUpon()
                            .setMinVideoBitrate(minBitrate)
                            .build());
                    _debugLog+=", new MinBitrate: "+ Objects.requireNonNull(_player.getTrackSelectionParameters()).minVideoBitrate;
                }
            }
        }
    }

    //Pins the video bitrate to the selected track and turns ABR off
    public void selectVideoTrack(int trackIndex)
    {
        // Requires a filled _videoTracks, and the index is checked against it.
        _debugLog="selectTrack: "+", PlayerIndex: "+ _playerIndex;
        if(_player==null) {
            _debugLog+=", error Player null";
        }
        else
        {
            if(_player.getMediaItemCount()==0) {
                _debugLog+=", error Non-playlist, NVideosPlayer: "+_player.getMediaItemCount();
            }
            else if(trackIndex<0||trackIndex>=_videoTracks.size()) {//Check for valid track index
                _debugLog+=", error index out of bounds, trackIndex: "+trackIndex;
            }
            else {
                // Unlike disableABR, this does not save the current bounds first, so a later
                // enableABR restores whatever _minBitrate and _maxBitrate last held. It also
                // leaves _videoIndex unchanged.
                _isAbrEnabled=false;
                int fixedBitrate=_videoTracks.get(trackIndex)._bitrate;
                _player.setTrackSelectionParameters(_player.getTrackSelectionParameters()
                        .buildUpon()
                        .setMinVideoBitrate(fixedBitrate)
                        .setMaxVideoBitrate(fixedBitrate)
                        .build());

                _debugLog+=", TRACK_ID: "+_videoTracks.get(trackIndex)._id+
                        ", BITRATE: "+_videoTracks.get(trackIndex)._bitrate+
                        ", W: "+_videoTracks.get(trackIndex)._width+
                        ", H: "+_videoTracks.get(trackIndex)._height;
            }
        }
    }

    /**
     * Track accessors return a sentinel only when the player is null: the string "null" here and
     * -1 for the numeric ones. An index outside _videoTracks throws IndexOutOfBoundsException.
     */
    public String getTrackID(int trackIndex){

        if(_player==null){
            return "null";
        }else {
            return _videoTracks.get(trackIndex)._id;
        }
    }

    public int getTrackBitrate(int trackIndex){

        if(_player==null){
            return -1;
        }else {
            return _videoTracks.get(trackIndex)._bitrate;
        }
    }

    public float getTrackFrameRate(int trackIndex){

        if(_player==null){
            return -1f;
        }else {
            return _videoTracks.get(trackIndex)._frameRate;
        }

    }

    public int getTrackWidth(int trackIndex){
        if(_player==null){
            return -1;
        }else {
            return _videoTracks.get(trackIndex)._width;
        }
    }

    public int getTrackHeight(int trackIndex){
        if(_player==null){
            return -1;
        }else {
            return _videoTracks.get(trackIndex)._height;
        }
    }

    /**
     * Returns the size of _videoTracks, so an empty list gives 0 and a missing player gives -1.
     */
    public int getTrackCount(){
        if(_player==null){
            return -1;

        }else {
            return _videoTracks.size();
        }
    }

    //Subtitles methods
    public void enableCaptions(boolean captionsEnabled){

        // Toggles the whole text track type. Passing true clears the disabled flag that
        // addVideoContent already cleared when the first item was prepared.
        if(_player==null){
            return;

        }else {
            _player.setTrackSelectionParameters(_player.getTrackSelectionParameters()
                    .buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT,!captionsEnabled)
                    .build());
        }
    }

    /**
     * Selection works by preferred language, so two caption tracks that share a language cannot be
     * told apart by index.
     */
    public void selectCaptionTrack(int cctrackIndex) { //By index
        if(_player==null) {
            _debugLog+=", error Player null";
        }else {
            if (_player.getMediaItemCount() == 0) {
                _debugLog+=", error Non-playlist, NVideosPlayer: " + _player.getMediaItemCount();
            }else if (cctrackIndex < 0 || cctrackIndex >= _subtitleTracks.size()) {//Check for valid track index

                _debugLog+=", error index out of bounds, cctrackIndex: "+cctrackIndex;

            } else {

                _player.setTrackSelectionParameters(_player.getTrackSelectionParameters()
                        .buildUpon()
                        .setPreferredTextLanguage(_subtitleTracks.get(cctrackIndex)._language)
                        .build());
            }
        }
    }

    /**
     * Caption and audio accessors follow the track accessors: "" or -1 for a missing player, and
     * direct list indexing otherwise.
     */
    public int getCaptionCount(){

        if(_player==null){
            return -1;

        }else {
            return _subtitleTracks.size();
        }
    }

    public String getCaptionID(int cctrackIndex){

        if(_player==null){
            return "";

        }else {
            return _subtitleTracks.get(cctrackIndex)._id;
        }
    }

    public String getCaptionLanguage(int cctrackIndex){
        if(_player==null){
            return "";

        }else {
            return _subtitleTracks.get(cctrackIndex)._language;
        }
    }



    //Audio language methods
    public void selectAudioTrack(int adtrackIndex) { //By index
        // Like selectCaptionTrack, this sets the preferred audio language taken from the chosen
        // entry rather than choosing a specific track.
        if(_player==null) {
            _debugLog+=", error Player null";
        }else {
            if (_player.getMediaItemCount() == 0) {
                _debugLog+=", error Non-playlist, NVideosPlayer: " + _player.getMediaItemCount();
            }else if (adtrackIndex < 0 || adtrackIndex >= _audioTracks.size()) {//Check for valid track index

                _debugLog+=", error index out of bounds, cctrackIndex: "+adtrackIndex;

            } else {

                _player.setTrackSelectionParameters(_player.getTrackSelectionParameters()
                        .buildUpon()
                        .setPreferredAudioLanguage(_audioTracks.get(adtrackIndex)._language)
                        .build());
            }
        }
    }

    /**
     * Returns the size of _audioTracks, so an empty list gives 0 and a missing player gives -1.
     */
    public int getAudioCount(){

        if(_player==null){
            return -1;

        }else {
            return _audioTracks.size();
        }
    }

    public String getAudioID(int adtrackIndex){

        if(_player==null){
            return "";

        }else {
            return _audioTracks.get(adtrackIndex)._id;
        }
    }

    public String getAudioLanguage(int adtrackIndex){
        if(_player==null){
            return "";

        }else {
            return _audioTracks.get(adtrackIndex)._language;
        }
    }

// Buffer values are read into the DefaultLoadControl when a new inner player is set up

    public static void setMinBufferDurationInMs(int minBufferDurationInMs) {

        // No range check is made. An invalid combination with the other two values shows up only
        // when the next load control is built, where setUpExoPlayer records the builder's
        // exception.
        _minBufferDurationInMs=minBufferDurationInMs;
        Log.d("LoadController", "Minimum buffer duration set to: "+ _minBufferDurationInMs+" ms");

        }

   /**
    * The value is stored even above 90000 ms, which only adds a warning to the log.
    */
   public static void setMaxBufferDurationInMs(int maxBufferDurationInMs) {

        _maxBufferDurationInMs=maxBufferDurationInMs;
        Log.d("LoadController", "Maximum buffer duration set to: "+ _maxBufferDurationInMs+" ms");

        // For example, 120000 ms is kept and a warning is logged, while 90000 ms itself is not
        // warned about.
        if(_maxBufferDurationInMs>90000){
            Log.w("LoadController", "Maximum buffer duration greater than 1.5 minutes could affect the performance");
        }
    }

    /**
     * Sets how much must be buffered before playback first starts. The rebuffer threshold used
     * with it stays fixed at 5000 ms.
     */
    public static void setPlaybackBufferInMs(int playbackBufferInMs) {

        _playbackBufferInMs=playbackBufferInMs;
        Log.d("LoadController", "Initial playback buffer duration set to: "+ _playbackBufferInMs+" ms");

    }

    /**
     * Delegates the check to the engine, tagged with this instance's player index.
     */
    public void checkLicenseKey(){
        this._telvaTorEngine.TelvaTor_CheckLicense(_playerIndex);
    }

}
