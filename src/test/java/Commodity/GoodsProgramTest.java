/*
 * Runs the goods program end to end in child JVMs. start launches it with the test classpath in a
 * fresh working folder and copies its output into a StringBuffer; waitFor polls that buffer for a
 * text. The test covers a run without data files, a run with two products, a second run that stops
 * the first, and the socket exit command. A Redis server on port 6379 must be running.
 */
package Commodity;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

/** Commodity.GoodsUtil run as a user runs it (its own process, a new working folder, data in Config.savepath). */
class GoodsProgramTest {
	static final Path DATA = Path.of(Config.savepath);

	static Process start(Path dir, StringBuffer out) throws IOException {
		// site.base points at port 1 on loopback, so no outside site is contacted. The UTF-8
		// settings keep the Chinese messages comparable.
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Dsite.base=http://127.0.0.1:1",
			"-Dsun.stdout.encoding=UTF-8", "-Dsun.stderr.encoding=UTF-8", "-cp", System.getProperty("java.class.path"), "Commodity.GoodsUtil")
			.directory(dir.toFile()).redirectErrorStream(true).start();
		// The pump thread reads until the child closes its output. It is a daemon so a hung child
		// cannot keep the test JVM alive, and StringBuffer is used because waitFor reads it from
		// another thread.
		Thread t = new Thread(() -> {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
				for (String l; (l = r.readLine()) != null; ) out.append(l).append('\n');
			} catch (IOException e) {}
		});
		t.setDaemon(true);
		t.start();
		return p;
	}

	static boolean waitFor(StringBuffer out, String text) throws InterruptedException {
		// Polls every 50 ms for at most 30 s, then checks once more.
		for (long end = System.currentTimeMillis() + 30000; out.indexOf(text) < 0 && System.currentTimeMillis() < end; ) Thread.sleep(50);
		return out.indexOf(text) >= 0;
	}

	/** A missing data file ends with the program's message; a start lists, saves into Config.savepath and
	 *  runs both searches; a second start closes the first; "exit" on port 40021 ends the program. */
	@Test
	void startSecondStartAndExitCommand() throws Exception {
		boolean dataMade = !Files.exists(DATA);
		Files.createDirectories(DATA);
		Path dir = Files.createTempDirectory("goods");
		Process a = null, b = null;
		try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
			// Keys 33 and 34 are the decimal numbers of products 0x21 and 0x22, which are written
			// below.
			jedis.del("33", "34");
			StringBuffer out = new StringBuffer();
			// With no data files the program must end by itself within 30 s.
			assertTrue(start(dir, out).waitFor(30, TimeUnit.SECONDS));
			assertTrue(out.indexOf("所有商品的信息文件不存在") >= 0, out.toString());
			assertFalse(out.toString().contains("Exception in thread"), out.toString());

			Files.writeString(DATA.resolve("shopInfor.txt"), "nS=1+pg=0+ev=5+ul=/shop/1.htm+na=店一\n");
			// product 0x22 is stored off sale but is sellable: the start lists it and saves
			Files.writeString(DATA.resolve("productInfor.txt"), "\n"
				+ "nP=21;na=女装连衣裙;iS=0;tL=0;p=30;ur=ul=10200021.htm+si=/shop/1.htm+u=T+p=0,;mF=v0/0/t33.jpg+s=s0/0/t33.jpg\n"
				+ "nP=22;na=女装牛仔裤;iS=1;tL=0;p=30;ur=ul=10200022.htm+si=/shop/1.htm+u=T+p=0,;mF=v0/0/t34.jpg+s=s0/0/t34.jpg\n");
			StringBuffer outA = new StringBuffer(), outB = new StringBuffer();
			a = start(dir, outA);
			// The search at startIndex=10 is printed after the one at 0, so seeing it means the
			// start has finished both searches.
			assertTrue(waitFor(outA, "startIndex=10"), outA.toString());
			assertTrue(outA.indexOf("商品的总数= 2") >= 0 && outA.indexOf("total 2,result 2 搜索'' startIndex=0") >= 0, outA.toString());
			assertTrue(Files.readString(DATA.resolve("productInfor.txt")).contains("nP=22;na=女装牛仔裤;tg=;"));
			// The save goes to Config.savepath, never to the working folder.
			assertFalse(Files.exists(dir.resolve("productInfor.txt")));

			b = start(dir, outB);
			// Starting b must make a exit.
			assertTrue(a.waitFor(30, TimeUnit.SECONDS), outA.toString());
			assertTrue(waitFor(outB, "startIndex=10"), outB.toString());
			try (Socket s = new Socket("127.0.0.1", 40021); OutputStream o = s.getOutputStream()) {
				o.write("exit\n".getBytes(StandardCharsets.UTF_8));
			}
			assertTrue(b.waitFor(30, TimeUnit.SECONDS), outB.toString());
			assertEquals(0, b.exitValue());
			jedis.del("33", "34");
		} finally {
			// Children still running are killed before their files are deleted.
			for (Process p : new Process[] {a, b})
				if (p != null) p.destroyForcibly().waitFor();
			for (String f : new String[] {"shopInfor.txt", "productInfor.txt", "file.lock", "v0", "v1", "v2"})
				Files.deleteIfExists(DATA.resolve(f));
			if (dataMade) Files.deleteIfExists(DATA);
			Files.deleteIfExists(dir);
		}
	}
}
