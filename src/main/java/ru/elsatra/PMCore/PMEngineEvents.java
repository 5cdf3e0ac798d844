/*
 * Callback interface through which PMEngine reports a successful login, a payment list, a
 * reversal's outcome, errors with code and text, and each change of payment status.
 */
package ru.elsatra.PMCore;

import ru.elsatra.PMCore.Network.Rest.Models.Responses.GetPaymentsResponse;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.LoginResponse;

/**
 * What PMEngine reports; called on the engine's worker threads.
 */
public interface PMEngineEvents {
    void loginSuccess(LoginResponse response);
    void reversalPaymentResult(String trans_id, int code);
    void getPaymentsResult(GetPaymentsResponse response);
    void errorOccured(int code, String message);
    void paymentStatusUpdated(PMEngine.PMStatus status, Object additionalInfo);
}
