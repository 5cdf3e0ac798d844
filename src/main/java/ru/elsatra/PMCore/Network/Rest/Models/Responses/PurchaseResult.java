package ru.elsatra.PMCore.Network.Rest.Models.Responses;

public class PurchaseResult extends BaseResponse {
    public String trans_id;
    public int response_code;
    public String response_description;
}
