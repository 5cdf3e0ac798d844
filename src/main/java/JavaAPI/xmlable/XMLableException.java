package JavaAPI.xmlable;

/**
 * Parse failure; readXMLToken also wraps any read error in it.
 */
public class XMLableException extends Exception
{
	/**
	 * Creates a new XMLableException object.
	 */
	public XMLableException()
	{
		super();
	}

	public XMLableException(String msg)
	{
		super(msg);
	}
}
