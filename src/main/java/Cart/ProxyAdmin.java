/*
 * Swing front end for a local proxy that keeps a list of remote proxy servers inherited from
 * ProxyLocal and lets the user search, connect, stop, add, edit, reorder and remove them.
 * visible() builds the main window around a table of that list. A one-second timer refreshes the
 * table and the title while the proxy runs. A settings pop-up is built lazily with a general page
 * and a my-server page for generating registration codes, registering and setting the admin
 * password. Connection events reach the window through notify, and server messages through
 * popUpNotice; both update the title, the connect button and the message labels. The table
 * selection lives in selectedRow and prstSelected, which the pop-up menu, the connect button and
 * the edit fields all read. Window position, local port, the registration-code index and the
 * servers are saved to a configAdmin.txt file beside the application and read back on start.
 */
package Cart;

import PaC.FileUtil;
import PaC.JPanelPub;
import PaC.JPanelPub.DragComponents;
import PaC.JPanelPub.JButtonC;
import PaC.JPanelPub.JCheckBoxS;
import PaC.JPanelPub.JLabelClick;
import PaC.JPanelPub.JLabelS;
import PaC.JPanelPub.JTextFieldS;
import PaC.JPanelPub.ResizableSplitPane;
import PaC.ListFast;
import PaC.ListFast.GroupSelectOne;
import PaC.ListFast.ListByte;
import PaC.ListFast.ListInt;
import PaC.NetLink;
import PaC.StringUtil;
import PaC.StringUtil.DateString;
import PaC.StringUtil.StringBuilderSimple;
import PaC.TableUtil.ListTableJTable;
import PaC.TableUtil.ListTableModel;
import PaC.ThreadUtil;
import PaC.WindowUtil;
import PaC.WindowUtil.JFrameClosing;
import PaC.WindowUtil.PopUpWindow;

import Sr.SocketUtil;

import static PaC.JPanelPub.font12;
import static PaC.JPanelPub.font13;
import static PaC.JPanelPub.font13B;
import static PaC.JPanelPub.font16;
import static PaC.JPanelPub.font16B;
import static PaC.StringUtil.excIndexO;
import static PaC.StringUtil.printStackTrace;
import static PaC.StringUtil.toStr1d;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

/**
 * Uses ProxyLocal's server list prstList, its current server prstUse, its bit set stateLocal and
 * its local port, and adds the window, the settings pop-up and the config file on top of them.
 */
public class ProxyAdmin extends ProxyLocal {
	public static final Toolkit toolkit = Toolkit.getDefaultToolkit();
	/** 发出声响 */
	public static final void beep() {
		toolkit.beep();
	}

	/** 上一次操作后当前选择的服务器. null没有选中 */
	private ProxyRemoteServerThread prstSelected;
	/**
	 * Declared but not read in the code here.
	 */
	private boolean isChange;

	private JFrameClosing jframe;
	/**
	 * Its caption also serves as state: a click calls connect(true) only while the text is "连接".
	 * The timer, notify and the table click handler rewrite that text as the connection changes.
	 */
	JButton jbConnect;


	private PopUpWindow setPopUpWindow;
	JLabelClick lbConvention, lbSever, lbAdd;
	/** 信息标签 */
	JLabelClick lbMessage, lbMessageL;
	JLabelClick lbPortLc;
	private JLabel lbSIpv, lbSet;
	private JCheckBoxS jcbOnTop;
	/** 远程服务器IP */
	private JTextField jtfServerIpv, jtfPassword, jtfName, jtfPortL, jtfCountS;
	private PopUpWindow helpPopUpWindow;

	/** 显示主窗口 */
	public void visible() {
		if (jframe != null)
			return;
		// On window close the settings are written before ProxyLocal's close() runs, so the saved
		// file still holds the server list and the window position.
		jframe = new JFrameClosing(() -> {
			saveSetToFile();
			super.close();
			return true;
		});
		JPanel contentPane = new JPanel();
		JButton jbRefresh = new JButton("搜索");
		contentPane.add(jbRefresh);
		// Re-measures every server's delay, then redraws the table so the new values show.
		jbRefresh.addActionListener(e -> {
			readAllTimeDelayUs();
			tableModel.fireTableDataChanged();
		});
		jbConnect = new JButton("连接");
		contentPane.add(jbConnect);
		jbConnect.addActionListener(e -> connect("连接".equals(jbConnect.getText())));
		// Disabled label in the top bar that displays text only; its click handler is empty.
		contentPane.add(lbMessage = new JLabelClick(-1, "  ", font13, 90, 20, lb -> {
		}));
		lbMessage.setEnabled(false);
		// The pop-up is built on first use. When it opens, the fields of the server being edited
		// are filled in, and a second click hides it.
		lbSet = new JLabelClick(" 设置 ", lb -> {
			initSetPopUpWindow();
			if (!setPopUpWindow.isVisible()) {
				setPopUpWindow.popUp(lbSet);
				visibleEditSelect();
			} else {
				setPopUpWindow.hide();
			}
		});
		contentPane.add(lbSet);
		jframe.add(contentPane, "North");
		// newJTable returns null once the static tableModel exists, so only the first window built
		// gets the table.
		jframe.add(newJTable(), "Center");
		jframe.add(lbMessageL = new JLabelClick(-1, "  ", font13, 400, 16, lb -> {
		}), "South");
		lbMessageL.setEnabled(false);
		new DragComponents(jframe);
		new DragComponents(lbMessage);
		new DragComponents(lbMessageL);
		// Runs before pack and setSize so that a saved position is applied. The check below
		// centres the window when nothing placed it at a positive x.
		restoreSetFromFile();
		jframe.pack();
		jframe.setSize(jframeW, jframeH);
		if (jframe.getX() <= 0)
			jframe.setLocationRelativeTo(null);
		jframe.setVisible(true);
		jframe.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// 每秒刷新标题和表格
		Timer timer = new Timer(1000, e -> {
			// Bytes per second over all servers are turned into kilobytes by an unsigned shift of
			// 10, so 5120 gives 5.
			long rateTotal = getRateAllServerTotal() >>> 10;
			isConnectServer();
			// Only after start() has set bit 2. With bit 1 also set, the title shows the rate.
			// Otherwise the connect button returns to "连接" when the selected server has stopped
			// retrying, and shows "停止" while a retry is still pending.
			if ((stateLocal & 2) != 0) {
				if ((stateLocal & 1) != 0) {
					jframe.setTitle(" " + rateTotal + " kb/s  |无际代理");
				} else if (prstSelected != null && (prstSelected.getState() & SocketUtil.stateTryCnt) == 0) {
					jframe.setTitle(" 已断开, 请选择连接  |无际代理");
					jbConnect.setText("连接");
					jbConnect.setEnabled(true);
					jbConnect.setForeground(Color.black);
				} else {
					jframe.setTitle(" 已断开, 稍后尝试连接  |无际代理");
					jbConnect.setText("停止");
					jbConnect.setEnabled(true);
					jbConnect.setForeground(Color.black);
				}
			}
			tableModel.fireTableDataChanged();
			lbMessageL.clr();
		});
		timer.setRepeats(true);
		timer.start();
	}

	/** 当前选中的服务器, 未选中时取列表的第一个 */
	private ProxyRemoteServerThread getPrstActive() {
		// Only getPrstActive falls back to the first row, and it stores that row as the selection.
		if (prstSelected == null && !prstList.isEmpty())
			prstSelected = prstList.first();
		return prstSelected;
	}

	// 配置选项窗口尺寸
	int wPop = 323, hPop = 221;
	/**
	 * Offset of the next batch of generated registration codes. It is advanced by the batch size
	 * only after every part is sent, saved to the file, and restored only within 0..5999999.
	 */
	int indexRegList;// 注册码数组最新使用的下标

	JLabelClick lbSeverIpv;

	JLabelClick lbRegi, lbRegi1;
	JLabelS lbMySIpv, lbWebPassword;
	/** 为上网服务器字符输入 */
	JTextFieldS jtfMyServerIpv, jtfMyWebPassword, jtfRegiCode;
	int selectSetPage;
	JButtonC jbMyAdminPassword, jbMyServer, jbWebPassword, jbRegiCode;

	/**
	 * Read by setAdminPassword together with psiLogin and cleared by setLogoutMySever. Nothing in
	 * the code here sets it to true.
	 */
	boolean isLoginMysever;
	/** 管理员密码 */
	JPasswordField jtfMyAdminPassword;

	/** 管理员登录的服务器 */
	ProxyRemoteServerThread psiLogin;

	/** 自动切换最快的服务器 */
	JCheckBoxS jcbAutomSwitchServer;


	/** 启用本机上网 */
	JCheckBoxS jcbEnableLocalConnect;

	/**
	 * Two-member tab group. "常规" is added first, so select index 0 means the general page, and
	 * visibleEditSelect depends on that order.
	 */
	GroupSelectOne gs;
	/** 编辑的代理 */
	ProxyRemoteServerThread editPsi;
	ProxyRemoteServerThread loginPsi;

	/**
	 * Window size, also used by restoreSetFromFile to keep a restored position fully on screen.
	 */
	private static final int jframeW = 400;
	private static final int jframeH = 200;

	/** 初始化 选择界面 */
	private void initSetPopUpWindow() {
		// On later calls only the port hint is reset, since clicking it replaces the text with
		// "已复制".
		if (setPopUpWindow != null) {
			lbPortLc.setText("(需同时在浏览器修改)");
			return;
		}
		// Owned by the main window when it exists, else by a fresh JFrame.
		setPopUpWindow = new PopUpWindow(jframe != null ? jframe : new JFrame(), wPop, hPop);
		JPanel topPane = new JPanel(new GridLayout(1, 1, 0, 0));
		// 常规
		JPanel setPane = new JPanel(new GridLayout(9, 1, 0, 0));
		// 我的服务器
		JPanel setPane1 = new JPanel(new GridLayout(6, 1, 0, 0));

		// The my-server page stacks its fields above a label. A fixed divider at 140 with zero
		// width stops the user from dragging it.
		final ResizableSplitPane setRS = new JPanelPub.ResizableSplitPane(JSplitPane.VERTICAL_SPLIT,//
				setPane1, new JLabel("ssafaaffaf"), jframe, 1);
		setRS.setDividerLocation(140);
		setRS.setDividerSize(0);
		// A 21-pixel tab bar on top. The tab handlers swap the lower component between the two
		// pages.
		final ResizableSplitPane hSplitPane = new JPanelPub.ResizableSplitPane(JSplitPane.VERTICAL_SPLIT, topPane, null,
				jframe, 1);
		hSplitPane.setDividerLocation(21);
		hSplitPane.setDividerSize(0);
		new JPanelPub.DragComponents(hSplitPane, setPopUpWindow);
		JPanelPub.JPanelLineHorizontal jp0 = new JPanelPub.JPanelLineHorizontal();
		topPane.add(jp0);
		gs = new GroupSelectOne(2);
		jp0.add(lbConvention = new JLabelClick("常规", font13B, 100, 20, lb -> {
			hSplitPane.setRightComponent(setPane);
			gs.select(lb);
		}));
		lbConvention.setColorSelectDefault();
		gs.add(lbConvention);
		jp0.add(lbSever = new JLabelClick("我的服务器", font13B, 100, 20, lb -> {
			initSetSever(setRS);
			hSplitPane.setRightComponent(setRS);
			gs.select(lb);
		}));
		lbSever.setColorSelectDefault();
		gs.add(lbSever);
		// Opens on the my-server page. Calling clicked() runs its handler, so initSetSever builds
		// that page and installs it below the tabs.
		gs.select(lbSever);
		lbSever.clicked();

		jp0.add(new JLabelClick(" 帮助 ", font13, 60, 20, e1 -> {
			if (helpPopUpWindow == null)
				initHelpPopUpWindow();
			if (!helpPopUpWindow.isVisible()) {
				helpPopUpWindow.popUp(null);
			} else {
				helpPopUpWindow.hide();
			}
		}));

		jp0.add(new JLabelClick(" x ", font13B, 60, 20, e1 -> {
			// Asks to save only when the host field still names the edited server and its password
			// or name differs. Choosing no leaves the server unchanged.
			if (editPsi != null && jtfServerIpv.getText().equals(editPsi.host)
					&& (!jtfPassword.getText().equals(editPsi.password) || !jtfName.getText().equals(editPsi.name))) {
				beep();
				int choice = JOptionPane.showConfirmDialog(null, "服务器 '" + editPsi.host + "' 的内容已经被修改,\n是否保存 ? ",
						"编辑 服务器", JOptionPane.YES_NO_OPTION);
				if (choice == JOptionPane.YES_OPTION) {
					editPsi.password = jtfPassword.getText();
					editPsi.name = jtfName.getText();
				}
			}
			// Saving and redrawing happen whether or not the edit was kept, and any open help
			// window is closed with the settings.
			saveSetToFile();
			setPopUpWindow.hide();
			if (helpPopUpWindow != null)
				helpPopUpWindow.hide();
			tableModel.fireTableDataChanged();
		}));

		// The general page is filled now but shown only once its tab is clicked.
		initSetConvention(setPane);

		setPopUpWindow.add(hSplitPane);
	}

	/** 编辑选中的服务器 */
	private void visibleEditSelect() {
		if (editPsi != null) {
			// The general page shows host, password and name. The my-server page shows only the
			// host.
			if (gs.getSelectIndex() == 0)
				visibleEditConven();
			else if (jtfMyServerIpv != null) {
				jtfMyServerIpv.setText(editPsi.host);
			}
		}
	}

	/** 生成配置界面对应服务器 */
	private void visibleEditConven() {
		// jtfPassword is null until initSetConvention has run, and then the fields cannot be
		// filled yet.
		if (editPsi != null && jtfPassword != null) {
			jtfServerIpv.setText(editPsi.host);
			jtfPassword.setText(editPsi.password);
			jtfName.setText(editPsi.name());
		}
	}

	/** 初始化 常规设置界面 */
	private void initSetConvention(JPanel setPane) {
		// lbSIpv is created below, so a second call is logged and returns before duplicate rows
		// are added.
		if (lbSIpv != null) {
			printStackTrace("重复初始化.");
			return;
		}
		JPanelPub.JPanelLineHorizontal jp0 = new JPanelPub.JPanelLineHorizontal();
		setPane.add(jp0);
		jp0.add(new JPanelPub.JLabelS("添加上网服务器:  ", font13, 110, 20));
		jp0.add(jtfServerIpv = new JPanelPub.JTextFieldS("0.0.0.0", 135, 18, font16));
		jp0.add(lbSIpv = new JPanelPub.JLabelS(" ", font13, 40, 20, new Color(15741233)));

		jp0 = new JPanelPub.JPanelLineHorizontal();
		setPane.add(jp0);
		jp0.add(new JPanelPub.JLabelS("密码(公用的无需):", font13, 110, 20));
		jp0.add(jtfPassword = new JPanelPub.JTextFieldS("", 70, 18, font13));

		jp0.add(new JPanelPub.JLabelS(" 名称:", font13, 50, 20));
		jp0.add(jtfName = new JPanelPub.JTextFieldS("", 70, 18, font13));
		jp0 = new JPanelPub.JPanelLineHorizontal();
		setPane.add(jp0);
		jp0.add(new JPanelPub.JLabelClick("清空列表的所有服务器", font13, 150, 20, lb -> {
			beep();
			int choice = JOptionPane.showConfirmDialog(null, "清空列表的所有服务器后不可上网.\n确认要进行删除操作？", "清空列表的所有服务器",
					JOptionPane.YES_NO_OPTION);
			if (choice == JOptionPane.YES_OPTION) {
				clear();
				saveSetToFile();
				tableModel.fireTableDataChanged();
			}
		}));
		jp0.add(new JPanelPub.JLabelClick("测试", font13B, 80, 20, lb -> {
		}));

		jp0.add(lbAdd = new JLabelClick("添加", font13B, 80, 20, lb -> {

			String s = jtfServerIpv.getText();
			// Only dotted IPv4 text passes, so host names are refused with "x不正确".
			if (!NetLink.isIpv4(s)) {
				lbSIpv.setText("x不正确");
			} else {
				lbSIpv.setText(null);
				// The same host as the edited server means an update in place, and a connected or
				// retrying server is sent a new login with the changed password. Any other host is
				// added as a new server, and a null result from addServer is shown as already
				// present.
				if (editPsi != null && s.equals(editPsi.host)) {
					editPsi.password = jtfPassword.getText();
					editPsi.name = jtfName.getText();
					tableModel.fireTableDataChanged();
					if (editPsi.isTryConnect()) {
						try {
							editPsi.write(SocketUtil.type_login, 0, new String[] { editPsi.use, editPsi.password });
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				} else {

					if (addServer(jtfName.getText(), s, jtfPassword.getText()) == null) {
						lbSIpv.setText("x已经存在");
						beep();
					}
				}
				// Both the update and the add are saved and redrawn at once.
				saveSetToFile();
				tableModel.fireTableDataChanged();
			}
		}));

		jp0 = new JPanelPub.JPanelLineHorizontal();
		setPane.add(jp0);
		jp0.add(new JPanelPub.JLabelS("本地代理127.0.0.1 : ", font13B, 130, 20));
		jtfPortL = new JPanelPub.JTextFieldS(String.valueOf(portLocal), 60, 18, font16B);
		// Limits typed input to the range 3000..60000. The value reaches ProxyLocal only through
		// readSet.
		JPanelPub.setInt(jtfPortL, 3000, 60000);
		jp0.add(jtfPortL);
		jp0.add(lbPortLc = new JPanelPub.JLabelClick("(需同时在浏览器修改)", font13, 125, 20, lb -> {
			ThreadUtil.copytoClipboard("127.0.0.1:" + jtfPortL.getText());
			lb.setText("已复制");
		}).setEnabledR(false));

		jp0 = new JPanelPub.JPanelLineHorizontal();
		setPane.add(jp0);
		// The check box writes the inherited flag directly, with no save until the pop-up closes.
		jp0.add(jcbAutomSwitchServer = new JPanelPub.JCheckBoxS("自动切换最快的服务器.  ", isAutomSwitchServer,
				b -> isAutomSwitchServer = b));
		jp0.add(new JPanelPub.JCheckBoxS("开机自动运行.", true, e -> {
		}));

		jp0 = new JPanelPub.JPanelLineHorizontal();
		setPane.add(jp0);
		jp0.add(new JPanelPub.JLabelS("同时连接服务器数(非Vip用户<=2个)", font13, 220, 20));
		// Thread count field, limited to 1..18. readSet copies it to tasksNumber only when the
		// value is 1..17.
		jtfCountS = new JPanelPub.JTextFieldS(String.valueOf(1), 30, 18, font16B);
		JPanelPub.setInt(jtfCountS, 1, 18);
		jp0.add(jtfCountS);
		jp0 = new JPanelPub.JPanelLineHorizontal();
		setPane.add(jp0);
		jp0.add(jcbEnableLocalConnect = new JPanelPub.JCheckBoxS("启用本机上网 (只在不能访问时,才用代理).", true,
				b -> isEnableLocalConnect = b));

		jp0 = new JPanelPub.JPanelLineHorizontal();
		setPane.add(jp0);
		jp0.add(jcbOnTop = new JPanelPub.JCheckBoxS("窗口显示总在最上层.  ", false, b -> jframe.setAlwaysOnTop(b)));

		jp0.add(new JLabelClick("恢复为默认设置", font13B, 140, 20, e -> {
			// Resets the check boxes, the thread count and the port, then writes the file so the
			// defaults persist.
			setDefault();
			saveSetToFile();
		}));
	}

	/**  初始化 我的服务器设置界面 */
	private void initSetSever(ResizableSplitPane setRS) {
		// jtfMyServerIpv is created here, so the page is built once.
		if (jtfMyServerIpv != null)
			return;
		new DragComponents(setRS, setPopUpWindow);
		// The casts rely on initSetPopUpWindow having built setRS with a JPanel on the left and a
		// JLabel on the right.
		JPanel setPane1 = (JPanel) setRS.getLeftComponent();
		JLabel jl = (JLabel) setRS.getRightComponent();
		JPanelPub.JPanelLineHorizontal jp0 = new JPanelPub.JPanelLineHorizontal();
		setPane1.add(jp0);
		jp0.add(new JPanelPub.JLabelS("管理上网服务器 : ", font13, 105, 20));
		jp0.add(jtfMyServerIpv = new JPanelPub.JTextFieldS("0.0.0.0", 135, 18, font16));
		jp0.add(lbMySIpv = new JPanelPub.JLabelS(" ", font13, 65, 20, new Color(15741233)));

		jp0 = new JPanelPub.JPanelLineHorizontal();
		setPane1.add(jp0);
		jp0.add(new JPanelPub.JLabelS("数量 :", font13, 70, 20));
		// Labelled "数量", this password field holds the number of codes to generate. Empty text
		// means 5.
		jtfMyAdminPassword = new JPasswordField();
		jtfMyAdminPassword.setColumns(8);
		jtfMyAdminPassword.setEchoChar('★');
		jp0.add(jtfMyAdminPassword);
		jp0.add(new JPanelPub.JLabelS("", font13, 15, 20));
		jp0.add(new JPanelPub.JLabelS("", font13, 5, 20));
		jp0.add(jbMyServer = new JButtonC("生成注册码", font13, 80, 20, e -> {

			String s = String.valueOf(jtfMyAdminPassword.getPassword());
			int n = s.isEmpty() ? 5 : Integer.parseInt(s);
			// Needs a connected current server. A count of zero or less is refused before any work
			// starts.
			if (prstUse != null && prstUse.isConnect()) {
				if (n <= 0) {
					beep();
					lbRegi.setText("输入错误,数量=" + n);
					return;
				}
				// Generation and upload run off the event thread so the window keeps responding.
				Thread t = new Thread(() -> {
					ListInt publicRigCodeList;
					try {
						// A RuntimeException from generation is shown with the count and ends the
						// thread before anything is sent.
						publicRigCodeList = SocketUtil.newRegCodeArray(new File("d:/data/reg.txt"), n, 31968000,
								42336000000L);
					} catch (RuntimeException e1) {
						beep();
						lbRegi.setText("输入错误,数量=" + n + " " + e1.getMessage());
						return;
					}
					lbRegi.setText("生成注册码,数量=" + n);
					try {
						// 一帧最多1280字节, 服务器不拼接分段的帧: 每次上传最多30个注册码
						for (int i = 0; i < n; i += 30) {
							// Each code takes 7 ints. A part holds the constant 53, the absolute
							// start index, the count m and then m*7 ints. For example, n=65 sends
							// parts of 30, 30 and 5 starting at indexRegList, +30 and +60, and a
							// 30-code part is sized 3+210 ints.
							int m = Math.min(30, n - i);
							ListInt part = new ListInt(3 + m * 7);
							part.add(53, indexRegList + i);
							part.add(m);
							part.add(publicRigCodeList.getArray(i * 7, m * 7));
							// The part is turned into a compressed byte list and sent as message
							// type 6.
							ListByte baList = ListFast.toByteArrayComp(part);
							prstUse.write(6, 0, baList);
						}
						// An IOException in any part skips this step, so the index and the file
						// keep their old values.
						indexRegList += n;
						saveSetToFile();
					} catch (IOException e1) {
						e1.printStackTrace();
					}

				});
				t.start();
			} else {
				beep();
				lbRegi.setText("没有连接");
			}
		}));

		jp0 = new JPanelPub.JPanelLineHorizontal();
		setPane1.add(jp0);
		jp0.add(new JPanelPub.JLabelS("设置上网密码 : ", font13, 90, 20));
		jp0.add(jtfMyWebPassword = new JPanelPub.JTextFieldS(null, 90, 20, font16));
		jp0.add(lbWebPassword = new JPanelPub.JLabelS(-1, "6~8位,含字母", font12, 90, 25));
		jp0.add(jbWebPassword = new JButtonC("注册", font13, 40, 20, e -> {
			if (prstUse != null && prstUse.isConnect()) {
				final String s = "v6IUVB00s19VRDp1Bggnqm115sIV";
				// The code in s is checked locally first, and a code that fails shows "注册码不正确"
				// without contacting the server.
				if (!SocketUtil.isUsrRegCode(s)) {
					beep();
					lbRegi.setText("注册码不正确");
				} else {
					if (prstUse != null) {
						final Thread t = new Thread(() -> {
							// Records the current server as the admin login target and locks the
							// code field and button while waiting. Both are unlocked again after
							// success or failure.
							psiLogin = prstUse;
							jtfRegiCode.setEditable(false);
							jbRegiCode.setEnabled(false);
							lbRegi.setText("正在验证...");
							// The request text is the code followed by the server's public IPv4
							// address. Failure clears always-on-top through showDialog so the
							// warning is visible.
							if (psiLogin.sendAndWaitStateChange(1048576, 13,
									3, 300, "软件注册", s + "公网地址" + prstUse.getRemoteIpv4())) {
								lbRegi.setText(" 注册码已提交认证!");
								lbRegi.setClr(15);
							} else {
								beep();
								showDialog();
								JOptionPane.showMessageDialog(null, "操作未能成功. \n请稍后再试.", "发生错误!",
										JOptionPane.WARNING_MESSAGE);
							}
							jtfRegiCode.setEditable(true);
							jbRegiCode.setEnabled(true);
						});
						t.start();
					}
				}
			} else {
				beep();
				lbRegi.setText("没有连接");
			}

		}));

		jp0 = new JPanelPub.JPanelLineHorizontal();
		setPane1.add(jp0);
		jp0.add(new JPanelPub.JLabelS("", font13, 5, 20));
		jp0.add(jtfRegiCode = new JPanelPub.JTextFieldX("注册码的时长", 170, 18, font13));
		jp0.add(new JPanelPub.JLabelS("", font13, 6, 20));
		jp0.add(jbRegiCode = new JButtonC("???", font13, 80, 20, e -> {
		}));
		jp0.add(new JLabelClick("如何获取", font12, 55, 20, lb -> {
		}));

		jp0 = new JPanelPub.JPanelLineHorizontal();
		setPane1.add(jp0);
		// Status line for the my-server page, as wide as the pop-up less 2. A click copies the
		// proxy address, as the port hint does.
		jp0.add(lbRegi = new JLabelClick(null, font13, wPop - 2, 20, lb -> {
			ThreadUtil.copytoClipboard("127.0.0.1:" + jtfPortL.getText());
			lb.setText("已复制");
		}).setEnabledR(false));

		// Starts logged out: host and count are editable, while the web password, the code field
		// and its button are locked.
		setVisiblelog(false);

		jl.setText("jfdhdsrr");
		jl.setBackground(Color.BLUE);
		jl.setOpaque(true);
		jl.setVerticalTextPosition(JLabel.TOP);
		jl.setHorizontalTextPosition(JLabel.CENTER);

	}

	/** 运行管理员设置 密码 */
	private void setAdminPassword() {
		// Unpins the windows so the input dialogs appear in front. setPopUpWindow is pinned again
		// at the end.
		showDialog();
		String s1 = null, s2 = null;
		while (true) {
			beep();
			if (s1 == null) {
				s1 = JOptionPane.showInputDialog(null, "请设置服务器的 管理员密码.\n6~8位, 需包含数字和字母:", "设置我的服务器的管理员密码",
						JOptionPane.WARNING_MESSAGE);
			} else {
				s1 = JOptionPane.showInputDialog(null, "密码设置错误! 请输入密码,\n需长度6~8位, 包含数字和字母:",
						"设置我的服务器的管理员密码", JOptionPane.ERROR_MESSAGE);
			}
			// Only the length is checked. For example "abc" (3 characters) loops back to the error
			// prompt, and Cancel on any prompt ends the loop.
			if (s1 != null && (s1.length() < 6 || s1.length() > 8))
				continue;
			if (s1 == null)
				break;
			beep();
			s2 = JOptionPane.showInputDialog(null, "请再次输入服务器的 管理员密码:", "设置我的服务器的管理员密码",
					JOptionPane.WARNING_MESSAGE);
			if (s2 == null)
				break;
			// On a match the field is filled and, if logged in as admin, the password is sent and
			// the reply awaited. On a mismatch the user may retry; s1 is reset so the first prompt
			// shows again.
			if (s2.equals(s1)) {
				jtfMyAdminPassword.setText(s2);
				beep();
				if (isLoginMysever && psiLogin != null) {
					if (psiLogin.sendAndWaitStateChange(SocketUtil.stateEditPasswordAdmin, SocketUtil.type_EditAdmin, 3,
							300, "设置管理员密码", s2)) {
						lbRegi.setText(" 设置我的服务器的管理员密码成功!");
						JOptionPane.showConfirmDialog(null, "设置成功!\n请牢记你的密码. 如遗忘,请登陆服务器,\n" + "把程序运行目录下的'set.txt'文件删除,即可清空密码.",
								"设置成功!", JOptionPane.WARNING_MESSAGE);
					} else {
						JOptionPane.showMessageDialog(null, "设置未能成功. \n请确认已经连上服务器,重新登陆. 再试.", "发生错误!",
								JOptionPane.WARNING_MESSAGE);
					}
				} else {
					JOptionPane.showMessageDialog(null, "设置我的服务器的管理员密码失败. \n登陆状态发生了变化.", "设置失败!",
							JOptionPane.ERROR_MESSAGE);
					printStackTrace("登陆状态发生了变化.");
				}
				break;
			}
			beep();
			if (JOptionPane.showConfirmDialog(null, "前后两次输入的密码不一致.\n继续设置?", "设置我的服务器的管理员密码错误",
					JOptionPane.YES_NO_OPTION) == 0) {
				s1 = null;
				continue;
			}
			break;
		}
		setPopUpWindow.setAlwaysOnTop(true);
	}

	/** 连接到指定的服务器 */
	@Override
	public void start(ProxyRemoteServerThread prstConnect) {
		// Any admin login on the previous server is dropped before connecting elsewhere.
		if (psiLogin != null)
			setLogoutMySever();
		if (prstConnect == null) {
			printStackTrace("输入的连接目标是null");
			return;
		}
		// Sets bit values 2, 4 and 8 before starting. Bit 2 lets the timer update the title and the
		// connect button, as the client's listening loop does. connect() refuses to reconnect while
		// bit 8 is clear.
		stateLocal |= 0xe;
		// Moving to another server: the list is walked backwards, skipping null entries, and
		// excIndexO is called for each server still connected.
		if (prstConnect != prstUse) {
			int i = prstList.size();
			ProxyRemoteServerThread prst0;
			while (i-- != 0) {
				if ((prst0 = prstList.getF(i)) != null && prst0.isConnect()) {
					excIndexO("之前的连接 未关闭. 请用restart()重启.");
				}
			}
		} else if (prstConnect.isConnect()) {
			// Reconnecting the same server only logs that it is connected; its thread is still
			// started below.
			System.out.println(StringUtil.toHex(prstUse.getState()) + "已经是连接服务器" + prstUse.host + ":" + prstUse.port);
		}
		// The target becomes the current server first, so notify accepts its events, and then it
		// starts with the try-connect and enable bits.
		prstUse = prstConnect;
		prstConnect.startThread(SocketUtil.stateTryCnt | SocketUtil.stateEnable, SocketUtil.usr_sevr, 0);
	}

	void setVisiblelog(boolean isLogin) {
		// Logged in means the host and count fields lock and the web password and code fields
		// open. Logging out also clears the web password and the status text.
		jtfMyServerIpv.setEditable(!isLogin);
		jtfMyAdminPassword.setEditable(!isLogin);
		jtfMyWebPassword.setEditable(isLogin);
		lbMySIpv.setText(null);
		jtfRegiCode.setEditable(isLogin);
		jbRegiCode.setEnabled(isLogin);
		if (!isLogin) {
			jtfMyWebPassword.setText(null);
			lbRegi.setText(null);
		}
	}

	/** 登出服务器服务器 */
	private void setLogoutMySever() {
		// Clears the admin-login bit on the server. The fields are reset even when no server was
		// logged in.
		if (psiLogin != null) {
			System.out.println("登出服务器" + psiLogin.host);
			psiLogin.clrState(SocketUtil.stateLoginAdmin);
			psiLogin = null;
		}
		isLoginMysever = false;
		setVisiblelog(false);
	}

	/**  初始化 帮助对话框 */
	private void initHelpPopUpWindow() {
		// Built once. The HTML pane starts empty, and the pop-up can be dragged by its text area.
		if (helpPopUpWindow == null) {
			int wp = 620, hp = 420;
			helpPopUpWindow = new PopUpWindow(null, wp, hp);
			JPanel helpPane = new JPanel();
			Color colorBg = new Color(14544622);
			helpPane.setBackground(colorBg);
			JLabelS ibHelp;
			helpPane.add(ibHelp = new JPanelPub.JLabelS("<<无际中转>> 用户端. 版本0.002, 更新日期2023/5/27.", font13B, wp - 40,
					20));
			helpPane.add(new JLabelClick(" x ", font13B, 30, 20, lb -> helpPopUpWindow.hide()));

			ibHelp.setOpaque(false);

			JEditorPane ep = new JEditorPane("text/html", "");
			ep.setEditable(false);
			ep.addHyperlinkListener(new HyperlinkListener() {
				@Override
				public void hyperlinkUpdate(HyperlinkEvent event) {
					String data = event.getDescription();
					if (data.equals("do1")) {
					} else if (data.equals("do2")) {
					}
				}
			});
			JScrollPane scrollPane = new JScrollPane(ep);
			scrollPane.setPreferredSize(new Dimension(wp, hp - 20));

			helpPane.add(scrollPane);
			new DragComponents(ep, helpPopUpWindow);
			helpPopUpWindow.add(helpPane);
		}
	}

	void setDefault() {
		// Each assignment both resets the inherited setting and shows it. The port field shows
		// whatever setPortLocal returns for the default port.
		jcbAutomSwitchServer.setSelected(isAutomSwitchServer = true);
		jcbEnableLocalConnect.setSelected(isEnableLocalConnect = true);
		jtfCountS.setText(String.valueOf(tasksNumber = 1));
		jtfPortL.setText(String.valueOf(setPortLocal(SocketUtil.portLocalProxyServerDefault)));
	}

	void jframeOnTop() {
		// Switching always-on-top on and then off raises the window without pinning it. A window
		// the user pinned is left as is.
		if (!jframe.isAlwaysOnTop()) {
			// 临时置顶, 把窗口带到最前
			jframe.setAlwaysOnTop(true);
			jframe.setAlwaysOnTop(false);
		}
	}

	/**
	 * 从 图形 读取配置
	 *
	 */
	void readSet() {
		// Empty fields are skipped. A thread count outside 1..17 is ignored, so "20" leaves
		// tasksNumber unchanged.
		String s;
		s = jtfPortL.getText();
		if (s != null && !s.isEmpty()) {
			int p = Integer.parseInt(s);
			setPortLocal(p);
		}
		s = jtfCountS.getText();
		if (s != null && !s.isEmpty()) {
			int p = Integer.parseInt(s);
			if (p >= 1 && p < 18 && tasksNumber != p) {
				tasksNumber = p;
			}
		}
	}

	/** 日期 输出 */
	private final DateString ds = new DateString("yyyy/MM/dd HH:mm:ss.SSS");
	/** 表格 数据 */
	public static ListTableModel<ProxyRemoteServerThread> tableModel;
	private ListTableJTable table;

	/** 上次选中的行 */
	int selectedRow = -1;

	/**
	 * Reused for each connection-time cell of column 6, and cleared before each use.
	 */
	StringBuilderSimple sbs = new StringBuilderSimple(38);

	private final JScrollPane newJTable() {
		if (tableModel != null)
			return null;

		// Rows are the entries of prstList in list order, so a row index is a list index.
		tableModel = new ListTableModel<ProxyRemoteServerThread>(prstList) {
			private static final long serialVersionUID = 1363354865181046496L;

			@Override
			protected String[] getColumnNameArray() {
				return new String[] { " ", "服务器", "延时", "网速", "名称", "连接数", "连接时长" };
			}

			@Override
			protected int[] tableColumnsWidth() {
				return new int[] { 20, 150, 40, 50, 90, 25, 80, 160, 80 };
			}

			@Override
			public boolean isEditable(int rowIndex, int columnIndex) {
				return false;
			}

			// Column 0 shows '-' for state 0, 'x' when the connected bit is clear and '√' when it
			// is set.
			@Override
			public Object getValue(ProxyRemoteServerThread value, int col) {
				switch (col) {
				case 0: {
					int st = value.getState();
					return st == 0 ? '-' : ((st & SocketUtil.stateCnt) == 0 ? 'x' : '√');
				}
				case 1:
					return new StringBuilder().append(value.host).append(" : ").append(value.port).toString();
				case 2:
					// "--" when not connected and never measured; "超时" on timeout or above 800000;
					// "错误" for 16777215. Otherwise the value is divided by 2000, so 3000 gives
					// 1.5.
					return (value.getState() & SocketUtil.stateCnt) == 0 && value.timePesponse == 0 ? "--"
							: value.isTimeout() ? "超时"
									: value.timePesponse == 16777215 ? "错误"
											: value.timePesponse > 800000 ? "超时"
													: toStr1d(value.timePesponse / 2000.);
				case 3:
					// Speed is shifted down by 10 with "kb" appended, so 2048 gives "2kb" and 500
					// gives "0kb". Only an exact 0 gives "0".
					return value.speed == 0 ? "0" : (value.speed >>> 10) + "kb";
				case 4:
					return value.name();
				case 5:
					return value.sizeWeb();
				case 6:
					// Connection time is shown only while the connected bit is set.
					return (value.getState() & SocketUtil.stateCnt) == 0 ? "--"
							: sbs.clearR().appendTime(value.getConnectTimeLen());
				default:
					new IndexOutOfBoundsException("无法识别的col:" + col).printStackTrace();
					return null;
				}
			}

			// No cell is editable, so a write is only logged.
			@Override
			public void setValue(ProxyRemoteServerThread cell, int col, Object value) {
				new IndexOutOfBoundsException("不可修改col:" + col).printStackTrace();
			}

			// A full data change clears a JTable's selection, so every refresh, including the
			// timer's each second, selects the remembered row again.
			@Override
			public void fireTableChanged(TableModelEvent e) {
				super.fireTableChanged(e);
				if (selectedRow >= 0 && selectedRow < getRowCount()) {
					table.setRowSelectionInterval(selectedRow, selectedRow);
				}
			}
		};
		table = new ListTableJTable(tableModel);
		table.setFont(font12);
		// 靠右侧Renderer
		DefaultTableCellRenderer RightRenderer = new DefaultTableCellRenderer();
		RightRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
		TableColumnModel columnModel = table.getColumnModel();
		// Delay, speed, connection count and connection time are right-aligned.
		columnModel.getColumn(2).setCellRenderer(RightRenderer);
		columnModel.getColumn(3).setCellRenderer(RightRenderer);
		columnModel.getColumn(5).setCellRenderer(RightRenderer);
		columnModel.getColumn(6).setCellRenderer(RightRenderer);
		table.setRowSelectionAllowed(true);
		// 不可选列
		table.setColumnSelectionAllowed(false);

		table.addMouseListener(new MouseListener() {
			protected JPopupMenu popMouse = null;
			JMenuItem jmiMoveTop, jmiDisable, jmiEdit, jmiRemove;

			// The menu is built on the first right click. Every item acts on prstSelected and
			// selectedRow from the last left click.
			private void init() {
				if (popMouse != null)
					return;
				popMouse = new JPopupMenu();
				popMouse.add(jmiMoveTop = new javax.swing.JMenuItem("移至顶部 (优先使用)"));
				popMouse.add(jmiEdit = new javax.swing.JMenuItem("编辑"));
				popMouse.add(jmiDisable = new javax.swing.JMenuItem("停用"));
				popMouse.add(jmiRemove = new javax.swing.JMenuItem("删除"));

				jmiMoveTop.addActionListener(e -> {
					// Removing and reinserting at 0 changes priority order, since connect() falls
					// back to row 0.
					prstSelected = prstList.remove(selectedRow);
					prstList.insert(0, prstSelected);
					// The moved server stays the selected row, so a delete that follows removes it.
					selectedRow = 0;
					tableModel.fireTableDataChanged();
				});
				jmiDisable.addActionListener(e -> {
					// Closes the server's connections but leaves it in the list.
					prstSelected.closeAll();
				});
				jmiEdit.addActionListener(e -> {
					initSetPopUpWindow();
					if (!setPopUpWindow.isVisible()) {
						setPopUpWindow.popUp(lbSet);
					}
					// The pop-up is switched to the general tab with this server's fields loaded,
					// ready for the add/update button.
					editPsi = prstSelected;
					visibleEditConven();
					lbConvention.clicked();
				});
				jmiRemove.addActionListener(e -> {
					beep();
					int choice = JOptionPane.showConfirmDialog(null, "确认是删除服务器 '" + prstSelected.host + "'? ", "删除服务器",
							JOptionPane.YES_NO_OPTION);
					if (choice == JOptionPane.YES_OPTION) {
						// The server leaves the list, the map and the edit slot, so it can be added again, and
						// the table before its connections close.
						prstSelected = prstList.remove(selectedRow);
						proxyServerMap.remove(prstSelected.getHostPort());
						if (editPsi == prstSelected)
							editPsi = null;
						tableModel.fireTableDataChanged();
						prstSelected.closeAll();
					}
				});
			}

			@Override
			public void mousePressed(MouseEvent e) {
				// 右键
				if (selectedRow >= 0 && prstSelected != null && e.getButton() == MouseEvent.BUTTON3) {
					if (popMouse == null)
						init();
					popMouse.show(table, e.getX(), e.getY());
					table.setRowSelectionInterval(selectedRow, selectedRow);
				}
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				// The connect button mirrors the clicked server. Retrying but not connected shows
				// a disabled "停止", connected shows a green "断开", and otherwise it shows "连接".
				selectedRow = table.getSelectedRow();
				if (selectedRow >= 0 && selectedRow < prstList.size()) {
					prstSelected = tableModel.get(selectedRow);
					if ((prstSelected.getState() & SocketUtil.stateTryCnt) != 0) {
						if (!prstSelected.isConnect()) {
							jbConnect.setText("停止");
							jbConnect.setEnabled(false);
							jbConnect.setForeground(Color.black);
						} else {
							jbConnect.setText("断开");
							jbConnect.setEnabled(true);
							jbConnect.setForeground(new Color(0x22dd48));
						}
					} else {
						jbConnect.setText("连接");
						jbConnect.setEnabled(true);
						jbConnect.setForeground(Color.black);
					}
					// A double left click loads the row for editing, if the general page exists,
					// and restarts the connection on that row.
					if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
						if (prstSelected == null)
							return;

						editPsi = (jtfPassword != null ? prstSelected : null);
						visibleEditSelect();
						restart(selectedRow);
						lbMessageL.setText(null);
					}
				} else {
					// A click below the last row clears the selection.
					selectedRow = -1;
					prstSelected = null;
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
			}

			@Override
			public void mouseEntered(MouseEvent e) {
			}

			@Override
			public void mouseExited(MouseEvent e) {
			}
		});
		return new JScrollPane(table);
	}

	/**
	 * 开始/断开 连接
	 */
	private void connect(boolean isConnect) {
		// When start() has not set bit 8, the button turns red with a restart message instead of
		// connecting.
		if (isConnect && (stateLocal & 8) == 0) {
			jframe.setTitle(" 已经关闭所有连接,请重启程序.   |无际代理");
			jbConnect.setText("连接");
			jbConnect.setForeground(Color.red);
			return;
		}
		if (isConnect) {
			jframe.setTitle(" 正在连接...    |无际代理");
			jbConnect.setEnabled(false);
			jbConnect.setForeground(Color.black);
			// Restarts on the selected row, or on row 0 when the selection is missing or past the
			// end of the list.
			restart(selectedRow >= 0 && selectedRow < prstList.size() ? selectedRow : 0);
		} else {
			jbConnect.setForeground(Color.black);
			// Without a selected row, the server in use is the one stopped.
			if (prstSelected == null)
				prstSelected = prstUse;
			// The button is disabled while closing starts and enabled again at the end, so a stop
			// never leaves it disabled.
			if (prstSelected != null) {
				prstSelected.closeAll();
				jframe.setTitle(" 正在断开.   |无际代理");
				jbConnect.setEnabled(false);
			}
			jbConnect.setEnabled(true);
		}
	}

	/** 启动成功。连接成功等，通知 */
	@Override
	public void notify(ProxyRemoteServerThread prst, int state) {
		// Events before the window exists, or from any server other than the current one, are
		// ignored.
		if (jframe == null || prst != prstUse)
			return;// 不是当前使用的服务器
		switch (state) {
		case SocketUtil.stateConnectSocketS:
			jframe.setTitle((state & 2) == 0 ? " 正在连接...    |无际代理" : " 正在尝试重连...  |无际代理");
			jbConnect.setEnabled(false);
			break;
		case SocketUtil.stateConnectSocketEnd:
			jframe.setTitle(" 连接成功  |无际代理");
			jbConnect.setText("断开");
			jbConnect.setEnabled(true);
			jbConnect.setForeground(new Color(0x22dd48));
			break;
		case SocketUtil.stateCloseSocketS:
			jframe.setTitle(" 正在停止...  |无际代理");
			jbConnect.setText("正在断开");
			jbConnect.setEnabled(false);
			// Closing the server that holds the admin login also logs out and locks the my-server
			// fields.
			if (prst == psiLogin)
				setLogoutMySever();

			break;
		case SocketUtil.stateCloseSocketEnd:
			jframe.setTitle(" 已断开   |无际代理");
			jbConnect.setText("连接");
			jbConnect.setEnabled(true);
			jbConnect.setForeground(Color.black);
			break;
		case SocketUtil.stateCloseAllS:
			jframe.setTitle(" 正在停止...  |无际代理");
			jbConnect.setText("正在断开");
			break;
		case SocketUtil.stateCloseAllEnd:
			jframe.setTitle(" 已断开   |无际代理");
			jbConnect.setText("连接");
			jbConnect.setEnabled(true);
			break;
		case SocketUtil.stateBindException:
			jframe.setTitle(" 本地端口" + getPortLocal() + "被占用   |无际代理");
			break;
		default:
			printStackTrace("无法识别的内容 " + state);

		}
		// Runs for every accepted event, including unrecognised ones.
		tableModel.fireTableDataChanged();

	}
	final List<String[]> noticeArray = new ArrayList<>();

	@Override
	protected void popUpNotice(ProxyRemoteServerThread prst, int type, byte[] ba, int off, int len) {
		// Dispatches on message type. Each branch checks the payload length or string count before
		// using it and logs anything it cannot read.
		if (SocketUtil.type_connect == type) {
			if (len == 2) {
				// The two bytes are read big-endian, so 0x01, 0x02 give 0x0102. The label colour
				// changes for any code, and only the too-frequent code sets the text.
				char err = (char) (((ba[off] & 0xff) << 8) | (ba[off + 1] & 0xff));
				System.out.println((err == SocketUtil.err_connectFast) + StringUtil.toHex(err) + "读到消息 " + type + ", len " + len);
				if (err == SocketUtil.err_connectFast) {
					lbMessageL.setText("连接太频繁,请歇歇再连接 " + prst.host);
				}
				lbMessageL.setClr(9);
			}
		} else if (type == SocketUtil.type_message) {
			try {
				// The first string is printed as the sender and the second is shown with the
				// server's host.
				String[] sa = SocketUtil.toStringArray2(ba, off);
				if (sa.length >= 2) {
					System.out.println("接收到信息[" + sa.length + "],来自'" + sa[0] + "' " + sa[1]);
					lbMessageL.setText(sa[1] + " " + prst.host);
					lbMessageL.setClr(9);
				} else {
					System.out.println("接收信息错误" + sa.length);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else if (type == SocketUtil.type_notice) {
			try {
				beep();
				String[] sa;
				sa = SocketUtil.toStringArray2(ba, off);
				if (sa.length >= 2) {
					// A notice containing "密码错误" marks the server with the edit-error state before
					// the dialog is shown.
					if (sa[1].indexOf("密码错误") >= 0) {
						prst.setState(SocketUtil.stateEditErr);
					}
					showDialog();
					JOptionPane.showMessageDialog(null, sa[1], "来自 " + prst.host + " '" + sa[0] + "' " + "的消息",
							JOptionPane.WARNING_MESSAGE);
				} else {
					System.out.println("接收信息错误" + sa.length);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else if (type == SocketUtil.type_respond) {
			// Only a 4-byte int is accepted, and its low 16 bits must be zero. So 0x00020000 is
			// applied as state, while 0x00020001 is only logged.
			if (len != 4) {
				System.out.println("接收信息错误len=" + len);
				return;
			}
			int respond = FileUtil.readInt(ba, off);
			System.out.println("接收信息len=" + len + "," + StringUtil.toHex(respond));
			if ((respond & 0xffff) != 0) {
				System.out.println("接收信息错误状态=" + StringUtil.toHex(respond));
			} else {
				prst.setState(respond);
			}
		} else if (type == SocketUtil.type_EditAdmin) {
			// An int followed by strings, so at least 8 bytes are needed. The int is checked as in
			// the respond case.
			if (len < 8) {
				System.out.println("接收信息错误len=" + len);
				return;
			}
			int respond = FileUtil.readInt(ba, off);
			System.out.println("接收信息len=" + len + "," + StringUtil.toHex(respond));
			if ((respond & 0xffff) != 0) {
				System.out.println("接收信息错误状态=" + StringUtil.toHex(respond));
			} else {
				prst.setState(respond);
				// With the admin-login bit set, the first string is the web password. A new one
				// replaces the stored password, triggers a new login and is saved. Bit 0x20000
				// selects the registered message with the expiry taken from the second string.
				if ((SocketUtil.stateLoginAdmin & respond) != 0 && jtfMyWebPassword != null) {
					try {
						String[] sa = SocketUtil.toStringArray2(ba, off + 4);
						if (sa != null && sa.length >= 2) {
							jtfMyWebPassword.setText(sa[0]);
							if (!prst.password.equals(sa[0])) {
								prst.password = sa[0];
								prst.sendLogin();
								saveSetToFile();
							}
							lbRegi.setText((respond & 0x20000) == 0 ? "登陆管理员成功. 未注册."
									: "登陆管理员成功. 已注册,有效期至" + sa[1]);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			System.out.println("不明信息" + type);
		}
	}

	void showDialog() {
		// Clears always-on-top on the main window and both pop-ups, so dialogs opened with a null
		// parent are not hidden behind them.
		int v = 0;
		if (jframe != null && jframe.isAlwaysOnTop()) {
			v |= 0x1;
			jframe.setAlwaysOnTop(false);
		}
		if (WindowUtil.isClrAlwaysOnTop(jframe))
			v |= 0x1;
		if (WindowUtil.isClrAlwaysOnTop(setPopUpWindow))
			v |= 0x2;
		if (WindowUtil.isClrAlwaysOnTop(helpPopUpWindow))
			v |= 0x4;
	}

	void closeDialog() {

	}

	/**
	 * Set by start(). Until then saving and restoring do nothing.
	 */
	private String fileSet;

	public void saveSetToFile() {
		// Lines are written as "key:value" with CRLF endings, for example "window:x=100,y=80" and
		// "localPort:<port>". The buffer is sized for about 36 characters per server.
		if (jframe == null || fileSet == null || fileSet.isEmpty())
			return;
		jframe.setVisible(true);
		Rectangle ra = jframe.getBounds();
		StringBuffer sb = new StringBuffer(120 + prstList.size() * 36);
		sb.append("window:x=").append(ra.x).append(",y=").append(ra.y).append("\r\n");
		sb.append("localPort:").append(portLocal).append("\r\n");
		sb.append("indexRegList:").append(indexRegList).append("\r\n");
		// Each server appends its own fields after the "remoteSever:" key, in list order, so the
		// file keeps the priority order.
		prstList.forEach((ps) -> {
			ps.getSet(sb.append("remoteSever:")).append("\r\n");
		});

		FileUtil.writeFile(fileSet, sb);

	}

	/**
	 * Each line is split into a key and a value. Unknown keys are logged, and every line returns
	 * true to the reader.
	 */
	public void restoreSetFromFile() {
		if (fileSet == null)
			return;
		File f = new File(fileSet);
		if (!f.exists() || !f.isFile())
			return;
		FileUtil.readLineFile(f, (lineNumber, sbs) -> {
			System.out.println(sbs);
			String[] kva = sbs.getKeyValue();
			switch (kva[0]) {
			case "window": {
				int size = sbs.subKey().splitLine(',');
				// A quarter of Integer.MIN_VALUE marks a missing coordinate. A missing or
				// off-screen position centres the window; on a 1920-pixel-wide screen, x must stay
				// below 1520.
				int x = Integer.MIN_VALUE / 4, y = Integer.MIN_VALUE / 4;
				for (int i = 0; i != size; i++) {
					String key = sbs.getKey(i);
					if ("x".equals(key)) {
						x = sbs.getValueInt(i);
					} else if ("y".equals(key)) {
						y = sbs.getValueInt(i);
					}
				}

				if (x == Integer.MIN_VALUE / 4 || y == Integer.MIN_VALUE / 4 || x < 0
						|| x >= JPanelPub.ScreenSize.width - jframeW || y < 0
						|| y >= JPanelPub.ScreenSize.height - jframeH) {
					jframe.setLocationRelativeTo(null);
					break;
				} else {
					jframe.setLocation(x, y);
				}
			}
				break;
			case "localPort":
				int p = sbs.getValueInt();
				// Only 3001..59999 is taken from the file. Any other value keeps the constructor's
				// port.
				if (p > 3000 && p < 60000) {
					portLocal = p;
				}
				break;
			case "indexRegList": {
				p = sbs.getValueInt();
				if (p >= 0 && p < 6000000) {
					indexRegList = p;
				}
			}
				break;
			case "remoteSever":
			// Both spellings of the key are read. A server is built with default values and added
			// only when set() accepts the rest of the line.
			case "RemoteSever":
				ProxyRemoteServerThread psi = new ProxyRemoteServerThread("", null, SocketUtil.portRemoteServerDefault, "");
				if (psi.set(sbs.subKey()))
					addServer(psi);
				break;
			default:
				printStackTrace("无法识别的内容 " + sbs.toString());
			}

			return true;
		}

		);
	}

	ProxyAdmin(int portLocal) {
		super(portLocal);
	}

	@Override
	public void start() {
		// The path must exist before visible(), which restores the file and saves it again when
		// the window closes.
		fileSet = ThreadUtil.getAppPath(this) + "/configAdmin.txt";
		System.out.println("设置文件位置 " + fileSet);
		visible();
		// An empty list gets one placeholder server, so the table has a row to edit.
		if (super.isEmpty())
			addServer(new ProxyRemoteServerThread("请修改为 你的服务器地址", "127.10.0.1", SocketUtil.portRemoteServerDefault,
					""));
		test();
		super.start();
		test();
	}

	// 本地代理配置界面

	void test() {

		// Opens the settings pop-up unanchored, here both before and after the proxy starts.
		initSetPopUpWindow();
		setPopUpWindow.popUp(null);
	}

	/**
	 * 管理窗口
	 */
	public static void main(String s[]) {
		// Starts on the default local proxy port. A port saved in the config file replaces it when
		// the window opens.
		new ProxyAdmin(SocketUtil.portLocalProxyServerDefault).start();
	}
}
