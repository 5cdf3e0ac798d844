package ru.elsatra.PMCore.Network.Rest;

import ru.elsatra.PMCore.Network.Rest.Models.Responses.CheckCardVerificationResponse;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.GetPaymentsResponse;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.GiftDecodeResponse;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.PurchaseResult;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.SessionResponse;

/**
 * The results of BaseApiManager's requests, each called on the request's own thread.
 */
public interface ApiEvents {
    void loginSuccess();
    void sessionReceived(SessionResponse response);
    void CVMCheckResult(CheckCardVerificationResponse response);
    void paymentSuccess(PurchaseResult result);
    void paymentFailed(PurchaseResult result);
    void getPaymentsResult(GetPaymentsResponse response);
    void OrderReversalStarted();
    void OrderReversaled(String trans_id, int response_code);
    void GiftDataResult(GiftDecodeResponse response);
}
