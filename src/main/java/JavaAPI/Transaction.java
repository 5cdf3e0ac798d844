package JavaAPI;

import JavaAPI.xmlable.XMLable;

/**
 * A request to the payment gateway: one element named after the transaction type, holding one
 * simple element per field, for example <card_present><spdh>...</spdh></card_present>.
 */
public class Transaction
{
	protected XMLable xml;

	public Transaction( String type )
	{
		xml = new XMLable( type, XMLable.CONTAINER );
	}

	/**
	 * Replaces the field's text when the field is already there, else appends it. A null value is
	 * sent as an empty element.
	 */
	public void set( String field, String value )
	{
		String text = value == null ? "" : value;
		XMLable old = xml.getFirstByTagName( field );

		if ( old == null )
		{
			xml.addChild( XMLable.makeSimpleElement( field, text ) );
		}
		else
		{
			old.setSimpleElementData( text );
		}
	}

	/**
	 * Returns "" for a field that was never set.
	 */
	public String getField( String field )
	{
		return xml.getField( field );
	}

	XMLable getXml( )
	{
		return xml;
	}

	public String toString( )
	{
		return xml.toString( );
	}
}
