/*
 * Runs the page readers URLDemo, URLDemo2 and URLDemo3 against a local site process started from
 * stubs/SiteStandIn.java. The readers get the site's address through the site.base system
 * property. start launches the process and takes the base URL from its first output line. stop
 * ends the process, restores the old property and deletes every file and folder the readers wrote.
 * Each test captures what a reader prints and looks for expected text in it.
 */
package PaC;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.ProcessBuilder.Redirect;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The page readers against the supplier-site stand-in (stubs/SiteStandIn.java) on loopback. */
class URLDemoTest {
	static Process site;
	static String base, oldBase;
	/**
	 * Indexes 0 and 1 are the page dump and the JSON that URLDemo writes, and index 2 is the dump
	 * URLDemo3 writes; stop deletes all three.
	 */
	static final List<Path> FILES = List.of(Path.of("d:\\d2.txt"), Path.of("d:\\Json.txt"), Path.of("d2.txt"));
	/** New goods of the catalog on list page 0, newest first: URLDemo2 makes D:/d/<n>t.jpg and D:/d/<title> for each. */
	static final List<String> TITLES = List.of("春季新款碎花连衣裙", "高腰显瘦阔腿裤", "雪纺印花长裙", "蕾丝拼接短裙", "收腰束带衬衫裙");

	@BeforeAll
	static void start() throws Exception {
		// Runs the site's source file directly with this JVM's own java launcher, passing it the
		// argument 0; its error output goes to this test's stderr.
		site = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "stubs/SiteStandIn.java", "0")
				.redirectError(Redirect.INHERIT).start();
		String line = new BufferedReader(new InputStreamReader(site.getInputStream())).readLine();
		// The first printed line holds the base URL after some prefix, so everything from the
		// first "http" on is kept.
		base = line.substring(line.indexOf("http"));
		// setProperty returns the previous value, which is kept so stop can put it back or clear
		// the property.
		oldBase = System.setProperty("site.base", base);
	}

	@AfterAll
	static void stop() throws Exception {
		site.destroy();
		if (oldBase == null) System.clearProperty("site.base");
		else System.setProperty("site.base", oldBase);
		for (Path p : FILES) Files.deleteIfExists(p);
		for (int i = 0; i < TITLES.size(); i++) {
			new File("D:/d/" + i + "t.jpg").delete();
			new File("D:/d/" + TITLES.get(i)).delete();
		}
		// Folders are removed after their contents, since File.delete fails on a non-empty
		// directory; D: is tried last.
		new File("D:/d").delete();
		new File("D:").delete();
	}

	/** What r prints to System.out and System.err. */
	static String out(Runnable r) {
		PrintStream old = System.out, oldErr = System.err;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		PrintStream p = new PrintStream(b, true, StandardCharsets.UTF_8);
		System.setOut(p);
		System.setErr(p);
		try {
			r.run();
		} finally {
			System.setOut(old);
			System.setErr(oldErr);
		}
		return b.toString(StandardCharsets.UTF_8);
	}

	/** URLDemo reads the item page named by its argument: previews, detail pictures (escaped '/' in the page state), skus and shop, and writes its two files. */
	@Test
	void itemPageReader() throws Exception {
		String o = out(() -> URLDemo.main(new String[] { "10001" }));
		assertTrue(o.contains("预览图 数量3"), o);
		// Detail picture sources are expected with https in place of the base's http scheme.
		assertTrue(o.contains("1:[") && o.contains(base.replace("http:", "https:") + "/imgextra/i2/10001_d1.jpeg"), o);
		assertTrue(o.contains("蓝色: 尺码 L,价格 45.5,最低起订量 10,最大订量99"), o);
		assertTrue(o.contains("店铺:" + base + "/shop/501.htm"), o);
		assertTrue(Files.readString(FILES.get(1)).startsWith("{\"item\":{\"id\":10001,"));
		// The dump is numbered: each page line is prefixed by its index and a tab, starting at 0
		// with the doctype line.
		assertTrue(Files.readString(FILES.get(0)).matches("(?s)0\t<!DOCTYPE html>\n.*\n\\d+\t<script>window.__INITIAL_STATE__=.*"));
	}

	/** URLDemo2 saves each listed item's thumbnail, makes a folder per title, reads each item page (article no., listing time), and its five workers all end once the listing page is read. */
	@Test
	void listingReader() throws Exception {
		String o = out(() -> {
			URLDemo2.main(new String[] { "0" });
			// The listing reader's workers are found among all live threads by their type, and
			// each gets up to 20 seconds to end.
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t instanceof URLDemo2.MyThread) try {
					t.join(20000);
					assertFalse(t.isAlive(), t.getName());
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
		});
		assertTrue(o.contains("网页爬取完成，已爬取数量：1，剩余爬取数量：0. " + base + "/mrxk.htm?ml=1&page=0"), o);
		for (int i = 0; i < TITLES.size(); i++) {
			assertTrue(new File("D:/d/" + i + "t.jpg").isFile(), o);
			assertTrue(new File("D:/d/" + TITLES.get(i)).isDirectory(), o);
		}
		assertEquals(230, ImageIO.read(new File("D:/d/0t.jpg")).getWidth());
		// Counts lines where an article number (A or B and four digits) is followed on the next
		// line by a listing time: one per listed item, five in all.
		assertEquals(5, Pattern.compile("(?m)^[AB]\\d{4}\\R\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d$").matcher(o).results().count(), o);
	}

	/** The page readers of URLDemo and URLDemo3: an item page gives its detail pictures, and one without them still its
	 *  colours, skus and services; a shop page state without a notice still gives its goods list. */
	@Test
	void pageReaders() throws Exception {
		// noDetails is the same page with the 详情图 folder object and its trailing comma cut out, so
		// the readers see an item without detail pictures.
		String item = NetLink.urlGet(base + "/item/10001"), noDetails = item.replaceFirst("\\{\"folderName\":\"详情图\",\"folderContent\":\\[[^\\]]*\\]\\},", "");
		// Only the page state line of the shop page is kept, and its notice field is removed.
		String shop = NetLink.urlGet(base + "/shop/501.htm").lines().filter(l -> l.contains("window.__INITIAL_STATE__")).findFirst().get()
				.replace("\"noticeDesc\":\"每天上新\",", "");
		assertFalse(noDetails.contains("详情图") || shop.contains("noticeDesc"));
		for (Consumer<StringUtil.StringBuilderSplit> readXQ : List.<Consumer<StringUtil.StringBuilderSplit>>of(URLDemo::readXQ, URLDemo3::readXQ))
			for (String page : List.of(item, noDetails)) {
				StringUtil.StringBuilderSplit sb = new StringUtil.StringBuilderSplit(page);
				sb.trim();
				String o = out(() -> readXQ.accept(sb));
				// page == item compares references to tell the two pages apart: the detail picture
				// must appear for the full page and be absent for the cut one.
				assertEquals(page == item, o.contains(base.replace("http:", "https:") + "/imgextra/i2/10001_d1.jpeg"), o);
				assertTrue(o.contains("蓝色: 尺码 L,价格 45.5,最低起订量 10,最大订量99") && o.contains("支持的服务:\"包退\",\"包换\""), o);
			}
		for (Consumer<StringUtil.StringBuilderSplit> readPList : List.<Consumer<StringUtil.StringBuilderSplit>>of(URLDemo::readPList_Json, URLDemo3::readPList_Json)) {
			String o = out(() -> readPList.accept(new StringUtil.StringBuilderSplit(shop)));
			assertTrue(o.contains("所有商品的列表") && o.contains("题头：春季新款碎花连衣裙"), o);
		}
	}

	/** URLDemo3 writes the page named by its argument to ./d2.txt, one numbered line per page line. */
	@Test
	void pageFetcher() throws Exception {
		URLDemo3.main(new String[] { base + "/item/10001" });
		String d2 = Files.readString(FILES.get(2));
		assertTrue(d2.matches("(?s)0\t<!DOCTYPE html>\n1\t<html>.*\n\\d+\t<script>window.__INITIAL_STATE__=\\{\"item\":\\{\"id\":10001,.*"));
	}
}
