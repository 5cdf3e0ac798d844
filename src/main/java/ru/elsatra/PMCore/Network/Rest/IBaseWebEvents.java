package ru.elsatra.PMCore.Network.Rest;

/**
 * Where BaseWebService reports a failed request: -999 for client-side errors, else the server's code.
 */
public interface IBaseWebEvents {
    void OnEventOccured(int code, String message);
}
