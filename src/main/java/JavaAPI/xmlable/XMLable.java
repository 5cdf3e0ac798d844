/*
 * Builds, edits, reads and writes a tree of XML nodes, where each node is a container with ordered
 * children, an empty element with attributes, or a text node. A regex tokenizer (Jakarta ORO,
 * Perl5 syntax) takes one token at a time off an input stream, holding unread bytes in bout, and
 * readXMLChild and readXMLChildren recurse to fill each container until its own closing tag. doXml
 * writes the tree back out as indented text. persist inserts one row per element through JDBC,
 * passing a shared key map down the tree, while unPersist builds XML text from SELECTs shaped by
 * an XMLableStructure and parses it. Element children live both in a Vector and in a
 * name-to-Vector index that addChild and removeChild keep in step.
 */
package JavaAPI.xmlable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.MatchResult;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

public class XMLable
{
	// Start XMLableType
	public static final int CONTAINER = 0;
	public static final int PCDATA		= 1;
	public static final int EMPTY			= 2;
	public static final int ATTRIBUTE	= 3;
	public static final int ANY				= 47;
	// end XMLableType

	// Token kinds returned by foundToken besides the XMLable types
	private static final int NONE = -1;
	/**
	 * A token kind outside the node types, so foundToken can report a prologue without clashing
	 * with CONTAINER, PCDATA or EMPTY.
	 */
	private static final int PROLOG = 1000;

	/**
	 * Bytes asked for per read; readXMLToken keeps appending chunks of this size to bout until
	 * some token pattern matches a prefix.
	 */
	static final int INPUT_BUFFER_SIZE = 1024;
	private static PatternCompiler compiler = new Perl5Compiler();
	/**
	 * SINGLELINE_MASK lets "." match newlines, so a prologue or an attribute value that spans
	 * lines still matches.
	 */
	private static int COMPILE_OPTS = Perl5Compiler.SINGLELINE_MASK;
	/**
	 * Matches one "<?name ... ?>" processing instruction, such as an XML declaration, with the
	 * whitespace around it.
	 */
	private static String PROLOGUE = "\\s*<\\?\\s*[^\\s\\?]+\\s*.*?\\s*\\?>\\s*";
	/**
	 * Two alternatives: a bare "<name>" puts the name in group 1, and "<name attrs>" puts it in
	 * group 2 with the attribute text in group 3. The last character before ">" must not be "/",
	 * so empty-element tags fall through to EMPTY_ELEMENT.
	 */
	private static String START_ELEMENT =
		    "\\s*<([^\\s/>]+)>\\s*"
	+"|\\s*<([^\\s/>]+)\\s+(\\S[^>]+?[^/])>\\s*";
	/**
	 * Group 1 holds the closing tag's name.
	 */
	private static String END_ELEMENT = "\\s*</([^\\s>]+)>\\s*";
	/**
	 * Same group layout as START_ELEMENT, ending in "/>".
	 */
	private static String EMPTY_ELEMENT =
		    "\\s*<([^\\s/>]+)/>\\s*"
	+"|\\s*<([^\\s/>]+)\\s+(\\S[^>]+?)/>\\s*";
	/**
	 * Group 1 is the text before the next "<"; the "<" must already be buffered for a match, and
	 * it is left unconsumed so the tag is read next.
	 */
	private static String PCDATA_PATTERN = "(\\s*[^<]+\\s*)<";
	/**
	 * Only double-quoted values are recognised; group 1 is the name and group 2 the value.
	 */
	private static String ATTR_PATTERN = "(\\S+?)=\"(.*?)\"";
	/**
	 * readAttributes uses this to require whitespace between one name="value" pair and the next.
	 */
	private static String LEADING_WS_PATTERN = "\\s+.*";
	/**
	 * The newline and indent unit are static, so the setters change the output of every instance.
	 */
	protected static String newLineChar = "\n";
	protected static String indentChar = "  ";
	protected static Pattern prologuePattern;
	protected static Pattern startPattern;
	protected static Pattern endPattern;
	protected static Pattern emptyPattern;
	protected static Pattern pcdataPattern;
	protected static Pattern attributePattern;
	protected static Pattern leadingWsPattern;

	/**
	 * The patterns are compiled once and shared; each caller makes its own Perl5Matcher because a
	 * matcher stores its last match.
	 */
	static
	{
		try
		{
			prologuePattern = compiler.compile(PROLOGUE, COMPILE_OPTS);
			startPattern = compiler.compile(START_ELEMENT, COMPILE_OPTS);
			endPattern = compiler.compile(END_ELEMENT, COMPILE_OPTS);
			emptyPattern = compiler.compile(EMPTY_ELEMENT, COMPILE_OPTS);
			pcdataPattern = compiler.compile(PCDATA_PATTERN, COMPILE_OPTS);
			attributePattern = compiler.compile(ATTR_PATTERN, COMPILE_OPTS);
			leadingWsPattern = compiler.compile(LEADING_WS_PATTERN, COMPILE_OPTS);
		}
		catch (MalformedPatternException e)
		{
			System.err.println("Could not compile static expression: " + e.getMessage());
		}
	}

	/**
	 * Only the first value passed to setValidationMessage while this is null is kept.
	 */
	private String message = null;
	protected String pcdata = null;
	protected String element = null;
	private XMLable parent = null;
	/**
	 * Created only for CONTAINER nodes, so EMPTY and PCDATA nodes have null children.
	 */
	protected Vector children = null;
	/**
	 * Created on the first element child; maps an element name to the CONTAINER and EMPTY children
	 * with that name, in the order they were added.
	 */
	protected Map childrenMap = null;
	/**
	 * Stays -1 when initXMLable gets a type it does not handle.
	 */
	protected int type = -1;
	private Map attributes = null;
	/**
	 * Parsing state: bout holds bytes already read from input but not yet consumed as tokens.
	 */
	private InputStream input = null;
	private ByteArrayOutputStream bout = null;

	/**
	 * Creates a new XMLable object.
	 */
	public XMLable( )
	{
	}

	/**
	 * Creates a new XMLable object as a deep copy of another one.
	 */
	public XMLable( XMLable o )
	{
		// Recursive deep copy: every child is rebuilt through this constructor.
		initXMLableFromXMLable( o );
	}

	/**
	 * Creates a new XMLable object reading from a stream.
	 */
	public XMLable( InputStream in )
	{
		// Only attaches the stream; tokens are pulled later through readXMLToken and the
		// readXMLChild methods.
		initXMLableInputStream( in );
	}

	/**
	 * Creates a new XMLable object by parsing an XML string.
	 */
	public XMLable( String xml ) throws Exception
	{
		// String.getBytes uses the platform default charset, and readXMLToken decodes bout with
		// the same charset.
		byte[] byteArray = xml.getBytes( );
		initXMLableInputStream( new ByteArrayInputStream( byteArray ) );

		// Any number of leading <?...?> tokens are skipped, so the first token left must be the
		// root start tag; an empty root such as "<r/>" fails the test below.
		String firstToken = readSkippingPrologueXMLToken( );

		PatternMatcher patternMatcher = new Perl5Matcher( );

		if ( !patternMatcher.matches( firstToken, startPattern ) )
		{
			throw (
				new XMLableException(
					"Bad root element!"
				)
			);
		}
		// readXMLElement reads the match that patternMatcher stored in the line above, so that
		// call must come first.
		XMLable root = readXMLElement( patternMatcher, CONTAINER );

		// Copies the root's name and attributes into this object, then reads everything up to
		// "</root>" as its children.
		initXMLableFromXMLable( root );
		addChildren(
			readXMLChildren(
				getElementName( )
			)
		);
	}

	/**
	 * Creates a new XMLable object.
	 */
	public XMLable( String newElement, int type )
	{
		initXMLable( newElement, null, type );
	}

	/**
	 * Creates a new XMLable object.
	 */
	public XMLable( String newElement, Map attributes, int type )
	{
		initXMLable( newElement, attributes, type );
	}

	public void addChild( XMLable child )
	{
		addChild(
			children.size( ),
			child
		);
	}

	/**
	 * The name index appends the child to the end of its list whatever head is, so getByTagName
	 * follows the order of add calls, not child positions.
	 */
	public void addChild( int head, XMLable child )
	{
		child.setParent( this );
		children.add(
			head,
			child
		);
		addToChildrenMap( child );
	}

	public void addChildren( XMLable[] newChildren )
	{
		addChildren(
			children.size( ),
			newChildren
		);
	}

	/**
	 * Each child goes to head + i so the array keeps its order: head 2 with three children puts
	 * them at 2, 3 and 4.
	 */
	public void addChildren( int head, XMLable[] morechildren )
	{
		for ( int i = 0; i < morechildren.length; i++ )
		{
			addChild(
				head + i,
				morechildren[ i ]
			);
		}
	}

	public void doXml( OutputStream out ) throws IOException
	{
		doXml(
			out,
			0
		);
	}

	public void doXml( OutputStream out, int indent ) throws IOException
	{
		// Only a node with no parent writes the declaration, so the recursive calls below never
		// repeat it.
		if ( parent == null )
		{
			out.write(
				(
					"<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
					+ getNewLineChar( )
				).getBytes( )
			);
		}

		int i;

		StringBuffer buff;
		buff = new StringBuffer( );

		for ( i = 0; i < indent; i++ )
		{
			buff.append( getIndentChar( ) );
		}
		String spaces = buff.toString( );

		switch ( type )
		{
				case CONTAINER:
					String endIndentChar = "";
					String endSpaces;
					// A node with one text child prints on one line, while any other container
					// puts its children on their own lines. Example with indent 1 and the default
					// "  ": b holding c with text x prints "  <b>\n    <c>x</c>\n  </b>\n".
					if (
						( ( children.size( ) == 1 ) &&
						  ( getChild( 0 ).getXMLableType( ) == PCDATA )
					    )
					)
					{
						// simple element: closing tag stays on the same line
						endSpaces = "";
					}
					else
					{
						endIndentChar = "\n";
						endSpaces = spaces;
					}

					out.write(
						new String(
							spaces + "<" + element + getAttributesString( ) + ">"
							+ endIndentChar
						).getBytes( )
					);

					for ( i = 0; i < children.size( ); i++ )
					{
						( (XMLable)children.get( i ) ).doXml(
							out,
							indent + 1
						);
					}
					out.write(
						new String(
							endSpaces + "</" + element + ">" + getNewLineChar( )
						).getBytes( )
					);

					break;

				// Text is written as stored, with no indent or newline, so it sits directly
				// between its parent's tags; types other than these three cases write nothing.
				case PCDATA:
					out.write(
						pcdata.getBytes( )
					);

					break;

				case EMPTY:
					out.write(
						new String(
							spaces + "<" + element + getAttributesString( ) + "/>"
							+ getNewLineChar( )
						).getBytes( )
					);

					break;
		}
	}

	/**
	 * Returns null both when the node has no attribute map and when the name is absent.
	 */
	public String getAttribute( String name )
	{
		String s = null;

		if ( attributes == null )
		{
			s = null;
		}
		else
		{
			s = (String)attributes.get( name );
		}
		return s;
	}

	public Map getAttributes( )
	{
		return attributes;
	}

	/**
	 * Returns null until an element child has been added; otherwise returns the index's own
	 * Vector, not a copy.
	 */
	public Vector getByTagName( String tagName )
	{
		if ( childrenMap == null )
		{
			return null;
		}

		return (Vector)childrenMap.get( tagName );
	}

	public XMLable getChild( int index )
	{
		return (XMLable)children.get( index );
	}

	/**
	 * A new array each call; a node without a children Vector gives an empty one.
	 */
	public XMLable[] getChildren( )
	{
		XMLable[] ret;
		Vector v = children;

		if ( v == null )
		{
			ret = new XMLable[0];
		}
		else
		{
			int size = v.size( );
			ret = new XMLable[size];
			ret = (XMLable[])children.toArray( ret );
		}
		return ret;
	}

	public String getElementName( )
	{
		return element;
	}

	public String getField( String qual )
	{
		return getField(
			this,
			qual
		);
	}

	/**
	 * get(0) cannot fail because removeFromChildrenMap drops a name once its list becomes empty.
	 */
	public XMLable getFirstByTagName( String tagName )
	{
		Vector matches = getByTagName( tagName );
		if ( matches == null )
		{
			return null;
		}

		return (XMLable)matches.get( 0 );
	}

	public XMLable getParent( )
	{
		return parent;
	}

	public String getPcData( )
	{
		return pcdata;
	}

	/**
	 * Assumes child 0 is a text node; readXMLChildren guarantees that a parsed container always
	 * has at least one child.
	 */
	public String getSimpleElementData( )
	{
		return ( getChild( 0 ).pcdata );
	}

	public String getValidationMessage( )
	{
		return message;
	}

	public int getXMLableType( )
	{
		return type;
	}

	public int indexOf( XMLable x )
	{
		if ( children == null )
		{
			return -1;
		}

		return children.indexOf( x );
	}

	public int indexOf( XMLable x, int index )
	{
		if ( children == null )
		{
			return -1;
		}

		return children.indexOf(
			x,
			index
		);
	}

	/**
	 * A null map leaves attributes null; otherwise the copy keeps the caller's iteration order.
	 */
	protected void initAttributes( Map attributes )
	{
		if ( attributes != null )
		{
			this.attributes = new LinkedHashMap( );
			this.attributes.putAll( attributes ); // Defensive copy
		}
	}

	protected void initContainer( String newElement, Map attributes )
	{
		this.type = CONTAINER;
		this.element = newElement;
		initAttributes( attributes );
		this.children = new Vector( );
	}

	/**
	 * No children Vector is made, so addChild on an EMPTY node throws a NullPointerException.
	 */
	protected void initEmpty( String newElement, Map attributes )
	{
		this.type = EMPTY;
		this.element = newElement;
		initAttributes( attributes );
	}

	/**
	 * For PCDATA the first argument of initXMLable is the text itself, not an element name.
	 */
	protected void initPcData( String newPcdata )
	{
		this.type = PCDATA;
		this.pcdata = newPcdata;
	}

	protected void initXMLable( String newElement, Map attributes, int type )
	{
		switch ( type )
		{
				case CONTAINER:
					initContainer(
						newElement,
						attributes
					);

					break;

				case PCDATA:
					initPcData( newElement );

					break;

				case EMPTY:
					initEmpty(
						newElement,
						attributes
					);

					break;

				// ATTRIBUTE, ANY and any other value only print the message and leave the node
				// uninitialised.
				default:
					System.err.println( "Invalid XMLable type!" );
		}
	}

	protected void initXMLableFromXMLable( XMLable t )
	{
		if ( t.type == PCDATA )
		{
			initXMLable(
				t.getPcData( ),
				null,
				PCDATA
			);

			return;
		}

		initXMLable(
			t.getElementName( ),
			t.getAttributes( ),
			t.type
		);

		// Each clone goes through addChild, so its parent becomes this copy and the name index is
		// rebuilt.
		if ( type == CONTAINER )
		{
			for ( Iterator child = t.children.iterator( ); child.hasNext( ); )
			{
				XMLable childClone = new XMLable(
						(XMLable) child.next( )
					);
				addChild( childClone );
			}
		}
	}

	protected void initXMLableInputStream( InputStream in )
	{
		input = in;
		// A fresh buffer, so tokens left over from an earlier stream are dropped.
		bout = new ByteArrayOutputStream( );
	}

	public boolean isElement( )
	{
		return isElement( this );
	}

	/**
	 * Same test doXml uses to decide on a one-line element.
	 */
	public boolean isSimple( )
	{
		if ( type == CONTAINER )
		{
			if ( children.size( ) == 1 )
			{
				if ( getChild( 0 ).getXMLableType( ) == PCDATA )
				{
					return true;
				}
			}
		}

		return false;
	}

	protected boolean isStartTag( String token )
	{
		PatternMatcher patternMatcher = new Perl5Matcher( );

		// matches needs the whole token, but the pattern's own \s* absorbs the whitespace
		// readXMLToken leaves around a tag.
		return patternMatcher.matches(
			token,
			startPattern
		);
	}

	public Iterator iterator( String tagName )
	{
		Vector foundTags = getByTagName( tagName );

		if ( foundTags == null )
		{
			return null;
		}

		return foundTags.iterator( );
	}

	public boolean persist( Connection con, Vector aKeys ) throws SQLException
	{
		return persist(
			con,
			aKeys,
			false
		);
	}

	/**
	 * Inserts one row into the table named by getTableName, from the first map in keys plus the
	 * simple children, then recurses into the other children. That map is shared down the tree, so
	 * a row's values reach its descendants' rows. Returns false as soon as an insert affects no
	 * rows, and the remaining children are skipped.
	 */
	public boolean persist(
	    Connection con,
		Vector keys,
		boolean prependElems )
	                   throws SQLException
	{
		XMLable[] nonsimples = executeInsert(
				con,
				getTableName( prependElems ),
				keys,
				getChildren( )
			);

		if ( nonsimples == null )
		{
			return false;
		}

		String name = null;
		int itemId = 0;
		Integer itemIdInt = null;

		for ( int i = 0; i < nonsimples.length; i++ )
		{
			name = nonsimples[ i ].getElementName( );

			// item and extension children share one counter starting at 1: children item,
			// extension, item get item_id=1, extension_id=2, item_id=3. The key stays in the
			// shared map while that child's subtree is stored and is removed afterwards.
			if ( name.equals( "item" ) || name.equals( "extension" ) )
			{
				itemId++;
				itemIdInt = new Integer( itemId );
				( (Map)keys.get( 0 ) ).put(
					name + "_id",
					itemIdInt.toString( )
				);
			}

			if ( !nonsimples[ i ].persist(
						con,
						keys,
						prependElems
					) )
			{
				return false;
			}

			if ( name.equals( "item" ) || name.equals( "extension" ) )
			{
				( (Map)keys.get( 0 ) ).remove( name + "_id" );
			}
		}
		return true;
	}

	public String readSkippingPrologueXMLToken( ) throws XMLableException
	{
		// Returns the first token that is not a prologue.
		String tmp = readXMLToken( );
		PatternMatcher patternMatcher = new Perl5Matcher( );

		while ( true )
		{
			if ( tmp == null )
			{
				break;
			}

			if ( !( patternMatcher.matches(
							tmp,
							prologuePattern
					) ) )
			{
				break;
			}

			tmp = readXMLToken( );
		}
		return tmp;
	}

	public XMLable readXMLChild( String tagName ) throws XMLableException
	{
		String token = readXMLToken( );

		String t = token.trim( );

		// Only the exact closing tag of this element ends the child list.
		if ( t.equals( "</" + tagName + ">" ) )
		{
			return null;
		}

		if ( token == null )
		{
			return null;
		}

		PatternMatcher patternMatcher = new Perl5Matcher( );

		if ( patternMatcher.matches( t, startPattern ) )
		{
			return readXMLChildCONTAINER( patternMatcher );
		}
		else if ( patternMatcher.matches(
						  t,
						  emptyPattern
				  ) )
		{
			return readXMLChildEMPTY( patternMatcher );
		}

		// The untrimmed token is kept, so whitespace around text survives in the node.
		return new XMLable(
			token,
			PCDATA 			);
	}

	public XMLable[] readXMLChildren( String tagName )
	                           throws XMLableException
	{
		Vector children = new Vector( );

		while ( true )
		{
			XMLable child = readXMLChild( tagName );

			if ( child == null )
			{
				break;
			}
			children.add( child );
		}

		// An element such as "<a></a>" gets one empty text child, so isSimple holds and
		// getSimpleElementData returns "".
		if ( children.size( ) == 0 )
		{
			children.add( new XMLable( "", PCDATA ) );
		}

		XMLable[] ret = new XMLable[children.size( )];

		ret = (XMLable[])children.toArray( ret );
		return ret;
	}

	protected XMLable readXMLElement( PatternMatcher patternMatcher, int type )
	                           throws XMLableException
	{
		XMLable ret = null;
		MatchResult result = patternMatcher.getMatch( );
		// Group 1 is set only by the attribute-less alternative; otherwise the name is in group 2.
		String element = result.group( 1 );

		if ( element == null )
		{
			element = result.group( 2 );
		}

		// groups() counts group 0, so both tag patterns give 4 and groups() - 1 is group 3, the
		// attribute text, which is null when the bare alternative matched.
		if ( result.groups( ) >= 3 )
		{
			String attrs = result.group( result.groups( ) - 1 );

			// Blank attribute text gives a node without an attribute map; readAttributes can also
			// return null.
			if ( ( attrs == null ) || ( attrs.matches( "^\\s*$" ) ) )
			{
				ret = new XMLable( element, type );
			}
			else
			{
				// At least one attribute exists
				Map nvpairs = readAttributes( attrs );

				ret = new XMLable(
						element,
						nvpairs,
						type
					);
			}
		}
		else
		{
			// No attributes exist
			ret = new XMLable( element, type );
		}
		return ret;
	}

	protected String readXMLToken( ) throws XMLableException
	{
		String token = null;

		try
		{
			String stream = null;
			stream = bout.toString( );

			PatternMatcher patternMatcher = new Perl5Matcher( );
			int found = NONE;
			// Tokens already in the buffer are used first; the stream is read only when none
			// matches.
			found = foundToken(
					stream,
					patternMatcher
				);

			if ( found == NONE )
			{
				byte[] bytes = new byte[INPUT_BUFFER_SIZE];
				int cntRead = 0;

				cntRead = input.read(
						bytes,
						0,
						INPUT_BUFFER_SIZE
					);

				// End of stream before any token is found is an error, rethrown below as an
				// XMLableException. End of stream inside the loop instead leaves found as NONE,
				// and the method returns "".
				if ( cntRead == -1 )
				{
					throw (
						new Exception(
							"Malformed XML =>" + stream + "\nChildren: "
							+ getChildren( ).length + "\nElement: " + element
							+ "\npcdata:" + pcdata
						)
					);
				}

				while ( cntRead != -1 )
				{
					bout.write(
						bytes,
						0,
						cntRead
					);

					found = foundToken(
							bout.toString( ),
							patternMatcher
						);

					if ( found != NONE )
					{
						break;
					}
					cntRead = input.read(
							bytes,
							0,
							INPUT_BUFFER_SIZE
						);
				}
			}

			// getMatch returns the match foundToken left in this same matcher.
			MatchResult result = patternMatcher.getMatch( );

			if ( found != NONE )
			{
				if ( found == PCDATA )
				{
					token = result.group( 1 ); // Don't include tag open...
				}
				else
				{
					token = result.toString( );
				}

				// The token is removed from the front of the buffer by its byte length. Example:
				// with buffer "  <a>x</a>", the start tag "  <a>" consumes 5 bytes, leaving
				// "x</a>"; the next call finds text "x", consumes 1 byte, and "</a>" remains.
				int tokenLength = token.getBytes( ).length;
				byte[] rem = bout.toByteArray( );
				int remLen = rem.length;
				bout.reset( );
				bout.write(
					rem,
					tokenLength,
					( remLen - tokenLength )
				);
			}
		}
		catch ( Exception e )
		{
			throw new XMLableException( e.getMessage( ) );
		}

		if ( token == null )
		{
			return "";
		}
		return token;
	}

	public XMLable removeChild( int index )
	{
		// The node is taken out of the name index before it leaves the Vector, and its parent link
		// is cleared.
		XMLable child = ( (XMLable)children.get( index ) );
		removeFromChildrenMap( child );
		child.setParent( null );

		return ( (XMLable)children.remove( index ) );
	}

	public boolean removeChild( XMLable child )
	{
		child.setParent( null );
		removeFromChildrenMap( child );

		// XMLable does not override equals, so this removes the child by identity.
		return ( children.remove( child ) );
	}

	protected void setParent( XMLable x )
	{
		parent = x;
	}

	public void setSimpleElementData( String data )
	{
		// Overwrites the text of child 0, so that child should be a text node.
		XMLable child = (XMLable)children.get( 0 );

		child.pcdata = data;
	}

	public void setValidationMessage( String msg )
	{
		if ( message == null )
		{
			message = msg;
		}
	}

	public String toString( )
	{
		// The local buffer shadows the parsing field, so printing does not touch pending input;
		// the declaration is included whenever this node has no parent.
		ByteArrayOutputStream bout = new ByteArrayOutputStream( );

		try
		{
			doXml( bout );
		}
		catch ( IOException ioe )
		{
			return null;
		}
		return bout.toString( );
	}

	private void addToChildrenMap( XMLable child )
	{
		// Text nodes are never indexed, since they have no element name.
		switch ( child.type )
		{
				case CONTAINER:
				case EMPTY:
					if ( childrenMap == null )
					{
						childrenMap = new LinkedHashMap( );
					}

					if ( childrenMap.get( child.element ) == null )
					{
						childrenMap.put(
							child.element,
							new Vector( )
						);
					}
					( (Vector)childrenMap.get( child.element ) ).add( child );
		}
	}

	/**
	 * Columns are the keys of the first map in keys plus each child whose first child is text; a
	 * child with a key's name overrides that key. Children must be containers with at least one
	 * child, and at least one column is needed. Column names and values both iterate the unchanged
	 * allRecords, so they line up, in HashMap order. Returns the other children, or null when
	 * nothing was inserted.
	 */
	private XMLable[] executeInsert(
	    Connection con,
		String tblName,
		Vector keys,
		XMLable[] nvPairs )
	                   throws SQLException
	{
		Map map = (Map)keys.get( 0 );

		// ***** prepare and execute INSERT query
		StringBuffer query = new StringBuffer(
				"INSERT INTO " + quoteIdentifier( con, tblName ) + "\n"
			);

		int i = 0;
		Map allRecords = new HashMap( );
		Vector complexElements = new Vector( );
		Iterator iter = null;

		// The key map is copied first so that a simple child with the same name replaces the key's
		// value in the insert.
		for ( Iterator it = map.keySet( ).iterator( ); it.hasNext( ); )
		{
			String key = (String)it.next( );

			allRecords.put(
				key,
				(String)map.get( key )
			);
		}

		for ( int t = 0; t < nvPairs.length; t++ )
		{
			// Needs every child to have a child 0, which readXMLChildren ensures for parsed
			// containers.
			if ( nvPairs[ t ].getChild( 0 ).getXMLableType( ) == PCDATA )
			{
				allRecords.put(
					nvPairs[ t ].getElementName( ),
					nvPairs[ t ].getSimpleElementData( )
				);
			}
			else
			{
				complexElements.add( nvPairs[ t ] );
			}
		}

		String key;
		iter = allRecords.keySet( ).iterator( );
		query.append( "\t\t(" + quoteIdentifier( con, (String)iter.next( ) ) );

		while ( iter.hasNext( ) )
		{
			query.append( "," + quoteIdentifier( con, (String)iter.next( ) ) );
		}

		query.append( ")\n\tVALUES\n\t(?" );

		// One placeholder per column: three columns give "(?,?,?)".
		for ( i = 1; i < allRecords.values( ).size( ); i++ )
		{
			query.append( ",?" );
		}

		query.append( ")" );

		PreparedStatement pstmt = con.prepareStatement(
				query.toString( )
			);

		iter = allRecords.values( ).iterator( );

		int index = 0;

		while ( iter.hasNext( ) )
		{
			index++;
			pstmt.setObject(
				index,
				iter.next( )
			);
		}

		int cnt;

		try
		{
			cnt = pstmt.executeUpdate( );
		}
		finally
		{
			pstmt.close( );
		}

		// Zero affected rows makes persist stop before any children are stored.
		if ( cnt == 0 )
		{
			return null;
		}

		// ***** update map from allRecords
		if ( keys.size( ) > 0 )
		{
			Map vals = (Map)keys.get( 0 );

			// Each key takes the value used in the insert. Example: map {order_id=7} and a child
			// <order_id>9</order_id> insert 9 and leave 9 in the map for descendant rows.
			for ( Iterator it = vals.keySet( ).iterator( ); it.hasNext( ); )
			{
				key = (String)it.next( );
				vals.put(
					key,
					allRecords.get( key )
				);
			}
		}
		return (XMLable[])complexElements.toArray(
			new XMLable[complexElements.size( )]
		);
	}

	private static String quoteIdentifier( Connection con, String name )
	                   throws SQLException
	{
		// Quoting is left to the driver's JDBC enquoteIdentifier; with alwaysQuote false a simple
		// identifier comes back as is. A statement is opened and closed on every call just for
		// this.
		Statement stmt = con.createStatement( );

		try
		{
			return stmt.enquoteIdentifier( name, false );
		}
		finally
		{
			stmt.close( );
		}
	}

	// *****************************************************************************
	// ** XML UTILITY METHODS
	// ***************************************************************************
	private int foundToken( String s, PatternMatcher patternMatcher )
	{
		int found = NONE;

		if ( patternMatcher.matchesPrefix( s, startPattern ) ||
			 patternMatcher.matchesPrefix( s, endPattern ) )
		{
			found = CONTAINER;
		}
		else if ( patternMatcher.matchesPrefix( s, emptyPattern ) )
		{
			found = EMPTY;
		}
		else if ( patternMatcher.matchesPrefix( s, prologuePattern ) )
		{
			// Just remove the prologue
			found = PROLOG;
		}
		else if ( patternMatcher.matchesPrefix( s, pcdataPattern ) )
		{
			found = PCDATA;
		}
		return found;
	}

	/**
	 * Each attribute becomes " name=\"value\"" with a leading space, in map order; the result is
	 * "" when there are no attributes.
	 */
	private String getAttributesString( )
	{
		StringBuffer buff = new StringBuffer( "" );
		Set keys;
		Map atts = attributes;

		if ( atts != null )
		{
			keys = atts.keySet( );

			for ( Iterator it = keys.iterator( ); it.hasNext( ); )
			{
				String att = (String)it.next( );
				buff.append( " " + att + "=\"" +
							 (String)attributes.get( att ) + "\"" );
			}
		}
		return buff.toString( );
	}

	/**
	 * Gives the text of the first child element with that name, or "" when there is none.
	 */
	public static String getField( XMLable theMainXML, String fldName )
	{
		XMLable fld = theMainXML.getFirstByTagName( fldName );

		if ( fld == null )
		{
			return "";
		}

		return fld.getSimpleElementData( );
	}

	public static String getIndentChar( )
	{
		return indentChar;
	}

	public static String getNewLineChar( )
	{
		return newLineChar;
	}

	/**
	 * With prependElements the names of all ancestors are joined root first with "_": order, then
	 * line, then this node's own name gives "order_line_...".
	 */
	private String getTableName( boolean prependElements )
	{
		XMLable x = this;
		StringBuffer buff = new StringBuffer( );

		buff.append( getElementName( ) );

		if ( prependElements == true )
		{
			while ( true )
			{
				x = x.getParent( );

				if ( x == null )
				{
					break;
				}
				buff.insert(
					0,
					x.getElementName( ) + "_"
				);
			}
		}
		return buff.toString( );
	}

	public static String getTagName( String token )
	{
		PatternMatcher patternMatcher = new Perl5Matcher( );
		String ret;

		// The || stops at the first pattern that matches, so getMatch below belongs to that
		// pattern; an end tag's name is always in group 1.
		if (
			patternMatcher.matches(
				token,
				startPattern
			) ||

			patternMatcher.matches(
				token,
				endPattern
			) ||
			patternMatcher.matches(
				token,
				emptyPattern
			)

		)
		{
			MatchResult result = patternMatcher.getMatch( );
			ret = result.group( 1 );

			if ( ret == null )
			{
				ret = result.group( 2 );
			}
		}
		else
		{
			ret = null;
		}
		return ret;
	}

	/**
	 * Text nodes and the ATTRIBUTE and ANY types are not elements.
	 */
	public static boolean isElement( XMLable x )
	{
		switch ( x.getXMLableType( ) )
		{
				case CONTAINER:
				case EMPTY:
					return true;

				default:
					return false;
		}
	}

	/**
	 * Builds <qual>simpleData</qual> as a container with one text child, the shape isSimple and
	 * getField expect.
	 */
	public static XMLable makeSimpleElement(
	    String qual,
		String simpleData )
	{
		XMLable ret;

		XMLable dataNode = new XMLable(
				simpleData,
				PCDATA
			);
		ret = new XMLable(
			qual,
			CONTAINER
		);
		ret.addChild( dataNode );
		return ret;
	}

	/**
	 * Pairs are consumed from the front, and each must be followed by whitespace to continue.
	 * Example: ' a="1" b="2"' yields {a=1, b=2}; 'a="1"b="2"' stops after a and throws because b
	 * is left over. No pairs gives null.
	 */
	protected static Map readAttributes( String attrs )
	                              throws XMLableException
	{
		PatternMatcher patternMatcher = new Perl5Matcher( );
		Map ret = new LinkedHashMap( );

		while ( true )
		{
			attrs = attrs.trim( );

			if ( !( patternMatcher.matchesPrefix(
							attrs,
							attributePattern
					) ) )
			{
				break;
			}
			MatchResult result = patternMatcher.getMatch( );
			String attr = result.group( 1 );

			if ( ret.containsKey( attr ) )
			{
				throw (
					new XMLableException(
						"Duplicate attribute '" + attr + "' found"
					)
				);
			}
			ret.put(
				result.group( 1 ),
				result.group( 2 )
			);
			// matchesPrefix ran on the trimmed string, so group 0 is exactly the prefix to drop.
			attrs = attrs.substring(
					result.group( 0 ).length( ),
					attrs.length( )
				);

			if ( !( patternMatcher.matches(
							attrs,
							leadingWsPattern
					) ) )
			{
				break;
			}
		}

		if ( !( attrs.trim( ).equals( "" ) ) )
		{
			throw (
				new XMLableException( "Extra characters(s) found in attributes!" )
			);
		}

		if ( ret.size( ) == 0 )
		{
			ret = null;
		}
		return ret;
	}

	private XMLable readXMLChildCONTAINER( PatternMatcher patternMatcher )
	                        throws XMLableException
	{
		XMLable ret = readXMLElement(
				patternMatcher,
				CONTAINER
			);

		// Reads the nested children up to this element's own closing tag before returning.
		ret.addChildren(
			readXMLChildren(
				ret.getElementName( )
			)
		);
		return ret;
	}

	private XMLable readXMLChildEMPTY( PatternMatcher patternMatcher )
	                    throws XMLableException
	{
		return readXMLElement( patternMatcher, EMPTY );
	}

	private boolean removeFromChildrenMap( XMLable child )
	{
		boolean ret = false;

		switch ( child.type )
		{
				case CONTAINER:
				case EMPTY:
					if ( childrenMap == null )
					{
						return false;
					}

					if ( childrenMap.get( child.element ) == null )
					{
						return false;
					}

					Vector v = ( (Vector)childrenMap.get( child.element ) );
					ret = v.remove( child );

					// Empty lists are removed so that getFirstByTagName can rely on get(0).
					if ( v.size( ) == 0 )
					{
						childrenMap.remove( child.element );
					}
		}
		return ret;
	}

	public static void setIndentChar( String newIndentChar )
	{
		indentChar = newIndentChar;
	}

	public static void setNewLineChar( String newline )
	{
		newLineChar = newline;
	}

	public static XMLable unPersist(
	    Connection con,
		XMLableStructure structure,
		Map ownIds )
	                  throws Exception
	{
		// The conditions "k1= ? and k2= ?" and the ids Vector are built in the same map order, so
		// each placeholder gets its own value.
		Iterator it = ownIds.keySet( ).iterator( );
		StringBuffer idSql = new StringBuffer( );
		String key = null;
		int cnt = 0;
		Vector ids = new Vector( );

		while ( it.hasNext( ) )
		{
			if ( cnt > 0 )
			{
				idSql.append( " and " );
			}
			key = (String)it.next( );

			// id values are bound as statement parameters
			idSql.append( key + "= ?" );
			ids.add( (String)ownIds.get( key ) );

			cnt++;
		}

		// The XML text from the queries is parsed through the String constructor.
		return new XMLable(
				unPersist(
					con,
					structure,
					idSql.toString( ),
					ids
				)
			);
	}

	// ///////////////unpersist//////////
	private static String unPersist(
	    Connection con,
		XMLableStructure structure,
		String idRecord,
		Vector ids )
	                  throws SQLException
	{
		XMLableStructure child = null;
		String tblName = structure.getName( );

		// ***** prepare SELECT query
		StringBuffer query = new StringBuffer( "select " );
		Vector complexElements = new Vector( );
		int i = 0;
		int fieldCnt = 0;

		// Simple children become selected columns, while complex children are queried first,
		// recursively, with the same where clause and ids; their XML strings are kept in structure
		// order.
		for ( i = 0; i < structure.size( ); i++ )
		{
			child = (XMLableStructure)structure.get( i );

			if ( child.isSimple( ) )
			{
				fieldCnt++;

				if ( fieldCnt > 1 )
				{
					query.append( "," );
				}
				query.append( " " + child.getName( ) );
			}
			else
			{
				complexElements.add( unPersist(
										 con,
										 child,
										 idRecord,
										 ids
									 ) );
			}
		}

		// Gives for example "select a, b from tbl  where k= ?".
		query.append( " from " + tblName + "  where " + idRecord );

		return unPersist(
			con,
			structure,
			query.toString( ),
			complexElements,
			ids
		);
	}

	// //////////////////////NON RECURSIVE
	private static String unPersist(
	    Connection con,
		XMLableStructure structure,
		String query,
		Vector complexElements,
		Vector ids )
	                  throws SQLException
	{
		XMLableStructure child = null;
		String tblName = structure.getName( );
		PreparedStatement stmt = con.prepareStatement( query );

		for ( int k = 0; k < ids.size( ); k++ )
		{
			// Ids are bound as strings at positions 1 to n, in the order the where clause was
			// built.
			stmt.setString( k + 1, (String)ids.get( k ) );
		}

		ResultSet rs = stmt.executeQuery( );
		StringBuffer xml = new StringBuffer( );
		int j = 0;

		while ( rs.next( ) )
		{
			// Every row takes the same sub-structure strings, from the first one on.
			j = 0;
			xml.append( "<" + tblName + ">" );

			for ( int i = 0; i < structure.size( ); i++ )
			{
				child = (XMLableStructure)structure.get( i );

				if ( child.isSimple( ) )
				{
					// Simple values are read by column name and placed between tags without
					// escaping.
					String val = rs.getString( child.getName( ) );

					xml.append(
						"<" + child.getName( ) + ">" + val + "</" + child.getName( )
						+ ">"
					);
				}
				else
				{
					xml.append( complexElements.get( j ) );
					j++;
				}
			}
			xml.append( "</" + tblName + ">" );
		}
		rs.close( );
		stmt.close( );
		// One <tbl> element per row, concatenated with no wrapper, or "" when no rows match.
		return xml.toString( );
	}
}
