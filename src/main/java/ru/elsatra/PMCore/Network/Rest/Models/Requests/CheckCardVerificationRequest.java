package ru.elsatra.PMCore.Network.Rest.Models.Requests;

public class CheckCardVerificationRequest {
    public int device_model_id;
    public String device_serial;
    public String device_ice_data1;
    public String device_ice_data2;
}
