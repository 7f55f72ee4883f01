package es.telvator.unity.android.events;

/**
 * One entry of the error queue that Unity polls through TelvaTorEngine.
 */
public class ErrorParams
{
    public int _error;
    public int _playerIndex;

    public float _param1;

    public String _stringParam;
}
