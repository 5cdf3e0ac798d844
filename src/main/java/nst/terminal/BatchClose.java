/*
 * Describes a batch close command with transaction code 65. setResponseKeys fills responseKeyIndex
 * with 29 field names indexed by position, host totals first and then PED totals, and picks
 * ResponseCode and TerminalId as responseKeys. generateRequest writes the code, plus an extra "C"
 * parameter for I6 devices. Both methods read deviceType, so it must be set before either is
 * called.
 */
package nst.terminal;

public class BatchClose extends Command
{
	public BatchClose()
	{
		// Transaction code 65 is the first request parameter that generateRequest writes for every
		// device type.
		transCode = "65";
	}
	
	public void setResponseKeys()
	{
		// With no device type set, the method returns and leaves both response arrays as they
		// were.
		if(deviceType == null)
			return;
		// The I6 and non-I6 branches build identical arrays, so a change to the field layout must
		// be made in both.
		if(deviceType.equals("I6"))
		{
			responseKeyIndex = new String[29];
			responseKeyIndex[0] = "PospadResponseCode";
			responseKeyIndex[1] = "TransType";
			responseKeyIndex[2] = "TransDateTime";
			responseKeyIndex[3] = "ResponseCode";
			responseKeyIndex[4] = "LanguageCode";
			responseKeyIndex[5] = "TerminalId";
			responseKeyIndex[6] = "BatchNumber";
			responseKeyIndex[7] = "HostPurchaseCount";
			responseKeyIndex[8] = "HostPurchaseAmount";
			responseKeyIndex[9] = "HostRefundCount";
			responseKeyIndex[10] = "HostRefundAmount";
			responseKeyIndex[11] = "HostVoidCount";
			responseKeyIndex[12] = "HostVoidAmount";
			responseKeyIndex[13] = "HostPaymentCount";
			responseKeyIndex[14] = "HostPaymentAmount";
			responseKeyIndex[15] = "HostPaymentVoidCount";
			responseKeyIndex[16] = "HostPaymentVoidAmount";
			responseKeyIndex[17] = "HostCreditApplicationCount";
			responseKeyIndex[18] = "PedPurchaseCount";
			responseKeyIndex[19] = "PedPurchaseAmount";
			responseKeyIndex[20] = "PedRefundCount";
			responseKeyIndex[21] = "PedRefundAmount";
			responseKeyIndex[22] = "PedVoidCount";
			responseKeyIndex[23] = "PedVoidAmount";
			responseKeyIndex[24] = "PedPaymentCount";
			responseKeyIndex[25] = "PedPaymentAmount";
			responseKeyIndex[26] = "PedPaymentVoidCount";
			responseKeyIndex[27] = "PedPaymentVoidAmount";
			responseKeyIndex[28] = "PedCreditApplicationCount";
			// responseKeys names a subset of the indexed fields, here entries 3 and 5.
			responseKeys = new String[]{"ResponseCode", "TerminalId"};
		}
		else
		{
			responseKeyIndex = new String[29];
			responseKeyIndex[0] = "PospadResponseCode";
			responseKeyIndex[1] = "TransType";
			responseKeyIndex[2] = "TransDateTime";
			responseKeyIndex[3] = "ResponseCode";
			responseKeyIndex[4] = "LanguageCode";
			responseKeyIndex[5] = "TerminalId";
			responseKeyIndex[6] = "BatchNumber";
			responseKeyIndex[7] = "HostPurchaseCount";
			responseKeyIndex[8] = "HostPurchaseAmount";
			responseKeyIndex[9] = "HostRefundCount";
			responseKeyIndex[10] = "HostRefundAmount";
			responseKeyIndex[11] = "HostVoidCount";
			responseKeyIndex[12] = "HostVoidAmount";
			responseKeyIndex[13] = "HostPaymentCount";
			responseKeyIndex[14] = "HostPaymentAmount";
			responseKeyIndex[15] = "HostPaymentVoidCount";
			responseKeyIndex[16] = "HostPaymentVoidAmount";
			responseKeyIndex[17] = "HostCreditApplicationCount";
			responseKeyIndex[18] = "PedPurchaseCount";
			responseKeyIndex[19] = "PedPurchaseAmount";
			responseKeyIndex[20] = "PedRefundCount";
			responseKeyIndex[21] = "PedRefundAmount";
			responseKeyIndex[22] = "PedVoidCount";
			responseKeyIndex[23] = "PedVoidAmount";
			responseKeyIndex[24] = "PedPaymentCount";
			responseKeyIndex[25] = "PedPaymentAmount";
			responseKeyIndex[26] = "PedPaymentVoidCount";
			responseKeyIndex[27] = "PedPaymentVoidAmount";
			responseKeyIndex[28] = "PedCreditApplicationCount";
			responseKeys = new String[]{"ResponseCode", "TerminalId"};
		}
	}
	
	protected void generateRequest()
	{
		// There is no null guard here: if deviceType is unset, equals throws NullPointerException.
		if(deviceType.equals("I6"))
		{
			addRequestParam(transCode);
			// I6 requests append "C" with a second argument of 2 after the transaction code, while
			// other devices send the code alone.
			addRequestParam("C",2);
		}
		else
		{
			addRequestParam(transCode);
		}
	}
}
