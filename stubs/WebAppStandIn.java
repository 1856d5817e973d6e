// Stand-in for the web application under test, which is the user's own and can't be had here.
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Answers every path with 200 and a plain-text account of the request it received, and sets a
 * session cookie on a request that carries none.
 *
 * Usage: java stubs/WebAppStandIn.java <port>
 */
public class WebAppStandIn
{
	public static void main( String[] args ) throws Exception
	{
		int port = Integer.parseInt( args[0] );
		HttpServer server = HttpServer.create( new InetSocketAddress( "localhost", port ), 0 );
		server.createContext( "/", exchange -> {
			String cookie = exchange.getRequestHeaders().getFirst( "Cookie" );
			if ( cookie == null ) {
				exchange.getResponseHeaders().add( "Set-Cookie", "SESSIONID=" + UUID.randomUUID() + "; Path=/" );
			}
			String text = "Method: " + exchange.getRequestMethod() + "\n"
				+ "Path: " + exchange.getRequestURI().getPath() + "\n"
				+ "Query: " + exchange.getRequestURI().getRawQuery() + "\n"
				+ "Body: " + new String( exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8 ) + "\n"
				+ "Cookie: " + cookie + "\n";
			byte[] body = text.getBytes( StandardCharsets.UTF_8 );
			exchange.getResponseHeaders().add( "Content-Type", "text/plain; charset=UTF-8" );
			exchange.sendResponseHeaders( 200, body.length );
			try ( OutputStream out = exchange.getResponseBody() ) {
				out.write( body );
			}
		} );
		server.start();
		System.out.println( "Stand-in web application listening on http://localhost:" + port );
	}
}
