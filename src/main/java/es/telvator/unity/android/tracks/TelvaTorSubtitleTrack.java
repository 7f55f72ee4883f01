/*
 * Holds a subtitle track's identifier, language, group index and track index, copied unchanged
 * from the constructor into public fields.
 */
package es.telvator.unity.android.tracks;

public class TelvaTorSubtitleTrack
{
    public String _id;

    public String _language;

    public int _groupIndex;
    public int _trackIndex;

    public TelvaTorSubtitleTrack(int groupIndex, int trackIndex, String id, String language)
    {
        _id = id;
        _language = language;
        _groupIndex = groupIndex;
        _trackIndex = trackIndex;
    }
}
