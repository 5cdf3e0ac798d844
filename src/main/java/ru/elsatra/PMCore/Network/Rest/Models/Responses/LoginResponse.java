package ru.elsatra.PMCore.Network.Rest.Models.Responses;

public class LoginResponse extends BaseResponse {
    public String access_token;
}
