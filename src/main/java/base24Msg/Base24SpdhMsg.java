/*
 * Parses, builds and serializes fixed-layout messages. Each message is either an optional 75-char
 * ML header followed by a 5-char NMM header, or an optional ML header followed by a 48-char SPDH
 * header and fid fields, each fid starting with char 28. Each header layout is an ordered map from
 * field name to regex. The same maps drive parsing (fillHeaderMap), default values (initMap) and
 * checks on set (setField), and the field widths come from the regexes. A non-null mlHeader marks
 * an ML message, and its MESSAGE TYPE chooses between NMM and SPDH. getBytes joins the header
 * values in map order, then the fids and the termination string, and encodes the result with
 * `encoding`; the masking methods re-parse that output into a separate copy.
 */
package base24Msg;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class Base24SpdhMsg {

    /**
     * Codes compared with the ML header's MESSAGE TYPE after Integer.parseInt, and written
     * zero-filled to four digits, so 200 becomes "0200" and 810 becomes "0810". Request and
     * response for administration share the value 0.
     */
    public final static int MT_ADMINISTRATION_REQUEST           = (0 * 10) + 0;
    public final static int MT_ADMINISTRATION_RESPONSE          = MT_ADMINISTRATION_REQUEST;
    public final static int MT_FINANCIAL_REQUEST                = 200;
    public final static int MT_FINANCIAL_RESPONSE               = MT_FINANCIAL_REQUEST + 10;
    public final static int MT_PRE_AUTH_COMPLETION_REQUEST      = MT_FINANCIAL_REQUEST + 20;
    public final static int MT_PRE_AUTH_COMPLETION_RESPONSE     = MT_FINANCIAL_REQUEST + 30;
    public final static int MT_FINANCIAL_REVERSAL_REQUEST       = MT_FINANCIAL_REQUEST + 220;
    public final static int MT_FINANCIAL_REVERSAL_RESPONSE      = MT_FINANCIAL_REVERSAL_REQUEST + 10;
    public final static int MT_NMM_REQUEST                      = 800;
    public final static int MT_NMM_RESPONSE                     = 810;

    /**
     * Widths match the sums of the format maps: ML is 2+4+4+6+6+8+1+25+2+1+16 = 75, NMM is 3+2 =
     * 5, and SPDH is 2+2+8+8+6+6+6+1+1+2+3+3 = 48. A format change must keep these in step, or the
     * slices taken by the fill methods will be misaligned.
     */
    public final static int ML_HEADER_SIZE = 75;
    public final static int NMM_HEADER_SIZE = 5;
    public final static int SPDH_HEADER_SIZE = 48;

    /**
     * ASCII file separator (28) starts each fid and record separator (30) starts each subfid.
     */
    public final static char FID_CHARACTER = 28;
    public final static char SUBFID_CHARACTER = 30;

    /**
     * Field name to regex, in wire order; LinkedHashMap keeps that order for parsing, defaults and
     * serializing. Width comes from getFieldLength: "[0-9]{4,4}" gives 4 and the literal "ML"
     * gives 2.
     */
    private final static Map mlHeaderFormat = new LinkedHashMap();

    static
    {
        // A literal with no braces or bars, so initMap copies it as the default value, and
        // fillBase24Msg uses its leading 'M' to recognise an ML message.
        mlHeaderFormat.put( "IDENTIFIER", "ML" );
        mlHeaderFormat.put( "DPC NUMBER", "[0-9]{4,4}" );
        mlHeaderFormat.put( "MESSAGE TYPE", "[0-9]{4,4}" );
        mlHeaderFormat.put( "TRACE NUMBER", "[0-9]{6,6}" );
        mlHeaderFormat.put( "ML DATE", "[0-9]{6,6}" );
        mlHeaderFormat.put( "ML TIME", "[0-9]{8,8}" );
        mlHeaderFormat.put( "RECONCILIATION TOTALS TYPE", "0" );
        // The space in this regex makes initMap default the field to 25 spaces instead of zeros.
        mlHeaderFormat.put( "RECONCILIATION IDENTIFIER", " {25,25}" );
        mlHeaderFormat.put( "CARD TYPE", "[0-9 a-zA-Z]{2,2}" );
        mlHeaderFormat.put( "MAC INDEX", "0" );
        mlHeaderFormat.put( "ZONE MAC", "0{16,16}" );
    }

    private final static Map nmmHeaderFormat = new LinkedHashMap();

    static
    {
        nmmHeaderFormat.put( "NMM CODE", "[0-9]{3,3}" );
        nmmHeaderFormat.put( "NMM RESPONSE CODE", "[ 0-9]{2,2}" );
    }

    private final static Map spdhHeaderFormat = new LinkedHashMap();

    static
    {
        // initMap defaults fields without a space in their regex to zeros (two '0' here) and those
        // with a space to spaces (eight for TERMINAL ID).
        spdhHeaderFormat.put( "DEVICE TYPE", ".{2,2}" );
        spdhHeaderFormat.put( "TRANSMISSION NUMBER", "[0-9]{2,2}" );
        spdhHeaderFormat.put( "TERMINAL ID", "[0-9a-zA-Z ]{8,8}" );
        spdhHeaderFormat.put( "FILLER", ".{8,8}" );
        spdhHeaderFormat.put( "CLERK ID", ".{6,6}" );
        spdhHeaderFormat.put( "CURRENT DATE", "[0-9]{6,6}" );
        spdhHeaderFormat.put( "CURRENT TIME", "[0-9]{6,6}" );
        // No brace, so the width is the length of the first alternative, "M", which is 1.
        spdhHeaderFormat.put( "MESSAGE TYPE", "M|L|F|A" );
        spdhHeaderFormat.put( "MESSAGE SUBTYPE", "[A-Z]{1,1}" );
        spdhHeaderFormat.put( "TRANSACTION CODE", "[0-9]{2,2}" );
        spdhHeaderFormat.put( "PROCESSING FLAGS", "[0-9]{3,3}" );
        spdhHeaderFormat.put( "RESPONSE CODE", "[0-9a-zA-Z]{3,3}" );
    }

    /**
     * Header maps are null until built or parsed; nmmHeader is set only for NMM messages and
     * spdhHeader only for the others.
     */
    private Map mlHeader = null;
    private Map nmmHeader = null;
    private Map spdhHeader = null;
    /**
     * Fid id to String value, or to a Map of subfids when set through setFid or setFids; null
     * until fids are parsed or set.
     */
    private Map fidMap = null;
    /**
     * Suffix removed while parsing and added back by getBytes; null means no suffix.
     */
    private String terminationStr = null;
    /**
     * Six digits of year, month and day, and eight digits of hour, minute, second and hundredths,
     * taken from one Date by initDate.
     */
    private String msgDate = null;
    private String msgTime = null;
    /**
     * Used both to decode bytes in the byte constructors and to encode in getBytes; the field
     * initializer runs before any constructor body, so byte parsing starts out with ISO-8859-1.
     */
    public String encoding = "ISO-8859-1";
    private int spdhOffset = 0;

    /**
     * Builds a bare SPDH message with default fields and the current date and time; it has no ML
     * header.
     */
    public Base24SpdhMsg()
    throws Exception
    {
        initDate();
        initSpdhHeader();
    }

    /**
     * initDate must run first because the ML and SPDH headers copy msgDate and msgTime, and
     * initMlHeader must run before isNetworkManagementMessage, which reads the ML header's MESSAGE
     * TYPE.
     */
    public Base24SpdhMsg( int msgType )
    throws Exception
    {
        if ( msgType != MT_ADMINISTRATION_REQUEST &&
        msgType != MT_ADMINISTRATION_RESPONSE &&
        msgType != MT_FINANCIAL_REQUEST &&
        msgType != MT_FINANCIAL_RESPONSE &&
        msgType != MT_PRE_AUTH_COMPLETION_REQUEST &&
        msgType != MT_PRE_AUTH_COMPLETION_RESPONSE &&
        msgType != MT_FINANCIAL_REVERSAL_REQUEST &&
        msgType != MT_FINANCIAL_REVERSAL_RESPONSE &&
        msgType != MT_NMM_REQUEST &&
        msgType != MT_NMM_RESPONSE )
        throw new Exception( "Invalid ML message type: " + msgType );

        initDate();
        initMlHeader( msgType );
        if ( isNetworkManagementMessage() )
        initNmmHeader( msgType );
        else
        initSpdhHeader();
    }

    /**
     * Parses text with no termination suffix.
     */
    public Base24SpdhMsg( String msgStr )
    throws Exception
    {
        initBase24SpdhMsg( msgStr, null );
    }

    /**
     * Parses text that must end with msgTerminationStr; the suffix is removed and kept for
     * getBytes.
     */
    public Base24SpdhMsg( String msgStr, String msgTerminationStr )
    throws Exception
    {
        initBase24SpdhMsg( msgStr, msgTerminationStr );
    }

    /**
     * Decodes with the current encoding, ISO-8859-1 at construction, then parses.
     */
    public Base24SpdhMsg( byte[] msgBytes )
    throws Exception
    {
        initBase24SpdhMsg( msgBytes, null );
    }

    public Base24SpdhMsg( byte[] msgBytes, String msgTerminationStr )
    throws Exception
    {
        initBase24SpdhMsg( msgBytes, msgTerminationStr );
    }

    public static Map fidSplit( String msgFidStr, char fidChar )
    throws Exception
    {
        Map map = new LinkedHashMap();
        int i = 0;

        int msgLen =  msgFidStr.length();

        while ( i < msgLen )
        {
            // j keeps the marker position while i moves past it to the id.
            int j = i++;

            if ( msgFidStr.charAt(j) != fidChar )
            throw new Exception( "charAt(" + i + ") is not a fid marker!" );

            // The id is always one char; ++i moves i to the first char of the value.
            String fid = msgFidStr.substring( i, ++i );
            StringBuffer fidValueBuf = new StringBuffer();
            while ( i < msgLen && msgFidStr.charAt( i ) != fidChar )
            {
                char c = msgFidStr.charAt( i++ );
                fidValueBuf.append( c );
            }
            String fidValue = fidValueBuf.toString();
            map.put( fid, fidValue );
        }
        return map;
    }

    /**
     * The ML identifier begins with 'M'; any other first char is parsed as a bare SPDH message,
     * and an empty string throws from charAt.
     */
    private void fillBase24Msg( String msgStr )
    throws Exception {
        if ( msgStr.charAt( 0 ) == 'M' )
        fillMerchantLinkBase24Msg( msgStr );
        else
        fillSpdhBase24Msg( msgStr );
    }

    /**
     * startIx is the end of the headers. An empty remainder returns early and leaves fidMap
     * unchanged, which is null on a fresh parse.
     */
    private void fillFids( String msgStr, int startIx )
    throws Exception {
        String msgFidStr = msgStr.substring( startIx );
        if ( msgFidStr.equals( "" ) )
        return;

        fidMap = fidSplit( msgFidStr, FID_CHARACTER );

        Iterator keyIter = fidMap.keySet().iterator();
        while ( keyIter.hasNext() )
        {
            String fid = ( String ) keyIter.next();
            String fidValue = ( String ) fidMap.get( fid );

            // A value starting with the subfid char is stored back unchanged, so parsed subfids
            // stay one String and getFid returns a String for them.
            if ( fidValue.length() > 0 && fidValue.charAt( 0 ) == SUBFID_CHARACTER )
            {
                fidMap.put( fid, fidValue );
            }
        }

    }

    /**
     * Cuts headerStr into consecutive slices whose widths come from each regex in map order, and
     * checks each slice with String.matches, which must match the whole slice. For SPDH, DEVICE
     * TYPE is chars 0-2 and TRANSMISSION NUMBER is chars 2-4. A short headerStr makes substring
     * throw.
     */
    private static void fillHeaderMap( String headerStr, Map headerMap, Map headerFormatMap )
    throws Exception
    {
        int ix = 0;
        Iterator keyIter = headerFormatMap.keySet().iterator();
        while ( keyIter.hasNext() )
        {
            String header = ( String ) keyIter.next(); //record key.
            String headerFormat = ( String ) headerFormatMap.get( header ); //field format

            int fieldSize = getFieldLength( headerFormat );
            int eix = ix + fieldSize;

            String s = headerStr.substring( ix, eix ); //field value

            if ( !s.matches( headerFormat ) )
            throw new Exception( "Invalid value '" + s + "' in field: " + header );

            headerMap.put( header, s ); //map it

            ix = eix;
        }
    }

    /**
     * The ML header is chars 0-75. An NMM message then reads only chars 75-80 and has no fids;
     * otherwise the SPDH header is chars 75-123 and fids start at 123.
     */
    private void fillMerchantLinkBase24Msg( String msgStr )
    throws Exception {
        fillMlHeader( msgStr );

        if ( isNetworkManagementMessage() )
        fillNmmHeader( msgStr );
        else
        {
            fillSpdhHeader( msgStr, ML_HEADER_SIZE );
            fillFids( msgStr, ML_HEADER_SIZE + SPDH_HEADER_SIZE );
        }
    }

    private void fillMlHeader( String msgStr )
    throws Exception
    {
        mlHeader = new LinkedHashMap();

        // Throws if the message is shorter than 75 chars.
        String mlHeaderStr = msgStr.substring( 0, ML_HEADER_SIZE );
        fillHeaderMap( mlHeaderStr, mlHeader, mlHeaderFormat );
    }

    private void fillNmmHeader( String msgStr )
    throws Exception
    {
        nmmHeader = new LinkedHashMap();
        String nmmHeaderStr = msgStr.substring( ML_HEADER_SIZE, ML_HEADER_SIZE + NMM_HEADER_SIZE );
        fillHeaderMap( nmmHeaderStr, nmmHeader, nmmHeaderFormat );
    }

    /**
     * Text dump for an ML message: the ML header, then either the NMM header or the SPDH section.
     */
    private void fillSbMl( StringBuffer sb )
    throws Exception
    {
        sb.append( "\n\nML Header:\n\n" );
        sb.append( mapToString( mlHeader ) );

        if ( isNetworkManagementMessage() )
        sb.append( mapToString( nmmHeader ) );
        else
        fillSbSpdh( sb );
    }

    /**
     * The "Fids:" section appears only when fidMap is non-null, even if it is empty.
     */
    private void fillSbSpdh( StringBuffer sb )
    throws Exception
    {
        sb.append( "\n\nSPDH Header:\n\n" );
        sb.append( mapToString( spdhHeader ) );
        if ( fidMap != null )
        {
            sb.append( "\n\nFids:\n\n" );
            sb.append( mapToString( fidMap ) );
        }
    }

    /**
     * A bare SPDH message has its header at 0 and fids from char 48.
     */
    private void fillSpdhBase24Msg( String msgStr )
    throws Exception {
        fillSpdhHeader( msgStr, 0 );
        fillFids( msgStr, SPDH_HEADER_SIZE );
    }

    private void fillSpdhHeader( String spdhHeaderStr, int headerStartOffset )
    throws Exception
    {
        spdhHeader = new LinkedHashMap();
        // The parameter is narrowed to the 48-char slice starting at headerStartOffset.
        spdhHeaderStr = spdhHeaderStr.substring( headerStartOffset, headerStartOffset + SPDH_HEADER_SIZE );
        fillHeaderMap( spdhHeaderStr, spdhHeader, spdhHeaderFormat );
    }

    /**
     * Builds yyMMdd. Calendar.MONTH counts from zero, so MONTH 2 gives "03", and the year is cut
     * to its last two digits.
     */
    public static String getDate( Date msgDate )
    {
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime( msgDate );
        String year = String.valueOf( gc.get( Calendar.YEAR ) );
        year = year.substring( year.length() - 2 );
        String month = String.valueOf( gc.get( Calendar.MONTH ) + 1 );
        month = zeroFill( month, 2 );
        String day = String.valueOf( gc.get( Calendar.DAY_OF_MONTH ) );
        day = zeroFill( day, 2 );

        return year + month + day;
    }

    /**
     * Inverse of fidSplit: writes each entry as the marker, the id and the value. An entry with an
     * empty value writes only the marker and the id, which fidSplit reads back as an empty string.
     */
    private static String getFidString( Map fidMap, char fidChar )
    {
        StringBuffer fidBuf = new StringBuffer();
        Iterator fidIter = fidMap.keySet().iterator();
        while ( fidIter.hasNext() )
        {
            String f = ( String ) fidIter.next();
            Object v = fidMap.get( f );
            fidBuf.append( "" + fidChar + f );
            // A Map value holds subfids, each written as SUBFID_CHARACTER, its id and its value.
            fidBuf.append( v instanceof Map ? getFidString( ( Map ) v, SUBFID_CHARACTER ) : ( String ) v );
        }

        return fidBuf.toString();
    }

    /**
     * Lets the getters return null when the header or fid map has not been built.
     */
    private static Object getField( Map fieldMap, String fieldName )
    {
        if ( fieldMap == null )
        return null;
        return fieldMap.get( fieldName );
    }

    /**
     * With a brace, the width is the first number inside it: "[0-9]{6,6}" splits to "6,6}" and
     * then "6". Without a brace, it is the length of the first '|' alternative, so "ML" gives 2
     * and "0" gives 1.
     */
    private static int getFieldLength( String headerFormat )
    throws Exception
    {
        if ( headerFormat.indexOf( "{" ) > -1 )
        {
            String[] sa = headerFormat.split( "\\{" );
            String s = sa[ 1 ];
            sa = s.split( "," );
            return Integer.parseInt( sa[ 0 ] );
        }

        return headerFormat.split( "\\|" )[ 0 ].length();
    }

    /**
     * Joins values with no separators or width checks; the output keeps the fixed layout only
     * because values come from parsing, initMap or setField, which keep the widths.
     */
    private static String getHeaderString( Map headerMap )
    {
        StringBuffer headerBuf = new StringBuffer();
        Iterator fieldIter = headerMap.keySet().iterator();
        while ( fieldIter.hasNext() )
        {
            String fid = ( String ) fieldIter.next();
            String fidValue = ( String ) headerMap.get( fid );
            headerBuf.append( fidValue );
        }
        return headerBuf.toString();
    }

    /**
     * NMM messages append the NMM header in place of fids. With no fid map, the ML and SPDH
     * headers are returned alone.
     */
    private StringBuffer getMlSBuffer()
    throws Exception
    {
        StringBuffer sb = new StringBuffer();

        String fidStr;

        sb.append( getHeaderString( mlHeader ) );

        if ( isNetworkManagementMessage() )
        fidStr = getHeaderString( nmmHeader );
        else
        {
            sb.append( getHeaderString( spdhHeader ) );
            if ( fidMap == null )
            return sb;
            else
            fidStr = getFidString( fidMap, FID_CHARACTER );
        }

        sb.append( fidStr );

        return sb;
    }

    /**
     * Layout of a bare SPDH message: the SPDH header, then fids if a fid map exists.
     */
    private StringBuffer getSpdhSBuffer()
    throws Exception
    {
        StringBuffer sb = new StringBuffer();
        sb.append( getHeaderString( spdhHeader ) );
        if ( fidMap != null )
        {
            String fidStr = getFidString( fidMap, FID_CHARACTER );
            sb.append( fidStr );
        }

        return sb;
    }

    /**
     * Builds HHmmss plus two digits of hundredths, matching the 8-digit ML TIME. For example 987
     * ms gives 98, and 5 ms gives 0, written as "00".
     */
    public static String getTime( Date msgTime )
    {
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime( msgTime );

        String hour = String.valueOf( gc.get( Calendar.HOUR_OF_DAY ) );
        hour = zeroFill( hour, 2 );

        String minute = String.valueOf( gc.get( Calendar.MINUTE ) );
        minute = zeroFill( minute, 2 );

        String second = String.valueOf( gc.get( Calendar.SECOND ) );
        second = zeroFill( second, 2 );

        String millisecond = String.valueOf( gc.get( Calendar.MILLISECOND ) );
        millisecond = zeroFill( String.valueOf( Integer.parseInt( millisecond ) / 10 ), 2 );

        return hour + minute + second + millisecond;
    }

    /**
     * Checks that the message ends with the termination string and removes it. For example
     * "ABC\r\n" with "\r\n" gives msgLen 3 and suffix "\r\n". The message must be longer than the
     * suffix. The suffix is stored even when null, so parsing also sets whether getBytes adds one.
     */
    private void initBase24SpdhMsg( String msgStr, String msgTerminationStr )
    throws Exception
    {
        int msgLen = msgStr.length();
        if ( msgTerminationStr != null )
        {
            msgLen = msgStr.length() - msgTerminationStr.length();
            if ( msgLen <= 0 )
            throw new Exception( "Termination string is at least as big a message!" );
            String s = msgStr.substring( msgLen );
            if ( !s.equals( msgTerminationStr ) )
            throw new Exception( "Termination string not found in message!" );
        }

        terminationStr = msgTerminationStr;

        msgStr = msgStr.substring( 0, msgLen );

        fillBase24Msg( msgStr );
    }

    /**
     * One Date feeds both values, so the date and time describe the same instant.
     */
    private void initDate()
    {
        Date d = new Date();
        msgDate = getDate( d );
        msgTime = getTime( d );
    }

    /**
     * Fills map with a default for each format. A format with neither '}' nor '|' is copied as a
     * literal ("ML", "0"). Any other format becomes its width in spaces if the regex contains a
     * space, otherwise in zeros. DPC NUMBER gives "0000", CARD TYPE gives two spaces, and
     * RECONCILIATION IDENTIFIER gives 25 spaces.
     */
    private static void initMap( Map map, Map headerFormatMap )
    throws Exception
    {
        Iterator keyIter = headerFormatMap.keySet().iterator();
        while ( keyIter.hasNext() )
        {
            String key = ( String ) keyIter.next(); //record key.
            String keyFormat = ( String ) headerFormatMap.get( key ); //field format

            if ( !keyFormat.matches( "[^}|]+" ) )
            {
                int fieldLength = getFieldLength( keyFormat );
                String zs = keyFormat.matches( ".* .*" ) ? " " : "0";
                keyFormat = repeatStr( zs, fieldLength );
            }

            map.put( key, keyFormat );
        }
    }

    /**
     * Values are put directly, without setField's regex check. msgType is zero-filled to the width
     * of the default, so 0 gives "0000".
     */
    private void initMlHeader( int msgType )
    throws Exception
    {
        mlHeader = new LinkedHashMap();
        initMap( mlHeader, mlHeaderFormat );

        String msgTypeMapStr = ( String ) mlHeader.get( "MESSAGE TYPE" );
        String s = String.valueOf( msgType );

        s = zeroFill( s, msgTypeMapStr.length() );

        mlHeader.put( "MESSAGE TYPE", s );

        mlHeader.put( "ML DATE", msgDate );
        mlHeader.put( "ML TIME", msgTime );
    }

    /**
     * Sets defaults only: NMM CODE "000" and NMM RESPONSE CODE two spaces.
     */
    private void initNmmHeader( int msgType )
    throws Exception
    {
        nmmHeader = new LinkedHashMap();
        initMap( nmmHeader, nmmHeaderFormat );
    }

    /**
     * CURRENT TIME has six digits, so the two hundredths digits of msgTime are dropped: "HHmmsscc"
     * becomes "HHmmss".
     */
    private void initSpdhHeader()
    throws Exception
    {
        spdhHeader = new LinkedHashMap();
        initMap( spdhHeader, spdhHeaderFormat );

        spdhHeader.put( "CURRENT DATE", msgDate );
        spdhHeader.put( "CURRENT TIME", msgTime.substring( 0, msgTime.length() - 2 ) ); //get only six digits.
    }

    /**
     * Writes "key = value" lines. A nested map writes a line with its key and recurses one indent
     * token deeper.
     */
    private static String mapToString( int indent, String indentToken, Map map )
    {
        String indentStr = repeatStr( indentToken, indent );
        Object value;
        String s;
        StringBuffer xmlBuf = new StringBuffer();
        String key;

        Iterator keyIter = map.keySet().iterator();

        while ( keyIter.hasNext() )
        {
            key = ( String ) keyIter.next();
            value = map.get( key );
            if ( value instanceof String )
            {
                s = new StringBuffer().append( indentStr ).append( key ).append( " = " ).append( value ).append( "\n" ).toString();
            }
            else //it is another map ( sub map )
            {
                xmlBuf.append( new StringBuffer().append( indentStr ).append( "\n" ).append( key ).append( ":\n" ).toString() );
                s = mapToString( indent + 1, indentToken, ( Map ) value );
            }

            xmlBuf.append( s );
        }

        return xmlBuf.toString();

    }

    private static String mapToString( Map map )
    {
        return mapToString( 0, "\t", map );
    }

    /**
     * When no copy is passed, this message is copied by serializing and re-parsing it, so the mask
     * always changes the copy. maskFids passes the same copy each time so that all of its masks
     * build up on it.
     */
    private Base24SpdhMsg maskFid( String fid, String maskStr, Base24SpdhMsg base24Msg )
    throws Exception
    {
        if ( maskStr.length() != 1 )
        throw new Exception( "Mask character, '" + maskStr + "', is not one character long." );

        if ( base24Msg == null )
        base24Msg = new Base24SpdhMsg( getBytes(), terminationStr );

        base24Msg.maskFid_low( fid, maskStr );

        return base24Msg;
    }

    /**
     * Replaces the value with the same number of mask chars, so "4111" with "*" becomes "****". An
     * id that is not present leaves the message unchanged.
     */
    private void maskFid_low( String fid, String maskStr )
    throws Exception
    {
        String fieldValue = ( String ) getFid( fid );
        if ( fieldValue != null )
        {
            int vlen = fieldValue.length();
            StringBuffer b = new StringBuffer();

            for ( int i = 0; i < vlen; i++ )
            b.append( maskStr );

            fieldValue = b.toString();
            setFid( fid, fieldValue );
        }
    }

    /**
     * A multiplier of zero or less returns "".
     */
    private static String repeatStr( String rstr, int multiplier )
    {
        StringBuffer b = new StringBuffer();
        for ( int i = 0; i < multiplier; i++ )
        b.append( rstr );
        return b.toString();
    }

    /**
     * The format check applies only when a format map is given; the header setters first confirm
     * that the key exists, so fieldFormat is not null. setFid passes null, so fid values are not
     * checked.
     */
    private static void setField( Map fieldMap, Map fieldFormatMap, String key, Object value )
    throws Exception
    {
        if ( fieldFormatMap != null )
        {
            String fieldFormat = ( String ) fieldFormatMap.get( key );

            if ( !( ( String ) value ).matches( fieldFormat ) )
            throw new Exception( "Field, '" + key + "', does not like the value: " + value );
        }

        fieldMap.put( key, value );
    }

    /**
     * Left-pads with '0' up to len. zeroFill("7", 2) gives "07", and a longer string such as "123"
     * comes back unchanged.
     */
    public static String zeroFill( String s, int len )
    {
        int slen = s.length();
        StringBuffer sb = new StringBuffer( s );
        if ( slen < len )
        for ( int i = 0; i < len - slen; i++ )
        sb.insert( 0, "0" );
        return sb.toString();
    }

    /**
     * The layout follows isMerchantLinkMessage, and the termination string goes last. An
     * unsupported encoding name makes String.getBytes throw.
     */
    public byte[] getBytes()
    throws Exception
    {
        String msgStr;
        StringBuffer sb;
        if ( isMerchantLinkMessage() )
        sb = getMlSBuffer();
        else
        sb = getSpdhSBuffer();

        if ( isTerminated() )
        sb.append( terminationStr );

        msgStr = sb.toString();
        return msgStr.getBytes( encoding );
    }

    public String getEncoding()
    {
        return encoding;
    }

    /**
     * Returns a String, or a Map of subfids if one was set, or null if there is no fid map or no
     * such id.
     */
    public Object getFid( String fid )
    {
        return getField( fidMap, fid );
    }

    public String getMlField( String field )
    {
        return ( String ) getField( mlHeader, field );
    }

    public String getNmmField( String field )
    {
        return ( String ) getField( nmmHeader, field );
    }

    public String getSpdhField( String field )
    {
        return ( String ) getField( spdhHeader, field );
    }

    /**
     * Decodes with the current encoding, so calling setEncoding first changes how the bytes are
     * read.
     */
    public void initBase24SpdhMsg( byte[] msgBytes, String msgTerminationStr )
    throws Exception
    {
        initBase24SpdhMsg( new String( msgBytes, encoding ), msgTerminationStr );
    }

    public boolean isMerchantLinkMessage()
    {
        return mlHeader != null;
    }

    /**
     * Throws NumberFormatException if MESSAGE TYPE is not numeric.
     */
    public boolean isNetworkManagementMessage()
    throws Exception
    {
        if ( !isMerchantLinkMessage() )
        return false;

        int mt = Integer.parseInt( ( String ) mlHeader.get( "MESSAGE TYPE" ) );

        return mt == MT_NMM_REQUEST || mt == MT_NMM_RESPONSE;
    }

    public boolean isTerminated()
    {
        return terminationStr != null;
    }

    /**
     * Joins the raw values in order; a null map gives "".
     */
    public String mapToString_low( Map headerMap )
    {
        StringBuffer headerBuf = new StringBuffer();
        if ( headerMap != null )
        {
            Iterator fieldIter = headerMap.keySet().iterator();
            while ( fieldIter.hasNext() )
            {
                String fid = ( String ) fieldIter.next();
                String fidValue = ( String ) headerMap.get( fid );
                headerBuf.append( fidValue );
            }
        }
        return headerBuf.toString();
    }

    /**
     * Each entry becomes a tab-indented <key>value</key> line. A nested map is written recursively
     * between a newline and a tab. A null map gives "".
     */
    public String mapToXml( Map map )
    {
        StringBuffer sb = new StringBuffer();

        if ( map == null )
        return sb.toString();

        Iterator keyIterator = map.keySet().iterator();
        while ( keyIterator.hasNext() )
        {
            String fkey = ( String ) keyIterator.next();
            Object fieldValue = map.get( fkey );
            if ( fieldValue instanceof Map )
            fieldValue = "\n" + mapToXml( ( Map ) fieldValue ) + "\t";

            sb.append( "\t<" ).append( fkey ).append( ">" ).append( fieldValue ).append( "</" ).append( fkey ).append( ">\n" );
        }

        return sb.toString();
    }

    /**
     * Returns a masked copy and leaves this message unchanged.
     */
    public Base24SpdhMsg maskFid( String fid, String maskStr )
    throws Exception
    {
        return maskFid( fid, maskStr, null );
    }

    /**
     * One copy is made before the loop and every fid is masked on it. An id that is not exactly
     * one char throws partway through, but this message stays unchanged.
     */
    public Base24SpdhMsg maskFids( String[] fids, String maskStr )
    throws Exception
    {
        Base24SpdhMsg base24Msg = new Base24SpdhMsg( getBytes(), terminationStr );

        for ( int i = 0; i < fids.length; i++ )
        {
            if ( fids[ i ].length() != 1 )
            throw new Exception( "Fid character, '" + fids[ i ] + "', is not one character long." );
            base24Msg = maskFid( fids[ i ], maskStr, base24Msg );
        }

        return base24Msg;
    }

    /**
     * Leaves an empty, non-null map, so getBytes writes no fids.
     */
    public void removeAllFids()
    {
        if ( fidMap != null )
        fidMap.clear();
    }

    public Object removeFid( String fid )
    {
        return fidMap == null ? null : fidMap.remove( fid );
    }

    public void setEncoding( String encoding )
    {
        this.encoding = encoding;
    }

    /**
     * Stores a fid without checking its format; subfid maps are written through getFidString by
     * getBytes. NMM messages reject fids.
     */
    public void setFid( String fid, Object value )
    throws Exception
    {
        if ( isNetworkManagementMessage() )
        throw new Exception( "NMM message should have no fids!" );

        if ( !(value instanceof String) && !(value instanceof Map) )
        throw new Exception( "Fid value must be of type String or Map (of subfids)" );

        if ( fidMap == null )
        fidMap = new LinkedHashMap();

        setField( fidMap, null, fid, value );
    }

    /**
     * Stores the caller's map itself, so later changes to that map appear in this message's
     * output.
     */
    public void setFids( Map map )
    throws Exception
    {
        if ( isNetworkManagementMessage() )
        throw new Exception( "NMM message should have no fids!" );

        fidMap = null;
        fidMap = map;
    }

    /**
     * The ML header must exist, field must be one of its names, and fieldValue must fully match
     * that field's regex.
     */
    public void setMlField( String field, String fieldValue )
    throws Exception
    {
        if ( mlHeader == null )
        throw new Exception( "ML header is not initialized." );

        if ( !mlHeader.keySet().contains( field ) )
        throw new Exception( "Invalid ML field: " + field );

        setField( mlHeader, mlHeaderFormat, field, fieldValue );
    }

    /**
     * Same rules as setMlField, checked against the NMM header.
     */
    public void setNmmField( String field, String fieldValue )
    throws Exception
    {
        if ( nmmHeader == null )
        throw new Exception( "NMM header is not initialized." );

        if ( !nmmHeader.keySet().contains( field ) )
        throw new Exception( "Invalid NMM field: " + field );

        setField( nmmHeader, nmmHeaderFormat, field, fieldValue );
    }

    /**
     * Same rules as setMlField, checked against the SPDH header.
     */
    public void setSpdhField( String field, String fieldValue )
    throws Exception
    {
        if ( spdhHeader == null )
        throw new Exception( "SPDH header is not initialized." );

        if ( !spdhHeader.keySet().contains( field ) )
        throw new Exception( "Invalid SPDH field: " + field );

        setField( spdhHeader, spdhHeaderFormat, field, fieldValue );
    }

    /**
     * Passing null removes the suffix from getBytes output.
     */
    public void setTermination( String terminationStr )
    {
        this.terminationStr = terminationStr;
    }

    /**
     * Never throws: an error while building the dump is caught, prefixed by message kind, and its
     * message is appended to whatever was already written.
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        try
        {
            if ( isMerchantLinkMessage() )
            {
                try
                {
                    fillSbMl( sb );
                }
                catch ( Exception e )
                {
                    throw new Exception( "*** Error *** Bad ML message: " + e.getMessage() );
                }
            }
            else //SPDH
            {
                try
                {
                    fillSbSpdh( sb );
                }
                catch ( Exception e )
                {
                    throw new Exception( "*** Error *** Bad SPDH message: " + e.getMessage() );
                }
            }
        }
        catch ( Exception e )
        {
            sb.append( e.getMessage() );
        }

        return sb.toString();
    }

    /**
     * The ML and SPDH headers appear as raw joined values inside <ml> and <spdh>, and the fids as
     * one element each; the NMM header is not written.
     */
    public String toXml()
    {
        StringBuffer sb = new StringBuffer();

        sb.append( "<base24>\n" );

        if ( mlHeader != null )
        {
            sb.append( "\t<ml>" );
            sb.append( mapToString_low( mlHeader ) );
            sb.append( "</ml>\n" );
        }

        if ( spdhHeader != null )
        {
            sb.append( "\t<spdh>" );
            sb.append( mapToString_low( spdhHeader ) );
            sb.append( "</spdh>\n" );
        }

        if ( fidMap != null )
        sb.append( mapToXml( fidMap ) );

        sb.append( "</base24>\n" );

        return sb.toString();
    }
}
