/*
 * Round-trips the program's text and byte encodings and exercises its list, table, file and Swing
 * helpers. Each test builds values, encodes or changes them, and compares what comes back with the
 * input. The Swing checks run on the event thread through invokeAndWait. The tip window check also
 * confirms that the event thread stays free while the window slides.
 */
package PaC;

import static org.junit.jupiter.api.Assertions.*;

import Commodity.GoodsCell;
import java.awt.FlowLayout;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

/** The text and byte formats that the data files and the wire write and read back. */
class UtilFormatsTest {
	@Test
	void textFormatsRoundTrip() {
		long t = -123456789012L;
		assertEquals(t, StringUtil.hexToLong(StringUtil.toHex(t)));
		assertEquals(-8, StringUtil.hexToInt(StringUtil.toHex(-8)));
		int[] five = {1, -2, 0x7fffffff, Integer.MIN_VALUE, 42};
		// The code length is pinned: 28 characters for these five ints and 12 for {3, 4}.
		String code = StringUtil.toChar64(five);
		assertEquals(28, code.length());
		assertArrayEquals(five, StringUtil.getChar64IntArray(code));
		assertEquals(12, StringUtil.toChar64(new int[] {3, 4}).length());
		assertNull(StringUtil.getChar64IntArray("ab!"));
		// Applying interchange twice with the same four characters must give back the original
		// code.
		assertEquals(code, StringUtil.interchange(StringUtil.interchange(code, 'L', 'v', 'l', '#'), 'L', 'v', 'l', '#'));
		assertEquals(987654321L, StringUtil.getChar64ValueLong(new StringUtil.StringBuilderSimple(8).appendChar64(987654321L).toString()));
		String name = "店 名,a=b:c";
		String u = StringUtil.toUnicode(name);
		// The escaped form must hold none of the separators that key-value lines split on, and not
		// the raw Chinese character either.
		assertFalse(u.contains(",") || u.contains("=") || u.contains(":") || u.contains("店"));
		assertEquals(name, StringUtil.unicodeToChar(u));
		String v = "a+b=c;d/r/n&e:f,g";
		// Encrypting against GoodsCell.speCA_Cell must leave none of those characters in the
		// output, so the value can sit inside a record that splits on them.
		String enc = new StringUtil.StringBuilderSimple(32).appendEncrypt(v, GoodsCell.speCA_Cell).toString();
		for (char c : GoodsCell.speCA_Cell) assertEquals(-1, enc.indexOf(c), enc);
		assertEquals(v, StringUtil.decrypt(enc));
		// A null result means accepted: "abc123" passes, while "abcdefg" and "abc123456" both get
		// a non-null result.
		assertNull(StringUtil.rulePassword("abc123"));
		assertNotNull(StringUtil.rulePassword("abcdefg"));
		assertNotNull(StringUtil.rulePassword("abc123456"));
	}

	@Test
	void imageSourcesCompressAndTheTableIsKept() {
		StringUtil.CompressString cs = new StringUtil.CompressString();
		cs.addCompress("http://img.example/imgextra/", ".jpg");
		cs.addCompress("http://img.example/imgextra/", null);
		String src = "http://img.example/imgextra/i1/a.jpg";
		String c = cs.compress(src);
		assertTrue(c.length() < src.length());
		StringUtil.CompressString back = new StringUtil.CompressString();
		// The table is written with getSet and read into a fresh instance, so decompress works
		// from the saved table alone; a source that matches no entry comes back unchanged.
		assertTrue(back.set(cs.getSet(new StringUtil.StringBuilderSimple(64)).toString(), null));
		assertEquals(src, back.decompress(c));
		assertEquals("http://other/x.png", back.decompress(cs.compress("http://other/x.png")));
	}

	@Test
	void keyValueLinesSplitAtTheFirstSeparator() {
		StringUtil.StringBuilderSimple sbs = new StringUtil.StringBuilderSimple(64);
		sbs.set("remoteSever:host=127.0.0.1:8990,name=n");
		// getKeyValue splits only at the first ':', so the colon inside the host value stays in
		// the value.
		assertArrayEquals(new String[] {"remoteSever", "host=127.0.0.1:8990,name=n"}, sbs.getKeyValue());
		// subKey moves to the value part, and splitLine(',') then gives two pairs, each split at
		// its first '='.
		assertEquals(2, sbs.subKey().splitLine(','));
		assertEquals("host", sbs.getKey(0));
		assertEquals("127.0.0.1:8990", sbs.getValue(0));
		StringUtil.StringBuilderSplit s = new StringUtil.StringBuilderSplit("regLine:-1");
		assertEquals(-1, s.getValueInt());
		assertTrue(new StringUtil.StringBuilderSplit("x:").getValueInt() < 0);
	}

	@Test
	void wireIntsAndBytes() {
		int[] ia = {0x5300, -1, Integer.MIN_VALUE, 0, 127, 128, 0x7fffffff};
		ListFast.ListByte lb = ListFast.toByteArrayComp(ia);
		assertArrayEquals(ia, ListFast.compByteToIntArray(lb.getArray(), 0, lb.size()));
		assertFalse(lb.getArray()[0] == 0x12 || lb.getArray()[0] == 0x51);
		assertNull(ListFast.compByteToIntArray(new byte[] {(byte) 0x80}, 0, 1));
		ListFast.ListByte b = new ListFast.ListByte(8);
		b.add(0x01020304);
		b.add('\u0506');
		// add(int) writes four bytes and add(char) two, both most significant first, and readInt
		// reads the four back.
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6}, b.toArrayCopy());
		assertEquals(0x01020304, FileUtil.readInt(b.getArray(), 0));
		byte[] l = new byte[8];
		FileUtil.put(l, 0, -5L);
		assertEquals(-5L, FileUtil.readLong(l, 0));
		b.neg();
		assertEquals(~1, b.getArray()[0]);
		b.neg();
		assertEquals(1, b.getArray()[0]);
		ListFast.ListByte padded = new ListFast.ListByte(new byte[] {7, 8}, 6, false);
		assertEquals(6, padded.size());
	}

	@Test
	void sortedListsStaySortedAndIntersect() {
		ListFast.ListInt a = new ListFast.ListInt(4), b = new ListFast.ListInt(4);
		// putAscend keeps the list sorted and drops the second 3.
		for (int v : new int[] {9, 3, 7, 1, 3}) a.putAscend(v);
		for (int v : new int[] {7, 2, 9}) b.putAscend(v);
		assertArrayEquals(new int[] {1, 3, 7, 9}, a.getArray(0, a.size()));
		a.intersectionAscend(b);
		assertArrayEquals(new int[] {7, 9}, a.getArray(0, a.size()));
		ListFast.ListInt kv = new ListFast.ListInt(4);
		// Pairs are stored flat, key then value, sorted by key; the repeated key 5 replaces its
		// value 50 with 55.
		kv.putAscendKeyvalueIndex(5, 50);
		kv.putAscendKeyvalueIndex(2, 20);
		kv.putAscendKeyvalueIndex(5, 55);
		assertArrayEquals(new int[] {2, 20, 5, 55}, kv.getArray(0, kv.size()));
		ListFast.LongList ll = new ListFast.LongList(4);
		// Here a repeated key is kept rather than replaced: getF(5) returning 4 shows the slots
		// are 10,1,30,3,30,4.
		ll.addAscendKeyvalueIndex(30L, 3);
		ll.addAscendKeyvalueIndex(10L, 1);
		ll.addAscendKeyvalueIndex(30L, 4);
		assertEquals(10L, ll.getF(0));
		assertEquals(4, ll.getF(5));
		assertTrue(ll.removeAscendKeyvalueIndex(10L));
		assertEquals(30L, ll.getF(0));
		ListFast.ArrayListFast<String> al = new ListFast.ArrayListFast<>(2);
		al.add("x");
		assertNull(al.getF(1));
	}

	@Test
	void tableModelShowsItsListAndFollowsChanges() {
		ListFast.ArrayListFast<String> list = new ListFast.ArrayListFast<>(4);
		list.add("a");
		TableUtil.ListTableModel<String> m = new TableUtil.ListTableModel<>(list) {
			protected String[] getColumnNameArray() {return new String[] {"名", "长"};}
			protected int[] tableColumnsWidth() {return new int[] {10, 20, 30};}
			public boolean isEditable(int r, int c) {return c == 0;}
			public Object getValue(String v, int c) {return c == 0 ? v : v.length();}
			public void setValue(String v, int c, Object o) {list.set(list.indexOf(v), (String) o);}
		};
		int[] events = {0};
		m.addTableModelListener(e -> events[0]++);
		TableUtil.ListTableJTable table = new TableUtil.ListTableJTable(m);
		assertEquals(2, table.getColumnCount());
		// The model reads the list live, so a row added to the list shows up without the model
		// being told.
		list.add("bcd");
		assertEquals(2, m.getRowCount());
		assertEquals(3, m.getValueAt(1, 1));
		m.setValueAt("z", 0, 0);
		assertEquals("z", list.get(0));
		// Only setValueAt fires an event; the list.add before it fires none.
		assertEquals(1, events[0]);
	}

	@Test
	void filesAreWrittenUnderNewFoldersAndReadByLine() throws Exception {
		Path dir = Files.createTempDirectory("fu");
		// The path has a drive-like part and a space, and none of its folders exist yet, so
		// writeFile has to create them.
		String f = dir + "/C:/Program Files/x/config.txt";
		FileUtil.writeFile(f, new StringBuffer("window:x=1,y=2\r\n\r\nlocalPort:8900\r\n"));
		StringBuilder seen = new StringBuilder();
		FileUtil.readLineFile(new File(f), (int n, StringUtil.StringBuilderSimple line) -> {
			seen.append(line.getKeyValue()[0]).append(';');
			return true;
		});
		assertEquals("window;localPort;", seen.toString());
	}

	@Test
	void widgetsShowTheirSizesAndKeepWhatIsTyped() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			assertEquals(10, JPanelPub.getFont(10).getSize());
			assertEquals(12, JPanelPub.getFontB(12).getSize());
			JPanelPub.JTextFieldX plain = new JPanelPub.JTextFieldX("");
			plain.setText("abc");
			assertEquals("abc", plain.getText());
			JTextField count = new JTextField("12");
			JPanelPub.setInt(count, 1, 250);
			count.setCaretPosition(0);
			// setInt(count, 1, 250) limits what can be typed, so the edit is refused outright
			// rather than clamped.
			count.replaceSelection("3"); // 312 is past the maximum
			assertEquals("12", count.getText());
			// a row of three 50 px labels and a disabled 200 px one, narrow and then widened
			JPanelPub.JPanelLine row = new JPanelPub.JPanelLine(new FlowLayout(FlowLayout.LEADING, 5, 0));
			JLabel[] l = new JLabel[4];
			for (int i = 0; i < 4; ++i)
				row.add(i + 1, l[i] = new JLabel("x")).setSize(i == 3 ? 200 : 50, 20);
			l[3].setEnabled(false);
			// Only l[2] and l[3] are checked. With 5 px gaps the three 50 px labels need 165 px,
			// so the third shows from 300 on. The 200 px label needs 370 px, so it shows only at
			// 400.
			for (int w : new int[] {120, 300, 400}) {
				row.setSize(w, 20);
				row.setComponentVisible();
				assertEquals(w > 120, l[2].isVisible(), "w=" + w);
				assertEquals(w == 400, l[3].isVisible(), "w=" + w);
			}
		});
	}

	@Test
	void windowsCloseAgainAndTheTipSlidesOffTheEventThread() throws Exception {
		int[] asked = {0};
		// The callback counts each closing request and returns true, and each close then hides the
		// frame.
		WindowUtil.JFrameClosing f = new WindowUtil.JFrameClosing(() -> ++asked[0] > 0);
		SwingUtilities.invokeAndWait(() -> {
			f.setBounds(10, 10, 200, 100);
			for (int i = 0; i < 2; ++i) { // hidden on close, shown again and closed again
				f.setVisible(true);
				f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING));
				assertFalse(f.isVisible());
			}
			f.dispose();
		});
		assertEquals(2, asked[0]);

		WindowUtil.TipWindow_BottomRight tip = new WindowUtil.TipWindow_BottomRight();
		Thread shown = new Thread(() -> tip.show("提示", "内容"));
		shown.start();
		// Waits up to 10 seconds until the tip window exists and its top has risen to at least 150
		// px above hScreen.
		for (long end = System.currentTimeMillis() + 10000; (tip.tw == null || tip.tw.getY() > WindowUtil.hScreen - 150) && System.currentTimeMillis() < end; Thread.sleep(20));
		boolean[] sliding = {false};
		SwingUtilities.invokeAndWait(() -> tip.close.dispatchEvent(new MouseEvent(tip.close, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1)));
		SwingUtilities.invokeAndWait(() -> sliding[0] = tip.tw.isDisplayable()); // the event thread is free while it slides down
		shown.join(5000);
		assertTrue(sliding[0]);
		assertFalse(shown.isAlive() || tip.tw.isDisplayable(), "closed before its stay ends");
	}
}
