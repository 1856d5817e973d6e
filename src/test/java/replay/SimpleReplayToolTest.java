/*
 * Starts one echo server in a child process before any test, gives each test a fresh temporary
 * work folder, writes .tc case files into it, and runs SimpleReplayTool in a second child JVM with
 * that folder as its working directory. The server answers each request with its method, path, raw
 * query, body and cookie, one per line. Each saved response under "out" therefore shows what the
 * tool sent, and the tests check those files or the tool's printed output.
 */
package replay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Replays test cases with the tool in a child process, run in a temporary folder, against the
 * stand-in web application from stubs/.
 */
public class SimpleReplayToolTest
{
	private static final String JAVA = System.getProperty( "java.home" ) + "/bin/java";
	private static int port;
	private static Process server;
	private File work;

	@BeforeClass
	public static void startSharedServer() throws Exception
	{
		port = freePort();
		server = startServer( port );
	}

	@AfterClass
	public static void stopServer()
	{
		server.destroy();
	}

	@Before
	public void makeWorkFolder() throws Exception
	{
		work = Files.createTempDirectory( "replay" ).toFile();
	}

	/**
	 * Binding port 0 makes the operating system pick an unused port, which is returned after the
	 * socket closes.
	 */
	private static int freePort() throws Exception
	{
		try ( ServerSocket socket = new ServerSocket( 0 ) ) {
			return socket.getLocalPort();
		}
	}

	/** Starts the stand-in on the port and waits for its first line. */
	private static Process startServer( int port ) throws Exception
	{
		Process p = new ProcessBuilder( JAVA, "stubs/WebAppStandIn.java", "" + port ).start();
		// Blocks until the server prints its first byte, which it does only after server.start, so
		// no test connects before it listens.
		p.getInputStream().read();
		return p;
	}

	/** Starts the tool in the work folder. */
	private Process start( String... args ) throws Exception
	{
		// Reuses the test's own class path so the child JVM can load the tool.
		List<String> command = new ArrayList<>( Arrays.asList( JAVA, "-cp", System.getProperty( "java.class.path" ),
			"replay.SimpleReplayTool" ) );
		command.addAll( Arrays.asList( args ) );
		// Relative names such as "out" and the case file resolve inside the work folder, and
		// merged stderr lets callers see error messages too.
		return new ProcessBuilder( command ).directory( work ).redirectErrorStream( true ).start();
	}

	/** Runs the tool and returns what it printed. */
	private String run( String... args ) throws Exception
	{
		Process p = start( args );
		// Reading to end of stream before waitFor keeps the child from blocking on a full output
		// pipe.
		String output = new String( p.getInputStream().readAllBytes() );
		p.waitFor();
		return output;
	}

	/** Writes a test case into the work folder. */
	private void write( String name, String... lines ) throws Exception
	{
		Files.write( new File( work, name ).toPath(), Arrays.asList( lines ) );
	}

	/** Writes a test case and replays it into "out". */
	private String replay( String name, String... lines ) throws Exception
	{
		write( name, lines );
		return run( "localhost", "" + port, name, "out" );
	}

	private String saved( String name ) throws Exception
	{
		return new String( Files.readAllBytes( new File( work, "out/" + name ).toPath() ) );
	}

	@Test
	public void getReplaySavesEachResponseUnderItsNumber() throws Exception
	{
		// Seven lines yield five files, so the empty line and "oneword" send nothing. "/" saves as
		// "0004." with an empty name, and "/a/b/" as "0005.b" from its last segment.
		replay( "get.tc", "GET /index.html", "GET /search.jsp?q=java%26c&page=2&&", "", "oneword", "GET /app/", "GET /",
			"GET /a/b/" );
		String[] names = new File( work, "out" ).list();
		Arrays.sort( names );
		assertArrayEquals( new String[] { "0001.index.html", "0002.search.jsp", "0003.app", "0004.", "0005.b" }, names );
		assertTrue( saved( "0001.index.html" ).startsWith( "Method: GET\nPath: /index.html\nQuery: null\n" ) );
		// The trailing "&&" is dropped and %26 stays encoded.
		assertTrue( saved( "0002.search.jsp" ).contains( "Path: /search.jsp\nQuery: q=java%26c&page=2\n" ) );
		assertTrue( saved( "0003.app" ).contains( "Path: /app/\n" ) );
	}

	@Test
	public void postReplaySendsTheQuotedForm() throws Exception
	{
		replay( "post.tc", "POST /login.jsp \"&a=1%261&b=\"", "POST /logout.jsp \"\"", "POST /bare.jsp" );
		// The quoted "&a=1%261&b=" arrives as body "a=1%261&b=", without quotes or leading
		// ampersand.
		assertTrue( saved( "0001.login.jsp" ).contains( "Method: POST\nPath: /login.jsp\nQuery: null\nBody: a=1%261&b=\n" ) );
		assertTrue( saved( "0002.logout.jsp" ).contains( "Method: POST\nPath: /logout.jsp\nQuery: null\nBody: \n" ) );
		assertTrue( saved( "0003.bare.jsp" ).contains( "Method: POST\nPath: /bare.jsp\n" ) );
	}

	@Test
	public void sessionCookieComesBack() throws Exception
	{
		replay( "cookie.tc", "GET /a.jsp", "GET /b.jsp", "GET /c.jsp" );
		// Index 4 is the Cookie line. The first request carried none, so the server set one, and
		// the third request must send the same value.
		String cookie = saved( "0002.b.jsp" ).split( "\n" )[4];
		assertTrue( cookie.startsWith( "Cookie: SESSIONID=" ) );
		assertTrue( saved( "0003.c.jsp" ).endsWith( cookie + "\n" ) );
	}

	@Test
	public void testCaseInFolderSavesUnderItsName() throws Exception
	{
		new File( work, "cases" ).mkdir();
		replay( "cases/folder.tc", "GET /page.jsp" );
		// A case under cases/ saves into out/folder.tc/, a folder named after the file alone.
		assertTrue( saved( "folder.tc/0001.page.jsp" ).contains( "Path: /page.jsp\n" ) );
	}

	@Test
	public void mistakesAreReported() throws Exception
	{
		assertTrue( replay( "case.txt", "GET /a.jsp" ).startsWith( "Input File must be of type .tc" ) );
		assertTrue( run( "localhost", "" + port, "missing.tc", "out" ).startsWith( "missing.tc: File Not Found" ) );
		assertEquals( "usage: java replay.SimpleReplayTool <host> <port> <testcasefile> <saveDir> [debug]\n",
			run( "localhost", "" + port, "missing.tc" ) );
	}

	@Test
	public void debugPrintsConnectionAndFileNames() throws Exception
	{
		write( "debug.tc", "GET /a.jsp" );
		String output = run( "localhost", "" + port, "debug.tc", "out", "true" );
		assertTrue( output.contains( "Connection Made\nHost: localhost\n" ) );
		assertTrue( output.contains( "Response File Name:out/0001.a.jsp\n" ) );
	}

	@Test
	public void replayStartedBeforeItsServerCompletes() throws Exception
	{
		int latePort = freePort();
		write( "late.tc", "GET /late.jsp" );
		// Nothing listens on latePort for a second, so the file appears only if the tool still
		// gets through once the server starts.
		Process tool = start( "localhost", "" + latePort, "late.tc", "out" );
		Thread.sleep( 1000 );
		Process lateServer = startServer( latePort );
		try {
			tool.waitFor();
			assertTrue( saved( "0001.late.jsp" ).contains( "Path: /late.jsp\n" ) );
		}
		finally {
			// Stops this extra server even when the assertion fails.
			lateServer.destroy();
		}
	}
}
