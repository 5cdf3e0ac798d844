package JavaAPI;

import JavaAPI.xmlable.XMLable;

/**
 * The gateway's answer, read from <response><receipt>...</receipt></response>. A getter gives
 * null for a field the gateway did not send. A request that got no answer has only a message and
 * Complete "false".
 */
public class Receipt
{
	private XMLable receipt;

	public Receipt( String responseXml ) throws Exception
	{
		receipt = new XMLable( responseXml ).getFirstByTagName( "receipt" );
		if ( receipt == null )
		{
			throw new Exception( "No receipt in the gateway's response" );
		}
	}

	/**
	 * The receipt of a request that failed before the gateway answered.
	 */
	static Receipt failed( String message )
	{
		Receipt r = new Receipt( );
		r.receipt = new XMLable( "receipt", XMLable.CONTAINER );
		r.receipt.addChild( XMLable.makeSimpleElement( "Complete", "false" ) );
		r.receipt.addChild( XMLable.makeSimpleElement( "Message", message ) );
		return r;
	}

	private Receipt( )
	{
	}

	private String get( String field )
	{
		return receipt.getFirstByTagName( field ) == null ? null : receipt.getField( field );
	}

	public String getMessage( )
	{
		return get( "Message" );
	}

	public String getResponseCode( )
	{
		return get( "ResponseCode" );
	}

	public String getISO( )
	{
		return get( "ISO" );
	}

	public String getComplete( )
	{
		return get( "Complete" );
	}

	public String getTxnNumber( )
	{
		return get( "TransID" );
	}

	public String getCardType( )
	{
		return get( "CardType" );
	}

	public String getAuthCode( )
	{
		return get( "AuthCode" );
	}

	public String getTipAmount( )
	{
		return get( "TipAmount" );
	}

	public String getTicket( )
	{
		return get( "Ticket" );
	}

	public String getTimedOut( )
	{
		return get( "TimedOut" );
	}

	public String getPan( )
	{
		return get( "Pan" );
	}

	public String getExpDate( )
	{
		return get( "ExpDate" );
	}

	public String getCompletionData( )
	{
		return get( "CompletionData" );
	}

	public BankTotals getBankTotals( )
	{
		XMLable totals = receipt.getFirstByTagName( "BankTotals" );
		return totals == null ? null : new BankTotals( totals );
	}

	public String toString( )
	{
		return receipt.toString( );
	}
}
