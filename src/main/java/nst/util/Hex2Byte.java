/*
 * Converts between hex strings and byte arrays: parsing takes two hex digits per byte, and
 * formatting writes each byte back as two uppercase digits.
 */
package nst.util;

public class Hex2Byte {
	
	public static byte [] toByteArray ( String hex )
	  {
	    int size = hex.length ( ) / 2;
	    if ( ( hex.length ( ) % 2 ) != 0 )
	      size ++;
	    byte [] ret = new byte [ size ];
	    int c = 0;
	    for ( int i = 0; i < hex.length ( ); i += 2 )
	    {
	      // An odd-length string parses its last digit alone, so "ABC" gives 0xAB, 0x0C.
	      ret [ c ] = ( byte ) Integer.parseInt ( hex.substring ( i, ( ( i + 2 > hex.length ( ) ) ? 1 : 2 ) + i ), 16 );
	      c ++;
	    }
	    return ( ret );
	  }
	
	public static String toHexString( byte []input ) 
	{
		StringBuffer hexString = new StringBuffer();
		for (int i=0;i<input.length;i++) 
		{  
			String tmpStr = Integer.toHexString(input[i] & 0xFF);
			if (tmpStr.length()==1)
			{
				hexString.append("0");
			}
			hexString.append(tmpStr.toUpperCase());
		}
		
		return hexString.toString();
	}

}
