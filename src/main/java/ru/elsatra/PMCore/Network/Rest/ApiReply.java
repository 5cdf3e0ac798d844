package ru.elsatra.PMCore.Network.Rest;

/**
 * The body and HTTP status of one reply.
 */
public class ApiReply {
    public String data;
    public int status;

    public ApiReply(String data, int status) {
        this.data = data;
        this.status = status;
    }

    @Override
    public String toString() {
        return status + " " + data;
    }
}
