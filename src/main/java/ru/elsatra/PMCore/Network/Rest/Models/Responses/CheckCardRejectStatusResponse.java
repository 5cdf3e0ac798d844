package ru.elsatra.PMCore.Network.Rest.Models.Responses;

public class CheckCardRejectStatusResponse extends BaseResponse {
}
