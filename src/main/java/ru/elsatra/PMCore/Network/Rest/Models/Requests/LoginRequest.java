package ru.elsatra.PMCore.Network.Rest.Models.Requests;

public class LoginRequest {
    public String app_token;
    public String login;
    public String password;
    public String locale;
    public String client_os;
    public String client_app_version;
    public String client_device_name;
}
