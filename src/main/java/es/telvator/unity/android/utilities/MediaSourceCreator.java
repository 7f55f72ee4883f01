package es.telvator.unity.android.utilities;

import android.app.Activity;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;

import java.io.File;

/**
 * This class is responsible for creating the media source based on the input media URI.
 * The current version supports DASH, HLS, progressive streams and local files.
 */
public class MediaSourceCreator
{
    private final Activity _unityActivity;
    private final int _playerIndex;

    public static final String LOG_TAG = "MediaSourceCreator";
    private static final String ANDROID_ASSETS_HEADER = "file:///android_asset/";
    private static final String UNITY_ASSETS_HEADER = "jar:file:/";
    private static final String UNITY_ASSETS_SEPARATOR = "!/assets/";
    private static final String INVALID_FILE = "INVALID FILE: ";

    /**
     * Initializes a new MediaSourceCreator Object
     *
     * @param unityActivity The actual unity activity
     * @param playerIndex   Index of the player used in log messages
     */
    public MediaSourceCreator(Activity unityActivity, int playerIndex)
    {
        _unityActivity = unityActivity;
        _playerIndex = playerIndex;

        Log.d(LOG_TAG, "MediaSourceCreator initialized");
    }

    /**
     * @param uri  The URI to build the media source for
     * @param mime The uri MIME type
     * @return The media source corresponding to the specified URI and MIME type
     * @throws Exception You might get an exception if there is a problem to
     *                   determine the stream protocol from the input URI.
     */
    public MediaSource buildMediaSource(Uri uri, String mime) throws Exception
    {
        MediaSource.Factory mediaSourceFactory = createMediaSourceFactory(String.valueOf(uri), mime);
        return mediaSourceFactory.createMediaSource(new MediaItem.Builder().setUri(uri).setMimeType(mime).build());
    }

    /**
     * The function determines the correct MediaSourceFactory depending on
     * the stream mime type.
     *
     * @param uri  The uri to load the media source from
     * @param mime Stream MIME type
     * @return The proper factory to create the media source with
     * @throws Exception Raised if no factory were found matching the provided URI and MIME type
     */
    private MediaSource.Factory createMediaSourceFactory(String uri, String mime) throws Exception
    {
        switch (mime)
        {
            case MimeTypes.APPLICATION_M3U8:
                return new HlsMediaSource.Factory(this::newDefaultHttpDataSource);
            case MimeTypes.APPLICATION_MPD:
                return new DashMediaSource.Factory(this::newDefaultHttpDataSource);
            default:
                return createMediaSourceFactoryByURLExtension(uri);
        }
    }

    /**
     * The function determines the correct MediaSourceFactory depending on
     * the stream format.
     *
     * @param uri The uri to infer the stream format from
     * @return The proper factory to create the media source with
     */
    private MediaSource.Factory createMediaSourceFactoryByURLExtension(String uri) throws Exception
    {
        int type = Util.inferContentType(Uri.parse(uri));
        MediaSource.Factory mediaSourceFactory;
        switch (type)
        {
            case C.CONTENT_TYPE_DASH:
                mediaSourceFactory = new DashMediaSource.Factory(this::newDefaultHttpDataSource);
                break;
            case C.CONTENT_TYPE_HLS:
                mediaSourceFactory = new HlsMediaSource.Factory(this::newDefaultHttpDataSource);
                break;
            case C.CONTENT_TYPE_OTHER:
                mediaSourceFactory = new ProgressiveMediaSource.Factory(this::newDefaultHttpDataSource);
                break;
            default:
                throw new Exception(String.format("Invalid streaming protocol: '%s'", type));
        }
        return mediaSourceFactory;
    }

    /**
     * Creates a new {@link HttpDataSource} instance.
     */
    private HttpDataSource newDefaultHttpDataSource()
    {
        HttpDataSource.Factory factory = new DefaultHttpDataSource.Factory();
        return factory.createDataSource();
    }

    /**
     * The function creates a media Item with the proper Uri
     *
     * @param uri Local file Uri as string
     * @return The corresponding Media Item
     */
    public MediaItem createMediaItemFromLocal(String uri)
    {
        return MediaItem.fromUri(createUri(uri));
    }

    /**
     * The function creates a Uri from a local asset file
     *
     * @param mediaUri Local file Uri as string
     * @return The corresponding Uri
     */
    public Uri createUri(String mediaUri)
    {
        // A path without the Unity separator is taken whole, as a path inside the assets.
        int separator = mediaUri.lastIndexOf(UNITY_ASSETS_SEPARATOR);
        String assetPath = separator < 0 ? mediaUri : mediaUri.substring(separator + UNITY_ASSETS_SEPARATOR.length());
        try
        {
            return loadAssetAsUri(assetPath, mediaUri);
        }
        catch (Exception e)
        {
            return loadExternalAssetAsUri(assetPath) ;
        }
    }

    /**
     * The function loads an external asset as a URI.
     *
     * @param assetPath Local file path
     * @return The corresponding Uri
     */
    private Uri loadExternalAssetAsUri(String assetPath ) {
        String dstRootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        File mediaFile = new File(dstRootPath + "/" + assetPath);
        if (!mediaFile.exists()) {
            Log.e(LOG_TAG, "Stream " + _playerIndex + ", " + INVALID_FILE + assetPath);
            return Uri.parse(INVALID_FILE + assetPath);
        }
        return Uri.fromFile(mediaFile);
    }

    /**
     * The function loads a local asset as a URI.
     *
     * @param assetPath Path of the asset inside the application assets
     * @param mediaUri  Local file Uri as string
     * @return The corresponding Uri
     */
    private Uri loadAssetAsUri(String assetPath, String mediaUri) throws Exception
    {
        File mediaFile = new File(mediaUri);


        if (mediaFile.exists()) {
            return Uri.parse(mediaUri);
        }

        _unityActivity.getAssets().open(assetPath).close();
        return Uri.parse(ANDROID_ASSETS_HEADER + assetPath);
    }

    /**
     * The function returns the corresponding Root file path
     *
     * @return The corresponding path
     */
    public String getRootFilePath()
    {
        return hasSDCard()
                ? _unityActivity.getExternalCacheDir().getAbsolutePath()
                : _unityActivity.getFilesDir().getAbsolutePath();
    }

    /**
     * The function detects if the device has an SDCard
     *
     * @return True if SDCard exists
     */
    public boolean hasSDCard()
    {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    /**
     * The function detects if the media is played from a local source
     *
     * @return True if the Uri is neither http nor https
     */
    public boolean isLocalPlayback(String mediaUri)
    {
        return !mediaUri.toLowerCase().startsWith("http://") &&
                !mediaUri.toLowerCase().startsWith("https://");
    }
}
