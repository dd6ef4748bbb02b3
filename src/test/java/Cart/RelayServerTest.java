/*
 * Runs the relay servers as child processes through RelayProcess and checks them from outside. The
 * tests cover relaying through a ProxyLocal, takeover on the same port, info replies, admin
 * password counting, syncing between servers and SocketUtil's framing helpers. The origin started
 * in startOrigin echoes "origin " plus the request path and body, and ProxyLocalJFrameTest reuses
 * it. ask, serverInfo, clientInfo and admin open short-lived ReadSocketLineData connections and
 * pass the first matching frames back through a blocking queue.
 */
package Cart;

import static org.junit.jupiter.api.Assertions.*;

import PaC.ListFast;
import Sr.SocketUtil;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The relay servers, run as the README starts them, with a local proxy and an origin on loopback. */
class RelayServerTest {
	static final String SEEDS = "-Drelay.seeds=127.0.0.1:8991";
	static HttpServer origin;

	@BeforeAll
	static void startOrigin() throws Exception {
		// Turns off persistent connections for HttpURLConnection, so each retry in assertRelays
		// opens its own connection to the proxy.
		System.setProperty("http.keepAlive", "false");
		// Port 0 picks a free port, which callers read back from getAddress().
		origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		origin.createContext("/", ex -> {
			// Echoes the path and the body: a POST of "body" to /p answers "origin /pbody".
			byte[] b = ("origin " + ex.getRequestURI().getPath() + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			try (OutputStream os = ex.getResponseBody()) {os.write(b);}
		});
		origin.start();
	}
	@AfterAll
	static void stopOrigin() {origin.stop(0);}

	@Test
	void simpleServerRelaysHttpAndConnect() throws Exception {
		try (RelayProcess s = RelayProcess.start("Cart.ProxySeverSimple")) {
			assertTrue(s.waitFor("启动中转服务器 成功. 端口: 8990", 10000), s.output());
			assertRelays();
		}
	}

	@Test
	void fullServerStartsUnregisteredWritesItsFilesAndRelays() throws Exception {
		try (RelayProcess s = RelayProcess.start("Cart.ProxySever", SEEDS)) {
			assertTrue(s.waitFor("启动中转服务器 成功. 端口: 8990", 20000), s.output());
			// The full server reports being unregistered and writes its three data files,
			// non-empty, into its own application folder.
			assertTrue(s.output().contains("未注册"), s.output());
			for (String f : new String[] {"configSever8990.data", "sever8990.data", "syn8990.data"})
				assertTrue(Files.size(s.appDir.resolve(f)) > 0, f);
			assertRelays();
		}
	}

	/** A second server on the same port closes the first through its handshake. */
	@Test
	void secondServerOnThePortTakesOver() throws Exception {
		try (RelayProcess first = RelayProcess.start("Cart.ProxySeverSimple");
				RelayProcess second = startAfter(first, "Cart.ProxySeverSimple")) {
			// Starting the second server makes the first process exit within 10 s, and the second
			// then reports its start on 8990.
			assertTrue(first.waitExit(10000), first.output());
			assertTrue(second.waitFor("启动中转服务器 成功. 端口: 8990", 10000), second.output());
		}
	}

	/** The info replies, and the build time kept across a restart. */
	@Test
	void infoRepliesAndBuildTimeSurviveRestart() throws Exception {
		Path app = Files.createTempDirectory("relay");
		long buildTime;
		try (RelayProcess s = RelayProcess.start(app, "Cart.ProxySever", SEEDS)) {
			assertTrue(s.waitFor("成功. 端口: 8990", 20000), s.output());
			// usr_search answers with type 11 and a string array. Element 1 holds the version and
			// element 3 holds the build time in hex.
			Object[] info = ask(8990, SocketUtil.usr_search);
			assertEquals(11, info[0]);
			String[] sa = SocketUtil.toStringArray2((byte[]) info[1], 0);
			assertTrue(sa[1].contains("版本0.002"), sa[1]);
			int[] ia = serverInfo(8990);
			assertEquals(0x2900, ia[0]);
			assertEquals(0, ia[5]);
			// The build time is split over two ints. Masking the low one stops its sign from
			// spreading into the high half: 1 and -1 give 0x1FFFFFFFF.
			buildTime = (long) ia[1] << 32 | ia[2] & 0xffffffffL;
			assertEquals(buildTime, PaC.StringUtil.hexToLong(sa[3]));
		}
		// The same app folder is reused, so the second run finds the first run's data and reports
		// the same build time.
		try (RelayProcess s = RelayProcess.start(app, "Cart.ProxySever", SEEDS)) {
			assertTrue(s.waitFor("成功. 端口: 8990", 20000), s.output());
			int[] ia = serverInfo(8990);
			assertEquals(buildTime, (long) ia[1] << 32 | ia[2] & 0xffffffffL);
		}
	}

	/** Wrong admin passwords are counted per address, also across connections; a password set by the admin is kept across a restart. */
	@Test
	void adminPasswordTriesCountPerAddressAndASetPasswordIsKept() throws Exception {
		Path app = Files.createTempDirectory("relay");
		try (RelayProcess s = RelayProcess.start(app, "Cart.ProxySever", SEEDS)) {
			assertTrue(s.waitFor("成功. 端口: 8990", 20000), s.output());
			// Each wrong password arrives on a new connection from the same address and still
			// lowers the tries left: 4, then 3.
			for (String left : new String[] {"4", "3"}) {
				String r = admin(8990, "bad123");
				assertTrue(r.contains("还可以重试 " + left + " 次"), r);
			}
			// The set-password command answers type 14. After the restart "abc123" logs in with
			// 13, so the password was saved.
			assertEquals("14", admin(8990, "wuji", "设置管理员密码", "abc123"));
		}
		try (RelayProcess s = RelayProcess.start(app, "Cart.ProxySever", SEEDS)) {
			assertTrue(s.waitFor("成功. 端口: 8990", 20000), s.output());
			assertEquals("13", admin(8990, "abc123"));
		}
	}

	/** A second server syncing from the first learns the servers and the registration codes the first holds. */
	@Test
	void serversSyncTheirServerAndRegistrationCodeLists() throws Exception {
		try (RelayProcess a = RelayProcess.start("Cart.ProxySever", "-Drelay.seeds=127.0.0.1:8991,127.0.0.1:8992")) {
			assertTrue(a.waitFor("成功. 端口: 8990", 20000), a.output());
			// A peer that connects as a server connection, logs in with "wuji" and port 8999, and
			// ignores what it reads. It is used only to upload codes.
			SocketUtil.ReadSocketLineData peer = new SocketUtil.ReadSocketLineData("peer") {
				@Override
				protected void pro(int type, int index, byte[] ba, int off, int len) {}
				@Override
				protected void sendLogin() throws java.io.IOException {write(5, 0, new String[] {"wuji", "8999"});}
			};
			peer.host = "127.0.0.1";
			peer.startThread(0, SocketUtil.usr_sevr, 3000);
			for (long end = System.currentTimeMillis() + 10000; !peer.isConnect() && System.currentTimeMillis() < end; Thread.sleep(20));
			// Three codes are uploaded as a type-6 frame. The wait ends once element 6 of a's info
			// reaches 3, or after 10 s.
			ListFast.ListInt codes = SocketUtil.newRegCodeArray(Files.createTempFile("reg", ".txt").toFile(), 3, 31968000, 42336000000L);
			codes.insert(0, 53, 0, 3);
			peer.write(6, 0, ListFast.toByteArrayComp(codes));
			int held = 0;
			for (long end = System.currentTimeMillis() + 10000; (held = serverInfo(8990)[6]) < 3 && System.currentTimeMillis() < end; Thread.sleep(100));
			peer.closeAll();
			assertEquals(3, held);
			// b runs from Sr.SocketUtil's main on 8991, seeded with a. It must learn at least two
			// servers (clientInfo element 4) and all three codes.
			try (RelayProcess b = RelayProcess.start("Sr.SocketUtil", "-Drelay.seeds=127.0.0.1:8990")) {
				assertTrue(b.waitFor("成功. 端口: 8991", 20000), b.output());
				int servers = 0, regCodes = 0;
				// the server answers each sync request (every 5 s) with one kind of data chosen at random: up to 150 s
				for (long end = System.currentTimeMillis() + 150000; (servers < 2 || regCodes < 3) && System.currentTimeMillis() < end; Thread.sleep(1000)) {
					servers = clientInfo(8991)[4];
					regCodes = serverInfo(8991)[6];
				}
				assertTrue(servers >= 2, a.output() + b.output());
				assertEquals(3, regCodes, a.output() + b.output());
			}
		}
	}

	/** A second save of the registration-code file reads each stored code back under its own index. */
	@Test
	void savedRegistrationCodesAreKeptOnTheNextSave() throws Exception {
		// The first write creates the file. The second save, which reads the stored codes back,
		// must print nothing containing the content-error text.
		java.io.File f = Files.createTempDirectory("syn").resolve("syn.data").toFile();
		java.util.HashMap<Integer, int[]> codes = new java.util.HashMap<>();
		codes.put(7, SocketUtil.addCheckCodeEnd(new int[] {1, 2, 3, 4, 5, 6, 7, 8, 0}));
		SocketUtil.writeRegCodeFile(70, f, 60, 6, codes);
		java.io.PrintStream out = System.out;
		java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
		// System.out is swapped for a buffer only around the second save, and finally restores it
		// even if the save throws.
		System.setOut(new java.io.PrintStream(b, true, StandardCharsets.UTF_8));
		try {
			SocketUtil.writeRegCodeFile(70, f, 60, 6, codes);
		} finally {
			System.setOut(out);
		}
		assertFalse(b.toString(StandardCharsets.UTF_8).contains("内容错误"), b.toString(StandardCharsets.UTF_8));
	}

	/** The framed writers put the index they are given, and a stream's segment keeps its start markers. */
	@Test
	void framedWritersKeepIndexAndMarkers() throws Exception {
		try (java.net.ServerSocket ss = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
				Socket a = new Socket("127.0.0.1", ss.getLocalPort()); Socket b = ss.accept()) {
			// The initializer attaches socket a through set(a, 6, 6) before any write. Index 5
			// must then arrive as byte 6 of the first seven bytes read on b.
			SocketUtil.ReadSocketLineData d = new SocketUtil.ReadSocketLineData("t") {
				{set(a, 6, 6);}
				@Override
				protected void pro(int type, int index, byte[] ba, int off, int len) {}
			};
			d.writeComp(6, 5, 73, 8991);
			b.setSoTimeout(5000);
			byte[] head = b.getInputStream().readNBytes(7);
			assertEquals(5, head[6], java.util.Arrays.toString(head));
		}
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		// The stream writer, given index 5 and "abc", must produce exactly these bytes.
		new SocketUtil.ByteLineOutputStream(out, 256).write(5, new java.io.ByteArrayInputStream("abc".getBytes()));
		assertArrayEquals(new byte[] {3, (byte) 0xfc, 0, 7, 0, 0, 5, 'a', 'b', 'c', 3}, out.toByteArray());
	}

	/** A connection that sends no connect header is closed; one whose header is not the program's own is refused, and its address is held off. */
	@Test
	void foreignConnectHeaderIsRefusedAndHeldOff() throws Exception {
		try (RelayProcess s = RelayProcess.start("Cart.ProxySever", SEEDS)) {
			assertTrue(s.waitFor("成功. 端口: 8990", 20000), s.output());
			// A connection that sends nothing is closed by the server within the 5 s timeout.
			try (Socket k = new Socket("127.0.0.1", 8990)) {
				k.setSoTimeout(5000);
				assertEquals(-1, k.getInputStream().read());
			}
			try (Socket k = new Socket("127.0.0.1", 8990)) {
				// Bytes that are not the program's connect header get the connection closed.
				k.getOutputStream().write("GET / HTTP".getBytes());
				assertEquals(-1, k.getInputStream().read());
			}
			// Right after the refusal, even a proper usr_devel connection gets no reply. 400 ms
			// later it gets one.
			assertNull(ask(8990, SocketUtil.usr_devel));
			Thread.sleep(400);
			assertNotNull(ask(8990, SocketUtil.usr_devel));
		}
	}

	/**
	 * Waits until the first server is up before starting the second, so the second meets a port
	 * that is already in use.
	 */
	static RelayProcess startAfter(RelayProcess first, String main) throws Exception {
		assertTrue(first.waitFor("成功. 端口: 8990", 10000), first.output());
		return RelayProcess.start(main);
	}

	/** HTTP, a POST whose body comes with its header, and a CONNECT tunnel through a local proxy on 8900 and the server on 8990. */
	static void assertRelays() throws Exception {
		// A window-less ProxyLocal on 8900 with one server at 127.0.0.1. addServer must return
		// non-null.
		ProxyLocal pl = new ProxyLocal(8900);
		assertNotNull(pl.addServer("s", "127.0.0.1", ""));
		Thread t = new Thread(pl::start);
		t.setDaemon(true);
		t.start();
		try {
			int port = origin.getAddress().getPort();
			String body = null;
			// Up to 50 tries, 200 ms apart, while the local proxy and its server connection come
			// up. body stays null until one try succeeds.
			for (int i = 0; i < 50 && body == null; i++)
				try {
					var c = new URL("http://127.0.0.1:" + port + "/x").openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 8900)));
					c.setReadTimeout(5000);
					try (InputStream in = c.getInputStream()) {body = new String(in.readAllBytes(), StandardCharsets.UTF_8);}
				} catch (java.io.IOException e) {Thread.sleep(200);}
			assertEquals("origin /x", body);
			try (Socket k = new Socket("127.0.0.1", 8900)) {
				k.setSoTimeout(5000);
				// Header and body go in a single write, which is the case this request checks.
				k.getOutputStream().write(("POST http://127.0.0.1:" + port + "/p HTTP/1.1\r\nHost: 127.0.0.1:" + port
						+ "\r\nContent-Length: 4\r\nConnection: close\r\n\r\nbody").getBytes());
				String r = new String(k.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
				assertTrue(r.endsWith("origin /pbody"), r);
			}
			try (Socket k = new Socket("127.0.0.1", 8900)) {
				k.setSoTimeout(5000);
				OutputStream os = k.getOutputStream();
				// After the tunnel's 200 head, plain HTTP goes through it to the origin.
				os.write(("CONNECT 127.0.0.1:" + port + " HTTP/1.1\r\nHost: 127.0.0.1:" + port + "\r\n\r\n").getBytes());
				InputStream in = k.getInputStream();
				String head = readHead(in);
				assertTrue(head.startsWith("HTTP/1.1 200"), head);
				os.write(("GET /t HTTP/1.1\r\nHost: 127.0.0.1:" + port + "\r\nConnection: close\r\n\r\n").getBytes());
				String r = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				assertTrue(r.startsWith("HTTP/1.1 200") && r.endsWith("origin /t"), r);
			}
		} finally {
			pl.close();
		}
	}
	static String readHead(InputStream in) throws Exception {
		StringBuilder sb = new StringBuilder();
		// Reads one byte at a time so nothing past the blank line is consumed. Stops early at end
		// of stream.
		while (sb.indexOf("\r\n\r\n") < 0) {
			int c = in.read();
			if (c < 0) break;
			sb.append((char) c);
		}
		return sb.toString();
	}

	/** Logs in as admin with pw on a client connection, then sends the admin command {name, value} if given;
	 *  returns the reply to the last frame sent: a notice's text, or else its type. */
	static String admin(int port, String pw, String... command) throws Exception {
		BlockingQueue<String> q = new ArrayBlockingQueue<>(8);
		SocketUtil.ReadSocketLineData d = new SocketUtil.ReadSocketLineData("admin") {
			@Override
			protected void pro(int type, int index, byte[] ba, int off, int len) {
				try {
					if (index == 0 && type != 4) q.offer(type == 10 ? SocketUtil.toStringArray2(ba, off)[1] : String.valueOf(type));
				} catch (java.io.UnsupportedEncodingException e) {throw new AssertionError(e);}
			}
		};
		d.host = "127.0.0.1";
		d.setPort(port);
		d.startThread(0, SocketUtil.usr_cli, 3000);
		try {
			for (long end = System.currentTimeMillis() + 10000; !d.isConnect() && System.currentTimeMillis() < end; Thread.sleep(20));
			// Type 12 carries the password. A reply of 13 means logged in, and only then is the
			// command sent.
			d.write(12, 0, "", pw);
			String r = q.poll(3, TimeUnit.SECONDS);
			if (command.length == 0 || !"13".equals(r)) return r;
			q.poll(3, TimeUnit.SECONDS); // the notice an unregistered server sends after the login
			d.write(13, 0, command);
			return q.poll(3, TimeUnit.SECONDS);
		} finally {
			d.closeAll();
		}
	}
	/**
	 * Decodes the usr_devel reply's payload into ints. The tests read element 6 as the number of
	 * registration codes held.
	 */
	static int[] serverInfo(int port) throws Exception {
		Object[] r = ask(port, SocketUtil.usr_devel);
		return ListFast.compByteToIntArray((byte[]) r[1], 0, ((byte[]) r[1]).length);
	}
	static int[] clientInfo(int port) throws Exception {
		Object[] r = ask(port, SocketUtil.usr_cli);
		return ListFast.compByteToIntArray((byte[]) r[1], 0, ((byte[]) r[1]).length);
	}
	/** Connects with the program's own connect header of usrType; the first frame on index 0 is {type, payload}, or null. */
	static Object[] ask(int port, int usrType) throws Exception {
		BlockingQueue<Object[]> q = new ArrayBlockingQueue<>(8);
		SocketUtil.ReadSocketLineData d = new SocketUtil.ReadSocketLineData("t") {
			@Override
			protected void pro(int type, int index, byte[] ba, int off, int len) {
				if (index == 0) q.offer(new Object[] {type, java.util.Arrays.copyOfRange(ba, off, off + len)});
			}
		};
		d.host = "127.0.0.1";
		d.setPort(port);
		d.startThread(0, usrType, 3000);
		try {
			// Returns null when no index-0 frame arrives within 3 s, which
			// foreignConnectHeaderIsRefusedAndHeldOff relies on.
			return q.poll(3, TimeUnit.SECONDS);
		} finally {
			d.closeAll();
		}
	}
}
