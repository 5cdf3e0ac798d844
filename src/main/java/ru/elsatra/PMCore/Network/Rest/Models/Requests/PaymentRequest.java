package ru.elsatra.PMCore.Network.Rest.Models.Requests;

public class PaymentRequest {
    public double payment_amount;
    public double payment_lat;
    public double payment_lng;
    public String payment_description;
    public String payment_info;
    public String customer_email;
    public String customer_phone;
    public String customer_sign;
    public String device_serial;
    public int device_model_id;
    public String device_ice_data1;
    public String device_ice_data2;
    public String client_os;
    public String client_app_version;
    public String client_device_name;
    public String merchant_id;
    public String terminal_id;
}
