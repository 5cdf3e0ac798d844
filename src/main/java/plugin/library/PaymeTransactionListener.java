/*
 * Receives the results that PaymeTerminalWorker's Payme SDK event handlers report: purchase
 * success, errors, reversal outcomes, payment lists, and a finished login that passes the worker
 * back.
 */
package plugin.library;

import java.util.List;

import ru.elsatra.PMCore.Network.Rest.Models.Responses.PurchaseResult;
import ru.elsatra.PMCore.Network.Rest.Models.Transaction;

public interface PaymeTransactionListener {
    public void onSuccess(PurchaseResult res);
    public void onError(int code, String description);

    public void onReversalPayment(String trans_id, int status);
    public void onTransactionResultReceived(List<Transaction> transactions);
    public void onLoginSuccessfull(PaymeTerminalWorker ptWorker);
}
