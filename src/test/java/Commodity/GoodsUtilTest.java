/*
 * Tests the shared catalog Config.agm after load has written one shop and four products into
 * Config.savepath and initialised it; every test reads this same state. search turns a query map
 * into a PageQuery and returns the product numbers in result order. Products 11 to 14 differ in
 * name words, purchase price and listing time (61, 1, 31 and 0 days ago), so each test can tell
 * them apart.
 */
package Commodity;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import PaC.StringUtil;
import redis.clients.jedis.Jedis;

/** The catalog as Config.agm loads it from Config.savepath: search, names and prices, info text, save, Redis backup, admins. */
class GoodsUtilTest {
	static final Path DATA = Path.of(Config.savepath);
	/**
	 * NOW is read once, so every listing time in load is a fixed offset from the same instant.
	 */
	static final long DAY = 24 * 3600 * 1000L, NOW = System.currentTimeMillis();
	/**
	 * True when load created the data folder, so that clean removes the folder only then.
	 */
	static boolean dataMade;
	static {System.setProperty("site.base", "http://127.0.0.1:1");} // the crawler, if started, reads only loopback

	/** One product line of productInfor.txt, in the format ProductYifu.getSet writes. */
	static String record(int nP, String name, int purchase, long timeSell, String... urls) {
		// The number and purchase price are written in hex and the listing time in the Char64
		// form. Picture names use the number in decimal, as in t11.jpg.
		StringUtil.StringBuilderSimple sb = new StringUtil.StringBuilderSimple(300);
		sb.append("nP=").appendHex(nP).append(";na=").append(name).append(";iS=0;sT=").appendChar64(timeSell)
			.append(";dC=;tL=0;p=").appendHex(purchase).append(";ur=");
		// Each source url becomes its own comma-terminated entry tied to shop /shop/1.htm.
		for (String u : urls) sb.append("ul=").append(u).append("+si=/shop/1.htm+u=T+p=14,");
		return sb.append(";mF=v0/0/t").append(nP).append(".jpg+s=s0/0/t").append(nP).append(".jpg").toString();
	}

	@BeforeAll
	static void load() throws IOException {
		dataMade = !Files.exists(DATA);
		Files.createDirectories(DATA);
		Files.writeString(DATA.resolve("shopInfor.txt"), "nS=1+pg=0+ev=5+ul=/shop/1.htm+na=店一\n");
		// The file starts with an empty line; products begin on its second line, as in a saved
		// file.
		Files.writeString(DATA.resolve("productInfor.txt"), String.join("\n", "",
			record(11, "8810#春季新款女装连衣裙", 19, NOW - 61 * DAY, "10200011.htm"),
			record(12, "韩版女装牛仔裤", 48, NOW - DAY, "10200012.htm"),
			record(13, "雪纺女装连衣裙", 80, NOW - 31 * DAY, "10200013.htm", "10200113.htm"),
			record(14, "女装短裙", 5, NOW, "10200014.htm")) + "\n");
		assertTrue(Config.agm.init());
	}

	@AfterAll
	static void clean() throws IOException {
		for (String f : new String[] {"shopInfor.txt", "productInfor.txt", "file.lock", "v0", "v1", "v2"})
			Files.deleteIfExists(DATA.resolve(f));
		if (dataMade) Files.deleteIfExists(DATA);
	}

	static List<Integer> search(Map<String, Object> query) {
		return Config.agm.searchGoods(new GoodsUtil.PageQuery(query)).getList().stream().map(o -> ((GoodsCell.ProductYifu) o).nP()).toList();
	}

	/** Words (every known word must be in the name, unknown words are skipped), a product number, empty. */
	@Test
	void searchByWordsNumberAndEmpty() {
		assertEquals(4, Config.agm.sizeProduct());
		// Only 13 has both 雪纺 and 连衣裙 in its name.
		assertEquals(List.of(13), search(Map.of("page", 1, "limit", 10, "keyword", "雪纺连衣裙")));
		// 韩版 appears only in 12 and 连衣裙 only in 11 and 13, so no name holds both.
		assertEquals(List.of(), search(Map.of("page", 1, "limit", 10, "keyword", "韩版连衣裙")));
		// that search left the index whole; unknown words are skipped
		assertEquals(List.of(12), search(Map.of("page", 1, "limit", 10, "keyword", "韩版 火星")));
		// A number keyword matches the product number in decimal, even though the file stores it
		// in hex.
		assertEquals(List.of(12), search(Map.of("page", 1, "limit", 10, "keyword", "12")));
		assertEquals(List.of(), search(Map.of("page", 1, "limit", 10, "keyword", "99")));
		// Without a keyword every product on sale is listed, so 14 is absent.
		assertEquals(List.of(13, 12, 11), search(Map.of("page", 1, "limit", 10)));
		// status 1 (off sale) with no keyword: the product whose purchase price is too low
		assertEquals(List.of(14), search(Map.of("page", 1, "limit", 10, "goodsSellStatus", 1)));
	}

	/** A keyword search reads the word index only while no add or remove is changing it (its lock held here). */
	@Test
	void searchWaitsWhileIndexChanges() throws Exception {
		Field f = GoodsUtil.AllGoodsManager.class.getDeclaredField("ikSegEdit");
		f.setAccessible(true);
		// A Vector, because the search thread adds to it while this thread reads it.
		List<List<Integer>> r = new java.util.Vector<>();
		Thread t = new Thread(() -> r.add(search(Map.of("page", 1, "limit", 10, "keyword", "雪纺连衣裙"))));
		// Holding the monitor of the private ikSegEdit field blocks any code that synchronizes on
		// it.
		synchronized (f.get(Config.agm)) {
			t.start();
			long me = Thread.currentThread().getId();
			// Waits until the search thread is seen blocked on a lock this thread owns, or for up
			// to 20 s.
			for (long end = System.currentTimeMillis() + 20000; t.isAlive() && System.currentTimeMillis() < end; Thread.sleep(20)) {
				ThreadInfo i = ManagementFactory.getThreadMXBean().getThreadInfo(t.getId());
				if (i != null && i.getLockOwnerId() == me) break;
			}
			assertTrue(t.isAlive() && r.isEmpty(), "searched while the index was changing: " + r);
		}
		// Leaving the synchronized block releases the lock, so the search can finish.
		t.join(20000);
		assertEquals(List.of(List.of(13)), r);
	}

	/** Sort orders (listing time over gaps of more than 24 days, price) and paging bounds. */
	@Test
	void sortAndPaging() {
		// Newest listing first: 12 (1 day ago), then 13 (31 days), then 11 (61 days); 14 is off
		// sale. Gaps of 30 days exceed 2^31 ms, which is about 24.8 days.
		assertEquals(List.of(12, 13, 11), search(Map.of("page", 1, "limit", 10, "keyword", "女装", "orderBy", "new")));
		// Ascending purchase price: 19, 48, 80.
		assertEquals(List.of(11, 12, 13), search(Map.of("page", 1, "limit", 10, "keyword", "女装", "orderBy", "price")));
		// Page 2 of size 2 over three hits holds only the third hit. The page count is 3 / 2
		// rounded up, which is 2.
		GoodsUtil.PageResult r = Config.agm.searchGoods(new GoodsUtil.PageQuery(Map.of("page", 2, "limit", 2, "keyword", "女装", "orderBy", "price")));
		assertEquals(List.of(13), r.getList().stream().map(o -> ((GoodsCell.ProductYifu) o).nP()).toList());
		assertEquals(3, r.getTotalCount());
		assertEquals(2, r.getTotalPage());
		assertEquals(2, r.getCurrPage());
		assertEquals(List.of(), search(Map.of("page", 3, "limit", 2, "keyword", "女装")));
		// Without a keyword the order is 13, 12, 11, so the second page of two holds 11.
		assertEquals(List.of(11), search(Map.of("page", 2, "limit", 2)));
		// Pages count from 1, so page 0 is refused.
		assertThrows(RuntimeException.class, () -> new GoodsUtil.PageQuery(0, 10));
	}

	/** The loaded name is the cleaned one (and indexed so), the selling price comes from the purchase price. */
	@Test
	void namesAndPricesOnLoad() {
		GoodsCell.ProductYifu p = Config.agm.get(11);
		// The code prefix 8810# was removed on load.
		assertEquals("春季新款女装连衣裙", p.name());
		// 43 is the selling price derived from purchase price 19, as in the first row of prices
		// below.
		assertEquals(43, p.getSellingPrice());
		// The current year is read at run time, so the case that keeps a year holds in any year,
		// while 2020 is removed.
		int year = Calendar.getInstance().get(Calendar.YEAR);
		String[][] names = {{"8810#女装连衣裙", "女装连衣裙"}, {year + "新款连衣裙", year + "新款连衣裙"},
			{"2020新款连衣裙", "新款连衣裙"}, {"A123 韩版\"T恤\",{新}", "韩版'T恤'，[新]"}, {"zara同款", "zara同款"}};
		for (String[] n : names) {
			p = new GoodsCell.ProductYifu(5, n[0], "10200005.htm", null, 1);
			Config.filterProductName0(p, null);
			assertEquals(n[1], p.name());
		}
		int[][] prices = {{19, 43}, {36, 65}, {119, 159}, {244, 299}, {48, 75}};
		for (int[] pr : prices) {
			p = new GoodsCell.ProductYifu(5, "x", "10200005.htm", null, 1);
			p.setPricePurchase(pr[0]);
			Config.setPriceSell(p);
			assertEquals(pr[1], p.getSellingPrice(), "purchase " + pr[0]);
		}
	}

	/** The product info texts of getInfo and getInfoMain. */
	@Test
	void productInfoText() {
		StringBuilder sb = new StringBuilder();
		Config.agm.getInfo(sb, 11, 0);
		// Mode 0 gives the short form, and img is the small cover taken from the s= part of mF.
		assertEquals("{np:11,na:\"春季新款女装连衣裙\",pS:43,pO:43,iS:0,img:\"s0/0/t11.jpg\"}", sb.toString());
		sb.setLength(0);
		Config.agm.getInfo(sb, 11, 2);
		assertTrue(sb.toString().startsWith("{np:11,dC:"), sb.toString());
		sb.setLength(0);
		Config.agm.getInfoMain(sb, 12, 99);
		// An unknown number still adds an entry holding an error with code 0012, so the array has
		// one item per requested number.
		assertEquals("{mainArray:{np:12,na:\"韩版女装牛仔裤\",pS:75,pO:75,iS:0,img:\"s0/0/t12.jpg\"},[np:99,{Err:{m:\"商品编号不存在\",code:0012}}],}", sb.toString());
	}

	/** save writes both files into Config.savepath, and reading them back gives the same shops, products and fields. */
	@Test
	void saveAndReload() throws IOException {
		Config.isSave = false;
		Config.agm.save();
		// Nothing may be written into the working folder.
		assertFalse(Files.exists(Path.of("productInfor.txt")));
		// Product 13 is saved with its number in hex, d.
		assertTrue(Files.readString(DATA.resolve("productInfor.txt")).contains("nP=d;na=雪纺女装连衣裙;tg=;"));
		// A second manager loads the files just saved, apart from Config.agm.
		GoodsUtil.AllGoodsManager again = new GoodsUtil.AllGoodsManager(3);
		assertTrue(again.init());
		assertEquals(1, again.sizeShop());
		assertEquals(Config.agm.allShopValues().iterator().next().getSet(), again.allShopValues().iterator().next().getSet());
		assertEquals(4, again.sizeProduct());
		for (int nP = 11; nP <= 14; nP++)
			assertEquals(Config.agm.get(nP).getSet().replaceAll(";tL=[^;]*", ""), again.get(nP).getSet().replaceAll(";tL=[^;]*", ""));
	}

	/** A changed product is backed up whole in Redis under its number; loading takes the backup only when it is newer. */
	@Test
	void redisBackupPreferredWhenNewer() throws InterruptedException {
		// With Config.jedis set, creating or changing a product writes the product to Redis.
		Config.jedis = new Jedis("127.0.0.1", 6379);
		try {
			GoodsCell.ProductYifu p = new GoodsCell.ProductYifu(144, "旧名字", "10200144.htm", null, 1);
			// The key is 144 in decimal, while the stored record writes the number in hex, 90.
			assertTrue(Config.jedis.get("144").startsWith("nP=90;"));
			// The pauses make each change's time strictly later than the one before.
			Thread.sleep(5);
			p.setGoodsName("新名字");
			// The file copy is taken before setSell, so only the Redis backup knows the product is
			// off sale.
			String file = p.getSet(null).toString();
			assertEquals("新名字", Config.agm.createGoods(file).name());
			Thread.sleep(5);
			p.setSell(new GoodsUtil.AdminYF(1, "测试"), 1, "测试");
			GoodsCell.ProductYifu q = Config.agm.createGoods(file);
			assertEquals("新名字", q.name());
			// Status 1 can only come from the newer Redis backup, since the file string was taken
			// before setSell.
			assertEquals(1, q.getGoodsSellStatus());
		} finally {
			Config.jedis.del("144");
			Config.jedis.close();
			Config.jedis = null;
		}
	}

	/** The admin setters grant exactly the levels their messages state (8, 5 and 6 and up). */
	@Test
	void adminPermissions() throws ReflectiveOperationException {
		Field f = GoodsUtil.AdminYF.class.getDeclaredField("authority");
		f.setAccessible(true);
		GoodsUtil.AdminYF target = new GoodsUtil.AdminYF(3, "店员"), boss = new GoodsUtil.AdminYF(4, "店长");
		int[] levels = {0, 4, 5, 6, 7, 8, 15};
		for (int level : levels) {
			// The level sits in the top four bits of authority.
			f.setInt(boss, level << 28);
			assertEquals(level >= 8, target.setAutSale(boss, 7) == null, "level " + level);
			assertEquals(level >= 8, target.setAutSaleOff(boss, 7) == null, "level " + level);
			assertEquals(level >= 8, target.setAuthority(boss, target.getAuthority()) == null, "level " + level);
			assertEquals(level >= 5, target.setAutChangeName(boss, 7) == null, "level " + level);
			assertEquals(level >= 6, target.setAutChangePrice(boss, 7) == null, "level " + level);
		}
		// Each of the four field setters has stored 7 in its own four-bit field, and setAuthority
		// passed back the target's own value, which gives 0x07777000 with level 0.
		assertEquals(0x07777000, target.getAuthority());
	}
}
