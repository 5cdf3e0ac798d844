package ru.elsatra.PMCore.Network.Rest.Models.Responses;

public class ReversalResponse extends BaseResponse {
    public String trans_id;
    public int response_code;
}
