/*
 * Builds the Swing window for a local proxy client: a table of remote servers, a connect button, a
 * settings popup and a help popup, all on top of the connection logic inherited from ProxyLocal.
 * start() sets the settings-file path, builds the frame (which reloads saved servers, window
 * position and local port), then starts the base class. A one-second Swing timer and the
 * notify/popUpNotice callbacks keep the title, the connect button and the table in step with the
 * state of prstUse and the other servers. Table clicks set selectedRow and prstSelected, which the
 * popup menu, the connect button and the settings pages all act on. An admin login to one's own
 * server (psiLogin, isLoginMysever) unlocks the web-password and registration fields; leaving that
 * server or its socket closing logs out again.
 */
package Cart;

import PaC.FileUtil;
import PaC.JPanelPub;
import PaC.JPanelPub.DragComponents;
import PaC.JPanelPub.JButtonC;
import PaC.JPanelPub.JCheckBoxS;
import PaC.JPanelPub.JLabelClick;
import PaC.JPanelPub.JLabelS;
import PaC.JPanelPub.JPanelLineHorizontal;
import PaC.JPanelPub.JTextFieldS;
import PaC.JPanelPub.JTextFieldX;
import PaC.JPanelPub.ResizableSplitPane;
import PaC.ListFast;
import PaC.ListFast.GroupSelectOne;
import PaC.NetLink;
import PaC.StringUtil;
import PaC.StringUtil.StringBuilderSimple;
import PaC.TableUtil;
import PaC.TableUtil.ListTableJTable;
import PaC.TableUtil.ListTableModel;
import PaC.ThreadUtil;
import PaC.WindowUtil;
import PaC.WindowUtil.JFrameClosing;
import PaC.WindowUtil.PopUpWindow;

import Sr.SocketUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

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
import javax.swing.WindowConstants;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

public class ProxyLocalJFrame extends ProxyLocal {
	
	//------------------------------------host 客户端连接设置-----------------------------------------
	public static final Toolkit toolkit = Toolkit.getDefaultToolkit();
	/**
	 * Shared system beep that comes before every confirmation, error dialog or rejected input in
	 * this window.
	 */
	public final static void beep() {
		toolkit.beep();
	}
	/**
	 * Builds the main frame once; a second call returns at once because jframe is already set.
	 */
	public void visible() {
		if (jframe != null) {
			return;
		}
		// The closing callback saves the settings and closes the base proxy before the window
		// goes; returning true lets the close go ahead.
		jframe = new JFrameClosing(() -> {
			saveSetToFile();
			super.close();
			return true;
		});
		JPanel contentPane = new JPanel();
		JButton jbRefresh = new JButton("搜索");
		contentPane.add(jbRefresh);
		// Re-measures the latency of every server, then repaints the table so the new values show.
		jbRefresh.addActionListener(e -> {
			readAllTimeDelayUs();
			tableModel.fireTableDataChanged();
		});
		jbConnect = new JButton("连接");
		contentPane.add(jbConnect);
		// The button text picks the direction: "连接" asks for a connection, any other text (断开, 停止)
		// asks for a disconnect.
		jbConnect.addActionListener(e -> connect("连接".equals(jbConnect.getText())));
		contentPane.add(lbMessage = new JLabelClick(-1, "  ", JPanelPub.font13, 90, 20, e1 -> {
		}));
		lbMessage.setEnabled(false);
		contentPane.add(lbSet = new JLabelClick(" 设置 ", e -> {
			initSetPopUpWindow();
			if (!setPopUpWindow.isVisible()) {
				setPopUpWindow.popUp(lbSet);
				visibleEditSelect();
			} else {
				setPopUpWindow.hide();
			}
		}));
		jframe.add(contentPane, BorderLayout.NORTH);
		jframe.add(newJTable(), BorderLayout.CENTER);
		jframe.add(lbMessageL = new JLabelClick(-1, "  ", JPanelPub.font13, 400, 16, e1 -> {
		}), BorderLayout.SOUTH);
		lbMessageL.setEnabled(false);
		new DragComponents(jframe);
		new DragComponents(lbMessage, jframe);
		new DragComponents(lbMessageL, jframe);
		// Must run after jframe exists, because a saved "window" line moves the frame; it also
		// fills the server list before the table is first shown.
		restoreSetFromFile();
		jframe.pack();
		jframe.setSize(jframeW, jframeH);
		// A frame still at x <= 0 after restoring had no usable saved position, so it is centred
		// instead.
		if (jframe.getX() <= 0) {
			jframe.setLocationRelativeTo(null); // 居中
		}
		jframe.setVisible(true);
		jframe.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		// Runs on the Swing event thread once per second; the total rate is shifted right by 10
		// (divided by 1024), so 204800 becomes 200 for the "kb/s" title.
		javax.swing.Timer timer = new javax.swing.Timer(1000, e -> {
			long rateTotal = getRateAllServerTotal() >>> 10;
			isConnectServer();
			// The title is only rewritten while bit 0x2 of stateLocal is set; with bit 0x1 also
			// set it shows the rate, otherwise it offers 连接 when the selected server is no longer
			// trying, and 停止 while a retry is still pending.
			if ((stateLocal & 0x2) != 0) {
				if ((stateLocal & 0x1) != 0) {
					jframe.setTitle(new StringBuilder().append(" ").append(String.valueOf(rateTotal))
							.append(" kb/s  |无际代理").toString());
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
			// Repaints every row each second, so latency, speed and connect time keep moving; the
			// model's fireTableChanged then restores the selected row.
			tableModel.fireTableDataChanged();
			lbMessageL.clr();
		});
		timer.setRepeats(true);
		timer.start();
	}
	JLabelClick lbMessage;
	JLabelClick lbMessageL;
	/**
	 * Fixed frame size, also used by restoreSetFromFile to decide whether a saved position still
	 * fits on screen.
	 */
	private static final int jframeW = 400;
	private static final int jframeH = 200;
	private JFrameClosing jframe;
	JButton jbConnect;
	private boolean isChange;
	//-----------------------------set 服务器查询设置-----------------------------
	private final int wPop = 323;
	private final int hPop = 221;
	private PopUpWindow setPopUpWindow;
	JLabelClick lbConvention, lbSever, lbAdd, lbSeverIpv;
	JLabelClick lbRegi, lbRegi1;
	JLabelS lbMySIpv, lbWebPassword;
	JTextFieldS jtfMyServerIpv;
	JTextFieldS jtfMyWebPassword;
	JTextFieldS jtfRegiCode;
	int selectSetPage;
	JButtonC jbMyAdminPassword, jbMyServer, jbWebPassword, jbRegiCode;
	boolean isLoginMysever;
	JPasswordField jtfMyAdminPassword;
	ProxyRemoteServerThread psiLogin;
	/** Admin logins wait for their server here, off the event thread and one after another. */
	private final ExecutorService loginExecutor = Executors.newSingleThreadExecutor();
	JLabelClick lbPortLc;
	private JLabel lbSIpv, lbSet;
	private JCheckBoxS jcbOnTop;
	private JTextField jtfServerIpv, jtfPassword, jtfName, jtfPortL, jtfCountS;
	JCheckBoxS jcbAutomSwitchServer, jcbEnableLocalConnect;
	/**
	 * Builds the settings popup on first use. Later calls only reset the port hint, which reads
	 * 已复制 after a click has copied the proxy address.
	 */
	private void initSetPopUpWindow() {
		if (setPopUpWindow != null) {
			lbPortLc.setText("(需同时在浏览器修改)");
			return;
		}
		// With no frame yet (test() can call this first) the popup gets a throwaway JFrame as
		// owner.
		setPopUpWindow = new PopUpWindow(jframe != null ? jframe : new JFrame(), wPop, hPop);
		JPanel topPane = new JPanel(new GridLayout(1, 1, 0, 0));
		JPanel setPane = new JPanel(new GridLayout(9, 1, 0, 0));
		JPanel setPane1 = new JPanel(new GridLayout(6, 1, 0, 0));
		ResizableSplitPane setRS = new ResizableSplitPane(JSplitPane.VERTICAL_SPLIT, setPane1, new JLabel("ssafaaffaf"),
				jframe, 1);
		setRS.setDividerLocation(140);
		setRS.setDividerSize(0);
		ResizableSplitPane hSplitPane = new ResizableSplitPane(JSplitPane.VERTICAL_SPLIT, topPane, null, jframe, 1);
		hSplitPane.setDividerLocation(21);
		hSplitPane.setDividerSize(0);
		new DragComponents(hSplitPane, setPopUpWindow);	//可拖动 内容界面
		JPanelLineHorizontal jp0 = new JPanelLineHorizontal();
		topPane.add(jp0);
		// Two tabs, 常规 at index 0 and 我的服务器 at index 1; visibleEditSelect relies on this order
		// through getSelectIndex().
		gs = new GroupSelectOne(2);
		jp0.add(lbConvention = new JLabelClick("常规", JPanelPub.font13B, 100, 20, lb -> {
			hSplitPane.setRightComponent(setPane);
			gs.select(lb);
		}));
		lbConvention.setColorSelectDefault();
		gs.add(lbConvention);
		// The server page is built lazily inside its click handler, so jtfMyServerIpv stays null
		// until that tab has been opened once.
		jp0.add(lbSever = new JLabelClick("我的服务器", JPanelPub.font13B, 100, 20, lb -> {
			initSetSever(setRS);
			hSplitPane.setRightComponent(setRS);
			gs.select(lb);
		}));
		lbSever.setColorSelectDefault();
		gs.add(lbSever);
		gs.select(lbConvention);
		lbSever.clicked();		//	初始化配置
		jp0.add(new JLabelClick(" 帮助 ", JPanelPub.font13, 60, 20, e1 -> {
			if (helpPopUpWindow == null) {
				initHelpPopUpWindow();
			}
			if (!helpPopUpWindow.isVisible()) {
				helpPopUpWindow.popUp(null);
				helpPopUpWindow.setAlwaysOnTop(false);
			} else {
				helpPopUpWindow.hide();
			}
		}));
		// Closing the popup with edits pending: the prompt only appears while the host field still
		// equals the edited server's host and its password or name text differs. In every case the
		// form is read into the settings, saved to file and the table repainted.
		jp0.add(new JLabelClick(" x ", JPanelPub.font13B, 60, 20, e1 -> {
			if (editPsi != null && jtfServerIpv.getText().equals(editPsi.host)) { // 编辑查询窗口
				if (!jtfPassword.getText().equals(editPsi.password) || !jtfName.getText().equals(editPsi.name)) {
					beep();
					showDialog();
					int index = JOptionPane.showConfirmDialog(null,
							"服务器 '" + editPsi.host + "' 的内容已经被修改,\n是否保存 ? ", "编辑 服务器", JOptionPane.YES_NO_OPTION); //弹出选择框
					if (index == JOptionPane.YES_OPTION) {
						editPsi.password = jtfPassword.getText();
						editPsi.name = jtfName.getText();
					}
				}
			}
			readSet();
			saveSetToFile();
			setPopUpWindow.hide();
			if (helpPopUpWindow != null) {
				helpPopUpWindow.hide();
			}
			tableModel.fireTableDataChanged(); //重新显示表格
		}));
		// 常规页面
		initSetConvention(setPane);
		setPopUpWindow.add(hSplitPane);
	}
	private JScrollPane jspHelp;
	private PopUpWindow helpPopUpWindow;
	/**
	 * Builds the help popup once, a read-only HTML pane inside a scroll pane of 600 by 460;
	 * jspHelp is kept so the registration hint can scroll it.
	 */
	private void initHelpPopUpWindow() {
		if (helpPopUpWindow == null) {
			int wp = 600;
			int hp = 480;
			helpPopUpWindow = new PopUpWindow(jframe, wp, hp);
			JPanel helpPane = new JPanel();
			Color colorBg = new Color(14544622);
			helpPane.setBackground(colorBg);
			JLabelS ibHelp;
			helpPane.add(ibHelp = new JLabelS("<<无际中转>> 用户端. 版本0.002, 更新日期2023/5/27.", JPanelPub.font13B, wp - 40, 20));
			helpPane.add(new JLabelClick(" x ", JPanelPub.font13B, 30, 20, lb -> helpPopUpWindow.hide()));
			ibHelp.setOpaque(false);		//设置组件透明 
			JEditorPane ep = new JEditorPane("text/html", "<!DOCTYPE html>" +
                    "<html><head>\r\n" + 
                    "    <meta charset=\"UTF-8\">\r\n" + 
                    "    <title>使用说明</title>\r\n" + 
                    "    <style>\r\n" +
                    "        body {font-family: Arial, sans-serif;margin: 20px; }\r\n" +
                    "        \r\n" +
                    "        h1 {color: #333333; }\r\n" +
                    "        p { color: #666666; line-height: 1.5; }\r\n" +
                    "        ul { margin: 0; padding: 0; list-style-type: none; }\r\n" +
                    "        ul li::before { content: \"✔\"; margin-right: 10px;  }\r\n" +
                    "    </style>\r\n" +
                    "</head> <body> <h1>产品详细使用说明</h1>\r\n" + 
                    "    <h2>1. 产品概述</h2>\r\n" + 
                    "    <p>这是爱好AI的科研宅男开发的，桥接上网软件。你只需简单几步，花约十几分钟，就能拥有安全，超好用的桥接上网。让我们开始吧。</p>\r\n" + 
                    "    <h2>2. 使用条件</h2><ul>\r\n" +
                    "        <li>首先，你得有一个能上网的远程服务器。网上9.9元/月的多得很。很多都支持一个月支付。</li>\r\n" + 
                    "        <li>为什么要用自己的服务器？ 有外贸经验，或登陆ChatGPT等的用户就知道了。</li>\r\n" + 
                    "        <li>Shopify等对网络地址有识别。用别人地址登陆的很可能会被关联到不良商家。</li>\r\n" + 
                    "        <li>辛辛苦苦赚的钱，很可能被冻结，说没就没了。或一些网站，注册总是弹出很多烦人认证。别人做坏事要你背锅。</li>\r\n" + 
                    "        <li>安全性和隐私更没有保障。 </li>\r\n" + 
                    "        <li>连自己的服务器，独享稳定的带宽，多好啊。只需两大步，你就能做好。</li>\r\n" + 
                    "        <li>提示，买服务器重点是选带宽高的。3M以上才够看高清晰视频，建议是5M。cup、内存等不用关心，选最低的就好。 由于程序是经过严谨优化，cpu常用不到1%，内存最低50M就可运行。所以选单核的、1G内存就可。推荐选linux ubuntu系统。</li>\r\n" + 
                    "    </ul>\r\n" +
                    "    <h2>3. 安装</h2>\r\n" + 
                    "    <p>软件的基本原理是，在远程服务器上安装服务器程序，在本地电脑打开电脑端程序，简单设置代理，就能上网了。<br>\r\n" +
                    "    相当于你的所有上网，都是在远程服务器上的。所有操作，运行程序都是在本地电脑。只是一个网络的映射。</br></p>\r\n" + 
                    "    <ul>\r\n" + 
                    "        <li>第一步,安装远程服务器的运行程序。 这里以linux为例。</li>\r\n" + 
                    "        <li>由于程序是基于Java1.8开发的，所以先需要安装Java环境。</li>\r\n" + 
                    "        <li>连接服务器，推荐用宝塔。只需在本地电脑端下载宝塔，安装即可。服务器不用下任何程序，我们主要是用他的命令行窗口。</li>\r\n" + 
                    "        <li>打开宝塔，按+添加服务器。只需填上商家给你的地址、端口、和密码即可，其他任何东西不需要填。输入无误，连接后会出现命令行对话框，如‘root@ecs-5522:~#’，说明你已经登陆。 </li>\r\n" + 
                    "        <li>1，首先执行 sudo apt update 命令。</li>\r\n" + 
                    "        <li>2，然后输入 java。如果系统已经自带java，将会提示很多使用方法。否则，会提示没有发现，但可以安装。</li>\r\n" + 
                    "        <li>一般系统是不带的。在提示的可安装的各种版本里，点击1.8版本，等待安装完成即可。如果点击的提示命令行不能自动运行，可以将一行Ctrl+V复制下来，粘贴到输入框，按Enter即可。</li>\r\n" + 
                    "        <li>3，安装完成后，输入java -version 命令查看是否安装成功。</li>\r\n" + 
                    "        <li>第二步，上传服务器程序sever.jar。</li>\r\n" + 
                    "        <li>最好是建一个独立的文件夹存放。</li>\r\n" + 
                    "        <li>上传完毕后，输入命令nohup java -jar sever.jar >p 2>&1 & ,启动程序。命令的意思是执行sever.jar，在关闭会话框后依然保持运行。输出报告在文件p。</li>\r\n" + 
                    "        <li>可以输入命令cat p，看运行报告。显示是成功启动，即可。 </li>\r\n" + 
                    "        <li>第三步，开放服务器的端口。程序使用的端口是8990。执行如下命令</li>\r\n" + 
                    "        <li>netstat -aptn，查看所有被占用的端口。如果显示有8990...java,说明已在运行。</li>\r\n" + 
                    "        <li>iptables -I INPUT -p tcp --dport 8990 -j ACCEPT，开放端口，使外部可以访问。</li>\r\n" + 
                    "        <li>iptables-save，保存设置。至此，服务器端安装完成。</li>\r\n" + 
                    "        <li>第四步，打开本地电脑程序cli.jar。点设置，添加刚才服务器的地址，会在表格里显示打钩，表示已经连上。</li>\r\n" + 
                    "        <li>第五步，设置本地的浏览器上网代理，地址为127.0.0.1:8900。</li>\r\n" + 
                    "        <li>推荐多装一个浏览器，如360浏览器。可以单独设置是用代理上网。360浏览器设置路径：点击右上角三条横杆图标，选择 更多工具-代理服务器。</li>\r\n" + 
					"    </ul>\r\n" +
                    "    <h2>4. 法律声明</h2>\r\n" + 
                    "    <p>本软件只供贸易经营、或科研需要使用。不得利用其做任何违法，或损害国家、民族利益的事。使用必须遵守当地的法律法规。需遵守以下行为：</p>\r\n" + 
                    "    <ul>\r\n" + 
                    "      <li>不得用于政治。</li>\r\n" + 
                    "      <li>不得用于散播谣言。</li>\r\n" + 
                    "      <li>软件作者有软件的所有解释权。当使用者有用于违法行为，或危害社会行为，作者有权停止其软件运行，并保留追究法律责任权。</li>\r\n" + 
                    "      <li>作者不对使用者使用不当、或软件的错误，产生的直接损失、或间接损失，负任何责任。</li>\r\n" + 
                    "      <li>因不可抗力，或政策原因，使不能使用软件、作者停止提供支持，作者可以不做任何补偿，不做解释。</li>\r\n" + 
                    "      <li>若你继续使用本软件，视为同意本文的所有条款。</li>\r\n" + 
                    "    </ul>\r\n" + 
                    "\r\n" + 
                    "    <h2>5. 费用和支持</h2>\r\n" + 
                    "    <p>软件大部分功能是免费的。</p>\r\n" + 
                    "    <ol>\r\n" + 
                    "      <li>首次使用，前7天免费。之后每天只能免费使用2小时。</li>\r\n" + 
                    "      <li>可以通过代码仓库，如github，获得在线文档和使用指南。https://code.example/project</li>\r\n" + 
                    "      <li>电子邮件支持：support@mail.example</li>\r\n" + 
                    "      <li>如你有任何建议，或发现有bug，可发邮件与作者沟通。谢谢！</li>\r\n" + 
                    "    </ol>\r\n" + 
                    "    <h2>6. 下一个版本的期待</h2>\r\n" + 
                    "    <p>希望消耗一点cpu资源，压缩传输的数据，提升约5~10%上网速度，减少流量。cpu消耗期待低于5%。</p>\r\n" + 
                    "    <ul><br>\r\n" + 
                    "        <li>谢谢你的支持，现在愉快的上网去吧。</li>\r\n" + 
                    "    </br></ul>\r\n" + 
                    "    <p></p><p></p>\r\n</body></html>");
            ep.setEditable(false);  // 设置为不可编辑
            ep.addHyperlinkListener(new HyperlinkListener() {
            	@Override
            	public void hyperlinkUpdate(HyperlinkEvent e) {
            		String data = e.getDescription();
            		if (data.equals("do1")) {
            			
            		} else if (data.equals("do2")) {
            			
            		}
            	}});
            // The scroll pane is stored in a field because the 如何获取 handler scrolls it to y = 400
            // to show the support section.
            jspHelp = new JScrollPane(ep);
            JPanelPub.addPopupMenu_Copy(ep);
            jspHelp.setPreferredSize(new Dimension(wp, hp - 20));
            helpPane.add(jspHelp);
            helpPopUpWindow.add(helpPane);
		}
	}
	/** 查询双击后的编辑(editPsi) **/
	private void visibleEditSelect() {
		if (editPsi != null) {
			if (gs.getSelectIndex() == 0) {
				visibleEditConven();
			} else {
				if (jtfMyServerIpv != null) {
					jtfMyServerIpv.setText(editPsi.host);
				}
			}
		}
	}
	/** 查询双击后的编辑(editPsi) **/
	private void visibleEditConven() {
		if (editPsi != null && jtfPassword != null) {  // 在初始化 initSetConvention(jp1)之前为null
			jtfServerIpv.setText(editPsi.host);
			jtfPassword.setText(editPsi.password);
			jtfName.setText(editPsi.name());
		}
	}
	//---------------------------------- jp1 常规 页面 -----------------------------
	private GroupSelectOne gs;
	/**
	 * Lays out the general page row by row into jp1; lbSIpv works as a marker that the page was
	 * already built, and a second call only logs a stack trace.
	 */
	private void initSetConvention(JPanel jp1) {
		if (lbSIpv != null) {
			StringUtil.printStackTrace("重复初始化.");
			return;
		}
		JPanelLineHorizontal jp0 = new JPanelLineHorizontal();
		jp1.add(jp0);
		jp0.add(new JLabelS("添加上网服务器:  ", JPanelPub.font13, 110, 20));
		jp0.add(jtfServerIpv = new JTextFieldS("0.0.0.0", 135, 18, JPanelPub.font16));
		jp0.add(lbSIpv = new JLabelS(" ", JPanelPub.font13, 40, 20, new Color(0x00f0_3131)));
		jp0 = new JPanelLineHorizontal();
		jp1.add(jp0);
		jp0.add(new JLabelS("密码(公用的无需):", JPanelPub.font13, 110, 20));
		jp0.add(jtfPassword = new JTextFieldS("", 70, 18, JPanelPub.font13));
		jp0.add(new JLabelS(" 名称:", JPanelPub.font13, 50, 20));
		jp0.add(jtfName = new JTextFieldS("", 70, 18, JPanelPub.font13));
		jp0 = new JPanelLineHorizontal();
		jp1.add(jp0);
		// Clearing the whole list needs a yes in the dialog, then the emptied list is saved at
		// once so a restart does not bring the servers back.
		jp0.add(new JLabelClick("清空列表的所有服务器", JPanelPub.font13, 150, 20, lb -> {
			beep();
			showDialog();
			int index = JOptionPane.showConfirmDialog(null, "清空列表的所有服务器后不可上网.\n确认要进行删除操作？", "清空列表的所有服务器",
					JOptionPane.YES_NO_OPTION); //弹出选择框
			if (index == JOptionPane.YES_OPTION) {		//如果选择是
				clear();
				saveSetToFile();
				tableModel.fireTableDataChanged();
			}
		}));
		jp0.add(new JLabelClick("测试", JPanelPub.font13B, 80, 20, e1 -> {
		}));
		// Add doubles as save-edit: an invalid IPv4 text only shows an error; a host equal to
		// editPsi.host updates that entry in place; any other host is added, and addServer
		// returning null means it is already listed.
		jp0.add(lbAdd = new JLabelClick("添加", JPanelPub.font13B, 80, 20, e1 -> {
			String s = jtfServerIpv.getText();
			if (!NetLink.isIpv4(s)) {
				lbSIpv.setText("x不正确");
			} else {
				lbSIpv.setText(null);
				if (editPsi != null && s.equals(editPsi.host)) {
					editPsi.password = jtfPassword.getText();
					editPsi.name = jtfName.getText();
					tableModel.fireTableDataChanged();
					// A server that is trying to connect gets a login message with the new
					// password right away, so the change applies without reconnecting.
					if (editPsi.isTryConnect()) {
						try {
							editPsi.write(SocketUtil.type_login, 0, editPsi.use, editPsi.password); // 修改密码
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				} else if (addServer(jtfName.getText(), s, jtfPassword.getText()) == null) {
					lbSIpv.setText("x已经存在");
					beep();
				}
				saveSetToFile();
				tableModel.fireTableDataChanged();
			}
		}));
		jp0 = new JPanelLineHorizontal();
		jp1.add(jp0);
		jp0.add(new JLabelS("本地代理127.0.0.1 : ", JPanelPub.font13B, 130, 20));
		jtfPortL = new JTextFieldS(String.valueOf(portLocal), 60, 18, JPanelPub.font16B);
		// The port field is limited to 3000..60000; readSet passes its value to setPortLocal when
		// the popup closes.
		JPanelPub.setInt(jtfPortL, 3000, 60000);
		jp0.add(jtfPortL);
		jp0.add(lbPortLc = new JLabelClick("(需同时在浏览器修改)", JPanelPub.font13, 125, 20,
				lb -> {
					ThreadUtil.copytoClipboard("127.0.0.1:" + jtfPortL.getText());
					lb.setText("已复制");
				}).setEnabledR(false));
		jp0 = new JPanelLineHorizontal();
		jp1.add(jp0);
		jcbAutomSwitchServer = new JCheckBoxS("自动切换最快的服务器.  ", isAutomSwitchServer, b -> isAutomSwitchServer = b);
		jp0.add(jcbAutomSwitchServer);
		jp0.add(new JCheckBoxS("开机自动运行.", true, e1 -> {
		}));
		jp0 = new JPanelLineHorizontal();
		jp1.add(jp0);
		jp0.add(new JLabelS("同时连接服务器数(非Vip用户<=2个)", JPanelPub.font13, 220, 20));
		jp0.add(jtfCountS = new JTextFieldS(String.valueOf(1), 30, 18, JPanelPub.font16B));
		// The connection-count field allows 1..18, but readSet only takes values from 1 to 17 (p <
		// 18), so 18 is ignored.
		JPanelPub.setInt(jtfCountS, 1, 18);
		jp0 = new JPanelLineHorizontal();
		jp1.add(jp0);
		jp0.add(jcbEnableLocalConnect = new JCheckBoxS("启用本机上网 (只在不能访问时,才用代理).", true,
				b -> isEnableLocalConnect = b));
		jp0 = new JPanelLineHorizontal();
		jp1.add(jp0);
		jp0.add(jcbOnTop = new JCheckBoxS("窗口显示总在最上层.  ", false, b -> jframe.setAlwaysOnTop(b)));
		jp0.add(new JLabelClick("恢复为默认设置", JPanelPub.font13B, 140, 20, e1 -> {
			setDefault();
			saveSetToFile();
		}));
	}
	//------------------------------------my sever 我的服务器-----------------------------------------
	public JScrollPane editorPane() {
		JEditorPane editorPane = new JEditorPane();
		JScrollPane scrollPane = new JScrollPane( editorPane );
		editorPane.setEditable(false);
		editorPane.addHyperlinkListener( hyperlinkUpdate() );
		String path = "http://blog.example";
		try {
			editorPane.setPage(path) ;
		} catch (IOException e) {
			System.out.println("读取页面 " +path+ " 出错. " +e.getMessage());
		}
		return scrollPane;
	}
	/**
	 * On an activated link, frame-targeted links are handed to the HTMLDocument so only that frame
	 * changes; any other link loads its URL into the same pane, and errors are printed.
	 */
	public HyperlinkListener hyperlinkUpdate() {
		return new HyperlinkListener() {
			@Override
			public void hyperlinkUpdate(HyperlinkEvent e) {
				if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED ) {
					JEditorPane pane = (JEditorPane) e.getSource();
					if (e instanceof HTMLFrameHyperlinkEvent) {
						HTMLFrameHyperlinkEvent evt = (HTMLFrameHyperlinkEvent)e;
						HTMLDocument doc = (HTMLDocument)pane.getDocument();
						doc.processHTMLFrameHyperlinkEvent(evt);
					} else {
						try {
							pane.setPage(e.getURL());
						} catch (Throwable t) {
							t.printStackTrace();
						}
					}
				}
			}
		};
	}
	//-----------------------------------------------------------
	private void initSetSever(ResizableSplitPane setRS1) {
		if (jtfMyServerIpv != null) {
			return;
		}
		new DragComponents(setRS1, setPopUpWindow);	//可拖动 内容界面
		JPanel setPane1 = (JPanel) setRS1.getLeftComponent();
		JLabel jl = (JLabel) setRS1.getRightComponent();
		JPanelLineHorizontal jp0 = new JPanelLineHorizontal();
		setPane1.add(jp0);
		jp0.add(new JLabelS("管理上网服务器 : ", JPanelPub.font13, 105, 20));
		jp0.add(jtfMyServerIpv = new JTextFieldS("0.0.0.0", 135, 18, JPanelPub.font16));
		jp0.add(lbMySIpv = new JLabelS(" ", JPanelPub.font13, 65, 20, new Color(0x00f0_3131)));
		jp0 = new JPanelLineHorizontal();
		setPane1.add(jp0);
		jp0.add(new JLabelS("管理员密码 :", JPanelPub.font13, 100, 20));
		jp0.add(jtfMyAdminPassword = new JPasswordField());
		jtfMyAdminPassword.setColumns(8);
		jtfMyAdminPassword.setEchoChar('★');
		jp0.add(new JLabelS("", JPanelPub.font13, 15, 20));
		// The admin-password button only acts while logged in; setVisiblelog also hides it when
		// logged out.
		jp0.add(jbMyAdminPassword = new JButtonC("设置", JPanelPub.font13, 40, 20, e -> {
			if (isLoginMysever) {
				setAdminPassword();
			}
		}));
		jp0.add(new JLabelS("", JPanelPub.font13, 5, 20));
		jp0.add(jbMyServer = new JButtonC("登入", JPanelPub.font13, 40, 20, e -> {
			if (!isLoginMysever) {
				loginMySever();
			} else {
				setLogoutMySever();
			}
		}));
		jp0 = new JPanelLineHorizontal();
		setPane1.add(jp0);
		jp0.add(new JLabelS("设置上网密码 : ", JPanelPub.font13, 90, 20));
		jp0.add(jtfMyWebPassword = new JTextFieldS(null, 90, 20, JPanelPub.font16));
		jp0.add(lbWebPassword = new JLabelS(-1, "6~8位,含字母", JPanelPub.font12, 90, 25));
		// An empty entry, or one that StringUtil.rulePassword accepts (returns null for), is sent;
		// otherwise the rule's message is shown in place of the hint.
		jp0.add(jbWebPassword = new JButtonC("设置", JPanelPub.font13, 40, 20, e -> {
			String s = jtfMyWebPassword.getText();
			beep();
			String info;
			if (!s.isEmpty() && (info = StringUtil.rulePassword(s)) != null) {
				lbWebPassword.setText(info);
			} else {
				// Posted back onto the event queue; the clear-then-send order makes the
				// stateEditPasswordWeb bit that the wait looks for come only from this request's
				// reply.
				EventQueue.invokeLater(() -> {
					if (!isLoginMysever || psiLogin == null) {
						StringUtil.printStackTrace("未登陆");
					} else {
						psiLogin.clrState(SocketUtil.stateEditPasswordWeb);
						if (psiLogin.sendAndWaitStateChange(SocketUtil.stateEditPasswordWeb, SocketUtil.type_EditAdmin, 1, 300, "设置上网密码", s)) {
							lbWebPassword.setText(" 设置成功!");
						} else {
							lbWebPassword.setText(" 设置不成功. 请确保网络是连接.");
						}
					}
				});
			}
		}));
		jp0 = new JPanelLineHorizontal();
		setPane1.add(jp0);
		jp0.add(new JLabelS("", JPanelPub.font13, 5, 20));
		jp0.add(jtfRegiCode = new JTextFieldX("请输入注册码", 170, 18, JPanelPub.font13));
		jp0.add(new JLabelS("", JPanelPub.font13, 6, 20));
		// Registration runs on its own thread so the window keeps painting while the server is
		// waited on; field and button are disabled meanwhile and enabled again either way.
		jp0.add(jbRegiCode = new JButtonC("绑定注册码", JPanelPub.font13, 80, 20, e -> {
			String s = jtfRegiCode.getText();
			if (!SocketUtil.isUsrRegCode(s)) {
				beep();
				lbRegi.setText("注册码不正确");
			} else {
				new Thread(() -> {
					jtfRegiCode.setEditable(false);
					jbRegiCode.setEnabled(false);
					lbRegi.setText("正在验证...");
					// Fails without an admin connection or without a state change; the code is
					// sent together with the connection's remote IPv4 address.
					if (psiLogin == null || !psiLogin.isConnect()
							|| !psiLogin.sendAndWaitStateChange(0x100000, 13, 3, 300,
							"软件注册", s + ("公网地址") + psiLogin.getRemoteIpv4())) {
						beep();
						showDialog();
						JOptionPane.showMessageDialog(null, "操作未能成功. \n请稍后再试.", "发生错误!", JOptionPane.WARNING_MESSAGE);
					} else {
						lbRegi.setText(" 注册码已提交认证!");
						lbRegi.setClr(0x0F);
					}
					jtfRegiCode.setEditable(true);
					jbRegiCode.setEnabled(true);
				}).start();
			}
		}));
		// Once more than 25 characters are typed, the code is checked as it changes and either
		// rejected or its decoded info is shown in lbRegi.
		JPanelPub.listenChange(jtfRegiCode, 34, s -> {
			if (s.length() > 25) {
				if (!SocketUtil.isUsrRegCode(s)) {
					beep();
					lbRegi.setText("注册码不正确");
				} else {
					lbRegi.setText(SocketUtil.getRegCodeInfoUsr(s));
				}
			}
		});
		// A yes opens the help popup and scrolls to y = 400, where the support section sits.
		jp0.add(new JLabelClick("如何获取", JPanelPub.font12, 55, 20, lb -> {
			beep();
			showDialog();
			int index = JOptionPane.showConfirmDialog(null,
					"目前只能通过邮件,或代码仓库，如github获取。\n请点击<帮助>查看。", "获取注册码", JOptionPane.YES_NO_OPTION); //弹出选择框
			if (index == JOptionPane.YES_OPTION) {		//如果选择是
				initHelpPopUpWindow();
				if (!helpPopUpWindow.isVisible()) {
					helpPopUpWindow.popUp(null, null);
				}
				helpPopUpWindow.setAlwaysOnTop(false);
				jspHelp.getViewport().setViewPosition(new Point(0, 400));
			}
		}));
		jp0 = new JPanelLineHorizontal();
		setPane1.add(jp0);
		jp0.add(lbRegi = new JLabelClick(null, JPanelPub.font13, 321, 20, lb -> {
			ThreadUtil.copytoClipboard("127.0.0.1:" + jtfPortL.getText());
			lb.setText("已复制");
		}).setEnabledR(false));
		// The page starts in logged-out mode, so the password and registration inputs stay locked
		// until loginMySever succeeds.
		setVisiblelog(false);
		jl.setText(" 服务器资源详情");
		jl.setBackground(new Color(0x004b4bf9));
		jl.setOpaque(true);
		jl.setVerticalAlignment(JLabel.TOP); 			//使文字顶端对齐
        jl.setVerticalTextPosition(JLabel.TOP); 		//使文字顶端对齐
        jl.setHorizontalTextPosition(JLabel.CENTER); 	//水平居中
	}
	/**
	 * Asks for the admin password, then for it again, looping until both match, the user cancels,
	 * or the user declines to retry. Only the length is checked here: "abc" (3 chars) loops back
	 * with the error prompt, "abc123456" (9) too. On a match it sends the password once and shows
	 * the outcome.
	 */
	private void setAdminPassword() {
		showDialog();
		String password = null;
		String str = null;
		while (true) {
			beep();
			if (password == null) {
				password = JOptionPane.showInputDialog(null,
						"请设置服务器的 管理员密码.\n6~8位, 需包含数字和字母:",
						"设置我的服务器的管理员密码", JOptionPane.WARNING_MESSAGE);
			} else {
				password = JOptionPane.showInputDialog(null,
						"密码设置错误! 请输入密码,\n需长度6~8位, 包含数字和字母:",
						"设置我的服务器的管理员密码", JOptionPane.ERROR_MESSAGE);
			}
			// A wrong length keeps password non-null, so the next prompt is the error version; a
			// cancel leaves it null and the next check quits.
			if (password != null && (password.length() < 6 || password.length() > 8)) {
				continue;
			}
			if (password == null) {
				break;
			}
			beep();
			str = JOptionPane.showInputDialog(null,
					"请再次输入服务器的 管理员密码:",
					"设置我的服务器的管理员密码", JOptionPane.WARNING_MESSAGE);
			if (str == null) {
				break;
			} else if (str.equals(password)) {
				jtfMyAdminPassword.setText(str);
			} else {
				beep();
				int choice = JOptionPane.showConfirmDialog(null,
						"前后两次输入的密码不一致.\n继续设置?",
						"设置我的服务器的管理员密码错误", JOptionPane.YES_NO_OPTION);
				// Resetting password to null makes the next prompt the plain first one again.
				if (choice == JOptionPane.YES_OPTION) {
					password = null;
					continue;
				}
				break;
			}
			beep();
			showDialog();
			if (isLoginMysever && psiLogin != null) {
				// Success needs both the wait to report a change and the stateEditPasswordAdmin
				// bit to be set afterwards.
				if (psiLogin.sendAndWaitStateChange(SocketUtil.stateEditPasswordAdmin, SocketUtil.type_EditAdmin, 3, 300, "设置管理员密码", str) && (psiLogin.getState() & SocketUtil.stateEditPasswordAdmin) != 0) {
					lbRegi.setText(" 设置我的服务器的管理员密码成功!");
					JOptionPane.showConfirmDialog(null,
							"设置成功!\n请牢记你的密码. 服务器端程序重启后,\n密码仍然有效.", "设置成功!", JOptionPane.OK_CANCEL_OPTION);
				} else {
					showDialog();
					JOptionPane.showMessageDialog(null, "设置未能成功. \n请确认已经连上服务器,重新登陆. 再试.", "发生错误!",
							JOptionPane.WARNING_MESSAGE);
				}
			} else {
				JOptionPane.showMessageDialog(null, "设置我的服务器的管理员密码失败. \n登陆状态发生了变化.", "设置失败!",
						JOptionPane.ERROR_MESSAGE);
				StringUtil.printStackTrace("登陆状态发生了变化.");
			}
			break;
		}
		// Puts the settings popup back on top after showDialog lowered it for the dialogs.
		setPopUpWindow.setAlwaysOnTop(true);
	}
	/**
	 * Logs in as admin to the server typed in the field. Any previous admin session is ended
	 * first; the server is found under "host:defaultPort" or added under the name 我的服务器 with the
	 * typed password. If another connected server is in use, the user must agree to stop it.
	 */
	private void loginMySever() {
		if (psiLogin != null) {
			StringUtil.printStackTrace("有登陆未退出");
			setLogoutMySever();
		}
		isLoginMysever = false;
		String host = jtfMyServerIpv.getText();
		if (!NetLink.isIpv4(host)) {
			beep();
			lbMySIpv.setText("x不正确");
		} else {
			String hostPort = host + ":" + SocketUtil.portRemoteServerDefault;
			String passwordAdmin = new String(jtfMyAdminPassword.getPassword());
			ProxyRemoteServerThread psi;
			if ((psi = proxyServerMap.get(hostPort)) == null) {
				psi = addServer("我的服务器", host, passwordAdmin);
			}
			lbMySIpv.setText("连接中");
			ProxyRemoteServerThread psiConnect = psi;
			if (psiConnect != prstUse && prstUse != null && prstUse.isConnect()) {
				beep();
				showDialog();
				int index = JOptionPane.showConfirmDialog(null, "需关闭当前连接,才能登陆.\n确认继续?", "安全提示", JOptionPane.YES_NO_OPTION); //弹出选择框
				// Any choice but yes (index 0), including closing the dialog, leaves the current
				// connection alone.
				if (index != 0) {
					return;
				}
				stop();
			}
			// The connection is awaited off the event thread, so the window keeps painting the progress.
			loginExecutor.execute(() -> {
				// Calls the base start directly, skipping this class's override, which would log
				// out again.
				super.start(psiConnect);
				// Polls at most five times, 300 ms apart (about 1.5 s): i counts 4,3,2,1,0 and the
				// dots read ..., .., ..., ., ... before the final check.
				for (int i = 5; !psiConnect.isConnect();) {
					if (i-- == 0) {
						break;
					}
					ThreadUtil.sleep(300);
					lbMySIpv.setText(i == 1 ? "连接中." : (i == 3 ? "连接中.." : "连接中..."));
				}
				if (!psiConnect.isConnect()) {
					lbMySIpv.setText("连接失败");
					return;
				}
				psiConnect.sendAndWaitStateChange(SocketUtil.stateLoginAdmin, SocketUtil.type_loginAdmin, 3, 300, "", passwordAdmin);
				// The admin flag comes from the server's reply; without it the bit is cleared and
				// the page goes back to logged-out mode.
				if ((psiConnect.getState() & SocketUtil.stateLoginAdmin) == 0) {
					psiConnect.clrState(SocketUtil.stateLoginAdmin);
					setVisiblelog(false);
					return;
				}
				this.psiLogin = psiConnect;
				isLoginMysever = true;
				setVisiblelog(true);
				if (passwordAdmin == null || passwordAdmin.isEmpty()) {
					beep();
					showDialog();
					JOptionPane.showConfirmDialog(null, "服务器的 管理员密码 未设置.\n请尽快设置.", "安全提示", JOptionPane.YES_NO_OPTION);
				}
			});
		}
	}
	/**
	 * Switching to another server ends the admin session first, so psiLogin never points at a
	 * connection that is no longer the one in use.
	 */
	@Override
	public void start(ProxyRemoteServerThread prstConnect) {
		if (psiLogin != null) {
			setLogoutMySever();
		}
		super.start(prstConnect);
	}
	/**
	 * Locks the server address and admin password while logged in and unlocks the web-password and
	 * registration inputs; logging out also clears their texts.
	 */
	void setVisiblelog(boolean isLogin) {
		jtfMyServerIpv.setEditable(!isLogin);
		jtfMyAdminPassword.setEditable(!isLogin);
		jbMyAdminPassword.setVisible(isLogin);
		jtfMyWebPassword.setEditable(isLogin);
		jbWebPassword.setEnabled(isLogin);
		jbMyServer.setText(isLogin ? "登出" : "登入");
		lbMySIpv.setText(null);
		jtfRegiCode.setEditable(isLogin);
		jbRegiCode.setEnabled(isLogin);
		if (!isLogin) {
			jtfMyWebPassword.setText(null);
			lbRegi.setText(null);
		}
	}
	/**
	 * Clears the admin bit on the server object and forgets it, so later sends from this page see
	 * no login.
	 */
	private void setLogoutMySever() {
		if (psiLogin != null) {
			System.out.println("登出服务器" +psiLogin.host);
			psiLogin.clrState(SocketUtil.stateLoginAdmin);
			psiLogin = null;
		}
		isLoginMysever = false;
		setVisiblelog(false);
	}
	//-------------------------------------------
	void setDefault() {
		jcbAutomSwitchServer.setSelected(isAutomSwitchServer = true);
		jcbEnableLocalConnect.setSelected(isEnableLocalConnect = true);
		jtfCountS.setText(String.valueOf(tasksNumber = 1));
		jtfPortL.setText(String.valueOf(super.setPortLocal(SocketUtil.portLocalProxyServerDefault)));
	}
	/**
	 * Switching always-on-top on and straight off brings the frame to the front without leaving it
	 * pinned.
	 */
	void jframeOnTop() {
		if (!jframe.isAlwaysOnTop()) {
			jframe.setAlwaysOnTop(true);
			jframe.setAlwaysOnTop(false);
		}
	}
	/**
	 * Copies the port and connection-count fields into the base state; empty fields leave the old
	 * values.
	 */
	void readSet() {
		String s;
		s = jtfPortL.getText();
		if (s != null && !s.isEmpty()) {
			int p = Integer.parseInt(s);
			super.setPortLocal(p);
		}
		s = jtfCountS.getText();
		if (s != null && !s.isEmpty()) {
			int p = Integer.parseInt(s);
			if (p >= 1 && p < 18 && tasksNumber != p) {
				tasksNumber = p;
			}
		}
	}
	private final StringUtil.DateString ds = new StringUtil.DateString("yyyy/MM/dd HH:mm:ss.SSS");
	// -----------------------group setup end----------------------------------
	public static TableUtil.ListTableModel<ProxyRemoteServerThread> tableModel;
	private TableUtil.ListTableJTable table;
	int selectedRow = -1;
	private ProxyRemoteServerThread prstSelected;	//选中的服务器
	StringUtil.StringBuilderSimple sbs = new StringUtil.StringBuilderSimple(38);
	/** @return 服务器表格的滚动面板 **/
	private final JScrollPane newJTable() {
		if (tableModel != null) {
			return null;
		}
		// 初始化
		tableModel = new ListTableModel<ProxyRemoteServerThread>(prstList) {
			private static final long serialVersionUID = 1363354865181046496L;
			@Override protected String[] getColumnNameArray() {
				return new String[] { " ", "服务器", "延时", "网速", "名称", "连接数", "连接时长" };
			}
			@Override protected int[] tableColumnsWidth() {
				return new int[] { 20, 150, 40, 50, 90, 25, 80, 160, 80 };
			}
			@Override public boolean isEditable(int rowIndex, int columnIndex) { return false; }
			@Override public Object getValue(ProxyRemoteServerThread value, int col) {
				switch (col) {
				case 0:
					// State 0 shows '-', a state without the stateCnt bit shows 'x', a connected
					// one '√'.
					int st = value.getState();
					return st == 0 ? '-' : (st & SocketUtil.stateCnt) == 0 ? 'x' : '√';
				case 1:	return new StringBuilder(String.valueOf(value.host)).append(" : ").append(value.port).toString();
				// Latency is timePesponse / 2000.0 with one decimal, e.g. 3000 gives "1.5"; an
				// unconnected server with no value shows "--", the value 0xff_ffff shows 错误, and a
				// timeout or anything over 800000 shows 超时.
				case 2:	return (value.getState() & SocketUtil.stateCnt) == 0 && value.timePesponse == 0 ? "--"
						: value.isTimeout() ? "超时"
								: value.timePesponse == 0xff_ffff ? "错误" :
									value.timePesponse > 800_000 ?"超时" :
									StringUtil.toStr1d(value.timePesponse / 2000.0);
				// Speed shifted right by 10 with a "kb" suffix, e.g. 5120 gives "5kb".
				case 3:	return value.speed == 0 ?  "0" : new StringBuilder(String.valueOf(value.speed >>> 10)).append("kb").toString();
				case 4:	return value.name();
				case 5:	return value.sizeWeb();
				// sbs is shared and cleared on each call; this is only sound because cells are
				// painted one at a time on the event thread.
				case 6:	return (value.getState() & SocketUtil.stateCnt) == 0 ? "--" : sbs.clearR().appendTime(value.getConnectTimeLen());
				default: new IndexOutOfBoundsException("无法识别的col:" + col).printStackTrace();
					break;
				}
				return null;
			}
			@Override public void setValue(ProxyRemoteServerThread cell, int col, Object value) {
				new IndexOutOfBoundsException("不可修改col:" + col).printStackTrace();
			}
			// A full data change clears the JTable selection, and the timer fires one every
			// second, so the row in selectedRow is selected again after each one.
			@Override public void fireTableChanged(TableModelEvent e) {
				super.fireTableChanged(e);
				if (selectedRow >= 0 && selectedRow < getRowCount()) {
					table.setRowSelectionInterval(selectedRow, selectedRow);
				}
			}
		};
		table = new ListTableJTable(tableModel);
		table.setFont(JPanelPub.font12);
		// 让表格中的数字右对齐
		DefaultTableCellRenderer rightRenderer = new DefaultTableCellRenderer();
		rightRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
		TableColumnModel columnModel = table.getColumnModel();
		columnModel.getColumn(2).setCellRenderer(rightRenderer);
		columnModel.getColumn(3).setCellRenderer(rightRenderer);
		columnModel.getColumn(5).setCellRenderer(rightRenderer);
		columnModel.getColumn(6).setCellRenderer(rightRenderer);
		table.setRowSelectionAllowed(true);
		table.setColumnSelectionAllowed(false);
		// The context menu acts on the row stored by mouseClicked, so a right-click opens it only
		// after a row was chosen by an earlier click.
		table.addMouseListener(new MouseListener() {
			protected JPopupMenu popMouse = null;
			JMenuItem jmiMoveTop, jmiDisable, jmiEdit, jmiRemove;
			private void init() {
				if (popMouse != null) {
					return;
				}
				popMouse = new JPopupMenu();
				popMouse.add(jmiMoveTop = new JMenuItem("移至顶部 (优先使用)"));
				popMouse.add(jmiEdit = new JMenuItem("编辑"));
				popMouse.add(jmiDisable = new JMenuItem("停用"));
				popMouse.add(jmiRemove = new JMenuItem("删除"));
				jmiMoveTop.addActionListener(e -> {		// 移至顶部 (优先使用)
					// The moved server stays the selected row, so a delete that follows removes it.
					prstSelected = prstList.remove(selectedRow);
					prstList.insert(0, prstSelected);
					selectedRow = 0;
					tableModel.fireTableDataChanged();
				});
				jmiDisable.addActionListener(e -> prstSelected.closeAll());
				jmiEdit.addActionListener(e -> {
					initSetPopUpWindow();
					if (!setPopUpWindow.isVisible()) {
						setPopUpWindow.popUp(lbSet);
					}
					editPsi = prstSelected;
					visibleEditConven();
					lbConvention.clicked();
				});
				// After a yes, the server is removed from both the list and the map under its
				// host:port key, the table repainted, and its connections closed last.
				jmiRemove.addActionListener(e -> {
					beep();
					showDialog();
					int index = JOptionPane.showConfirmDialog(null, "确认是删除服务器 '" + prstSelected.host + "'? ", "删除服务器",
							JOptionPane.YES_NO_OPTION);
					if (index == JOptionPane.YES_OPTION) {
						prstSelected = prstList.remove(selectedRow);
						proxyServerMap.remove(prstSelected.getHostPort());
						tableModel.fireTableDataChanged();
						prstSelected.closeAll();
					}
				});
			}
			@Override
			public void mousePressed(MouseEvent e) {
				if (selectedRow < 0 || prstSelected == null) {
					return;
				}
				if (e.getButton() == MouseEvent.BUTTON3) {
					if (popMouse == null) {
						init();
					}
					popMouse.show(table, e.getX(), e.getY());
					table.setRowSelectionInterval(selectedRow, selectedRow);
				}
			}
			@Override public void mouseReleased(MouseEvent e) {	}
			@Override public void mouseEntered(MouseEvent e) { }
			@Override public void mouseExited(MouseEvent e) { }
			// Each click reads the selected row again; a click outside the rows clears both
			// selectedRow and prstSelected.
			@Override public void mouseClicked(MouseEvent e) {
				selectedRow = table.getSelectedRow();
				if (selectedRow < 0 || selectedRow >= prstList.size()) {
					selectedRow = -1;
					prstSelected = null;
					return;
				}
				prstSelected = tableModel.get(selectedRow);
				// The connect button follows the clicked server: 停止 (disabled) while still trying,
				// green 断开 once connected, 连接 when idle.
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
				// A double click loads the server into the settings form (only if the general page
				// exists) and restarts the proxy on that row.
				if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
					if (prstSelected == null) {		//不一定能执行到这。
						return;
					}
					editPsi = jtfPassword != null ? prstSelected : null;
					visibleEditSelect();
					restart(selectedRow);
					lbMessageL.setText(null);
				}
			}
		});
		return new JScrollPane(table);
	}
	//编辑保存查询弹出窗口的内容
	ProxyRemoteServerThread editPsi;		//从查询窗口 双击后的编辑(editPsi)引用
	ProxyRemoteServerThread loginPsi;
	/**
	 * Connects to the selected row (or row 0 when none is valid) or closes the selected server,
	 * falling back to prstUse; nothing reconnects while bit 0x8 of stateLocal is clear.
	 */
	private void connect(boolean isConnect) {
		if (isConnect && (stateLocal & 0x8) == 0) {
			jframe.setTitle(" 已经关闭所有连接,请重启程序.   |无际代理");
			jbConnect.setText("连接");
			jbConnect.setForeground(Color.red);
			return;
		}
		if (isConnect) {
			jframe.setTitle(" 正在连接...    |无际代理");
			jbConnect.setEnabled(false);
			jbConnect.setForeground(Color.black);
			restart(selectedRow >= 0 && selectedRow < prstList.size() ? selectedRow : 0);
		} else {
			jbConnect.setForeground(Color.black);
			// Without a selected row, the server in use is the one stopped.
			if (prstSelected == null) {
				prstSelected = prstUse;
			}
			if (prstSelected != null) {
				prstSelected.closeAll();
				jframe.setTitle(" 正在断开.   |无际代理");
				// The button is disabled and enabled again at once, so it ends up enabled.
				jbConnect.setEnabled(false);
			}
			jbConnect.setEnabled(true);
		}
	}
	/**
	 * Only events for the server in use change the title and button; events from others are
	 * dropped, as is everything before the frame exists.
	 */
	@Override public void notify(ProxyRemoteServerThread prst, int state) {
		if (jframe != null && prst == prstUse) {
			switch (state) {
			case SocketUtil.stateConnectSocketS:
				jframe.setTitle((state & 0x2) == 0 ? " 正在连接...    |无际代理" : " 正在尝试重连...  |无际代理");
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
				// Closing the socket of the admin-login server also ends the admin session.
				if (prst == psiLogin) {
					setLogoutMySever();
				}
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
				jframe.setTitle(new StringBuilder(" 本地端口").append(getPortLocal()).append("被占用   |无际代理").toString());
				break;
			default:
				StringUtil.printStackTrace(new StringBuilder("无法识别的内容 ").append(state).toString());
				break;
			}
			tableModel.fireTableDataChanged();
		}
	}
	/**
	 * Handles typed messages from a server: connect errors and info, plain messages, notices shown
	 * as dialogs, state replies, and admin replies carrying the web password and registration
	 * status.
	 */
	@Override protected void popUpNotice(ProxyRemoteServerThread prst, int type, byte[] ba, int off, int len) {
		// 处理接收到的信息
		System.out.println("接收到信息" +type);
		if (SocketUtil.type_connect == type) {
			if (len == 2) {
				// Two bytes read big-endian into a char, e.g. 0x01, 0x02 gives 0x0102, then
				// compared with err_connectFast.
				char err = (char) (((ba[off] & 0xff) << 8) | (ba[off + 1] & 0xff));
				System.out.println((err == SocketUtil.err_connectFast) + StringUtil.toHex(err) + "读到消息 " + type + ", len " + len);
				if (err == SocketUtil.err_connectFast) {
					lbMessageL.setText("连接太频繁,请歇歇再连接 " + prst.host);
				}
				lbMessageL.setClr(0x09);
			} else if (len > 2) {
				try {
					System.out.println("收到len " + len);
					int[] ints = ListFast.compByteToIntArray(ba, off, len);
					// At least five ints are needed, since ints[1] and ints[4] are read; any other
					// leading marker than 0x5300 is ignored.
					if (ints == null || ints.length < 5) {
						return;
					}
					if (ints[0] != 0x5300) {
						return;
					}
					int ipv4 = ints[1];
					int ipv4Start2 = ipv4 & 0xffff_0000;
					// The top 16 bits decide: 127.0.x.x (0x7f00) and 192.168.x.x (0xc0a8)
					// addresses are skipped, any other is stored as ipv4Sever.
					if (ipv4Start2 != 0x7f00_0000 && ipv4Start2 != 0xc0a8_0000) {
						ipv4Sever = ipv4;
						System.out.print("本机的公网地址" + NetLink.toIpvStr(ipv4));
					}
					System.out.print(",记录的服务器数量" + ints[4]);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (SocketUtil.type_message == type) {	// 消息
			try {
				String[] sa = SocketUtil.toStringArray2(ba, off);
				if (sa.length < 2) {
					System.out.println("接收信息错误" +sa.length);
					return;
				}
				System.out.println("接收到信息[" +sa.length+ "]," + "来自'" +sa[0] + "' " + sa[1]);
				if (sa[1].indexOf("登陆成功") >= 0 && ipv4Sever != 0) {
					lbMessageL.setText(sa[1] + " " +prst.host);
				} else {
					lbMessageL.setText(sa[1] + " " +prst.host);
				}
				lbMessageL.setClr(15);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else if (SocketUtil.type_notice == type) {
			try {
				beep();
				String[] sa = SocketUtil.toStringArray2(ba, off);
				if (sa.length < 2) {
					System.out.println("接收信息错误" +sa.length);
					return;
				}
				// A notice that contains 密码错误 also sets stateEditErr on the server before the
				// dialog appears.
				if (sa[1].indexOf("密码错误") >= 0) {
					prst.setState(SocketUtil.stateEditErr);
				}
				showDialog();
				JOptionPane.showMessageDialog(null, sa[1], "来自 " +prst.host+ " '" +sa[0] + "' " + "的消息", JOptionPane.WARNING_MESSAGE);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else if (SocketUtil.type_respond == type) {
			if (len != 4) {
				System.out.println("接收信息错误len=" + len);
				return;
			}
			int respond = FileUtil.readInt(ba, off);
			System.out.println("接收信息len=" + len +","+StringUtil.toHex(respond));
			// The low 16 bits must be zero, e.g. 0x0020_0000 is taken as a state and 0x0020_0001
			// is only logged.
			if ((respond & 0xffff) != 0) {
				System.out.println("接收信息错误状态=" +StringUtil.toHex(respond));
			} else {
				prst.setState(respond);
			}
		} else if (SocketUtil.type_EditAdmin == type) {
			if (len < 4) {
				System.out.println("接收信息错误len=" + len);
				return;
			}
			int respond = FileUtil.readInt(ba, off);
			System.out.println("接收信息len=" + len +","+StringUtil.toHex(respond));
			if ((respond & 0xffff) != 0) {
				System.out.println("接收信息错误状态=" +StringUtil.toHex(respond));
			} else {
				prst.setState(respond);
				// After a successful admin login the strings after the 4-byte state hold the web
				// password and "state,hexTime". A changed password is stored, sent again as a
				// login and saved; the state then picks the text: 0 unregistered, 0x25 registered
				// until the time, 0x47 expired, 0x39 failed, any other still verifying.
				if ((SocketUtil.stateLoginAdmin & respond) != 0 && jtfMyWebPassword != null) {
					try {
						String[] sa = SocketUtil.toStringArray2(ba, off + 4);
						if (sa != null && sa.length >= 2) {
							jtfMyWebPassword.setText(sa[0]);
							if (!StringUtil.eq(prst.password, sa[0])) {
								prst.password = sa[0];
								prst.sendLogin();
								saveSetToFile();
							}
							String[] regParts = sa[1].split(",");
							int regState = Integer.valueOf(regParts[0]);
							long regValTime = StringUtil.hexToLong(regParts[1]);
							lbRegi.setText("登陆管理员成功. " +
									(regState == 0 ? "未注册." :
										(regState == 0x25 ? "已注册,有效期至"+StringUtil.dsD.toString(regValTime) :
											(regState == 0x47 ? "注册已过期"+StringUtil.dsD.toString(regValTime) : 
												(regState == 0x39 ? "注册验证不能通过" : ("注册正在验证中.有效期至"+StringUtil.dsD.toString(regValTime)))))));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} else if (SocketUtil.type_connect != type) {
			System.out.println("不明信息" +type);
		}
	}
	/**
	 * Called before each JOptionPane: the frame and both popups drop always-on-top so a dialog
	 * with a null parent is not hidden behind them; callers restore the popup's flag where needed.
	 */
	void showDialog() {		// 弹出对话框前，取消窗口置顶
		int v = 0;
		if (jframe != null && jframe.isAlwaysOnTop()) {
			jframe.setAlwaysOnTop(false);
			v |= 0x1;
		}
		if (WindowUtil.isClrAlwaysOnTop(jframe)) {
			v |= 0x1;
		}
		if (WindowUtil.isClrAlwaysOnTop(setPopUpWindow)) {
			v |= 0x2;
		}
		if (WindowUtil.isClrAlwaysOnTop(helpPopUpWindow)) {
			v |= 0x4;
		}
	}

	void closeDialog() {
	}

	private int ipv4Sever;
	final List<String[]> noticeArray = new ArrayList<>();
	//---------------------------------------------------
	public void saveSetToFile() {
		if (jframe != null && fileSet != null && !fileSet.isEmpty()) {
			// The frame is made visible before getBounds so the saved position comes from a shown
			// window.
			jframe.setVisible(true);
			Rectangle ra = jframe.getBounds();
			StringBuffer sb = new StringBuffer(120 + prstList.size() * 36 );
			sb.append("window:x="+ra.x+",y="+ra.y+"\r\n");
			sb.append("localPort:").append(portLocal).append("\r\n");
			prstList.forEach(ps -> ps.getSet(sb.append("remoteSever:")).append("\r\n"));
			FileUtil.writeFile(fileSet, sb);
			System.out.println("写入" + sb);
		}
	}
	/**
	 * Reads the settings file line by line as key:value; a missing file leaves the defaults.
	 * Servers are added as read, while unknown keys only log a stack trace and do not stop the
	 * reading.
	 */
	public void restoreSetFromFile() {
		if (fileSet != null) {
			File f = new File(fileSet);
			if (!f.exists() || !f.isFile()) {
				return;
			}
			FileUtil.readLineFile(f, (int n, StringBuilderSimple sbs) -> {
				System.out.println(sbs);
				String[] kva = sbs.getKeyValue();
				switch (kva[0]) {
				case "RemoteSever":
				case "remoteSever":
					// An empty server object is filled from the rest of the line and only added
					// when set() accepts it.
					ProxyRemoteServerThread psi = new ProxyRemoteServerThread("", null, SocketUtil.portRemoteServerDefault, "");
					if (psi.set(sbs.subKey())) {
						addServer(psi);
					}
					break;
				case "window":
					int size = sbs.subKey().splitLine(',');
					// Integer.MIN_VALUE / 4 marks a coordinate as not found, since no saved x or y
					// can take that value.
					int x = Integer.MIN_VALUE / 4;
					int y = Integer.MIN_VALUE / 4;
					for (int i = 0; i != size; i++) {
						String key = sbs.getKey(i);
						if ("x".equals(key)) {
							x = sbs.getValueInt(i);
						} else if ("y".equals(key)) {
							y = sbs.getValueInt(i);
						}
					}
					// A missing or off-screen position centres the frame; x must lie in [0,
					// screenWidth - 400), e.g. up to 1519 on a 1920-wide screen.
					if (x == Integer.MIN_VALUE / 4 || y == Integer.MIN_VALUE / 4
							|| x < 0 || x >= JPanelPub.ScreenSize.width - jframeW
							|| y < 0 || y >= JPanelPub.ScreenSize.height - jframeH) {
						jframe.setLocationRelativeTo(null);
					} else {
						jframe.setLocation(x, y);
					}
					break;
				case "localPort":
					int p = sbs.getValueInt();
					// Only ports strictly between 3000 and 60000 are taken; others keep the
					// constructor's port.
					if (p > 3000 && p < 60_000) {
						portLocal = p;
					}
					break;
				default:
					StringUtil.printStackTrace(new StringBuilder("无法识别的内容 ").append(sbs.toString()).toString());
				}
				// Returning true lets readLineFile go on with the next line.
				return true;
			});
		}
	}
	/**
	 * 配置文件，存放窗口位置、本地端口和服务器列表
	 */
	private String fileSet;
	ProxyLocalJFrame(int portLocal) { 
		super(portLocal);
	}
	/**
	 * The path must be set before visible(), which reads it; an empty list gets one placeholder
	 * server before the base start runs.
	 */
	@Override public void start() {
		fileSet = "C:/Program Files/wujiConnect/config.txt";
		visible();
		if (super.isEmpty()) {
			addServer(new ProxyRemoteServerThread("请修改为 你的服务器地址", "127.10.0.1", SocketUtil.portRemoteServerDefault, ""));
		}
		super.start();
	}
	void test() {
		initSetPopUpWindow();
		setPopUpWindow.popUp(null);
	}
	/**
	 * Starts the client on the default local proxy port.
	 */
	public static void main(String[] s) {
		new ProxyLocalJFrame(SocketUtil.portLocalProxyServerDefault).start();
	}
}
