package es.telvator.unity.android.events;

/**
 * One entry of the event queue that Unity polls through TelvaTorEngine. The meaning of each
 * parameter is given in _stringParam.
 */
public class EventParams
{
    public int _event;
    public int _playerIndex;

    public float _param1;
    public float _param2;
    public float _param3;
    public float _param4;

    public String _stringParam;
}
