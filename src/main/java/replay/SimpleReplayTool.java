package replay;

import HTTPClient.Codecs;
import HTTPClient.CookieModule;
import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.NVPair;
import HTTPClient.ParseException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.GregorianCalendar;

/**
 * This program takes the name of a .tc file. It takes the
 * requests and forms to POST and GET and replays them to
 * the server, saving all of the response data.
 *
 * Usage: java replay.SimpleReplayTool <host> <port> <testcasefile> <saveDir> [debug]
 */
public class SimpleReplayTool
{
	private String host;			// The Host 
	private int port;				// The Port #
	private String fileName;		// The name of the test case to run
	private BufferedReader inputFile;// The testcase being run
	private final String EXTENSION = ".tc";	// Input File must have .tc extension
	private HTTPConnection connection;	// The request/response connection
	private int count = 0;			// The Request # (used for local file names)
	private String saveDir;		// Directory to save response data
	protected boolean debug = false;		// Write out extra information for debug

	/**
	 * Each request is attempted at most this many times before it is given up and no response file
	 * is written.
	 */
	private int RETRY = 2;

	private static char separator = File.separatorChar;

	/**
	  * Overloaded Constructor
	  * @param fileName The .tc file of requests and forms.
	  * @param dir The directory where the results should be saved.
	  */
	public SimpleReplayTool( String host, int port, String fileName, String dir )
	{
		init( host, port, fileName, dir );
	}

	/**
	  * Overloaded Constructor
	  * @param fileName The .tc file of requests and forms.
	  * @param dir The directory where the results should be saved.
	  * @param debug Only debug if debug is true
	  */
	public SimpleReplayTool( String host, int port, String fileName, String dir, boolean debug )
	{
		this.debug = debug;
		init( host, port, fileName, dir );
	}

	/**
	 * Initialize the replay tool
	 * @param fileName File name
	 * @param dir Save Directory
	 */
	private void init( String host, int port, String fileName, String dir )
	{
		this.host = host;
		this.port = port;

		this.fileName = fileName;
		getInputReader( fileName );
		createSaveDir( fileName, dir );
		// The cookie policy handler is set through a static call, so it applies to every
		// connection and is set before the first request.
		CookieModule.setCookiePolicyHandler(null);
	} 

	/**
	  * Creates the BufferedReader to access the input file (.tc) data.
	  * The name must end with .tc.  Otherwise the program exits.
	  * @param fileName
	  */
	private void getInputReader( String fileName )
	{
		// A name without the .tc extension, or a missing file, ends the program with exit status
		// 0.
		if ( fileName.endsWith( EXTENSION ) == true ) {
			try {
				inputFile = new BufferedReader( new FileReader( fileName ) );	
			}
		
			catch ( FileNotFoundException fnf ) {
				System.out.println( fileName + ": File Not Found" );	
				System.exit( 0 );
			}
		}
		else {
			System.out.println( "Input File must be of type " + EXTENSION );
			System.exit( 0 );
		}
	}

	/**
	 * Attempt to make a connection with the server through
	 * a HTTP GET request.
     
	 * This method updates field connection.
	 */
	private void makeConnection()
	{
		int counter = 0;
		connection = null;
		boolean connected = true;

		do {	// always going to come through at least once
			connected = true;
			connection = new HTTPConnection( host, port );
			try {
				// The GET of "/index.html" is the reachability check; if the server never answers,
				// the program exits.
				connection.Get( "/index.html" );
			}
			catch( Exception e ) {
				connected = false;
			}


			counter++;	
			if ( connected == false ) {
				System.out.println( "Attempt " + counter + ": Unable to connect" );
				try {
					// Waits five seconds between connection attempts.
					Thread.sleep( 5000 );
				}
				catch( InterruptedException e ) {
				}
			}
		} while ( connected == false && counter < 20 );

		if ( connected == false ) {
			System.out.println( "Connection could not be established" );
			System.exit( 0 );
		}

		if ( connection != null ) {
			if ( debug ) {
				System.out.println( "Connection Made" );
				System.out.println( "Host: " + connection.getHost() );
				System.out.println( "Port #: " + connection.getPort() );
			}
		}
	}

	/**
	  * Opens a directory based on the fileName inside dir. If the
	  * file name has no path, dir itself is used.
	  * @param fileName represents the .tc file.
	  */
	private void createSaveDir( String fileName, String dir ) 
	{
		saveDir = dir;
		try {
			// strip path from fileName
			int index = fileName.lastIndexOf( separator );

			// if there is a separator then append the bare file name
			if ( index != -1 ) {
				// For example "tests/login.tc" with dir "out" saves into "out/login.tc"; a bare
				// "login.tc" saves straight into "out".
				saveDir = dir + separator + fileName.substring( index+1 );
			}
			new File( saveDir ).mkdirs();
		}
		catch ( Exception e ) {
			System.out.println( "Error Creating the Save Directory: " 
			+ " Using Default Directory: " + saveDir );
		}
	}

	/**
	  * Main part routine that runs the test cases.
	  */
	public void doReplay()
	{
		String fileLine = null;		// The current line from the file

		// Actually make the connection now
		makeConnection();

		try {
			while ( (fileLine = inputFile.readLine()) != null ) {
				String [] tokens = fileLine.split( "\\s+" );

				if ( tokens.length >= 2 ) {
					// Only lines with at least a method and a path take a request number, so blank
					// and one-word lines leave no gap in the response file names.
					count++;

					// The request type ( POST | GET )
					String requestType = tokens[0];

					// The directory, Servlet, JSP
					String file = tokens[1];

					if ( debug ) {
						System.out.println( "\n" + count + ") " + fileLine );
					}
					// Any method other than "POST" is replayed as a GET.
					if ( requestType.equals( "POST" ) ) {
						doPost( file, tokens );
					}
					else {
						doGet( file );
					}
				}
			}
		}	
		catch ( IOException ioe ){
			ioe.printStackTrace();
		}
		finally {
			try {
				if( inputFile != null ){
					inputFile.close();
				}
			}
			catch( Exception e ){
				e.printStackTrace();
			}
		}
	}

	private void doPost(String file, String [] tokens)
	{
		HTTPResponse response = null;
		byte [] data = null;

		boolean error = false;
		String errorMessage = null;
		String nullMessage = null;

		int retry = 0;

		// Form data is taken from the third token, and a line with only a method and a path posts
		// none; the quoted part cannot hold raw whitespace because lines are split on it.
		if ( tokens.length <= 3 ) {
			NVPair [] postDataPairs = tokens.length == 3 ? parseParameters( tokens[2] ) : null;
			do {		// loop until no errors
				try {
					error = false;
					if ( postDataPairs != null ) {
						response = connection.Post(file, postDataPairs );
					}
					else {
						response = connection.Post( file );
					}
					data = response.getData();
				}
				
				catch( Exception e ) {
					errorMessage = e.toString();
					error = true;
				}

				if ( data == null ) {
					nullMessage = "Reponse was Empty";
					error = true;
				}

				if ( error ) { 
					if ( errorMessage != null ) {
						System.out.println( "Error: " + errorMessage );
					}
					if ( nullMessage != null ) {
						System.out.println( "Error: " + nullMessage );
					}
					System.out.println( "\tRequest: " + file );

					if ( postDataPairs != null ) {
						System.out.println( "\tname-value pairs: " );
						int numPairs = postDataPairs.length;
						for ( int p = 0; p < numPairs; p++ ) {
							System.out.println( "\t" + postDataPairs[p] );
						}
					}

					System.out.println( "\tFile: " + fileName );

					System.out.println( "Retrying POST" );
					retry++;
				}
			} while ( error && retry < RETRY );
		}
		if ( error == false && data != null ) {
			writeToFile( data, file, count );
		}
	}

	/**
	 * This method takes in a query string and does a final trip through the string to 
	 * check for any trailing &'s.  It will trim all of the trailing & signs on the
	 * 	end as it does not look for empty query pairs but checks only for empty pairs
	 * 	at the very end of the string.  
	 * 
	 * @param query
	 * @return String containing the trimmed query.
	 */
	private static String trimAmpersand( String query ) {
		while( query.endsWith( "&" ) ) {
			query = query.substring( 0, query.length() - 1 );
		}
		return query;
	}

	private void doGet( String file )
	{
		// there may be data to the right of the ?
		String[] queryParts;
		try {
			// Only the file part before the first "?" is decoded here; the query is decoded pair by
			// pair below, so an encoded "&", "=" or "%" stays in its value.
			queryParts = file.split( "\\?" );
			queryParts[0] = URLDecoder.decode( queryParts[0], "UTF-8" );
		} catch ( UnsupportedEncodingException e1 ) {
			e1.printStackTrace();
			return;
		}
		
		HTTPResponse response = null;
		byte [] data = null;

		boolean error = false;
		String errorMessage = null;
		String nullMessage = null;

		int retry = 0;

		if ( queryParts.length > 1 ) {
			// the first part is a file, others are query strings 
			file = queryParts[0];

			NVPair[] formData = null;

			try {
				// call a static method here to check for trailing & signs
				queryParts[1] = trimAmpersand( queryParts[1] );
				
				formData = Codecs.query2nv( queryParts[1] );
			} 
			catch ( ParseException pe ) {
				System.err.println( "Error:  Query Not Sent" );
				System.err.println( "\tFile Part:" + file );
				System.err.println( "\tQuery Part:" + queryParts[1] );
			}

			if ( debug ) {
				System.out.println( "File Part:" + file );
				System.out.println( "Query Part:" + queryParts[1] );
			}
			do {		// loop until no errors
				try {
					error = false;
						response = connection.Get( file, formData );
					data = response.getData();
				}
				catch( Exception e ) {
					errorMessage = e.toString();
					error = true;
				}

				if ( data == null ) {
					nullMessage = "Response was Empty";
					error = true;
				}

				if ( error ) { 
					if ( errorMessage != null ) {
						System.out.println( "Error: " + errorMessage );
					}
					if ( nullMessage != null ) {
						System.out.println( "Error: " + nullMessage );
					}
					System.out.println( "Request # " + count + ": " + file );
					System.out.println( "File: " + fileName );

					System.out.println( "Retrying GET" );
					retry++;
				}
			} while ( error && retry < RETRY );
		
		}
		else {
			do {		// loop until no errors
				try {
					error = false;
					response = connection.Get( file );
					data = response.getData();
					}
				catch( Exception e ) {
					errorMessage = e.toString();
					error = true;
				}
				
				if ( data == null ) {
					nullMessage = "Response was Empty";
					error = true;
				}

				if ( error ) { 
					if ( errorMessage != null ) {
						System.out.println( "Error: " + errorMessage );
					}
					if ( nullMessage != null ) {
						System.out.println( "Error: " + nullMessage );
					}
					System.out.println( "Request: " + file );
					System.out.println( "File: " + fileName );

					System.out.println( "Retrying GET" );
					retry++;
				}
		

			} while ( error && retry < RETRY );
		}
		
		if ( error == false && data != null ) {
			writeToFile( data, file, count );
		}
	}

	/**
	  * Take a String of tokens and convert them to an NVPair.
	  * If there is no quoted part, then the list is null.
	  */
	private NVPair [] parseParameters( String parameters )
	{
		// The pairs are read from the text between the first two double quotes, which is split
		// on "&" and "=" before each name and value is URL-decoded.
		String [] data = parameters.split( "\"" );
		NVPair [] nvPairs = null;

		if ( data.length > 1 ) {
			String [] pairs = data[1].split( "&" );

			// The text is expected to start with "&", so element 0 is empty and is
			// skipped, for example "&a=1&b=" gives (a,"1") and (b,"").
			nvPairs = new NVPair[pairs.length-1];

			for ( int i=1; i < pairs.length; i++ ) {	//start at i=1 because 0 element is ""

				// Only the text up to the second "=" is kept as the value, so "x=a=b" gives
				// (x,"a").
				String [] values = pairs[i].split( "=" );
				
				String value = null;

				// take care if there is a null value ie. &pdata=
				if ( values.length == 1 ) {
					value = "";
				}
				else {
					value = values[1];
				}
				try {
					nvPairs[i-1] = new NVPair( URLDecoder.decode( values[0], "UTF-8" ),
						URLDecoder.decode( value, "UTF-8" ) );
				} catch ( UnsupportedEncodingException uee ) {
					uee.printStackTrace();
				}
			}

			return nvPairs;
		}
		return nvPairs;
	}

	/**
	  * Writes the response data to a file.
	  * @param response Byte Array of the raw response data.
	  */
	private void writeToFile( byte [] response, String file, int count )
	{
		StringBuffer padCount = new StringBuffer();

		if ( count < 10 ) {
			padCount.append( "0" );
		}
		if ( count < 100 ) {
			padCount.append( "0" );
		}
		if ( count < 1000 ) {
			padCount.append( "0" );
		}

		padCount.append( count );

		// Every response goes into its own file, named by the request number padded to four
		// digits, for example 7 becomes "0007" and 1234 stays "1234".
		String fileName = saveDir + separator + padCount + ".response";

		// split the request path on its right-most "/"
		int index = file.lastIndexOf( '/' );
		// "/app/login.jsp" and count 5 give "0005.login.jsp", and a path ending in "/", such as
		// "/shop/app/", gives "0005.app", the part between its last two "/"s.
		if ( index == file.length() - 1 ) {
			fileName = saveDir + separator + padCount + "." 
			+ file.substring( file.lastIndexOf( '/', index - 1 ) + 1, index );
		}
		else {
			fileName = saveDir + separator + padCount + "." 
			+ file.substring( index + 1 );
		}

		if ( debug ) {
			System.out.println( "Response File Name:" + fileName );
		}

		FileOutputStream outFile = null;
		try {
			// Write out the response
			outFile = new FileOutputStream( fileName );
			outFile.write( response );
			outFile.flush();
		}
		catch ( java.io.FileNotFoundException fnfe ) {
			System.out.println( fileName + ": File Not Found" );
		}
		catch ( java.io.IOException ioe ) {
			System.out.println( "Error Writing to File" );
		}
		catch( Exception e ) {
			e.printStackTrace();
		}

		finally {
			try {
				if( outFile != null ){
					outFile.close();
				}
			}
			catch( Exception ignore ) {}
		}
	}

	/**
	  * The driver for this entire project.
	  * Validates the command line arguments and starts the
	  * Replay tool if everything is okay.
	  * usage: java replay.SimpleReplayTool <host> <port> <testcasefile> <saveDir> [debug]
	  */
	public static void main( String[] args )
	{
		String errorFile = "replaytool.err";
		PrintWriter errorLog = null;
		try {
			// The error log is opened in append mode with auto-flush, so earlier runs are kept and
			// every line is written at once.
			errorLog = new PrintWriter( new FileWriter( errorFile, true ), true );
		}
		catch ( Exception e ) {
			e.printStackTrace();
			// Errors from the replay then go to standard error.
			errorLog = new PrintWriter( System.err, true );
		}

		if ( args.length == 4 || args.length == 5 ) {
			SimpleReplayTool replay = null;
			// The port is parsed outside the try below, so a non-numeric port ends the program
			// with an uncaught exception.
			int port = Integer.parseInt( args[1] );
			if ( args.length == 4 ) {
				replay = new SimpleReplayTool( args[0], port, args[2], args[3] );
			}
			else {
				// Only the word "true", in any case, turns debug output on.
				boolean debug = Boolean.parseBoolean( args[4] );
				replay = new SimpleReplayTool( args[0], port, args[2], args[3], debug );
			}

			// Exceptions from the replay are written to the error log with a timestamp, so the
			// summary below is still printed.
			try {	// just report -- don't fail
				replay.doReplay();
			}
			catch ( Exception e ) {
				GregorianCalendar cal = new GregorianCalendar();
				errorLog.write("------------------\n" );
				errorLog.write( cal.getTime() + "\n" );	
				errorLog.write( "Error running " + args[2] + "\n" );
				errorLog.write( e.toString() );
				errorLog.write( "\n" );
				e.printStackTrace( errorLog );
			}
		}
		else {
			System.out.println( "usage: java replay.SimpleReplayTool "
				+ "<host> <port> <testcasefile> <saveDir> [debug]" );
			System.exit( 0 );
		}

		System.out.println( "\nReplayed: " + args[2] );
		System.out.println( " Saved at: " + args[3] );

		try {
			errorLog.close();
		}
		catch ( Exception e ) {
			e.printStackTrace();
		}
	}
}
