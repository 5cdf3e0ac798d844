/*
 * Builds a cash-back purchase command: each constructor copies its arguments into inherited
 * Command fields and sets transaction code 00. The three overloads differ only in whether a debit
 * surcharge amount and a card number are supplied. Fields not passed keep whatever value Command
 * gives them.
 */
package nst.terminal;

public class CashBackPurchase extends Command
{
	public CashBackPurchase(String orderId, String amount, String cashBackAmount, String cust_id)
	{
		super();
		this.orderId = orderId;
		this.amount = amount;
		this.cashBackAmount = cashBackAmount;
		this.cust_id = cust_id;
		this.transCode = "00";
	}

	public CashBackPurchase(String orderId, String amount, String cashBackAmount, String debitSurchargeAmount, String cust_id)
	{
		super();
		this.orderId = orderId;
		this.amount = amount;
		this.cashBackAmount = cashBackAmount;
		this.debitSurchargeAmount = debitSurchargeAmount;
		this.cust_id = cust_id;
		this.transCode = "00";
	}

	public CashBackPurchase(String orderId, String amount, String cashBackAmount, String debitSurchargeAmount, String cust_id, String cc_num)
	{
		super();
		this.orderId = orderId;
		this.amount = amount;
		this.cashBackAmount = cashBackAmount;
		this.debitSurchargeAmount = debitSurchargeAmount;
		this.cust_id = cust_id;
		this.cc_num = cc_num;
		this.transCode = "00";
	}
}
