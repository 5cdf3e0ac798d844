package JavaAPI;

/**
 * Asks the gateway for the EMV data stored with an earlier transaction.
 */
public class EmvDataLookup extends Transaction
{
	public EmvDataLookup( )
	{
		super( "emv_data_lookup" );
	}

	public void setOrderId( String orderId )
	{
		set( "order_id", orderId );
	}

	public void setTransactionNumber( String txnNumber )
	{
		set( "txn_number", txnNumber );
	}
}
