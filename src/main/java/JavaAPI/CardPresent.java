package JavaAPI;

/**
 * A card-present transaction: the SPDH message read from the PIN pad, with the order fields that
 * the caller sets beside it.
 */
public class CardPresent extends Transaction
{
	public CardPresent( String spdh )
	{
		super( "card_present" );
		set( "spdh", spdh );
	}
}
