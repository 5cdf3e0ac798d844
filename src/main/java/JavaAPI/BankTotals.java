/*
 * Answers lookups in a BankTotals element by terminal id and card type. ecr picks the first ECR
 * child whose term_id equals the number, card searches that ECR's Card children for the card type,
 * and total reads one field of the named kind element under that card. A missing parent at any
 * step turns into an empty list or null, so a lookup that fails part way returns null instead of
 * throwing. The wrapped element is only read, never changed.
 */
package JavaAPI;

import JavaAPI.xmlable.XMLable;

import java.util.Iterator;
import java.util.Vector;

/**
 * The totals of a closed batch, per terminal (ECR) and card type:
 * <BankTotals><ECR><term_id/><Card><CardType/><Purchase><Count/><Amount/></Purchase>
 * <Refund>...</Refund><Correction>...</Correction></Card>...</ECR>...</BankTotals>. A terminal or
 * card type not in the batch gives null.
 */
public class BankTotals
{
	private XMLable totals;

	BankTotals( XMLable totals )
	{
		this.totals = totals;
	}

	/**
	 * Turns a null parent or a null tag list into an empty Vector, so the loops in ecr, card and
	 * getCardTypes simply run zero times.
	 */
	private Vector children( XMLable parent, String tag )
	{
		Vector v = parent == null ? null : parent.getByTagName( tag );
		return v == null ? new Vector( ) : v;
	}

	private XMLable ecr( String ecrNo )
	{
		for ( Iterator it = children( totals, "ECR" ).iterator( ); it.hasNext( ); )
		{
			XMLable ecr = (XMLable)it.next( );
			// The first matching ECR wins, so a later ECR with the same term_id is never reached.
			if ( ecr.getField( "term_id" ).equals( ecrNo ) )
			{
				return ecr;
			}
		}
		return null;
	}

	private XMLable card( String ecrNo, String cardType )
	{
		// When ecr returns null, children gives an empty list, so an unknown terminal ends here
		// with null.
		for ( Iterator it = children( ecr( ecrNo ), "Card" ).iterator( ); it.hasNext( ); )
		{
			XMLable card = (XMLable)it.next( );
			if ( card.getField( "CardType" ).equals( cardType ) )
			{
				return card;
			}
		}
		return null;
	}

	private String total( String ecrNo, String cardType, String kind, String field )
	{
		XMLable card = card( ecrNo, cardType );
		// A card without the requested Purchase, Refund or Correction element also yields null.
		XMLable k = card == null ? null : card.getFirstByTagName( kind );
		return k == null ? null : k.getField( field );
	}

	/**
	 * For an unknown terminal this returns an empty iterator, not null, and the types come in the
	 * order of the Card children.
	 */
	public Iterator getCardTypes( String ecrNo )
	{
		Vector types = new Vector( );
		for ( Iterator it = children( ecr( ecrNo ), "Card" ).iterator( ); it.hasNext( ); )
		{
			types.add( ( (XMLable)it.next( ) ).getField( "CardType" ) );
		}
		return types.iterator( );
	}

	public String getPurchaseCount( String ecrNo, String cardType )
	{
		// For example, getPurchaseCount("3", "VISA") finds ECR "3", then its VISA card, then its
		// Purchase element, and returns the text of Count.
		return total( ecrNo, cardType, "Purchase", "Count" );
	}

	public String getPurchaseAmount( String ecrNo, String cardType )
	{
		return total( ecrNo, cardType, "Purchase", "Amount" );
	}

	public String getRefundCount( String ecrNo, String cardType )
	{
		return total( ecrNo, cardType, "Refund", "Count" );
	}

	public String getRefundAmount( String ecrNo, String cardType )
	{
		return total( ecrNo, cardType, "Refund", "Amount" );
	}

	public String getCorrectionCount( String ecrNo, String cardType )
	{
		return total( ecrNo, cardType, "Correction", "Count" );
	}

	public String getCorrectionAmount( String ecrNo, String cardType )
	{
		return total( ecrNo, cardType, "Correction", "Amount" );
	}

	public String toString( )
	{
		return totals.toString( );
	}
}
