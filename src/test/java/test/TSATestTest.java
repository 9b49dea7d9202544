/*
 * Runs the time stamp test end to end against an in-process TSA on a loopback port, either through
 * TestUI's stdin menu or by calling TSATest directly. Each test captures System.out in its own
 * buffer and starts from an empty tsatest.log, then checks the printed report, the log and
 * TestUI's static counters. The shared TSA writes tsa.cer once per class, while other.cer comes
 * from a second server that is never started, so its key signs nothing.
 */
package test;

import static org.junit.Assert.*;

import java.io.*;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.*;

import jit2630ts.TSAEnv;

import org.junit.*;

import tsaserver.TsaServer;

public class TSATestTest {

	private static TsaServer tsa;

	/**
	 * JUnit makes a new instance for each test, so each test reads only its own output.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	@BeforeClass
	public static void startTsa() throws Exception {
		tsa = new TsaServer(0, "tsa.cer");
		tsa.start();
		new TsaServer(0, "other.cer").close();
	}

	@AfterClass
	public static void stopTsa() throws IOException {
		tsa.close();
	}

	@Before
	public void setUp() throws Exception {
		Files.deleteIfExists(Paths.get("tsatest.log"));
		new TestUI();
		TSAEnv.initEnv(new int[] { 1 }, null);
		System.setOut(new PrintStream(out, true, "UTF-8"));
	}

	private String doTest(int port, int timeout, String certPath) throws Exception {
		new TSATest(new MyLog(), "127.0.0.1", port, timeout, certPath, 2).doTest();
		return out.toString("UTF-8");
	}

	private String main(String answers) throws Exception {
		System.setIn(new ByteArrayInputStream(answers.getBytes()));
		TestUI.main(null);
		return out.toString("UTF-8");
	}

	private static String log() throws IOException {
		return new String(Files.readAllBytes(Paths.get("tsatest.log")), "UTF-8");
	}

	@Test
	public void wholeRunStampsVerifiesAndCounts() throws Exception {
		String s = main("127.0.0.1\n" + tsa.getPort() + "\n5000\ntsa.cer\n2\n2\n");
		for (String d : new String[] { "MD2", "MD5", "SHA1" })
			assertTrue(s.contains("[" + d + "] times 2 TimeStamp verify............SUCCESS"));
		assertTrue(s.contains("时间戳签发时间:20"));
		assertTrue(s.contains("运行成功次数:4\n运行失败次数:0"));
		assertTrue(log().contains("INFO 运行成功次数:4"));
	}

	@Test
	public void wrongMenuAnswerRunsNoThread() throws Exception {
		// A port that is not a number ends the menu before any thread starts.
		assertFalse(main("127.0.0.1\nport\n").contains("start......"));
		assertTrue(log().contains("Set Options error"));
	}

	@Test
	public void verifiesWithTheTokensOwnCertificate() throws Exception {
		String s = doTest(tsa.getPort(), 0, "0");
		assertTrue(s.contains("[SHA1] times 2 TimeStamp verify............SUCCESS"));
		assertFalse(s.contains("FAILTURE"));
	}

	@Test
	public void anotherTsasCertificateFails() throws Exception {
		assertTrue(doTest(tsa.getPort(), 5000, "other.cer").contains(
				"[MD2] times 1 TimeStamp verify............FAILTURE"));
		assertTrue(log().contains("ERROR TimeStamp Test thread: main [SHA1] times 2"));
	}

	@Test
	public void noTsaListening() throws Exception {
		int port;
		// Binding port 0 and then closing the socket gives a loopback port with no listener, so
		// the connection is refused.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		assertTrue(doTest(port, 5000, "0").contains("[openSession]"));
		assertEquals(2, TestUI.finishedNum);
		assertEquals(0, TestUI.actualRunNum);
	}

	@Test
	public void missingCertificateFile() throws Exception {
		assertTrue(doTest(tsa.getPort(), 0, "none.cer").contains("[set server cert]"));
	}

	@Test
	public void tsaClosingTheConnectionFailsEachRound() throws Exception {
		try (ServerSocket closer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try {
					// Accepts one connection and drops it at once, so the first request reads end
					// of stream; errors here are ignored because the test only needs the drop.
					closer.accept().close();
				} catch (IOException ex) {
				}
			}).start();
			// 512 is 0x200, the MD2 mechanism type.
			assertTrue(doTest(closer.getLocalPort(), 5000, "0").contains("[DigestMachnism Type:512]"));
		}
		assertTrue(log().contains("[DigestMachnism Type:512]"));
		assertEquals(2, TestUI.errNum);
	}
}
