package JavaAPI;

import JavaAPI.xmlable.XMLable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Posts one transaction to the gateway at https://host/gateway as
 * <request><store_id/><api_token/><transaction .../></request> and keeps the receipt that it
 * answers. The post is made at once, in the constructor. A failure to reach the gateway gives a
 * receipt whose message starts "Input/Output Error".
 */
public class HttpsPostRequest
{
	private static final String PATH = "/gateway";
	private Receipt receipt;

	public HttpsPostRequest( String host, String storeId, String apiToken, String[] headerNames,
		String[] headerValues, Transaction txn )
	{
		XMLable request = new XMLable( "request", XMLable.CONTAINER );
		request.addChild( XMLable.makeSimpleElement( "store_id", storeId == null ? "" : storeId ) );
		request.addChild( XMLable.makeSimpleElement( "api_token", apiToken == null ? "" : apiToken ) );
		request.addChild( new XMLable( txn.getXml( ) ) );
		try
		{
			HttpsURLConnection con = (HttpsURLConnection)new URL( "https://" + host + PATH ).openConnection( );
			con.setRequestMethod( "POST" );
			con.setDoOutput( true );
			con.setRequestProperty( "Content-Type", "text/xml" );
			for ( int i = 0; i < headerNames.length; i++ )
			{
				con.setRequestProperty( headerNames[ i ], headerValues[ i ] );
			}
			OutputStream out = con.getOutputStream( );
			request.doXml( out );
			out.close( );
			InputStream in = con.getInputStream( );
			String response = new String( in.readAllBytes( ), "ISO-8859-1" );
			in.close( );
			receipt = new Receipt( response );
		}
		catch ( IOException e )
		{
			receipt = Receipt.failed( "Input/Output Error: " + e.getMessage( ) );
		}
		catch ( Exception e )
		{
			receipt = Receipt.failed( "Bad response from the gateway: " + e.getMessage( ) );
		}
	}

	public Receipt getReceipt( )
	{
		return receipt;
	}
}
