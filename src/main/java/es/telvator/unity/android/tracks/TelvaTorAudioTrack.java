/*
 * Holds an audio track's group index, track index, identifier and language, copied unchanged from
 * the constructor into public fields.
 */
package es.telvator.unity.android.tracks;

public class TelvaTorAudioTrack
{
    public int _trackIndex;
    public int _groupIndex;
    public String _id;

    public String _language;

    // Constructors
    public TelvaTorAudioTrack(int groupIndex, int trackIndex, String id, String language)
    {
        _groupIndex = groupIndex;
        _trackIndex = trackIndex;
        _id = id;
        _language = language;
    }
}
