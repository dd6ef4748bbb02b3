/*
 * Tests the crawler that Config.init starts inside the goods manager, against a local site program
 * from the stubs folder serving a temporary copy of the catalog. The tests run in Order sequence
 * and share state: the first crawl creates the products the later tests read, and later tests edit
 * the catalog copy so the site serves changed pages. await and awaitPaused poll until the crawler
 * reaches a state, py looks a product up by its source id, and info reads one field of its record.
 */
package Commodity;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import PaC.StringUtil;

/** The crawler inside the goods manager (Config.init) against the supplier-site stand-in (stubs/SiteStandIn.java) on loopback. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UrlYiffuTest {
	/**
	 * site is the child JVM serving the pages; its address is read back from its log into base.
	 */
	static Process site;
	static Path catalog, siteLog, data;
	static String base;
	static boolean dataMade;

	@BeforeAll
	static void start() throws Exception {
		// A copy, because tests rewrite the catalog while the site runs.
		catalog = Files.createTempFile("catalog", ".txt");
		siteLog = Files.createTempFile("site", ".log");
		Files.copy(Path.of("stubs/catalog.txt"), catalog, StandardCopyOption.REPLACE_EXISTING);
		// Port 0 lets the site pick a free port, so its address is known only from its log.
		site = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "stubs/SiteStandIn.java", "0", catalog.toString())
				.redirectErrorStream(true).redirectOutput(siteLog.toFile()).start();
		await(() -> read(siteLog).contains("http://"), 30000);
		// Keeps only the http address and port printed in the log.
		base = read(siteLog).replaceAll("(?s).*(http://[0-9.:]+).*", "$1");
		System.setProperty("site.base", base);
		data = Path.of(Config.savepath);
		dataMade = !Files.exists(data);
		Files.createDirectories(data);
		// Empty data files make the crawl start with no products and no shops.
		Files.writeString(data.resolve("productInfor.txt"), "");
		Files.writeString(data.resolve("shopInfor.txt"), "");
		Config.init();
	}

	@AfterAll
	static void stop() throws IOException {
		site.destroy();
		if (Config.jedis != null) {
			// Redis keys are the product numbers in decimal.
			Config.agm.forEachProduct(p -> Config.jedis.del(String.valueOf(p.nP())));
			Config.jedis.del("test");
		}
		for (String f : List.of("v0", "s0", "v1", "s1", "v2", "productInfor.txt", "shopInfor.txt", "file.lock"))
			if (Files.exists(data.resolve(f)))
				try (Stream<Path> s = Files.walk(data.resolve(f))) {s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());}
		if (dataMade) Files.deleteIfExists(data);
		Files.deleteIfExists(catalog);
		Files.deleteIfExists(siteLog);
	}

	static String read(Path p) {
		try {return Files.readString(p);} catch (IOException e) {return "";}
	}
	static void await(BooleanSupplier c, long ms) throws InterruptedException {
		// The time limit is checked only while the condition is false, so a condition already met
		// never fails.
		for (long end = System.currentTimeMillis() + ms; !c.getAsBoolean(); Thread.sleep(200))
			assertTrue(System.currentTimeMillis() < end, "timed out");
	}
	static void awaitPaused() throws InterruptedException {
		// Both the state and the pause flag must agree, so a crawl that is still stopping does not
		// count as paused.
		await(() -> Config.yf().getState() == UrlYiffu.state_pause && Config.yf().isPause(), 120000);
	}
	static JButton pauseButton() {
		// The first button directly in the crawler window's content pane.
		return (JButton) Arrays.stream(Config.yf().getContentPane().getComponents()).filter(c -> c instanceof JButton).findFirst().get();
	}
	static GoodsCell.ProductYifu py(String id) {return Config.agm.getPyf(id);}
	static String info(GoodsCell.ProductYifu p, String key) {return GoodsCell.ProductYifu.readInfo(p.getSet(), key);}
	static boolean exists(String f) {return new File(Config.savepath + f).isFile();}

	/** The timer starts the crawl; pause and resume by the window's button; products, pictures and shops; saved and loaded again. */
	@Test
	@Order(1)
	void crawlOnTimerPauseResumeSaveReload() throws Exception {
		await(() -> Config.agm.sizeProduct() > 0, 40000);
		// The click runs on the Swing thread, as Swing requires.
		SwingUtilities.invokeAndWait(() -> pauseButton().doClick());
		awaitPaused();
		assertEquals("开始", pauseButton().getText());
		int n = Config.agm.sizeProduct();
		// No new products over three seconds shows that the pause holds.
		Thread.sleep(3000);
		assertEquals(n, Config.agm.sizeProduct());
		SwingUtilities.invokeAndWait(() -> pauseButton().doClick());
		assertEquals("暂停", pauseButton().getText());
		// Waits until the crawl has reached 10005, then waits for the crawler to pause again.
		await(() -> py("10005") != null, 90000);
		awaitPaused();

		assertEquals(7, Config.agm.sizeProduct());
		assertEquals(2, Config.agm.sizeShop());
		for (String id : List.of("10001", "10003", "10004", "10005", "10008")) {
			GoodsCell.ProductYifu p = py(id);
			// Covers sit under v0 (large) and s0 (small), previews under v1 and s1, and every file
			// must exist.
			assertTrue(exists(p.getCoverImg800()) && p.getCoverImg800().startsWith("v0/"), id);
			assertTrue(exists(p.getCoverImg240()) && p.getCoverImg240().startsWith("s0/"), id);
			for (String f : (p.readPreviewList() + p.readSmallPreviewList()).split(","))
				assertTrue(exists(f) && (f.startsWith("v1/") || f.startsWith("s1/")), f);
		}
		GoodsCell.ProductYifu p = py("10001");
		assertEquals("春季新款碎花连衣裙", p.name());
		assertEquals(46, p.pricePurchase());
		assertEquals(3, p.readPreviewList().split(",").length);
		assertTrue(p.isSell());
		StringBuilder sb = new StringBuilder();
		Config.agm.getInfo(sb, p.nP(), 0);
		assertTrue(sb.toString().endsWith(",pS:" + p.getSellingPrice() + ",pO:" + p.getOriginalPrice() + ",iS:0,img:\"" + p.getCoverImg240() + "\"}"), sb.toString());
		String warn = ((JTextArea) ((JScrollPane) Config.log.getWarnTextArea()).getViewport().getView()).getText();
		assertTrue(warn.contains("新建商品 " + p.nP() + ": 春季新款碎花连衣裙"), warn);

		List<String> lines = Files.readAllLines(data.resolve("productInfor.txt"));
		assertEquals(8, lines.size());
		for (String line : lines.subList(1, 8)) {
			// Each saved line, read back through createGoods, must match the product in memory.
			GoodsCell.ProductYifu q = Config.agm.createGoods(line), o = Config.agm.get(q.nP());
			assertEquals(o.name(), q.name());
			assertEquals(info(o, "pF"), info(q, "pF"));
			assertEquals(info(o, "mF"), info(q, "mF"));
		}
		// each preview keeps the address it was read from
		String src = StringUtil.getValue(p.readPreviewFileInfo().split(",")[0], '+', '=', "U");
		// The U field holds the source in a form that decrSrc turns back into the full address.
		assertEquals(base + "/imgextra/i1/10001_0.jpeg", Config.agm.decrSrc(src));
		assertEquals(2, Files.readAllLines(data.resolve("shopInfor.txt")).size());
	}

	/** The parsers on the stand-in's pages: item fields, both shop layouts (several phones on the older one), shop paging. */
	@Test
	@Order(2)
	void parsersOnItemAndShopPages() {
		GoodsCell.ProductYifu p = py("10001");
		assertEquals("A1001", p.getSrcGoodsInfo(0).getArticleNo());
		// The site lists the item two hours back, so the remaining age must lie between 0 and 10
		// minutes.
		long age = System.currentTimeMillis() - p.getTimeSell() - 2 * 3600000L;
		assertTrue(age >= 0 && age < 600000, "listed 2 h ago: " + age);
		// p:2e is 46, the purchase price, written in hex.
		assertTrue(p.getSet().contains("color=c:红色&s:null&p:2e") && p.getSet().contains("color=c:蓝色"), p.getSet());
		assertEquals(2, info(p, "dF").split(",").length);
		assertTrue(GoodsCell.ProductYifu.readInfo(p.getSet(), "se").contains("包退"));
		GoodsCell.ShopInfor json = Config.agm.getShop("/shop/501.htm"), html = Config.agm.getShop("/shop/502.htm");
		assertEquals("广州女装档口A", json.name);
		assertEquals("女装", json.businessCategory);
		// A '&' inside a value is stored as %26, as in the address.
		assertTrue(json.getSet().endsWith("+ad=大西豪3楼%263088档+ct=13800000001+nD=每天上新"), json.getSet());
		assertEquals("连衣裙", html.businessCategory);
		// The older layout gives two phones, each followed by %26.
		assertTrue(html.getSet().endsWith("+ad=白马大厦2楼B201档+ct=13800000002%2613800000003%26"), html.getSet());
		// 10004 and 10005 are only on the second page of shop 501 (3 items a page)
		assertSame(json, py("10005").getSrcGoodsInfo(0).si);
		assertEquals(3, json.page);
	}

	/** A cover that is not an image (no product), a preview that is not one (entry without file, read again, then dropped), an item without a price. */
	@Test
	@Order(3)
	void unusablePagesAndImages() throws Exception {
		// The cover of 10007 is not an image, so no product is made.
		assertNull(py("10007"));
		GoodsCell.ProductYifu q = py("10006");
		String pF = q.readPreviewFileInfo();
		// The second entry has a source but no file name.
		assertTrue(pF.split(",")[1].startsWith("+U="), pF);
		assertEquals(2, q.preview120FileA().length);
		assertEquals(2, q.readPreviewList().split(",").length);
		// The entry is read again and, still not an image, is dropped to empty.
		await(() -> q.readPreviewFileInfo().split(",")[1].isEmpty(), 20000);
		awaitPaused();
		GoodsCell.ProductYifu p = py("10002");
		assertEquals(0, p.pricePurchase());
		assertFalse(p.isSell());
		// Without a price, sy stays empty and the product is not for sale.
		assertEquals("", info(p, "sy"));
		assertEquals(2, p.readPreviewList().split(",").length);
	}

	/** An item read while its page had no detail pictures is incomplete; the next crawl reads it again and completes it. */
	@Test
	@Order(4)
	void incompleteProductCompletedOnNextCrawl() throws Exception {
		GoodsCell.ProductYifu p = py("10008");
		assertTrue(p.isIncomplete());
		// The site now serves two detail pictures for the item.
		Files.writeString(catalog, read(catalog).replace("details=0;", "details=2;"));
		Config.yf().start("test");
		await(() -> !p.isIncomplete(), 30000);
		awaitPaused();
		assertEquals(2, info(p, "dF").split(",").length);
		assertEquals(2, p.readPreviewList().split(",").length);
	}

	/** Main preview from a file and from a url, restore of the backup, high resolution preview, preview lists and enable. */
	@Test
	@Order(5)
	void productPictures() throws Exception {
		GoodsCell.ProductYifu p = py("10001");
		String[] pv = p.readPreviewList().split(","), small = p.readSmallPreviewList().split(",");
		assertTrue(p.setMainPreview(Config.savepath + pv[1]));
		// From a local file, the stored source is the file's short name with '/' written as %2F.
		assertTrue(info(p, "mF").contains("+U=" + pv[1].replace("/", "%2F")), info(p, "mF"));
		String url = base + "/imgextra/i1/10001_2.jpeg";
		assertTrue(p.setMainPreview(url));
		// From a url, a shortened source ending in the picture's path is stored.
		assertTrue(info(p, "mF").contains("+U=0|i1%2F10001_2"), info(p, "mF"));
		StringBuilder sb = new StringBuilder();
		Config.agm.getInfo(sb, p.nP(), 0);
		assertTrue(sb.toString().endsWith(",img:\"" + p.getCoverImg240() + "\"}"), sb.toString());
		String fromUrl = info(p, "mF").split("\\+")[0];
		// restoreMainPreview puts the previous main file back.
		assertTrue(p.restoreMainPreview());
		// the file replaced by the restore is kept as backup, named with its own source
		assertTrue(new File(Config.savepath + fromUrl + ".backUp-" + StringUtil.encrypt(url) + ".jpg").exists());
		String cover = info(p, "mF").split("\\+")[0];
		// the restored cover is 230x230: the high resolution preview is the closest preview, and it is saved
		assertEquals(pv[0], p.getMainPreviewHighResolFile());
		assertTrue(info(p, "mF").startsWith(pv[0] + "+"), info(p, "mF"));
		// a main file without the hash in its name is first renamed with it
		String plain = "v0/0/t" + p.nP() + ".jpg";
		Files.copy(Path.of(Config.savepath + cover), Path.of(Config.savepath + plain));
		p.saveInfo(0, 0, plain, null);
		assertEquals(pv[0], p.getMainPreviewHighResolFile());
		// saveInfo renamed the plain file, so it no longer exists under its old name.
		assertFalse(exists(plain));

		p.setPreviewEnable("1=f");
		// Disabling index 1 hides its small preview from the 120 list but keeps it in the stored
		// list.
		assertEquals(List.of(small[0], small[2]), List.of(p.preview120FileA()));
		assertEquals(3, p.readSmallPreviewList().split(",").length);
		p.setPreviewEnable("1=t");
		assertEquals(List.of(small), List.of(p.preview120FileA()));
		// a preview entry that is only a file name takes a local file whole
		p.setPreviewFileInfo(pv[0] + "," + pv[1] + ",");
		// Reading from a local path makes the first entry that file's short name.
		p.readSrc(0x200, Config.savepath + pv[2]);
		assertEquals(pv[2], p.readPreviewFileInfo().split(",")[0]);
	}

	/** A too-short item page starts the back-off; a new read ends it, and the item is read again once its page is whole. */
	@Test
	@Order(6)
	void shortPageReadAgainAfterBackOff() throws Exception {
		GoodsCell.ProductYifu p = py("10003");
		// busy=1 makes the site serve a too-short page for A1003.
		Files.writeString(catalog, read(catalog).replace("no=A1003;", "no=A1003;busy=1;"));
		UrlYiffu.addRead(p);
		// state_wait is the back-off state.
		await(() -> Config.yf().getState() == UrlYiffu.state_wait, 30000);
		// The page is whole again, with a new article number, so the reread can be seen.
		Files.writeString(catalog, read(catalog).replace("no=A1003;busy=1;", "no=A1013;"));
		// Reading another item ends the back-off.
		UrlYiffu.addRead(py("10004"));
		await(() -> "A1013".equals(p.getSrcGoodsInfo(0).getArticleNo()), 30000);
		awaitPaused();
	}
}
