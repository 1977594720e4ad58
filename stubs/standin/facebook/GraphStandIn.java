// Stand-in for Facebook's Graph API server (not to be had here): an HTTPS server on this machine
// that answers what the login flows ask, `me` with the fields asked for, `me/permissions`, and a
// batch of them, for the users and tokens registered with addUser. An unknown token gets the Graph
// API's error answer. The SDK reaches it through its own setting, Settings.setFacebookDomain, and
// the JVM through jdk.net.hosts.file (graph.localhost) and a trust store holding its certificate.
package standin.facebook;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GraphStandIn
{
	private final Map<String, JSONObject> users = new HashMap<>();
	/** What each user (by id) has granted, whichever token asks. */
	private final Map<String, List<String>> permissions = new HashMap<>();
	private final HttpsServer server;

	/** Serves on 127.0.0.1 with the key in the trust store that javax.net.ssl.trustStore names. */
	public GraphStandIn() throws Exception
	{
		char[] password = System.getProperty( "javax.net.ssl.trustStorePassword" ).toCharArray();
		KeyStore keys = KeyStore.getInstance( "PKCS12" );
		try (InputStream in = new FileInputStream( System.getProperty( "javax.net.ssl.trustStore" ) ))
		{
			keys.load( in, password );
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
		keyManagers.init( keys, password );
		SSLContext ssl = SSLContext.getInstance( "TLS" );
		ssl.init( keyManagers.getKeyManagers(), null, null );
		server = HttpsServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
		server.setHttpsConfigurator( new HttpsConfigurator( ssl ) );
		server.createContext( "/", this::handle );
		server.start();
	}

	/** The domain to give Settings.setFacebookDomain: the Graph API is at graph.{domain}. */
	public String domain()
	{
		return "localhost:" + server.getAddress().getPort();
	}

	/** A user whose token answers with these fields, and who has granted these permissions now. */
	public synchronized void addUser( String token, String id, String email, String firstName, String lastName, List<String> granted ) throws Exception
	{
		users.put( token, new JSONObject().put( "id", id ).put( "email", email ).put( "first_name", firstName ).put( "last_name", lastName ) );
		permissions.put( id, granted );
	}

	private void handle( HttpExchange exchange )
	{
		try
		{
			Object[] answer;
			String contentType = exchange.getRequestHeaders().getFirst( "Content-Type" );
			// Any form-encoded POST is read as a batch here; the Graph API also takes single POST
			// requests.
			if ("POST".equals( exchange.getRequestMethod() ) && contentType != null && contentType.startsWith( "application/x-www-form-urlencoded" ))
			{
				InputStream body = exchange.getRequestBody();
				if ("gzip".equals( exchange.getRequestHeaders().getFirst( "Content-Encoding" ) ))
					body = new GZIPInputStream( body );
				JSONArray batch = new JSONArray( query( new String( body.readAllBytes(), StandardCharsets.UTF_8 ) ).get( "batch" ) );
				JSONArray results = new JSONArray();
				for (int i = 0; i < batch.length(); i++)
				{
					URI relative = URI.create( "/" + batch.getJSONObject( i ).getString( "relative_url" ) );
					Object[] one = answer( relative.getPath(), query( relative.getRawQuery() ) );
					// Results here carry only code and body, without the headers the Graph API's
					// batch results include.
					results.put( new JSONObject().put( "code", one[0] ).put( "body", one[1].toString() ) );
				}
				answer = new Object[] { 200, results };
			}
			else
				answer = answer( exchange.getRequestURI().getPath(), query( exchange.getRequestURI().getRawQuery() ) );
			byte[] bytes = answer[1].toString().getBytes( StandardCharsets.UTF_8 );
			exchange.getResponseHeaders().set( "Content-Type", "application/json" );
			exchange.sendResponseHeaders( (Integer) answer[0], bytes.length );
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write( bytes );
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			exchange.close();
		}
	}

	/** The status code and JSON body for a path (after its version, if any) and its parameters. */
	private synchronized Object[] answer( String path, Map<String, String> parameters ) throws Exception
	{
		path = path.replaceFirst( "^/v\\d+\\.\\d+", "" );
		JSONObject user = users.get( parameters.get( "access_token" ) );
		if (user == null)
			return error( 400, "Invalid OAuth access token.", "OAuthException", 190 );
		if (path.equals( "/me/permissions" ))
		{
			JSONArray data = new JSONArray();
			for (String permission : permissions.get( user.getString( "id" ) ))
				data.put( new JSONObject().put( "permission", permission ).put( "status", "granted" ) );
			return new Object[] { 200, new JSONObject().put( "data", data ) };
		}
		if (path.equals( "/me" ))
		{
			String fields = parameters.getOrDefault( "fields", "id,email,first_name,last_name" );
			JSONObject answer = new JSONObject().put( "id", user.get( "id" ) );
			for (String field : fields.split( "," ))
				answer.putOpt( field, user.opt( field ) );
			return new Object[] { 200, answer };
		}
		return error( 404, "Unknown path components: " + path, "OAuthException", 2500 );
	}

	private static Object[] error( int status, String message, String type, int code ) throws Exception
	{
		return new Object[] { status, new JSONObject().put( "error",
				new JSONObject().put( "message", message ).put( "type", type ).put( "code", code ) ) };
	}

	private static Map<String, String> query( String raw )
	{
		Map<String, String> parameters = new HashMap<>();
		if (raw != null)
			// The SDK appends its parameters with a second "?" to a path that has a query.
			for (String pair : raw.split( "[&?]" ))
			{
				String[] keyValue = pair.split( "=", 2 );
				parameters.put( URLDecoder.decode( keyValue[0], StandardCharsets.UTF_8 ),
						keyValue.length > 1 ? URLDecoder.decode( keyValue[1], StandardCharsets.UTF_8 ) : "" );
			}
		return parameters;
	}
}
