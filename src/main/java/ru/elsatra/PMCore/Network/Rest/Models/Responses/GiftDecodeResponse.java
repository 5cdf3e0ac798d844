package ru.elsatra.PMCore.Network.Rest.Models.Responses;

public class GiftDecodeResponse extends BaseResponse {
}
