package ru.elsatra.PMCore.Network.Rest.Models.Responses;

/**
 * What every reply of the payment API carries: code 0 is success, 3 a declined operation, any
 * other an error told by message.
 */
public class BaseResponse {
    public int code;
    public String message;
}
