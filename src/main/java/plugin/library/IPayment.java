/*
 * Declares one operation that carries out a transaction for a given amount.
 */
package plugin.library;

public interface IPayment {
    void ProceedTransaction(double value);
}
