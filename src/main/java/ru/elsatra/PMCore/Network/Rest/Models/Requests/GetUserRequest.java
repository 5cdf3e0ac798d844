package ru.elsatra.PMCore.Network.Rest.Models.Requests;

public class GetUserRequest {
}
