/*
 * Stand-in for the supplier site that Commodity.UrlYiffu crawls (the real site is an outside server
 * that is not reachable here). A small HTTP server on loopback that makes the list pages of new
 * goods, item pages, shop pages and images from the catalog file (catalog.txt in this folder) and
 * the request, in the layout UrlYiffu's parsers read: their markers and line windows. List and item
 * pages also carry, outside those windows, the lines PaC.URLDemo2 reads.
 *
 * Start:  java stubs/SiteStandIn.java [port] [catalog]
 * (from the project folder; port 8700 and stubs/catalog.txt by default, port 0 = any free port).
 * It prints "SiteStandIn http://127.0.0.1:<port>" when it listens; give that address to the
 * goods programs as -Dsite.base=http://127.0.0.1:<port>. The catalog is read again on every
 * request, so an edited catalog shows on the next page.
 *
 * Paths:  /mrxk.htm?[ml=1&]page=N   new goods (listed less than 24 h ago), 100 a page
 *         /item/<id>                item page
 *         /shop/<id>.htm[?page=N]   shop page (page 1 = home page), pg items a page
 *         /imgextra.../<id>_<n>.jpeg[_230x230.jpg]   preview n of the item (cover: _230x230)
 *         /imgextra.../<id>_d<n>.jpeg                detail picture n
 * As on the site, item pages link detail pictures with https:// (the crawler only records them).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

public class SiteStandIn {
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	/** The shop's goods list links each item absolutely, with a host of the length the parser cuts off (26 chars before the id). */
	static final String ITEM_LINK = "https://shop.example/item/";
	/** URLDemo2 drops the first 6 characters of the title on its list lines. */
	static final String LABEL = "【今日新款】";
	static final Pattern IMAGE = Pattern.compile(".*/(\\d+)_(d?)(\\d+)\\.jpeg(_(\\d+)x(\\d+)\\.jpg)?");
	static Path catalog;

	public static void main(String[] args) throws IOException {
		catalog = Path.of(args.length > 1 ? args[1] : "stubs/catalog.txt");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 8700), 50);
		server.createContext("/", SiteStandIn::handle);
		server.start();
		System.out.println("SiteStandIn http://127.0.0.1:" + server.getAddress().getPort());
	}

	/** One catalog line: "shop" or "item" and its key=value pairs. */
	record Entry(String kind, Map<String, String> v) {
		String get(String k) {return v.getOrDefault(k, "");}
		int num(String k, int def) {return get(k).isEmpty() ? def : Integer.parseInt(get(k));}
		List<String> list(String k) {return get(k).isEmpty() ? List.of() : List.of(get(k).split(","));}
		boolean broken(String pic) {return list("broken").contains(pic);}
		String time() {return LocalDateTime.now().minusMinutes((long) (Double.parseDouble(get("hours")) * 60)).format(TIME);}
	}

	static List<Entry> read() throws IOException {
		List<Entry> r = new ArrayList<>();
		for (String line : Files.readAllLines(catalog, StandardCharsets.UTF_8)) {
			line = line.strip();
			if (line.isEmpty() || line.startsWith("#")) continue;
			Map<String, String> v = new LinkedHashMap<>();
			for (String kv : line.substring(line.indexOf(' ') + 1).split(";")) {
				int i = kv.indexOf('=');
				if (i > 0) v.put(kv.substring(0, i).strip(), kv.substring(i + 1).strip());
			}
			r.add(new Entry(line.substring(0, line.indexOf(' ')), v));
		}
		return r;
	}

	static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getQuery();
			Matcher m = Pattern.compile("(?:^|&)page=(\\d+)").matcher(query == null ? "" : query);
			int page = m.find() ? Integer.parseInt(m.group(1)) : -1;
			String base = "http://" + ex.getRequestHeaders().getFirst("Host");
			List<Entry> all = read();
			Matcher im = IMAGE.matcher(path);
			byte[] body = null;
			String type = "text/html; charset=utf-8";
			if (path.equals("/mrxk.htm")) body = listPage(all, Math.max(page, 0), base);
			else if (path.startsWith("/item/")) {
				Entry it = find(all, "item", path.substring(6));
				if (it != null) body = it.get("busy").isEmpty() ? itemPage(it, base) : "<html><body>busy</body></html>".getBytes(StandardCharsets.UTF_8);
			} else if (path.matches("/shop/\\d+\\.htm")) {
				Entry sh = find(all, "shop", path.substring(6, path.length() - 4));
				if (sh != null) body = shopPage(all, sh, Math.max(page, 1), base);
			} else if (path.startsWith("/imgextra") && im.matches()) {
				Entry it = find(all, "item", im.group(1));
				type = "image/jpeg";
				int n = Integer.parseInt(im.group(3));
				if (it == null) body = null;
				else if (it.broken((im.group(4) != null ? "c" : im.group(2).isEmpty() ? "p" : "d") + n)) body = "not an image".getBytes(StandardCharsets.UTF_8);
				else body = image(it, im.group(2).isEmpty() ? n : 100 + n, im.group(4) == null ? 0 : Integer.parseInt(im.group(5)), im.group(4) == null ? 0 : Integer.parseInt(im.group(6)));
			}
			if (body == null) {
				body = "not found".getBytes(StandardCharsets.UTF_8);
				ex.sendResponseHeaders(404, body.length);
			} else {
				ex.getResponseHeaders().set("Content-Type", type);
				ex.sendResponseHeaders(200, body.length);
			}
			try (OutputStream o = ex.getResponseBody()) {o.write(body);}
		} catch (RuntimeException e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	static Entry find(List<Entry> all, String kind, String id) {
		for (Entry e : all) if (e.kind.equals(kind) && e.get("id").equals(id)) return e;
		return null;
	}

	/** Items of the shop, or all items, newest first. */
	static List<Entry> items(List<Entry> all, String shop) {
		return all.stream().filter(e -> e.kind.equals("item") && (shop == null || e.get("shop").equals(shop)))
				.sorted((a, b) -> Double.compare(Double.parseDouble(a.get("hours")), Double.parseDouble(b.get("hours")))).collect(Collectors.toList());
	}

	static String pic(Entry it, String base, int n, boolean cover) {return base + "/imgextra/i1/" + it.get("id") + "_" + n + ".jpeg" + (cover ? "_230x230.jpg" : "");}

	/** Adds empty lines up to line n (0-based), so the next line added is line n. */
	static void padTo(List<String> l, int n) {while (l.size() < n) l.add("");}

	static byte[] page(List<String> l, int lines) {
		padTo(l, lines);
		return String.join("\n", l).getBytes(StandardCharsets.UTF_8);
	}

	/** New goods: the parser reads item lines from line 1000 on a page of at least 1500 lines; URLDemo2's lines (absolute link, thumbnail on the next line) from line 500. */
	static byte[] listPage(List<Entry> all, int page, String base) {
		List<String> l = new ArrayList<>(List.of("<!DOCTYPE html>", "<html><head><meta charset=\"utf-8\"><title>新款</title></head><body>"));
		padTo(l, 500);
		List<Entry> items = items(all, null).stream().filter(e -> Double.parseDouble(e.get("hours")) < 24).collect(Collectors.toList());
		items = items.subList(Math.min(page * 100, items.size()), Math.min(page * 100 + 100, items.size()));
		for (Entry it : items) {
			l.add("<a href=\"" + base + "/item/" + it.get("id") + "\" title=\"" + LABEL + it.get("title") + "\" target=\"_blank\" class=\"left-image\">");
			l.add("<img src=\"" + pic(it, base, 0, true) + "\"></a>");
		}
		padTo(l, 1000);
		for (Entry it : items) {
			l.add("<div class=\"goods-item\">");
			l.add("<a href=\"/item/" + it.get("id") + "\" title=\"" + it.get("title") + "\" target=\"_blank\"><img class=\"lazy\" data-original=\"" + pic(it, base, 0, true) + "\" src=\"/img/blank.gif\"></a>");
			l.add("<div class=\"goods-price\">¥" + it.get("price") + "</div>");
			l.add("</div>");
		}
		l.add("</body></html>");
		return page(l, 1600);
	}

	/** JSON text of s, with '/' written as \u002F the way the site's page state writes it. */
	static String js(String s) {return "\"" + s.replace("\"", "\\\"").replace("/", "\\u002F") + "\"";}

	/** Item page: the shop link near line 270, URLDemo2's text (article no., listing time, colours, sizes) on line 400, the page state on a line after 700. */
	static byte[] itemPage(Entry it, String base) {
		List<String> l = new ArrayList<>(List.of("<!DOCTYPE html>", "<html><head><meta charset=\"utf-8\"><title>" + it.get("title") + "</title></head><body>"));
		padTo(l, 280);
		l.add("<div class=\"shop-btns\"><a class=\"shop-btn\" href=\"/shop/" + it.get("shop") + ".htm\" target=\"_blank\">档口首页</a></div>");
		padTo(l, 400);
		l.add("<div class=\"goods-title\">" + it.get("title") + "，货号" + it.get("no") + "，上架时间：" + it.time() + "，</div>");
		l.add("<div class=\"sku-name\">颜色</div>" + it.list("colors").stream().map(c -> "<a data-value=\"" + c.split(":")[0] + "\" title=\"" + c.split(":")[0] + "\">" + c.split(":")[0] + "</a>").collect(Collectors.joining()));
		l.add("<div class=\"sku-name\">尺码</div>" + it.list("sizes").stream().map(z -> "<div class=\"sku-size\">" + z + "</div>").collect(Collectors.joining()));
		padTo(l, 760);
		StringBuilder s = new StringBuilder("<script>window.__INITIAL_STATE__={\"item\":{\"id\":").append(it.get("id")).append(",\"title\":").append(js(it.get("title")));
		s.append(",\"props\":[{\"label\":\"货号\",\"value\":").append(js(it.get("no"))).append("},{\"label\":\"上架\",\"value\":").append(js(it.time())).append("}]");
		s.append(",\"item_pic_url_list\":[");
		for (int i = 0; i < it.num("pics", 0); i++) s.append(i == 0 ? "" : ",").append(js(pic(it, base, i, false)));
		s.append("],\"folders\":[{\"folderName\":\"详情图\",\"folderContent\":[");
		for (int i = 0; i < it.num("details", 0); i++)
			s.append(i == 0 ? "" : ",").append("{\"type\":\"img\",\"url\":").append(js(base.replaceFirst("^http:", "https:") + "/imgextra/i2/" + it.get("id") + "_d" + i + ".jpeg")).append('}');
		s.append("]},{\"folderName\":\"视频\",\"folderContent\":[]}]");
		List<String> colors = it.list("colors");
		s.append(",\"colors\":[");
		for (int i = 0; i < colors.size(); i++)
			s.append(i == 0 ? "" : ",").append("{\"name\":").append(js(colors.get(i).split(":")[0])).append(",\"priceRange\":").append(js(it.get("price"))).append('}');
		s.append("],\"skus\":[");
		int n = 0;
		for (String c : colors)
			for (String size : it.list("sizes"))
				s.append(n++ == 0 ? "" : ",").append("{\"color\":").append(js(c.split(":")[0])).append(",\"size\":").append(js(size))
						.append(it.get("price").isEmpty() ? "" : ",\"price\":" + it.get("price")).append(",\"count\":10,\"max\":99}");
		s.append("],\"service\":[").append(it.list("service").stream().map(SiteStandIn::js).collect(Collectors.joining(","))).append("],\"shopId\":").append(it.get("shop")).append("}}</script>");
		l.add(s.toString());
		l.add("</body></html>");
		return page(l, 900);
	}

	/** Shop page: page state on line 3100 (json layout), or the older html layout with the goods from line 900. */
	static byte[] shopPage(List<Entry> all, Entry sh, int page, String base) {
		int pg = sh.num("pg", 20);
		List<Entry> items = items(all, sh.get("id"));
		items = items.subList(Math.min((page - 1) * pg, items.size()), Math.min(page * pg, items.size()));
		List<String> l = new ArrayList<>(List.of("<!DOCTYPE html>", "<html><head><meta charset=\"utf-8\"><title>" + sh.get("name") + "</title></head><body>"));
		List<String> phones = sh.list("phone");
		if (sh.get("layout").equals("html")) {
			padTo(l, 500);
			l.add("<div class=\"new-shop-panel-item\"><div class=\"new-shop-panel-item-key\">主营:</div>");
			l.add("<div class=\"new-shop-panel-item-value\">" + sh.get("cate") + "</div></div>");
			l.add("<div class=\"new-shop-panel-item\"><div class=\"new-shop-panel-item-key\">电话:</div>");
			for (String p : phones) l.add("<a class=\"sub-value\" href=\"tel:" + p + "\">" + p + "</a>");
			l.add("</div><div class=\"new-shop-panel-item\"><div class=\"new-shop-panel-item-key\">地址:</div>");
			l.add("<div class=\"new-shop-panel-item-value showall\">" + sh.get("addr") + sh.get("detail") + "</div></div>");
			padTo(l, 900);
			l.add("<div class=\"promote-shop-goods-outside\"><div class=\"promote-shop-goods-item\">");
			for (Entry it : items) {
				l.add("<a href=\"/item/" + it.get("id") + "\" title=\"" + it.get("title") + "\" target=\"_blank\"><img data-original=\"" + pic(it, base, 0, true) + "\" src=\"/img/blank.gif\"></a>");
				l.add("<div class=\"price\">¥" + it.get("price") + "</div>");
				l.add("</div><div class=\"promote-shop-goods-item\">");
			}
			l.add("</div></div>");
			l.add("</body></html>");
			return page(l, 1300);
		}
		padTo(l, 3100);
		StringBuilder s = new StringBuilder("<script>window.__INITIAL_STATE__={\"shop\":{\"noticeDesc\":\"").append(sh.get("notice")).append("\",\"shopId\":").append(sh.get("id"));
		s.append(",\"shopCard\":{\"created_time\":\"2019-03-01 09:00:00\",\"main_cate_name\":\"").append(sh.get("cate")).append("\",\"shop_name\":\"").append(sh.get("name"))
				.append("\",\"address\":\"").append(sh.get("addr")).append("\",\"detailAddress\":\"").append(sh.get("detail")).append("\",\"phone\":\"").append(String.join(" ", phones)).append("\",\"itemType\":1},");
		s.append("\"page\":").append(page).append(",\"goodsList\":[");
		for (int i = 0; i < items.size(); i++) {
			Entry it = items.get(i);
			s.append(i == 0 ? "" : ",").append("{\"id\":").append(it.get("id")).append(",\"imgUrls\":[\"").append(pic(it, base, 0, true)).append("\"],\"goodsUrl\":\"").append(ITEM_LINK).append(it.get("id"))
					.append("\",\"title\":\"").append(it.get("title")).append("\",\"price\":\"").append(it.get("price")).append("\",\"addTime\":\"").append(it.time()).append("\"}");
		}
		s.append("],\"cateList\":[{\"id\":1,\"name\":\"").append(sh.get("cate")).append("\"}],\"total\":").append(items(all, sh.get("id")).size()).append("}}</script>");
		l.add(s.toString());
		l.add("</body></html>");
		return page(l, 3300);
	}

	/** Picture n of the item (details from 100 on), drawn from its colours; w,h 0 = full size (previews 800x800, details 750x500). */
	static byte[] image(Entry it, int n, int w, int h) throws IOException {
		int fw = n >= 100 ? 750 : 800, fh = n >= 100 ? 500 : 800;
		List<String> colors = it.list("colors");
		Color c = new Color(Integer.parseInt(colors.isEmpty() ? "808080" : colors.get(n % 100 % colors.size()).split(":")[1], 16));
		BufferedImage im = new BufferedImage(fw, fh, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
		g.setPaint(new GradientPaint(0, 0, Color.WHITE, fw, 0, c.darker().darker()));
		g.fillRect(0, 0, fw, fh);
		g.setColor(c);
		int x = fw / 2 + (n % 2 == 0 ? -1 : 1) * (n % 100 + 1) * fw / 12;
		g.fillPolygon(new int[] {x - fw / 8, x + fw / 8, x + fw / 5, x - fw / 5}, new int[] {fh / 6, fh / 6, fh * 5 / 6, fh * 5 / 6}, 4);
		g.dispose();
		if (w > 0) {
			BufferedImage sm = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g2 = sm.createGraphics();
			g2.drawImage(im.getScaledInstance(w, h, java.awt.Image.SCALE_SMOOTH), 0, 0, null);
			g2.dispose();
			im = sm;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(im, "jpg", out);
		return out.toByteArray();
	}
}
