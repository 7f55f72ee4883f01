/*
 * Holds a video track's identifier, width, height, bitrate, frame rate, group index and track
 * index, all copied unchanged from the constructor into public mutable fields.
 */
package es.telvator.unity.android.tracks;

public class TelvaTorVideoTrack
{
    public String _id;

    public int _width;
    public int _height;
    public int _bitrate;

    public int _groupIndex;
    public int _trackIndex;

    public float _frameRate;

    public TelvaTorVideoTrack(int groupIndex, int trackIndex, String id, int
            width, int height, int bitrate, float frameRate)
    {
        _id = id;

        _width = width;
        _height = height;
        _bitrate = bitrate;

        _groupIndex = groupIndex;
        _trackIndex = trackIndex;

        _frameRate = frameRate;
    }
}
