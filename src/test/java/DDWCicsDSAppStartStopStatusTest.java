import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.cics.server.Channel;
import com.ibm.cics.server.TSQ;
import com.ibm.cics.server.Task;

/** Each request through DDWCicsDSAppStartStopStatus.main, linked to as CicsLink does. */
class DDWCicsDSAppStartStopStatusTest {

	@TempDir
	Path dir;

	private final PrintStream stdout = System.out;
	/**
	 * Collects every CSMT record written during one test; tests read it with toString and empty it
	 * with reset.
	 */
	private final ByteArrayOutputStream csmt = new ByteArrayOutputStream();
	/**
	 * Holds the channel of the latest link, so container reads that request's results; it is null
	 * after a link with no arguments.
	 */
	private Channel channel;

	@BeforeEach
	void captureCsmt() {
		System.setOut(new PrintStream(csmt, true));
	}

	@AfterEach
	void restore() {
		System.setOut(stdout);
		TSQ debugQueue = new TSQ();
		debugQueue.setName("DDWZMSGS");
		debugQueue.delete();
	}

	private void link(String... args) throws Exception {
		channel = CicsLink.link(args);
	}

	private String container(String name) throws Exception {
		// Decodes with the platform default charset.
		return new String(channel.getContainer(name).get());
	}

	private Path write(String name, String text) throws Exception {
		Path file = dir.resolve(name);
		// Creates any missing parent directories, so a nested path such as
		// app/.zero/private/cics/jvmserver_id needs one call.
		Files.createDirectories(file.getParent());
		return Files.writeString(file, text);
	}

	private String status() throws Exception {
		// With no jvmserver_id file the reply is A1stThru; otherwise it is the first eight
		// characters, so ABCDEFGHIJ on the first line gives ABCDEFGH.
		link("checkAppStatus", "resourceName=R1", "applicationRoot=" + dir.resolve("app"));
		return container("JVMServerId");
	}

	@Test
	void checkAppStatusReportsFirstEightCharactersOrFirstThru() throws Exception {
		Files.createDirectories(dir.resolve("app/.zero/private/cics"));
		assertEquals("A1stThru", status());
		write("app/.zero/private/cics/jvmserver_id", "ABCDEFGHIJ\nKLMNOPQR\n");
		assertEquals("ABCDEFGH", status());
	}

	@Test
	void jvmServerIdOfExactlyEightCharactersIsTakenAndShorterIsRefused() throws Exception {
		write("app/.zero/private/cics/jvmserver_id", "ABCDEFGH");
		assertEquals("ABCDEFGH", status());
		write("app/.zero/private/cics/jvmserver_id", "ABCDEFG");
		link("checkAppStatus", "resourceName=R1", "applicationRoot=" + dir.resolve("app"));
		assertTrue(container("ERROR").contains("less than 8 characters"));
	}

	@Test
	void getPathContentsTakesNetnameFromApplicationThenFromZeroHome() throws Exception {
		Path setenv = write("setenv.sh", "export ZERO_HOME=" + dir.resolve("zero") + "\n");
		write("bundle/META-INF/cics.xml", "<manifest><define name=\"app\" path=\"app.zero\"/></manifest>");
		write("bundle/app.zero", "APP_HOME=" + dir.resolve("app") + "\nSETENV=" + setenv + "\n");
		write("app/config/zerocics.config", "NETNAME=APPNET\n");
		write("zero/config/zerocics.config", "HOST=x\nNETNAME=ZERONET\n");
		// Kept in one array so the same request can be sent again after the application's config
		// is removed.
		String[] request = { "getPathContents", "resourceName=R1", "bundleRoot=" + dir.resolve("bundle") + "/" };

		link(request);
		assertEquals("APPNET", container("netname"));
		assertEquals(dir.resolve("app").toString(), container("apphome"));
		assertEquals(setenv.toString(), container("setenv"));

		// With the application's zerocics.config gone, netname comes from the ZERO_HOME config
		// instead, which also shows a non-NETNAME line before it is skipped.
		Files.delete(dir.resolve("app/config/zerocics.config"));
		link(request);
		assertEquals("ZERONET", container("netname"));
	}

	@Test
	void getPathContentsNeedsBothAppHomeAndSetenv() throws Exception {
		write("bundle/META-INF/cics.xml", "<define path=\"app.zero\"/>");
		write("bundle/app.zero", "APP_HOME=" + dir);
		link("getPathContents", "resourceName=R1", "bundleRoot=" + dir.resolve("bundle") + "/");
		assertTrue(container("ERROR").contains("must contain both 'SETENV=' and 'APP_HOME='"));
	}

	@Test
	void translateTextDecodesUtf8IntoThePlatformEncoding() throws Exception {
		link("translateText", "text=h\u00e9llo \u20ac");
		// The expected bytes come from the default charset, because the program must turn the
		// UTF-8 container into platform text.
		assertArrayEquals("h\u00e9llo \u20ac".getBytes(), channel.getContainer("converted").get());
	}

	@Test
	void printInHexWritesTheBytesToCsmtAndConverted() throws Exception {
		link("printInHex", "text=HI");
		assertEquals("48 49 ", container("converted"));
		assertTrue(csmt.toString().contains("CSMT: DDWZEROJ: =>-Hex of text:48 49 \n"));
	}

	@Test
	void requestsAreGuardedByAbends() throws Exception {
		// No arguments gives no channel and abend DDW1; a channel with no containers gives DDW2;
		// an ERROR container on input gives DDW3.
		assertEquals("DDW1", assertThrows(Task.AbendError.class, () -> link()).getMessage());
		assertEquals("DDW2", assertThrows(Task.AbendError.class, () -> link("startApp")).getMessage());
		assertEquals("DDW3", assertThrows(Task.AbendError.class, () -> link("printInHex", "ERROR=x")).getMessage());
		assertTrue(csmt.toString().contains("invalide request (channel name)"));
	}

	@Test
	void failuresComeBackInTheErrorContainer() throws Exception {
		link("translateText");
		assertEquals("Error trying to get container contents: text", container("ERROR"));
		link("checkAppStatus", "resourceName=R1", "applicationRoot=" + dir.resolve("missing"));
		assertEquals("R1: Application root does not exist:" + dir.resolve("missing"), container("ERROR"));
	}

	@Test
	void ddwzmsgsQueueSwitchesOnTheTaskTrace() throws Exception {
		link("printInHex", "text=A");
		assertTrue(csmt.toString().contains("DDWZEROJ: =>-Hex of text:41 "));
		csmt.reset();
		link("-debug", "printInHex", "text=A");
		// Task.getTask returns the task that was created last, which is the one this link just
		// ran.
		String prefix = "DDWZEROJ:-Task:" + Task.getTask().getTaskNumber() + "-";
		assertTrue(csmt.toString().contains(prefix + "-Java Program Start"));
		assertTrue(csmt.toString().contains(prefix + "-Hex of text:41 "));
	}

	private String[] zero(String action, String... setenvLines) throws Exception {
		Path setenv = write("setenv.sh", String.join("\n", setenvLines) + "\n");
		Files.createDirectories(dir.resolve("app"));
		Files.createDirectories(dir.resolve("bundle"));
		return new String[] { "invokeUSSCommand", "resourceName=R1", "action=" + action,
				"applicationRoot=" + dir.resolve("app"), "setenvScript=" + setenv, "bundleRoot=" + dir.resolve("bundle") + "/" };
	}

	private String[] zero(String action) throws Exception {
		// Prepending the stubs directory to PATH makes commands the script runs resolve there
		// before the system's own.
		return zero(action, "export ZERO_HOME=" + dir, "export PATH=" + Path.of("stubs").toAbsolutePath() + ":$PATH",
				"export STEPLIB=ZERO.LOAD", "export JAVA_HOME=" + System.getProperty("java.home"));
	}

	@Test
	@Timeout(60)
	void startThenStopAnApplication() throws Exception {
		link(zero("STRT"));
		assertEquals("success", container("success"));
		assertTrue(Files.exists(dir.resolve("bundle/DDWZeroCommand.sh")));
		String id = Files.readString(dir.resolve("app/.zero/private/cics/jvmserver_id"));
		assertEquals(id.substring(0, 8), status());

		String[] stop = zero("STOP");
		// Appends 20000 lines to each of stdout and stderr; the check below expects the last line
		// of each stream in CSMT.
		Files.writeString(dir.resolve("setenv.sh"), "seq 20000; seq 20000 >&2\n", StandardOpenOption.APPEND);
		link(stop);
		assertEquals("success", container("success"));
		assertTrue(csmt.toString().contains("StdOut: 20000\n") && csmt.toString().contains("stdErr: 20000\n"));
		assertEquals("A1stThru", status());
	}

	@Test
	void secondStartFindsTheApplicationAlreadyStarted() throws Exception {
		link(zero("STRT"));
		// Lower-case strt is accepted as well, and a second start reports success.
		link(zero("strt"));
		assertEquals("success", container("success"));
		assertTrue(csmt.toString().contains("The application was already started."));
	}

	@Test
	void startFailuresComeBackInTheErrorContainer() throws Exception {
		// STEPLIB is left out here, and the test expects the start to be refused before app/.zero
		// is created.
		link(zero("STRT", "export ZERO_HOME=" + dir, "export PATH=/bin", "export JAVA_HOME=" + dir));
		assertTrue(container("ERROR").contains("Environment variables missing from the setenv script"));
		assertFalse(Files.exists(dir.resolve("app/.zero")));

		// Even with the full setenv script, this action is expected to fail with a non-zero return
		// from the command.
		link(zero("restart"));
		assertEquals("R1: Non-zero return from command invocation.", container("ERROR"));
	}
}
