/*
 * Drives the admin window through Swing in a fixed order against a relay server process on port
 * 8990, with a settings file written next to the ProxyAdmin classes before start. The tests share
 * one window and its static table model, so each depends on the rows and state the earlier ones
 * leave behind: index 140, which row is connected, four rows before clearing. Interaction goes
 * through private fields read by reflection, events dispatched on the table, and menu items
 * clicked later on the event thread because they may open blocking confirm dialogs. waitUntil
 * polls every condition for up to 20 seconds.
 */
package Cart;

import static Cart.SwingDriver.*;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import PaC.JPanelPub.JLabelClick;
import PaC.WindowUtil.PopUpWindow;

/** The admin window run as main runs it, against a relay server on 8990. Its table model is static,
 *  so one window serves the tests in order. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ProxyAdminTest {
	/**
	 * Registration code file whose matching lines regLines counts to check that codes were
	 * written.
	 */
	static final Path REG = Path.of("d:/data/reg.txt");
	static Path CONF;
	/**
	 * Whether the drive existed before the run, so stop only deletes a tree the tests created.
	 */
	static boolean hadD;
	static RelayProcess server;
	static ProxyAdmin admin;

	@BeforeAll
	static void start() throws Exception {
		hadD = Files.exists(Path.of("d:"));
		// The settings file is placed in the code-source location of ProxyAdmin, where start reads
		// it.
		CONF = Path.of(ProxyAdmin.class.getProtectionDomain().getCodeSource().getLocation().toURI()).resolve("configAdmin.txt");
		// Window position, local port 8911, index 40 and three servers; the second points at a
		// port with nothing listening.
		Files.writeString(CONF, "window:x=100,y=120\r\nlocalPort:8911\r\nindexRegList:40\r\nremoteSever:host=127.0.0.1:8990,name=main\r\n"
				+ "remoteSever:host=127.0.0.3:8995,name=dead\r\nremoteSever:host=127.0.0.2:8990,name=second\r\n");
		server = startServer(Files.createTempDirectory("relay"));
		// 8900 is the default local port; test 7 expects it back after restoring the defaults.
		admin = new ProxyAdmin(8900);
		admin.start();
	}
	@AfterAll
	static void stop() throws Exception {
		if (admin != null) admin.close();
		for (Window w : Window.getWindows()) w.dispose();
		if (server != null) server.close();
		Files.deleteIfExists(CONF);
		// Deletes children before parents, which the reverse path order guarantees.
		if (!hadD && Files.exists(Path.of("d:")))
			try (Stream<Path> s = Files.walk(Path.of("d:"))) {s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());}
	}

	/** The settings file is restored and the first server is connected as a sync peer. */
	@Test @Order(1)
	void startRestoresTheSettingsAndConnectsTheFirstServer() throws Exception {
		assertEquals(new Point(100, 120), frame().getLocation());
		assertEquals(8911, admin.getPortLocal());
		assertEquals(40, admin.indexRegList);
		assertEquals(3, ProxyAdmin.tableModel.getRowCount());
		assertEquals("127.0.0.1 : 8990", cell(0, 1));
		assertEquals("main", cell(0, 4));
		// "√" in column 0 marks a connected row, and the title shows a rate once traffic flows.
		waitUntil("connected", () -> "√".equals(cell(0, 0)) && frame().getTitle().contains("kb/s"));
	}

	/** The typed count is generated, written, uploaded and counted; the index moves on and is saved. */
	@Test @Order(2)
	void generateMakesTheTypedCountOfCodesAndUploadsThem() throws Exception {
		long before = regLines();
		generate("100");
		waitUntil("server counts 100 codes", () -> serverCodes() == 100);
		assertEquals("生成注册码,数量=100", ((JLabel) get("lbRegi")).getText());
		assertEquals(before + 100, regLines());
		// The index advances by the count generated: 40 + 100 = 140.
		assertEquals(140, admin.indexRegList);
		assertTrue(Files.readString(CONF).contains("indexRegList:140"));
		// Closing the server makes the admin retry, which test 2 uses to check stopping without a
		// selected row.
		server.close();
		// no row is selected: the stop the timer offers while the server is retried stops the server in use
		waitUntil("stopped", () -> {
			edt(() -> {if (admin.jbConnect.isEnabled() && "停止".equals(admin.jbConnect.getText())) admin.jbConnect.doClick();});
			return ProxyAdmin.tableModel.get(0).getState() == 0 && "连接".equals(admin.jbConnect.getText());
		});
		// Restarting on the same app directory checks that the codes survived the restart.
		server = startServer(server.appDir);
		assertEquals(100, serverCodes(), "codes kept in syn8990.data");
		edt(admin.jbConnect::doClick);
		waitUntil("reconnected", () -> "√".equals(cell(0, 0)));
	}

	/** A count below 1 or one newRegCodeArray rejects is refused and moves nothing. */
	@Test @Order(3)
	void generateRefusesBadCounts() throws Exception {
		long before = regLines();
		// A count of 0 is rejected at once; 2 is rejected later, hence the wait.
		generate("0");
		assertEquals("输入错误,数量=0", ((JLabel) get("lbRegi")).getText());
		generate("2");
		waitUntil("refused", () -> String.valueOf(((JLabel) get("lbRegi")).getText()).startsWith("输入错误,数量=2 "));
		// Neither refusal may write lines, move the index or reach the server.
		assertEquals(before, regLines());
		assertEquals(140, admin.indexRegList);
		assertEquals(100, serverCodes());
	}

	/** Search, stop a server that cannot connect, switch by double-click, disconnect, connect. */
	@Test @Order(4)
	void mainControlsSearchStopSwitchDisconnectAndConnect() throws Exception {
		JButton connect = admin.jbConnect;
		assertEquals("--", cell(1, 2));
		edt(() -> find(frame(), AbstractButton.class, "搜索").doClick());
		assertNotEquals("--", cell(1, 2));
		// A double click on the unreachable row switches to it, which leaves the button offering
		// stop while it retries.
		click(1, 2, MouseEvent.BUTTON1);
		waitUntil("stop offered", () -> "停止".equals(connect.getText()) && frame().getTitle().contains("稍后尝试连接"));
		edt(() -> {
			// A single click on the same row must not change the button label.
			mouse(1, 1, MouseEvent.BUTTON1);
			assertEquals("停止", connect.getText(), "the label the row's state gives");
		});
		waitUntil("stopped", () -> {
			edt(() -> {if (connect.isEnabled() && "停止".equals(connect.getText())) connect.doClick();});
			return "连接".equals(connect.getText()) && frame().getTitle().contains("请选择连接");
		});
		// With nothing connected, generating is refused with a label and no wait.
		generate("4");
		assertEquals("没有连接", ((JLabel) get("lbRegi")).getText());
		click(0, 2, MouseEvent.BUTTON1);
		waitUntil("switched", () -> "√".equals(cell(0, 0)) && "断开".equals(connect.getText()));
		edt(connect::doClick);
		waitUntil("disconnected", () -> "-".equals(cell(0, 0)) && "连接".equals(connect.getText()));
		edt(connect::doClick);
		waitUntil("connected again", () -> "√".equals(cell(0, 0)) && frame().getTitle().contains("kb/s"));
	}

	/** Deleting the last row (here the connected one) keeps refreshes working, closes it and lets it be added again. */
	@Test @Order(5)
	void deletingTheLastRowClosesItAndLetsItBeAddedAgain() throws Exception {
		click(2, 2, MouseEvent.BUTTON1);
		waitUntil("last row connected", () -> "√".equals(cell(2, 0)));
		// Kept so the closed state can be checked after the row is gone from the model.
		ProxyLocal.ProxyRemoteServerThread last = ProxyAdmin.tableModel.get(2);
		menu(2, "删除");
		answerYes();
		waitUntil("closed", () -> last.getState() == 0);
		// Refreshing after the delete checks that the table copes with one row fewer.
		edt(ProxyAdmin.tableModel::fireTableDataChanged);
		assertEquals(2, ProxyAdmin.tableModel.getRowCount());
		edt(() -> {
			((JTextField) get("jtfServerIpv")).setText("127.0.0.2");
			((JLabelClick) get("lbAdd")).clicked();
		});
		// A null message means the add was accepted.
		assertNull(((JLabel) get("lbSIpv")).getText());
		assertEquals("127.0.0.2 : 8990", cell(2, 1));
	}

	/** The row menu moves a server to the top, edits it and disables it. */
	@Test @Order(6)
	void rowMenuMovesEditsAndDisables() throws Exception {
		menu(2, "移至顶部 (优先使用)");
		assertEquals("127.0.0.2 : 8990", cell(0, 1));
		// Editing loads the row into the form fields.
		menu(0, "编辑");
		assertEquals("127.0.0.2", ((JTextField) get("jtfServerIpv")).getText());
		click(0, 2, MouseEvent.BUTTON1);
		waitUntil("connected", () -> "√".equals(cell(0, 0)));
		menu(0, "停用");
		waitUntil("disabled", () -> ProxyAdmin.tableModel.get(0).getState() == 0);
		// the moved server stays selected: a right press on it right after the move deletes that one
		menu(2, "移至顶部 (优先使用)");
		ProxyLocal.ProxyRemoteServerThread moved = ProxyAdmin.tableModel.get(0);
		// No left click first: the moved server is still selected from the move.
		pressMenu(0, "删除");
		answerYes();
		assertFalse(admin.prstList.contains(moved));
		admin.addServer(moved);
	}

	/** The general page of the settings popup, ending with clear all. */
	@Test @Order(7)
	void settingsGeneralPage() throws Exception {
		PopUpWindow pop = (PopUpWindow) get("setPopUpWindow");
		JTextField ip = (JTextField) get("jtfServerIpv");
		JLabel msg = (JLabel) get("lbSIpv");
		edt(() -> {
			((JTextField) get("jtfName")).setText("renamed");
			((JLabelClick) get("lbAdd")).clicked();
		});
		assertEquals("renamed", cell(0, 4));
		assertTrue(Files.readString(CONF).contains("name=renamed"));
		// Each case is an address and its expected message: malformed, duplicate and accepted
		// (null).
		for (String[] c : new String[][] {{"1.2.3", "x不正确"}, {"127.0.0.1", "x已经存在"}, {"127.0.0.4", null}}) {
			edt(() -> {ip.setText(c[0]); ((JLabelClick) get("lbAdd")).clicked();});
			assertEquals(c[1], msg.getText(), c[0]);
		}
		// Three rows plus the new one.
		assertEquals(4, ProxyAdmin.tableModel.getRowCount());
		assertTrue(Files.readString(CONF).contains("remoteSever:host=127.0.0.4:8990"));

		assertEquals("8911", ((JTextField) get("jtfPortL")).getText());
		// The copy label puts the local host and port on the system clipboard.
		edt(() -> ((JLabelClick) get("lbPortLc")).clicked());
		assertEquals("已复制", ((JLabel) get("lbPortLc")).getText());
		assertEquals("127.0.0.1:8911", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
		// The same checkbox toggles always-on-top on and then off.
		edt(() -> find(pop, AbstractButton.class, "窗口显示总在最上层.  ").doClick());
		assertTrue(frame().isAlwaysOnTop());
		edt(() -> find(pop, AbstractButton.class, "窗口显示总在最上层.  ").doClick());
		assertFalse(frame().isAlwaysOnTop());
		edt(() -> find(pop, JLabelClick.class, " 帮助 ").clicked());
		waitUntil("help shown", () -> ((Window) get("helpPopUpWindow")).isVisible());

		edt(() -> find(pop, JLabelClick.class, "恢复为默认设置").clicked());
		assertEquals(8900, admin.getPortLocal());
		assertEquals("8900", ((JTextField) get("jtfPortL")).getText());
		assertTrue(Files.readString(CONF).contains("localPort:8900"));

		// Removing the file shows that closing the popup writes it again.
		Files.delete(CONF);
		edt(() -> find(pop, JLabelClick.class, " x ").clicked());
		assertFalse(pop.isVisible());
		assertFalse(((Window) get("helpPopUpWindow")).isVisible());
		assertTrue(Files.readString(CONF).contains("name=renamed"), "closing saves");

		edt(() -> find(frame(), JLabelClick.class, " 设置 ").clicked());
		// Queued rather than run directly, since the confirm dialog it opens would block the event
		// thread.
		SwingUtilities.invokeLater(() -> find(pop, JLabelClick.class, "清空列表的所有服务器").clicked());
		answerYes();
		// Clearing removes every server and the saved entries.
		waitUntil("cleared", () -> ProxyAdmin.tableModel.getRowCount() == 0);
		assertTrue(admin.isEmpty());
		assertFalse(Files.readString(CONF).contains("remoteSever"));
	}

	static RelayProcess startServer(Path app) throws Exception {
		// Waits up to 20 seconds for the start message, showing the process output on failure.
		RelayProcess s = RelayProcess.start(app, "Cart.ProxySever", RelayServerTest.SEEDS);
		assertTrue(s.waitFor("成功. 端口: 8990", 20000), s.output());
		return s;
	}
	static int serverCodes() {
		// Returns -1 instead of failing when the server cannot be queried, so polling simply
		// retries.
		try {return RelayServerTest.serverInfo(8990)[6];} catch (Exception e) {return -1;}
	}
	static long regLines() throws Exception {
		// Counts only lines that have both markers; a missing file counts as 0.
		return !Files.exists(REG) ? 0 : Files.readAllLines(REG).stream().filter(l -> l.startsWith("注册码") && l.contains("公开密匙")).count();
	}
	static void generate(String count) throws Exception {
		edt(() -> {
			// The count is typed into the password field, and the server button starts generation.
			admin.jtfMyAdminPassword.setText(count);
			admin.jbMyServer.doClick();
		});
	}
	static String cell(int row, int col) {return String.valueOf(ProxyAdmin.tableModel.getValueAt(row, col));}
	static JFrame frame() {return (JFrame) get("jframe");}
	static Object get(String field) {
		try {
			// Reads private fields of the running admin; a missing name fails the test.
			var f = ProxyAdmin.class.getDeclaredField(field);
			f.setAccessible(true);
			return f.get(admin);
		} catch (ReflectiveOperationException e) {throw new AssertionError(e);}
	}
	/** A click (or double click) on a row, as the mouse gives it to the table. */
	static void click(int row, int clicks, int button) throws Exception {edt(() -> mouse(row, clicks, button));}
	static void mouse(int row, int clicks, int button) {
		JTable t = (JTable) get("table");
		// Selecting first mirrors what the table sees before the event arrives.
		t.setRowSelectionInterval(row, row);
		Rectangle r = t.getCellRect(row, 1, true);
		// The right button is sent as a press, because the menu opens on press; the others are
		// sent as clicks.
		int id = button == MouseEvent.BUTTON3 ? MouseEvent.MOUSE_PRESSED : MouseEvent.MOUSE_CLICKED;
		t.dispatchEvent(new MouseEvent(t, id, System.currentTimeMillis(), 0, r.x + 5, r.y + 5, clicks, false, button));
	}
	/** Selects the row, opens its menu with the right button and picks an item (later, as it may open a dialog). */
	static void menu(int row, String item) throws Exception {
		click(row, 1, MouseEvent.BUTTON1);
		pressMenu(row, item);
	}
	/** Opens the menu with a right press on the row, with no left click before it, and picks an item. */
	static void pressMenu(int row, String item) throws Exception {
		click(row, 1, MouseEvent.BUTTON3);
		// Clicked later, since the item may open a modal dialog that would block this call.
		SwingUtilities.invokeLater(() -> {
			AbstractButton b = null;
			for (Window w : Window.getWindows()) if (b == null) b = find(w, AbstractButton.class, item);
			b.doClick();
			// Closes the menu left open after the item's action.
			javax.swing.MenuSelectionManager.defaultManager().clearSelectedPath();
		});
		edt(() -> {});
	}
	static void answerYes() throws Exception {
		JOptionPane[] op = new JOptionPane[1];
		// Polls until a dialog is showing and takes its option pane.
		waitUntil("confirm dialog", () -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing()) op[0] = find(w, JOptionPane.class, null);
			return op[0] != null;
		});
		// Setting the value answers the dialog as if Yes were pressed.
		edt(() -> op[0].setValue(JOptionPane.YES_OPTION));
		edt(() -> {});
	}
	interface Cond {boolean ok() throws Exception;}
	static void waitUntil(String what, Cond c) throws Exception {
		// Polls every 100 ms for up to 20 seconds; the failure message includes the window title
		// and the server output.
		for (long end = System.currentTimeMillis() + 20000; !c.ok(); Thread.sleep(100))
			assertTrue(System.currentTimeMillis() < end, what + "; title " + frame().getTitle() + "; " + server.output());
	}
}
