/*
 * Drives the PictureViewer window against a catalog built in Config.savepath. start writes 26
 * products through Config.agm with pictures stored by ImageFileInfo. It also records which paths
 * and catalog file bytes existed, then opens one viewer on the event thread. stop disposes the
 * viewer, removes the products, deletes new paths and writes the catalog files back. The tests run
 * in Order on that one viewer, so each expects the page, search text and products the previous one
 * left. Private members are reached by reflection, and events are dispatched on the event thread
 * through edt.
 */
package TuV1;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import Commodity.Config;
import Commodity.GoodsCell;
import PaC.JPanelPub;
import PaC.StringUtil;
import PaC.WindowUtil;

/** The picture viewer on a catalog of 26 products (numbers 97001.., names with 连衣裙 every third) made in Config.savepath. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PictureViewerTest {
	static final int NP = 97001, N = 26;
	static final Path DATA = Path.of(Config.savepath);
	static final Set<Path> before = new HashSet<>();
	static final List<GoodsCell.ProductYifu> made = new ArrayList<>();
	/**
	 * Holds the bytes of productInfor.txt and shopInfor.txt from before the run, null for a
	 * missing file; stop writes back only the files that existed.
	 */
	static byte[][] catalogFiles = new byte[2][];
	static String[] pics; // product 97001's previews
	static PictureViewer pv;

	/** An image written by the program's ImageFileInfo under Config.savepath, returns its short name. */
	static String image(String first, int w, int h, int rgb) throws Exception {
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, w, h);
		g.setColor(Color.WHITE);
		g.fillOval(w / 4, h / 4, w / 2, h / 2);
		g.dispose();
		// The picture passes through a temporary PNG because ImageFileInfo reads from a file; the
		// temporary copy is deleted once it is stored.
		File f = File.createTempFile("pic", ".png");
		ImageIO.write(im, "png", f);
		ImageComponent.ImageFileInfo ii = new ImageComponent.ImageFileInfo().read(f);
		ii.writeAppend_ValueName_FileLen(Config.savepath, first, ".jpg");
		f.delete();
		return ii.getLastPartName();
	}

	@BeforeAll
	static void start() throws Exception {
		// Sets site.base, the property the page readers take their base address from, to port 1 on
		// loopback; the second viewer process is given the same value.
		System.setProperty("site.base", "http://127.0.0.1:1");
		Robot robot = new Robot(); // the screen's pointer stays off the viewer and its popups
		robot.mouseMove(0, 0);
		robot.waitForIdle();
		// Every path already in the data folder is recorded, so stop deletes only what this run
		// added.
		if (Files.exists(DATA))
			try (Stream<Path> s = Files.walk(DATA)) {s.forEach(before::add);}
		for (int i = 0; i < 2; ++i) {
			Path p = DATA.resolve(i == 0 ? "productInfor.txt" : "shopInfor.txt");
			catalogFiles[i] = Files.exists(p) ? Files.readAllBytes(p) : null;
		}
		// records as ProductYifu.getSet writes them, with the main picture and, for the first, three previews
		for (int nP = NP; nP < NP + N; ++nP) {
			// Every third number gets a 雪纺连衣裙 name and the rest 高腰阔腿裤, each with the number
			// appended; 97002 is the first of these dress names, and the search test relies on the
			// split.
			String set = new GoodsCell.ProductYifu(nP, (nP % 3 == 0 ? "雪纺连衣裙" : "高腰阔腿裤") + nP, nP + ".htm", null, 1).getSet(null).toString();
			// mF gets the main picture and, after +s=, its small copy under s0/<nP/350>/t<nP>; for
			// 97001 that is s0/277/t97001.
			set = StringUtil.putKeyValue(set, ';', '=', "mF", image(Config.getMainPreviewFileFirst(nP), 300, 300, 0x406080 + nP * 997)
					+ "+s=" + image("s0/" + nP / 350 + "/t" + nP, 200, 200, 0x406080 + nP * 997));
			if (nP == NP) {
				pics = new String[3];
				StringBuilder pF = new StringBuilder();
				// Each preview is a large picture in v1/<nP/120>/ and a small one in s1/, joined
				// as name+s=small+i=T and ended by a comma; 97001/120 is 808, so they go under
				// v1/808/.
				for (int i = 0; i < 3; ++i)
					pF.append(pics[i] = image("v1/" + nP / 120 + "/" + nP + "_" + i, 300, 400, 0x30c030 + i * 0x500000)).append("+s=")
							.append(image("s1/" + nP / 120 + "/" + nP + "_" + i, 150, 200, 0x30c030 + i * 0x500000)).append("+i=T,");
				set = StringUtil.putKeyValue(set, ';', '=', "pF", pF.toString());
			}
			GoodsCell.ProductYifu py = Config.agm.createGoods(set);
			Config.agm.add(nP + ".htm", py);
			made.add(py);
		}
		SwingUtilities.invokeAndWait(() -> {
			pv = new PictureViewer();
			// Clicking 搜索 while the field is empty fills the grid with the whole catalog, which
			// the first test checks.
			button("搜索").doClick();
		});
	}

	@AfterAll
	static void stop() throws Exception {
		edt(() -> frame().dispose()); // with its popups
		for (GoodsCell.ProductYifu py : made)
			Config.agm.removeProduct(py, "test");
		try (Stream<Path> s = Files.walk(DATA)) {
			// Reverse order visits children before their folders, so each folder is empty by the
			// time it is deleted; paths present before the run are left alone.
			s.sorted(Comparator.reverseOrder()).filter(p -> !before.contains(p)).forEach(p -> p.toFile().delete());
		}
		for (int i = 0; i < 2; ++i)
			if (catalogFiles[i] != null)
				Files.write(DATA.resolve(i == 0 ? "productInfor.txt" : "shopInfor.txt"), catalogFiles[i]);
	}

	static Object get(Object o, String field) throws Exception {
		Field f = o.getClass().getDeclaredField(field);
		f.setAccessible(true);
		return f.get(o);
	}
	static JFrame frame() throws Exception {return (JFrame) get(pv, "jframe");}
	static Container grid() throws Exception {return (Container) get(pv, "jpTuArray");}
	static ImageComponent.MyCanvas canvas(int i) throws Exception {return (ImageComponent.MyCanvas) grid().getComponent(i);}
	/**
	 * Depth-first search for the first component of the given type whose text matches (button
	 * text, or trimmed label text), or any component of the type when text is null. A matching
	 * child container is searched twice: once to test it and once to return the result.
	 */
	static Component find(Container c, Class<?> type, String text) {
		for (Component k : c.getComponents()) {
			if (type.isInstance(k) && (text == null || text.equals(k instanceof AbstractButton ? ((AbstractButton) k).getText() : ((JLabel) k).getText().trim())))
				return k;
			if (k instanceof Container && find((Container) k, type, text) != null)
				return find((Container) k, type, text);
		}
		return null;
	}
	static AbstractButton button(String text) {
		try {return (AbstractButton) find(frame().getContentPane(), AbstractButton.class, text);} catch (Exception e) {throw new RuntimeException(e);}
	}
	static JPanelPub.JLabelClick label(String text) throws Exception {
		return (JPanelPub.JLabelClick) find(frame().getContentPane(), JPanelPub.JLabelClick.class, text);
	}
	static void edt(ThrowingRunnable r) throws Exception {
		Exception[] e = new Exception[1];
		// A checked exception thrown inside r is kept and rethrown on the test thread; errors such
		// as failed assertions come back through invokeAndWait itself.
		SwingUtilities.invokeAndWait(() -> {try {r.run();} catch (Exception x) {e[0] = x;}});
		if (e[0] != null) throw e[0];
	}
	interface ThrowingRunnable {void run() throws Exception;}
	/** The numbers of the products shown, in grid order */
	static List<Integer> shown() throws Exception {
		List<Integer> r = new ArrayList<>();
		for (Component c : grid().getComponents())
			if (((ImageComponent.MyCanvas) c).getObject() instanceof GoodsCell.ProductYifu)
				r.add(((GoodsCell.ProductYifu) ((ImageComponent.MyCanvas) c).getObject()).nP());
		return r;
	}
	static String range() throws Exception {return ((JLabel) get(pv, "lbNumber")).getText();}

	/** The catalog is shown as pictures with a page bar; a second viewer process is refused by the guard. */
	@Test @Order(1)
	void startShowsTheCatalogAndASecondStartIsRefused() throws Exception {
		int n = Config.agm.sizeProduct();
		// A page holds up to 24 pictures, and the catalog may hold products besides the 26 made
		// here, so the counts come from sizeProduct.
		assertEquals(Math.min(24, n), shown().size());
		assertTrue(shown().containsAll(List.of(NP, NP + 1)));
		assertNotNull(get(canvas(shown().indexOf(NP)), "image"));
		assertEquals("1-24 / " + n, range());
		assertTrue(frame().getTitle().endsWith("1-24 / " + n));
		assertTrue(label("1").isSelected() && label("2").isVisible());

		// A second viewer run in a new JVM with the same classpath must stop with exit code 1 and
		// name PictureViewer.lock in its output.
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Dsite.base=http://127.0.0.1:1",
				"-cp", System.getProperty("java.class.path"), "TuV1.PictureViewer").redirectErrorStream(true).start();
		assertTrue(p.waitFor(120, TimeUnit.SECONDS));
		assertEquals(1, p.exitValue());
		assertTrue(new String(p.getInputStream().readAllBytes()).contains("PictureViewer.lock"));
	}

	/** Next, previous, a page number; no move past either end; the labels follow. */
	@Test @Order(2)
	void pagesMoveWithinTheResults() throws Exception {
		int n = Config.agm.sizeProduct();
		JLabel previous = (JLabel) get(pv, "lbPreviousPag"), next = (JLabel) get(pv, "lbNextPage");
		assertFalse(previous.isEnabled());
		edt(() -> label("上一页").clicked());
		assertEquals("1-24 / " + n, range());
		edt(() -> label("下一页").clicked());
		assertEquals("25-" + Math.min(48, n) + " / " + n, range());
		assertTrue(previous.isEnabled() && label("2").isSelected());
		assertEquals(n > 48, next.isEnabled());
		assertTrue(frame().getTitle().endsWith(range()));
		for (int i = 0; i < 100 && next.isEnabled(); ++i)
			edt(() -> label("下一页").clicked());
		String last = range();
		assertTrue(last.endsWith("-" + n + " / " + n));
		edt(() -> label("下一页").clicked()); // past the end it stays on the last page
		assertEquals(last, range());
		edt(() -> label("1").clicked());
		assertEquals("1-24 / " + n, range());
		assertEquals(n > 24, next.isEnabled());
		// PAGE_DOWN sent to the frame acts as next page, moving from 1-24 to 25-48.
		edt(() -> frame().dispatchEvent(new KeyEvent(frame(), KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_PAGE_DOWN, KeyEvent.CHAR_UNDEFINED)));
		assertEquals("25-" + Math.min(48, n) + " / " + n, range()); // and the window's keys
	}

	/** A keyword shows the products whose names have it; an empty search shows all. */
	@Test @Order(3)
	void searchShowsTheMatchingProducts() throws Exception {
		JTextField field = (JTextField) find(frame().getContentPane(), JTextField.class, null);
		edt(() -> {field.setText("连衣裙"); button("搜索").doClick();});
		List<Integer> mine = new ArrayList<>();
		// The expected dresses are the numbers divisible by 3 (97002, 97005, ...); other products
		// may also match, so only containment and the name check are asserted.
		for (int nP = NP; nP < NP + N; ++nP) if (nP % 3 == 0) mine.add(nP);
		assertTrue(shown().containsAll(mine));
		for (int nP : shown()) assertTrue(Config.agm.get(nP).name().contains("连衣裙"));
		edt(() -> {field.setText(""); button("搜索").doClick();});
		assertEquals("1-24 / " + Config.agm.sizeProduct(), range());
	}

	/** After the wait the info popup and the preview (with the product's three previews) open and draw; away, they hide.
	 *  A held key is released when the window deactivates (the window events reach the key listener); a released Shift marks no later key. */
	@Test @Order(4)
	void hoverOpensThePopupsAndLeavingHidesThem() throws Exception {
		ImageComponent.MyCanvas mc = canvas(shown().indexOf(NP));
		Window info = (Window) get(pv, "popUpWindow"), preview = (Window) get(pv, "popUpWindowPreview");
		// Entering the cell arms the popups, and 800 ms are waited before both windows are
		// checked.
		edt(() -> mc.dispatchEvent(new MouseEvent(mc, MouseEvent.MOUSE_ENTERED, 0, 0, 5, 5, 0, false)));
		Thread.sleep(800);
		edt(() -> {
			assertTrue(info.isVisible() && preview.isVisible());
			assertSame(made.get(0), ((WindowUtil.PopUpWindowInfo) info).getObject());
			assertSame(mc, ((WindowUtil.PopUpWindowInfo) preview).getObject());
			preview.paint(preview.getGraphics());
		});
		BufferedImage shot = new BufferedImage(preview.getWidth(), preview.getHeight(), BufferedImage.TYPE_INT_RGB);
		// The offscreen image starts all black, so a non-zero pixel at half the width and a third
		// of the height shows the preview drew there.
		edt(() -> preview.paint(shot.createGraphics())); // nothing pending, as when the window is uncovered
		assertNotEquals(0, shot.getRGB(shot.getWidth() / 2, shot.getHeight() / 3) & 0xffffff);
		Method setObject = WindowUtil.PopUpWindowInfo.class.getDeclaredMethod("setObject", Object.class);
		setObject.setAccessible(true);
		edt(() -> { // the info of a product without a source
			// A product with no source string is shown and painted in the info window, and then
			// the first product is put back.
			setObject.invoke(info, new GoodsCell.ProductYifu(NP + N, "高腰阔腿裤", null, null, 1));
			((WindowUtil.PopUpWindowInfo) info).notifyChanges("test");
			info.paint(info.getGraphics());
			setObject.invoke(info, made.get(0));
		});
		List<?> strip = (List<?>) get(preview, "previewVisibleList");
		assertEquals(3, strip.size());
		assertEquals(pics[1], ((GoodsCell.PreviewFileInfo) strip.get(1)).file);
		assertTrue(((GoodsCell.PreviewFileInfo) strip.get(1)).isUse);
		String cover = made.get(0).getCoverImg800();
		Field over = WindowUtil.PopUpWindowInfo.class.getDeclaredField("mouseComponents");
		over.setAccessible(true);
		// mouseComponents is set directly to 7, as if the pointer were over the third strip
		// picture; setMainPreviewSelect then makes that picture the cover.
		over.setInt(preview, 5 + 2); // the third picture of the strip, which starts at component 5
		edt(() -> assertTrue(((WindowUtil.PopUpWindowImagePreview) preview).setMainPreviewSelect()));
		assertNotEquals(cover, made.get(0).getCoverImg800());
		edt(() -> ((WindowUtil.PopUpWindowImagePreview) preview).set((ImageComponent.MyCanvas) null)); // no canvas: an empty preview
		edt(() -> mc.dispatchEvent(new MouseEvent(mc, MouseEvent.MOUSE_EXITED, 0, 0, 500, 500, 0, false)));
		Thread.sleep(800);
		edt(() -> assertFalse(info.isVisible() || preview.isVisible()));
		// from a product onto a cell without one: they hide as well
		JTextField field = (JTextField) find(frame().getContentPane(), JTextField.class, null);
		edt(() -> {field.setText("连衣裙"); button("搜索").doClick();});
		// With only dresses listed, the cell at index shown().size() is the first one past the
		// results and holds no product.
		ImageComponent.MyCanvas dress = canvas(0), empty = canvas(shown().size());
		edt(() -> dress.dispatchEvent(new MouseEvent(dress, MouseEvent.MOUSE_ENTERED, 0, 0, 5, 5, 0, false)));
		for (long end = System.currentTimeMillis() + 5000; !(info.isVisible() && preview.isVisible()) && System.currentTimeMillis() < end; Thread.sleep(50));
		assertTrue(info.isVisible() && preview.isVisible());
		edt(() -> {
			// Leaving a product and entering an empty cell within one task must hide both popups.
			dress.dispatchEvent(new MouseEvent(dress, MouseEvent.MOUSE_EXITED, 0, 0, 500, 5, 0, false));
			empty.dispatchEvent(new MouseEvent(empty, MouseEvent.MOUSE_ENTERED, 0, 0, 5, 5, 0, false));
		});
		for (long end = System.currentTimeMillis() + 5000; (info.isVisible() || preview.isVisible()) && System.currentTimeMillis() < end; Thread.sleep(50));
		assertFalse(info.isVisible() || preview.isVisible());
		edt(() -> {field.setText(""); button("搜索").doClick();});

		JPanelPub.WindowKeyListener keys = (JPanelPub.WindowKeyListener) get(pv, "keyListener");
		edt(() -> frame().dispatchEvent(new KeyEvent(frame(), KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED)));
		assertEquals(KeyEvent.VK_SHIFT, keys.getPressKey());
		// Deactivating the window must clear the held key, as if it had been released.
		edt(() -> frame().dispatchEvent(new WindowEvent(frame(), WindowEvent.WINDOW_DEACTIVATED)));
		assertEquals(0, keys.getPressKey(), "released");
		for (int[] k : new int[][] {{KeyEvent.KEY_PRESSED, KeyEvent.VK_SHIFT}, {KeyEvent.KEY_RELEASED, KeyEvent.VK_SHIFT}, {KeyEvent.KEY_PRESSED, KeyEvent.VK_A}})
			edt(() -> frame().dispatchEvent(new KeyEvent(frame(), k[0], 0, 0, k[1], KeyEvent.CHAR_UNDEFINED)));
		assertEquals(KeyEvent.VK_A, get(keys, "pressKey"), "A alone after Shift was released");
	}

	/** The menu's items act on its product; save changes writes them into productInfor.txt. */
	@Test @Order(5)
	void menuItemsChangeTheProductAndSaveChangesSavesThem() throws Exception {
		ImageComponent.MyCanvas mc = canvas(shown().indexOf(NP));
		GoodsCell.ProductYifu py = made.get(0);
		String cover = py.getCoverImg800(), small = py.getCoverImg240();
		// 设为主预览图 2 makes the second preview the cover, so both the 800 and 240 cover names change.
		menu(mc, "设为主预览图 2");
		assertNotEquals(cover, py.getCoverImg800());
		assertNotEquals(small, py.getCoverImg240());
		menu(mc, "停用预览图 1");
		// Menu numbers count from 1: 停用预览图 1 disables pics[0], leaving pics[1] and pics[2] in use,
		// and the menu then offers 启用预览图 1.
		assertEquals(List.of(pics[1], pics[2]), Arrays.asList(py.previewFileA()));
		assertTrue(menu(mc, null).contains("启用预览图 1"));
		assertFalse(Config.isSave());
		menu(mc, "保存更改");
		Path file = DATA.resolve("productInfor.txt");
		String line = "";
		// Polls for up to 10 seconds, 100 ms apart, for the line of 97001, whose record starts
		// with nP= and the number in hex.
		for (int i = 0; i < 100 && !line.contains("mF=" + py.getCoverImg800()); ++i, Thread.sleep(100)) // a running crawler's threads are waited for
			if (Files.exists(file))
				line = Files.readAllLines(file).stream().filter(l -> l.startsWith("nP=" + Integer.toHexString(NP) + ";")).findFirst().orElse("");
		assertTrue(line.contains("mF=" + py.getCoverImg800()));
		String entry = line.substring(line.indexOf(pics[0]));
		// pics[0]'s entry, up to its comma, must now end with +i=f, whereas the record was built
		// with +i=T.
		assertTrue(entry.substring(0, entry.indexOf(',')).endsWith("+i=f"));
	}

	/** Opens the right-click menu on mc and clicks the item (null: none); returns the item texts, "-" for a disabled one. */
	static List<String> menu(ImageComponent.MyCanvas mc, String item) throws Exception {
		List<String> texts = new ArrayList<>();
		edt(() -> {
			mc.dispatchEvent(new MouseEvent(mc, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, true, MouseEvent.BUTTON3));
			JPopupMenu m = (JPopupMenu) get(pv, "popupMenuMouse");
			for (Component c : m.getComponents())
				if (c instanceof JMenuItem)
					texts.add(((JMenuItem) c).isEnabled() ? ((JMenuItem) c).getText() : "-");
			// The menu is hidden before the item is clicked, so no popup stays open over the later
			// tests.
			m.setVisible(false);
			for (Component c : m.getComponents())
				if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals(item))
					((JMenuItem) c).doClick();
		});
		return texts;
	}

	/** A folder shows only its pictures, from the page of the opened one. */
	@Test @Order(6)
	void aFolderShowsOnlyItsPictures() throws Exception {
		Path dir = Files.createTempDirectory("pics");
		// The extension, taken from the third character on and lowercased, names the ImageIO
		// format: png, jpg, gif.
		for (String f : new String[] {"b.png", "a.JPG", "c.gif"})
			ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), f.substring(2).toLowerCase(), dir.resolve(f).toFile());
		Files.writeString(dir.resolve("notes.txt"), "x");
		// A text file and a folder named d.png sit beside the pictures; the grid must show only
		// the three files, sorted by name, and then a blank cell.
		Files.createDirectory(dir.resolve("d.png"));
		edt(() -> pv.preview(dir + "/", "b.png"));
		List<Object> shown = new ArrayList<>();
		for (Component c : grid().getComponents())
			shown.add(((ImageComponent.MyCanvas) c).getObject());
		assertEquals(Arrays.asList(dir + "/a.JPG", dir + "/b.png", dir + "/c.gif"), shown.subList(0, 3));
		assertNull(shown.get(3));
		assertTrue(frame().getTitle().contains(dir + "/") && range().equals("1-3 / 3"));

		PictureViewer.MyFilter filter = new PictureViewer.MyFilter();
		assertTrue(filter.accept(dir.toFile(), "a.JPG") && filter.accept(dir.toFile(), "x.jpeg") && filter.accept(dir.toFile(), "x.bmp"));
		// The filter also accepts folders, including one named d.png; the grid still leaves them
		// out.
		assertTrue(filter.accept(dir.toFile(), "d.png") && filter.accept(dir.getParent().toFile(), dir.getFileName().toString()));
		// Acceptance goes by the last extension, so a bare png or a .png.txt name is rejected.
		assertFalse(filter.accept(dir.toFile(), "notes.txt") || filter.accept(dir.toFile(), "png") || filter.accept(dir.toFile(), "a.png.txt"));
		try (Stream<Path> s = Files.walk(dir)) {s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());}
	}

	/** Closing saves the window's place and size; the next viewer opens there. */
	@Test @Order(7)
	void closingSavesTheWindowAndTheNextStartRestoresIt() throws Exception {
		Rectangle r = new Rectangle(150, 110, 700, 500);
		Field yf = Config.class.getDeclaredField("yf");
		yf.setAccessible(true);
		// The finally block puts the crawler back even if the close throws, for later users of
		// Config.
		Object crawler = yf.get(null); // without a crawler the close does not end the process
		yf.set(null, null);
		try {
			edt(() -> {
				frame().setBounds(r);
				frame().dispatchEvent(new WindowEvent(frame(), WindowEvent.WINDOW_CLOSING));
			});
		} finally {
			yf.set(null, crawler);
		}
		assertFalse(frame().isDisplayable());
		// The saved place is written in hex: 96, 6e, 2bc and 1f4 are 150, 110, 700 and 500.
		assertTrue(Files.readString(DATA.resolve("PictureViewer.txt")).startsWith("x=96,y=6e,w=2bc,h=1f4"));
		edt(() -> pv = new PictureViewer());
		assertEquals(r, frame().getBounds());
	}
}
