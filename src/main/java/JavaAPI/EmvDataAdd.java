/*
 * Builds an emv_data_add request. Each setter stores one field through Transaction.set, which
 * overwrites a field that was set before and appends it otherwise, so calling a setter twice
 * leaves one element holding the last value. Setters may be called in any order, and the fields
 * appear in the order of each field's first call.
 */
package JavaAPI;

/**
 * Stores a transaction's EMV data with the gateway, so that a later completion can look it up.
 */
public class EmvDataAdd extends Transaction
{
	/**
	 * Starts with no fields; only the setters that are called add elements.
	 */
	public EmvDataAdd( )
	{
		super( "emv_data_add" );
	}

	public void setOrderId( String orderId )
	{
		set( "order_id", orderId );
	}

	public void setTransactionNumber( String txnNumber )
	{
		set( "txn_number", txnNumber );
	}

	public void setPanEntry( String panEntry )
	{
		set( "pan_entry", panEntry );
	}

	public void setAid( String aid )
	{
		set( "aid", aid );
	}

	public void setAppLabel( String appLabel )
	{
		set( "app_label", appLabel );
	}

	public void setAppPreferredName( String appPreferredName )
	{
		set( "app_preferred_name", appPreferredName );
	}

	public void setCardPlan( String cardPlan )
	{
		set( "card_plan", cardPlan );
	}

	public void setARQC( String arqc )
	{
		set( "arqc", arqc );
	}

	/**
	 * Kept apart from setTvrTCACC, so the ARQC and TC/ACC cryptograms each send their own TVR
	 * field.
	 */
	public void setTvrARQC( String tvrArqc )
	{
		set( "tvr_arqc", tvrArqc );
	}

	public void setTCACC( String tcAcc )
	{
		set( "tc_acc", tcAcc );
	}

	public void setTvrTCACC( String tvrTcAcc )
	{
		set( "tvr_tcacc", tvrTcAcc );
	}

	public void setCvmIndicator( String cvmIndicator )
	{
		set( "cvm_indicator", cvmIndicator );
	}

	public void setTSI( String tsi )
	{
		set( "tsi", tsi );
	}

	public void setCompletionData( String completionData )
	{
		set( "completion_data", completionData );
	}
}
