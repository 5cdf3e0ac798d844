package ru.elsatra.PMCore.Network.Rest.Models.Responses;

public class CheckCardVerificationResponse extends BaseResponse {
    /** The card asks the cardholder to sign the slip. */
    public boolean signature_required;
}
