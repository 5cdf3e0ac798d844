package ru.elsatra.PMCore.Network.Rest.Models.Responses;

public class SessionResponse extends BaseResponse {
}
