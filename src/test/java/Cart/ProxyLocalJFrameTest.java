package Cart;

import static Cart.SwingDriver.*;

import static org.junit.jupiter.api.Assertions.*;

import PaC.JPanelPub.JLabelClick;
import PaC.ListFast;
import Sr.SocketUtil;
import com.sun.net.httpserver.HttpServer;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseEvent;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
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

/** The relay client window run as main runs it, with Cart.ProxySever on 8990 and an origin on loopback.
 *  Its table model is static, so one window serves the tests in order. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ProxyLocalJFrameTest {
	/**
	 * The test writes the starting settings to this path and later reads back what the window
	 * saved there. Where there is no C: drive, it resolves as a relative folder named "C:" under
	 * the working directory.
	 */
	static final Path CONF = Path.of("C:/Program Files/wujiConnect/config.txt");
	/**
	 * Records whether a "C:" path existed before start(), so stop() deletes that tree only when
	 * the tests created it.
	 */
	static boolean hadC;
	static HttpServer origin;
	static RelayProcess server;
	static ProxyLocalJFrame client;

	@BeforeAll
	static void start() throws Exception {
		RelayServerTest.startOrigin();
		origin = RelayServerTest.origin;
		// Waits up to 20 s for the server's started line on port 8990. On failure the message is
		// the child's whole output.
		server = RelayProcess.start("Cart.ProxySever", "-Drelay.seeds=127.0.0.1:8991");
		assertTrue(server.waitFor("成功. 端口: 8990", 20000), server.output());
		hadC = Files.exists(Path.of("C:"));
		Files.createDirectories(CONF.getParent());
		Files.writeString(CONF, "window:x=100,y=60\r\nlocalPort:8901\r\nremoteSever:host=127.0.0.1:8990,name=main\r\n"
				+ "remoteSever:host=127.0.0.2:8990\r\nremoteSever:host=127.0.0.1:8999,name=dead\r\n");
		// The constructor is given 8900, yet test 1 expects 8901, read from the file. Restoring
		// defaults in test 4 brings 8900 back.
		client = new ProxyLocalJFrame(8900);
		// start() runs on a daemon thread, so the test thread stays free to drive the window and
		// that thread cannot keep the JVM alive.
		Thread t = new Thread(client::start);
		t.setDaemon(true);
		t.start();
	}
	@AfterAll
	static void stop() throws Exception {
		if (client != null) client.close();
		// Disposes every window still open, popups and dialogs included, before the server is
		// stopped.
		for (Window w : Window.getWindows()) w.dispose();
		if (server != null) server.close();
		origin.stop(0);
		// Sorting in reverse order deletes the deepest paths first, so each folder is already
		// empty when its own turn comes.
		if (!hadC && Files.exists(Path.of("C:")))
			try (Stream<Path> s = Files.walk(Path.of("C:"))) {s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());}
	}

	/** The settings file is restored, the first server connected, the local port relays. */
	@Test @Order(1)
	void startRestoresTheSettingsConnectsAndRelays() throws Exception {
		// The title ends with the speed text only once the client is up, so this wait marks the
		// end of start().
		waitUntil("speed shown", () -> frame() != null && String.valueOf(frame().getTitle()).endsWith("kb/s  |无际代理"));
		assertEquals(new Point(100, 60), frame().getLocation());
		assertEquals(8901, client.getPortLocal());
		assertEquals(3, ProxyLocalJFrame.tableModel.getRowCount());
		assertEquals("127.0.0.1 : 8990", cell(0, 1));
		assertEquals("√", cell(0, 0));
		assertEquals("origin /a", fetch(8901, "/a"));
		assertThrows(java.net.ConnectException.class, () -> new Socket("127.0.0.2", 8901).close(), "the local port takes this machine's own programs only");
	}

	/** Search, stop a started server that cannot connect, switch by double-click, disconnect, connect. */
	@Test @Order(2)
	void mainWindowSearchSwitchDisconnectConnect() throws Exception {
		JButton connect = client.jbConnect;
		assertEquals("--", cell(1, 2));
		edt(() -> find(frame(), AbstractButton.class, "搜索").doClick());
		assertNotEquals("--", cell(1, 2));
		// A double-click on the dead row (port 8999) starts connecting to a port that has no
		// listener.
		click(2, 2);
		String[] label = new String[1];
		// A single click and the button read happen in the same event-thread task. The button
		// already shows the stop label but is still disabled.
		edt(() -> {press(2, MouseEvent.MOUSE_CLICKED, 1, MouseEvent.BUTTON1); label[0] = connect.getText() + connect.isEnabled();});
		assertEquals("停止false", label[0], "a started server that is not connected");
		// The button becomes enabled once the title reports a later retry. Clicking it then stops
		// the attempt and the title asks for a choice.
		waitUntil("stop offered", () -> connect.isEnabled() && frame().getTitle().contains("稍后尝试连接"));
		edt(connect::doClick);
		waitUntil("stopped", () -> "连接".equals(connect.getText()) && frame().getTitle().contains("请选择连接"));
		click(1, 2);
		waitUntil("switched", () -> "√".equals(cell(1, 0)) && "-".equals(cell(2, 0)) && "断开".equals(connect.getText()));
		edt(connect::doClick);
		waitUntil("disconnected", () -> "-".equals(cell(1, 0)) && "连接".equals(connect.getText()));
		edt(connect::doClick);
		waitUntil("connected again", () -> "√".equals(cell(1, 0)));
	}

	/** The row menu disables, moves to the top, deletes and edits; the settings button toggles the popup. */
	@Test @Order(3)
	void rowMenuAndSettingsButton() throws Exception {
		menu(1, "停用");
		waitUntil("disabled", () -> ProxyLocalJFrame.tableModel.get(1).getState() == 0);
		menu(1, "移至顶部 (优先使用)");
		assertEquals("127.0.0.2 : 8990", cell(0, 1));
		menu(0, "删除");
		answer("确认是删除服务器 '127.0.0.2'", JOptionPane.YES_OPTION, null);
		waitUntil("deleted", () -> ProxyLocalJFrame.tableModel.getRowCount() == 2);
		// Edit on row 0, now the main server, opens the settings popup filled with its host and
		// name. A second click on the settings label hides the popup.
		menu(0, "编辑");
		Window pop = (Window) get("setPopUpWindow");
		waitUntil("popup shown", pop::isVisible);
		assertEquals("127.0.0.1", ((JTextField) get("jtfServerIpv")).getText());
		assertEquals("main", ((JTextField) get("jtfName")).getText());
		edt(() -> ((JLabelClick) get("lbSet")).clicked());
		assertFalse(pop.isVisible());
		// A double-click reconnects main, which lost the tick when test 2 switched to 127.0.0.2.
		click(0, 2);
		waitUntil("main connected", () -> "√".equals(cell(0, 0)));
		assertEquals("origin /b", fetch(8901, "/b"));
	}

	/** The general page: edit, add (bad, again after delete, duplicate), port, copy, on top, help, defaults, clear. */
	@Test @Order(4)
	void settingsGeneralPage() throws Exception {
		// Reopens the popup. Its fields still hold main's host from the edit in test 3, so the add
		// below updates row 0 rather than adding a row.
		edt(() -> ((JLabelClick) get("lbSet")).clicked());
		Window pop = (Window) get("setPopUpWindow");
		JTextField ip = (JTextField) get("jtfServerIpv");
		JLabel msg = (JLabel) get("lbSIpv");
		edt(() -> {
			((JLabelClick) get("lbConvention")).clicked();
			((JTextField) get("jtfPassword")).setText("pw2");
			((JTextField) get("jtfName")).setText("main2");
			((JLabelClick) get("lbAdd")).clicked();
		});
		assertEquals("main2", cell(0, 4));
		// The add rewrites the settings file, which now carries the new password and name on that
		// server's line.
		assertTrue(Files.readString(CONF).contains("host=127.0.0.1:8990,password=pw2,name=main2"));
		for (String[] c : new String[][] {{"10.20.30", "x不正确"}, {"127.0.0.2", null}, {"127.0.0.2", "x已经存在"}}) {
			edt(() -> {ip.setText(c[0]); ((JLabelClick) get("lbAdd")).clicked();});
			assertEquals(c[1], msg.getText(), c[0]);
		}
		assertEquals("127.0.0.2 : 8990", cell(2, 1));

		// The new port takes effect when the popup is closed with its x label. After that 8902
		// serves, 8901 no longer listens, and 8902 still refuses 127.0.0.2.
		edt(() -> ((JTextField) get("jtfPortL")).setText("8902"));
		edt(() -> find(pop, JLabelClick.class, " x ").clicked());
		assertFalse(pop.isVisible());
		assertEquals(8902, client.getPortLocal());
		assertTrue(Files.readString(CONF).contains("localPort:8902"));
		assertEquals("origin /c", fetch(8902, "/c"));
		assertThrows(java.net.ConnectException.class, () -> new Socket("127.0.0.1", 8901).close());
		assertThrows(java.net.ConnectException.class, () -> new Socket("127.0.0.2", 8902).close());

		edt(() -> ((JLabelClick) get("lbSet")).clicked());
		edt(() -> ((JLabelClick) get("lbPortLc")).clicked());
		assertEquals("已复制", ((JLabel) get("lbPortLc")).getText());
		assertEquals("127.0.0.1:8902", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
		// The same check box is pressed twice, turning always-on-top on and then off again.
		edt(() -> find(pop, AbstractButton.class, "窗口显示总在最上层.  ").doClick());
		assertTrue(frame().isAlwaysOnTop());
		edt(() -> find(pop, AbstractButton.class, "窗口显示总在最上层.  ").doClick());
		assertFalse(frame().isAlwaysOnTop());
		edt(() -> find(pop, JLabelClick.class, " 帮助 ").clicked());
		waitUntil("help shown", () -> ((Window) get("helpPopUpWindow")).isVisible());
		// Restoring defaults puts 8900 back in the field, in the file and on the listener.
		edt(() -> find(pop, JLabelClick.class, "恢复为默认设置").clicked());
		assertEquals("8900", ((JTextField) get("jtfPortL")).getText());
		assertTrue(Files.readString(CONF).contains("localPort:8900"));
		assertEquals("origin /d", fetch(8900, "/d"));

		// The click goes through invokeLater because clearing asks for confirmation in a modal
		// dialog, which answer() then closes. Afterwards no remoteSever line is left in the file.
		SwingUtilities.invokeLater(() -> find(pop, JLabelClick.class, "清空列表的所有服务器").clicked());
		answer("清空列表的所有服务器后不可上网", JOptionPane.YES_OPTION, null);
		waitUntil("cleared", () -> ProxyLocalJFrame.tableModel.getRowCount() == 0);
		assertFalse(Files.readString(CONF).contains("remoteSever"));
		// With the list empty, the client closes a local connection at once: read returns -1
		// within the 5 s timeout instead of timing out.
		try (Socket k = new Socket("127.0.0.1", 8900)) {
			k.setSoTimeout(5000);
			assertEquals(-1, k.getInputStream().read(), "a local program is let go while no server serves it");
		}
	}

	/** Admin login on the my-server page: a wrong password is refused with the tries left; log in, log out. */
	@Test @Order(5)
	void adminLoginRefusedThenLoggedInThenOut() throws Exception {
		// Switches to the my-server page and points it at the local relay.
		edt(() -> {
			((JLabelClick) get("lbSever")).clicked();
			client.jtfMyServerIpv.setText("127.0.0.1");
		});
		// The first wrong password reports 4 tries left. login only queues the click, so answer()
		// is what waits for the resulting dialog.
		login("bad");
		answer("你今天还可以重试 4 次", JOptionPane.OK_OPTION, null);
		waitUntil("refused", () -> !client.isLoginMysever && "登入".equals(client.jbMyServer.getText()));
		// "wuji" logs in. The server is unregistered, so its notice dialog comes first and the
		// label then reports the login.
		login("wuji");
		answer("你的服务器未注册", JOptionPane.OK_OPTION, null);
		waitUntil("logged in", () -> "登陆管理员成功. 未注册.".equals(client.lbRegi.getText()) && "登出".equals(client.jbMyServer.getText()));
		edt(client.jbMyServer::doClick);
		assertFalse(client.isLoginMysever);
		assertEquals("登入", client.jbMyServer.getText());
	}

	/** The admin password: one rulePassword refuses is refused by the server, a good one replaces the old. */
	@Test @Order(6)
	void setAdminPassword() throws Exception {
		login("wuji");
		answer("你的服务器未注册", JOptionPane.OK_OPTION, null);
		waitUntil("logged in", () -> client.isLoginMysever);
		// The button asks for the new password and then asks for it again. Cancelling the second
		// prompt leaves the field at "wuji".
		SwingUtilities.invokeLater(client.jbMyAdminPassword::doClick);
		answer("6~8位, 需包含数字和字母", JOptionPane.OK_OPTION, "abc123");
		answer("请再次输入", JOptionPane.CANCEL_OPTION, null);
		edt(() -> assertEquals("wuji", String.valueOf(client.jtfMyAdminPassword.getPassword()), "a cancelled confirmation sets nothing"));
		// "abcdefg" gets through both prompts but has no digit, so the server refuses it and two
		// dialogs follow. "abc123" is accepted.
		for (String pw : new String[] {"abcdefg", "abc123"}) {
			SwingUtilities.invokeLater(client.jbMyAdminPassword::doClick);
			answer("6~8位, 需包含数字和字母", JOptionPane.OK_OPTION, pw);
			answer("请再次输入", JOptionPane.OK_OPTION, pw);
			if (pw.equals("abcdefg")) {
				answer("设置管理员密码错误: 密码需包含数字和字母", JOptionPane.OK_OPTION, null);
				answer("设置未能成功", JOptionPane.OK_OPTION, null);
			} else
				answer("设置成功!", JOptionPane.OK_OPTION, null);
		}
		// After logging out, the old password is refused and "abc123" logs in. The server keeps
		// "abc123" for the rest of the run.
		edt(client.jbMyServer::doClick);
		login("wuji");
		answer("登陆服务器管理员密码错误", JOptionPane.OK_OPTION, null);
		login("abc123");
		answer("你的服务器未注册", JOptionPane.OK_OPTION, null);
		waitUntil("logged in with the new one", () -> client.isLoginMysever && "登陆管理员成功. 未注册.".equals(client.lbRegi.getText()));
	}

	/** The web password: the client's rule, then the server refuses any while unregistered (an empty one too). */
	@Test @Order(7)
	void webPasswordRefusedWhileUnregistered() throws Exception {
		// Three characters fail the client's length rule before anything is sent, and the label
		// shows the current length.
		edt(() -> {client.jtfMyWebPassword.setText("abc"); client.jbWebPassword.doClick();});
		assertEquals("密码需6~8位, 现在3位", client.lbWebPassword.getText());
		// Both "abc123" and the empty string reach the server and are refused while it is
		// unregistered. Each refusal leaves the same label text.
		for (String pw : new String[] {"abc123", ""}) {
			edt(() -> {client.jtfMyWebPassword.setText(pw); client.jbWebPassword.doClick();});
			answer("设置上网密码未成功.\n请注册后,再继续.", JOptionPane.OK_OPTION, null);
			waitUntil("not set", () -> " 设置不成功. 请确保网络是连接.".equals(client.lbWebPassword.getText()));
		}
	}

	/** A malformed code is refused; a code from the program's generator, uploaded as the admin tool does, is submitted. */
	@Test @Order(8)
	void bindRegistrationCode() throws Exception {
		// An eight-digit code is refused without a server reply, as the label shows straight away.
		bind("12345678");
		assertEquals("注册码不正确", client.lbRegi.getText());
		Path f = Files.createTempFile("reg", ".txt");
		// Generates three codes into a temporary file. The pattern pulls the first code's text out
		// of that file, and li holds the same codes for upload.
		ListFast.ListInt li = SocketUtil.newRegCodeArray(f.toFile(), 3, 31968000, 42336000000L);
		Matcher m = Pattern.compile("注册码(\\S+) \\.公开密匙").matcher(Files.readString(f));
		assertTrue(m.find());
		Files.delete(f);
		li.insert(0, 53, 0, 3);
		// A remote-server thread named admin, from a throwaway ProxyLocal, connects to 8990 and
		// uploads the list as a frame of type 6. The wait ends when element 6 of the server's info
		// reads 3.
		ProxyLocal.ProxyRemoteServerThread up = new ProxyLocal(0).new ProxyRemoteServerThread("admin", "127.0.0.1", 8990, "");
		up.startThread(12, 58, 0);
		waitUntil("upload connected", up::isConnect);
		up.write(6, 0, ListFast.toByteArrayComp(li));
		waitUntil("codes uploaded", () -> {try {return RelayServerTest.serverInfo(8990)[6] == 3;} catch (Exception e) {return false;}});
		up.closeAll();
		bind(m.group(1));
		// The empty text matches whatever dialog comes next. Its message is returned and checked
		// only after the label confirms the submission.
		String reply = answer("", JOptionPane.OK_OPTION, null);
		waitUntil("submitted", () -> " 注册码已提交认证!".equals(client.lbRegi.getText()));
		assertEquals("需要服务器联网才能注册.", reply);
	}

	/** An admin login to a server that does not answer shows its progress while it waits. */
	@Test @Order(9)
	void adminLoginShowsItsProgress() throws Exception {
		// Logs out first, since test 6 left the admin logged in. Then the relay is stopped, so the
		// next login has no server to reach.
		edt(client.jbMyServer::doClick);
		server.close();
		edt(client.jbMyServer::doClick);
		String[] label = new String[1];
		// The label is read inside invokeAndWait, so each polled value is one the window has set.
		// It must show the connecting prefix before it ends in failure.
		waitUntil("progress painted", () -> {
			try {
				SwingUtilities.invokeAndWait(() -> label[0] = client.lbMySIpv.getText());
			} catch (Exception e) {throw new AssertionError(e);}
			return String.valueOf(label[0]).startsWith("连接中.");
		});
		waitUntil("failed", () -> "连接失败".equals(client.lbMySIpv.getText()));
	}

	/** Closing the window saves the settings file. */
	@Test @Order(10)
	void closingSavesTheSettings() throws Exception {
		Files.delete(CONF);
		edt(() -> ((PaC.WindowUtil.JFrameClosing) frame()).close());
		String s = Files.readString(CONF);
		assertTrue(s.startsWith("window:x=100,y=60\r\nlocalPort:8900\r\nremoteSever:host=127.0.0.1:8990"), s);
	}

	/**
	 * Sets the password on the event thread, then only queues the login click. The click may open
	 * a modal dialog, which the caller answers.
	 */
	static void login(String pw) throws Exception {
		edt(() -> client.jtfMyAdminPassword.setText(pw));
		SwingUtilities.invokeLater(client.jbMyServer::doClick);
	}
	static void bind(String code) throws Exception {
		edt(() -> {
			client.jtfRegiCode.setForeground(java.awt.Color.BLACK);
			client.jtfRegiCode.setText(code);
			client.jbRegiCode.doClick();
		});
	}
	/** HTTP GET through the local proxy port; returns the body. */
	static String fetch(int proxyPort, String path) throws Exception {
		// Sends an absolute-form request line to the proxy port with Connection: close, so
		// readAllBytes ends when the proxy closes. The body follows the first blank line, so
		// fetch(8901, "/a") returns "origin /a".
		int port = origin.getAddress().getPort();
		try (Socket k = new Socket("127.0.0.1", proxyPort)) {
			k.setSoTimeout(5000);
			k.getOutputStream().write(("GET http://127.0.0.1:" + port + path + " HTTP/1.1\r\nHost: 127.0.0.1:" + port
					+ "\r\nConnection: close\r\n\r\n").getBytes());
			String r = new String(k.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			return r.substring(r.indexOf("\r\n\r\n") + 4);
		}
	}
	/**
	 * Reads the static table model directly. A null cell comes back as the text "null".
	 */
	static String cell(int row, int col) {return String.valueOf(ProxyLocalJFrame.tableModel.getValueAt(row, col));}
	static JFrame frame() {return (JFrame) get("jframe");}
	/**
	 * Reads a private field of ProxyLocalJFrame from client by reflection. An unknown name fails
	 * the test with an AssertionError.
	 */
	static Object get(String field) {
		try {
			var f = ProxyLocalJFrame.class.getDeclaredField(field);
			f.setAccessible(true);
			return f.get(client);
		} catch (ReflectiveOperationException e) {throw new AssertionError(e);}
	}
	/** A left click (or double click) on a row, as the mouse gives it to the table. */
	static void click(int row, int clicks) throws Exception {
		mouse(row, MouseEvent.MOUSE_CLICKED, clicks, MouseEvent.BUTTON1);
	}
	static void mouse(int row, int id, int clicks, int button) throws Exception {
		edt(() -> press(row, id, clicks, button));
	}
	/**
	 * Selects the row first, then dispatches the event 5 pixels inside its column-1 cell, so the
	 * table's own mouse listeners see it on that row. Must be called on the event thread.
	 */
	static void press(int row, int id, int clicks, int button) {
		JTable t = (JTable) get("table");
		t.setRowSelectionInterval(row, row);
		Rectangle r = t.getCellRect(row, 1, true);
		t.dispatchEvent(new MouseEvent(t, id, System.currentTimeMillis(), 0, r.x + 5, r.y + 5, clicks, false, button));
	}
	/** Selects the row, opens its menu with the right button and picks an item (later, as it may open a dialog). */
	static void menu(int row, String item) throws Exception {
		// A left click selects the row, then a right-button press opens its popup menu.
		click(row, 1);
		mouse(row, MouseEvent.MOUSE_PRESSED, 1, MouseEvent.BUTTON3);
		// Every window is searched because the popup may sit in a window of its own. The selected
		// path is cleared so the popup is gone before the item is clicked.
		SwingUtilities.invokeLater(() -> {
			AbstractButton b = null;
			for (Window w : Window.getWindows()) if (b == null) b = find(w, AbstractButton.class, item);
			javax.swing.MenuSelectionManager.defaultManager().clearSelectedPath();
			b.doClick();
		});
		edt(() -> {});
	}
	/** Waits for a dialog whose message holds text, types input (if any), answers value; returns the message. */
	static String answer(String text, int value, String input) throws Exception {
		// One-element arrays let the polling lambda hand the matched pane and its dialog back. The
		// op[0] == null check keeps only the first match.
		JOptionPane[] op = new JOptionPane[1];
		Window[] d = new Window[1];
		waitUntil("dialog " + text, () -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && op[0] == null) {
					JOptionPane p = find(w, JOptionPane.class, null);
					// An empty text matches any message.
					if (p != null && String.valueOf(p.getMessage()).contains(text)) {op[0] = p; d[0] = w;}
				}
			return op[0] != null;
		});
		edt(() -> {
			// Setting the value is what closes the dialog, so the input value must already be in
			// place for an input dialog to return it.
			if (input != null) op[0].setInputValue(input);
			op[0].setValue(value);
		});
		waitUntil("dialog closed", () -> !d[0].isShowing());
		// The message is returned so the caller can check the full text when it matched on a part
		// of it or on nothing.
		return String.valueOf(op[0].getMessage());
	}
	static void waitUntil(String what, BooleanSupplier c) throws Exception {
		// Polls every 100 ms for up to 20 s. On timeout the failure names the condition and
		// carries the window title and the relay's output.
		for (long end = System.currentTimeMillis() + 20000; !c.getAsBoolean(); Thread.sleep(100))
			assertTrue(System.currentTimeMillis() < end, what + "; title " + (frame() == null ? null : frame().getTitle()) + "; " + server.output());
	}
}
