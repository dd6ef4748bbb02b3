/*
 * Provides Swing window helpers and a family of popup, dialog and tip windows. Window bounds are
 * saved by getSet as comma-separated key=hex text and restored by set, which clamps every value so
 * the window stays reachable on screen; the window classes forward their SetStringInterface
 * methods to these two. PopUpWindow is an always-on-top JWindow that borrows its owner frame's
 * WindowKeyListener and repaints lazily through the operation bit mask and the isRefresh flag.
 * PopUpWindowInfo adds a current object and a table of hit rectangles (xyA) that drives hover
 * callbacks, and PopUpWindowImagePreview paints a product's large image, name, prices and
 * thumbnails into those rectangles. JFrameClosing lets a callback veto closing, while the progress
 * dialog, popup menu and sliding tip window stand alone.
 */
package PaC;

import Commodity.GoodsCell;

import TuV1.ImageComponent;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.Closeable;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * 窗口工具. 放置相关类.
 */
public class WindowUtil {
	/** 屏幕宽高 */
	public static final Dimension ScreenSize = Toolkit.getDefaultToolkit().getScreenSize();
	/**
	 * Both values are read once when the class loads, so every clamp in this file uses the screen
	 * size at start-up.
	 */
	public static final int wScreen = ScreenSize.width, hScreen = ScreenSize.height;

	/** 得到窗口的具体位置大小信息, 并记录到sbs中 */
	public static final StringUtil.StringBuilderSimple getSet(Container container, StringUtil.StringBuilderSimple sbs) {
		// A null builder is replaced by a new one, so callers must use the returned builder rather
		// than the argument. Each value goes through appendHex, which is the form set() reads back
		// with hexToInt.
		if (sbs == null)
			sbs = new StringUtil.StringBuilderSimple(100);
		return sbs.append("x=").appendHex(container.getX()).append(",y=").appendHex(container.getY())
				.append(",w=").appendHex(container.getWidth()).append(",h=").appendHex(container.getHeight());
	}

	/** 得到窗口的具体位置大小信息, 并记录到sbs中 */
	public static final StringUtil.StringBuilderSimple getSet(JFrame jframe, StringUtil.StringBuilderSimple sbs) {
		// The frame is switched to NORMAL before its bounds are read, so x/y/w/h are the
		// restored-window bounds rather than the maximised ones, and the original state is
		// appended as s. The frame stays in NORMAL state afterwards.
		int s = jframe.getExtendedState();
		if (s != Frame.NORMAL)
			jframe.setExtendedState(Frame.NORMAL);
		return getSet((Container) jframe, sbs).append(",s=").appendHex(s);
	}

	/** 设置Container窗口的具体位置大小信息. keywords=value 中的keywords x|y|w|h, 值需16进制. 见getSet() */
	public static final boolean set(Container container, String set) {
		// With no opi, every key other than x, y, w and h is reported by printing a stack trace.
		return set(container, set, null);
	}

	/** 设置Container窗口的具体位置大小信息. keywords=value 中的keywords x|y|w|h, 值需16进制. 其他keywords交给opi处理 */
	private static final boolean set(Container container, String set, InterfacePub.OperationStrSBooleanInterface opi) {
		// Each kvA entry holds the key at [0] and the value at [1]. The working values start from
		// the current bounds, so a key that is absent keeps its present value.
		String[][] kvA = StringUtil.getKeywordsValues(set, ',', '=');
		int x = container.getX(), y = container.getY(), w = container.getWidth(), h = container.getHeight();
		boolean isSet = false, isSetCorrectly = true;
		for (int len = kvA.length, i = 0; i != len; ++i) {
			String[] kv = kvA[i];
			int v;
			// isSet becomes true only when a value really differs, so a string equal to the
			// current bounds leads to no setBounds call.
			switch (kv[0]) {
			case "x":
				if (x != (v = StringUtil.hexToInt(kv[1]))) {
					x = v;
					isSet |= true;
				}
				continue;
			case "y":
				if (y != (v = StringUtil.hexToInt(kv[1]))) {
					y = v;
					isSet |= true;
				}
				continue;
			case "w":
				if (w != (v = StringUtil.hexToInt(kv[1]))) {
					w = v;
					isSet |= true;
				}
				continue;
			case "h":
				if (h != (v = StringUtil.hexToInt(kv[1]))) {
					h = v;
					isSet |= true;
				}
				continue;
			}
			// opi returns true for a key it cannot handle; that only prints a stack trace, nothing
			// is thrown, and parsing goes on with the next pair.
			if (opi == null || opi.process(kv[0], kv[1]))
				new IndexOutOfBoundsException("无法识别的内容 " + kv[0] + ":" + kv[1]).printStackTrace();
		}
		// Width is forced into [60, wScreen] and height into [80, hScreen]. Any correction clears
		// isSetCorrectly so the caller learns the text was out of range, yet the corrected bounds
		// are still applied; w=0x20 (32) becomes 60.
		if (w < 60) {
			w = 60;
			isSet |= true;
			isSetCorrectly = false;
		} else if (w > wScreen) {
			w = wScreen;
			isSet |= true;
			isSetCorrectly = false;
		}
		if (h < 80) {
			h = 80;
			isSet |= true;
			isSetCorrectly = false;
		} else if (h > hScreen) {
			h = hScreen;
			isSet |= true;
			isSetCorrectly = false;
		}
		// At least 40 pixels stay on screen at the left and 80 at the right. With w=500 and
		// x=-600, x+w=-100 is below 40, so x becomes -460. The width was clamped first, so the
		// corrected w is used here.
		if (x + w < 40) {
			x = 40 - w;
			isSet |= true;
			isSetCorrectly = false;
		} else if (x > wScreen - 80) {
			x = wScreen - 80;
			isSet |= true;
			isSetCorrectly = false;
		}
		// The top edge is kept between 5 and hScreen-50 so the top strip of the window stays
		// visible.
		if (y < 5) {
			y = 5;
			isSet |= true;
			isSetCorrectly = false;
		} else if (y > hScreen - 50) {
			y = hScreen - 50;
			isSet |= true;
			isSetCorrectly = false;
		}
		if (isSet)
			container.setBounds(x, y, w, h);
		return isSetCorrectly;
	}

	/** 设置JFrame窗口的具体位置大小信息. keywords=value 中的keywords x|y|w|h|s, 值需16进制. */
	public static final boolean set(JFrame jframe, String set, InterfacePub.OperationStrSBooleanInterface opi) {
		// One-element arrays let the lambda update shared values: s[0] is the wanted extended
		// state, isSetState[0] marks that it changed, and isSetState[1] stays true only while
		// every value is valid.
		final int[] s = { jframe.getExtendedState() };
		final boolean[] isSetState = new boolean[] { false, true };

		// 先执行设置, 再读取isSetState[1], 以保留回调中记录的错误
		isSetState[1] = set((Container) jframe, set, (ks, vs) -> {
			// Key s accepts extended states 0 to 6; a value outside that range only clears the
			// result flag. Returning false reports the key as handled, so no stack trace is
			// printed for it.
			if ("s".equals(ks)) {
				final int v;
				if (s[0] != (v = StringUtil.hexToInt(vs))) {
					if (v >= 0 && v <= 6) {
						s[0] = v;
						isSetState[0] |= true;
					} else
						isSetState[1] = false;
				}
				return false;
			} else if (opi != null) {
				final boolean isErr = opi.process(ks, vs);
				if (isErr)
					isSetState[1] = false;
				return isErr;
			}
			// With no opi, an unknown key returns true and is printed.
			return true;
		}) & isSetState[1];

		// The extended state is applied after setBounds, so the stored normal bounds are in place
		// before the frame is maximised or iconified again.
		if (isSetState[0])
			jframe.setExtendedState(s[0]);
		return isSetState[1];
	}

	/** 检查窗口的规格位置是否合理 */
	private static void checkWindow(int x, int y, int width, int height) {
		// Throws IndexOutOfBoundsException for sizes under 30x80 and for positions whose visible
		// part is too small: left edge beyond wScreen-10, right edge before 10, top below
		// hScreen-40 or bottom above 10. PopUpWindow's constructor calls it before setting any
		// field.
		if (width < 30 || height < 80) { //最小设置
			throw new IndexOutOfBoundsException(
					"设置窗口的大小: width " + width + ", height " + height + " 设置太小.");
		}
		if (x > wScreen - 10 || x + width < 10 || y > hScreen - 40 || y + height < 10)
			throw new IndexOutOfBoundsException("设置窗口的位置不在屏幕范围: x " + x + ", " + y + ", width " + width + ", height "
					+ height + ", screenWidth " + wScreen + ", screenHeight " + hScreen + ".");
	}

	/** 检查窗口的规格位置是否合理 */
	private static void checkWindow(int x, int y, int width, int height, int widthMin, int heightMin) {
		// Same position test as above, with the minimum size supplied by the caller.
		if (width < widthMin || height < heightMin) { //最小设置
			throw new IndexOutOfBoundsException("设置窗口的大小: width " + width + ", height " + height + " 设置太小. widthMin " + widthMin
					+ ", heightMin " + heightMin);
		}
		if (x > wScreen - 10 || x + width < 10 || y > hScreen - 40 || y + height < 10)
			throw new IndexOutOfBoundsException("设置窗口的位置不在屏幕范围: x " + x + ", " + y + ", width " + width + ", height "
					+ height + ", screenWidth " + wScreen + ", screenHeight " + hScreen + ".");
	}

	/** 尝试在另一线程获取组件在屏幕上的位置, 最多等待约100ms, 未得到返回null */
	public static final Point tryGetLocationOnScreen(Component c) {
		// Returns null at once for a null or hidden component. The location lookup runs on a
		// separate thread so the caller waits at most ten 10 ms sleeps, about 100 ms.
		if (c == null || !c.isShowing())
			return null;
		final boolean[] isEnd = new boolean[1];
		final Point[] pA = new Point[1];
		final Thread thread = new Thread(() -> {
			pA[0] = c.getLocationOnScreen();
			isEnd[0] = true;
		});
		thread.start();
		try {
			// The non-short-circuit & still evaluates i-- each round; the loop ends as soon as
			// isEnd is seen true or after 10 sleeps.
			for (int i = 10; !isEnd[0] & i-- != 0;)
				Thread.sleep(10);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// A lookup still running is interrupted, and the method returns whatever pA holds, which
		// stays null unless the lookup finished.
		if (!isEnd[0])
			thread.interrupt();
		return pA[0];
	}

	/**
	 * xyA记录[x0,w0,y0,h0,x1,w1,y1,h1,...](y为底部), 判断(x,y)在哪一组的范围内, 返回组index.
	 * 遇到x<0的组或无匹配组return -1.
	 */
	public static final int getComponentIndex(int x, int y, int[] xyA) {
		// Each group is 4 ints with y as the bottom edge: a point matches when xyA[i] <= x <=
		// xyA[i]+xyA[i+1] and xyA[i+2]-xyA[i+3] <= y <= xyA[i+2]. The group {10,100,60,20} matches
		// (50,45) and gives index 0. The match is tested before the negative-x end marker, and the
		// array length must be a multiple of 4.
		for (int len = xyA.length, i = 0; i != len; i += 4) {
			if (x >= xyA[i] && x <= xyA[i] + xyA[i + 1] && y <= xyA[i + 2] && y >= xyA[i + 2] - xyA[i + 3])
				return i / 4;
			if (xyA[i] < 0)
				return -1;
		}
		return -1;
	}

	/** 如果窗口可见且置顶, 取消置顶并return true. */
	public static final boolean isClrAlwaysOnTop(Window c) {
		// Returns true only when it actually cleared the flag, so the caller knows whether to set
		// always-on-top again later.
		if (c == null || !c.isVisible() || !c.isAlwaysOnTop())
			return false;
		c.setAlwaysOnTop(false);
		return true;
	}

	/** 窗口关闭时发送this.wiClosing通知, 若不想关闭, 需在this.wiClosing return false; */
	public static class JFrameClosing extends JFrame implements InterfacePub.SetStringInterface, Closeable {
		/**
		 * wi sees every window event, wiClosing decides whether a close request reaches JFrame,
		 * and isClosing blocks re-entry while that decision runs.
		 */
		private static final long serialVersionUID = 1595765803755133901L;
		private final InterfacePub.WindowInterface wi;
		private final InterfacePub.OperationNullBooleanInterface wiClosing; //return false 取消关闭
		private boolean isClosing;

		public JFrameClosing(InterfacePub.OperationNullBooleanInterface wiClosing) {
			this(null, null, wiClosing);
		}

		public JFrameClosing(String title, InterfacePub.OperationNullBooleanInterface wiClosing) {
			this(title, null, wiClosing);
		}

		public JFrameClosing(String title, InterfacePub.WindowInterface wi,
				InterfacePub.OperationNullBooleanInterface wiClosing) {
			super(title);
			this.wi = wi;
			this.wiClosing = wiClosing;
			// enableEvents makes processWindowEvent receive window events even when no
			// WindowListener is registered.
			enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		}

		@Override
		protected void processWindowEvent(WindowEvent e) {
			if (wi != null)
				wi.event(e);
			// Every window event goes to wi first, then to JFrame and its listeners. A closing
			// event is passed on only when close0 approves.
			if (e.getID() != WindowEvent.WINDOW_CLOSING || !close0())
				super.processWindowEvent(e);
		}

		/** return true 表示正在关闭或取消了关闭 */
		public boolean close0() {
			// Guards against re-entry while wiClosing is running. The flag is reset after a veto
			// or an approval, so a window shown again can be closed again.
			if (isClosing)
				return true;
			isClosing = true;
			// A null wiClosing always approves. On a veto the flag is reset and true is returned,
			// which makes processWindowEvent drop the WINDOW_CLOSING event.
			if (wiClosing != null && !wiClosing.process()) {
				isClosing = false;
				return true;
			}
			isClosing = false;
			return false;
		}

		@Override
		public void close() {
			// Only runs the approval check through close0; this method does not hide or dispose
			// the frame itself.
			close0();
		}

		@Override
		public StringUtil.StringBuilderSimple getSet(StringUtil.StringBuilderSimple sbs) {
			// The trailing newline lets several windows' settings be stored one per line.
			return WindowUtil.getSet(this, sbs).append('\n');
		}

		/** 设置JFrameClosing窗口的具体位置大小信息. keywords=value 中的keywords x|y|w|h|s, 值需16进制. */
		@Override
		public boolean set(String set, InterfacePub.OperationStrSBooleanInterface opi) {
			// Clamping and the meaning of s follow WindowUtil.set(JFrame, String, opi).
			return WindowUtil.set(this, set, opi);
		}
	}

	/** 弹出框基类 */
	public static class PopUpWindow extends JWindow implements InterfacePub.SetStringInterface, Closeable, InterfacePub.ListenInterface {
		private static final long serialVersionUID = 4908269352884928271L;
		/**
		 * Minimum sizes are fractions of the screen: a 1920x1080 screen gives 128x90.
		 */
		protected static final int widthMin = wScreen / 15, heightMin = hScreen / 12; //最小尺寸
		/**
		 * widthSet and heightSet hold the requested size, which can differ from the actual size;
		 * zoom, popUp and subclasses size the window from them.
		 */
		volatile int widthSet, heightSet; //设置的大小
		int widthMinSet = widthMin, heightMinSet = heightMin; //如缩放小于最小尺寸, 将取该值
		final JFrame jframe;
		final PopUpWindow pw;
		/**
		 * operation is a bit mask of parts that still need repainting; -1 sets every bit, and each
		 * subclass decides in paint what each bit means.
		 */
		protected volatile int operation = -1; //-1 全部刷新
		JPanelPub.WindowKeyListener keyListener;
		boolean isMouseActive;
		protected int button;
		/**
		 * isRefresh is cleared whenever content changes and set by paint once content has been
		 * drawn, so further system paints do not redraw it.
		 */
		protected boolean isRefresh;

		public PopUpWindow(JFrame jframe, int width, int height) {
			// Centred horizontally and one third down the screen: width 300 on a 1920-wide screen
			// gives x=810.
			this(jframe, (wScreen - width) / 2, (hScreen - height) / 3, width, height);
		}

		public PopUpWindow(JFrame jframe, int x, int y, int width, int height) {
			super(jframe);
			this.jframe = jframe;
			if (jframe == null)
				StringUtil.printStackTrace("创建的JWindow没有指定关联jframe,将不可聚焦. 即输入框类无法输入,不可监听键盘事件。");
			// checkWindow throws before any field is assigned, so a tiny or off-screen popup is
			// never built.
			checkWindow(x, y, width, height);
			widthSet = width;
			heightSet = height;
			pw = this;
			JPanelPub.WindowKeyListener ckl = null;
			if (jframe != null) {
				// A JWindow cannot take focus, so keyboard input comes from the owner frame's
				// WindowKeyListener; the first one found is reused.
				for (KeyListener kl : jframe.getKeyListeners()) {
					if (kl instanceof JPanelPub.WindowKeyListener) {
						ckl = (JPanelPub.WindowKeyListener) kl;
						break;
					}
				}
			}
			this.keyListener = ckl;
			// super.addKeyListener skips the override below, which would refuse a listener once
			// keyListener is already set.
			super.setFocusable(false);
			if (ckl != null)
				super.addKeyListener(ckl);
			// Drag handling and the first refresh run before setAlwaysOnTop; while hidden, refresh
			// only stores the bounds.
			addDragComponents();
			refresh(x, y, width, height, -1); //刷新背景
			super.setAlwaysOnTop(true);
		}

		/** 只接受所属Frame的WindowKeyListener作为键盘监听 */
		@Override
		public final synchronized void addKeyListener(final KeyListener l) {
			// Accepts a single WindowKeyListener: any other listener type throws, a second one
			// throws too, and before storing it every existing key listener is removed.
			if (l == null)
				return;
			if (!(l instanceof JPanelPub.WindowKeyListener))
				throw new IndexOutOfBoundsException(
						"JWindow不可聚焦,即不可监听键盘事件。需用所属的Frame的键盘监听,需是WindowKeyListener.");
			if (keyListener != null)
				throw new IndexOutOfBoundsException("已有JWindow所属的Frame的键盘监听,不能再次添加.");
			for (KeyListener kl : super.getKeyListeners())
				super.removeKeyListener(kl);
			keyListener = (JPanelPub.WindowKeyListener) l;
			super.addKeyListener(keyListener);
		}

		@Override
		public boolean receiveNotify(String source, Object o) {
			// Any notification is treated as a content change; the method always returns false.
			notifyChanges("receiveNotify");
			return false;
		}

		/** 通知改变，需及时显示内容 */
		public synchronized void notifyChanges(String source) {
			// Clearing isRefresh makes the next paint draw the content again; a hidden window is
			// shown and a visible one repainted.
			isRefresh = false;
			if (!super.isVisible())
				setVisible(true);
			else
				repaint();
		}

		public final boolean isMouseActive() {
			return isMouseActive;
		}

		/** 添加拖动及缩放窗口的鼠标处理. 在构造函数调用 */
		JPanelPub.DragComponents addDragComponents() {
			// Each callback of the drag listener is forwarded to the overridable handlers below,
			// and their boolean results are passed back to it unchanged.
			return new PopUpWindowDragListener(this, this) {
				@Override
				public void mouseClicked(Component c, MouseEvent e) {
					PopUpWindow.this.mouseClicked(e);
				}

				@Override
				public boolean mousePressed(Component c, MouseEvent e) {
					return PopUpWindow.this.mousePressed(e);
				}

				@Override
				public boolean mouseReleased(Component c, MouseEvent e) {
					return PopUpWindow.this.mouseReleased(e);
				}

				@Override
				public boolean mouseMoved(Component c, MouseEvent e) {
					return PopUpWindow.this.mouseMoved(e);
				}

				@Override
				public boolean mouseDragged(Component c, MouseEvent e) {
					return PopUpWindow.this.mouseDragged(e);
				}

				@Override
				public void mouseEntered(Component c, MouseEvent e) {
					PopUpWindow.this.mouseEntered(e);
				}

				@Override
				public void mouseExited(Component c, MouseEvent e) {
					PopUpWindow.this.mouseExited(e);
				}
			};
		}

		public void mouseClicked(MouseEvent e) {
		}

		/**
		 * The base handlers do nothing and return true; subclasses override the ones they need.
		 */
		public boolean mousePressed(MouseEvent e) {
			return true;
		}

		public boolean mouseReleased(MouseEvent e) {
			return true;
		}

		public boolean mouseMoved(MouseEvent e) {
			return true;
		}

		public boolean mouseDragged(MouseEvent e) {
			return true;
		}

		public void mouseEntered(MouseEvent e) {
		}

		public void mouseExited(MouseEvent e) {
		}

		/** 设置大小并记录 */
		void setSizeRecord(final int width, final int height) {
			// Changes the actual size and the recorded size together, which super.setSize alone
			// would not do.
			super.setSize(width, height);
			widthSet = width;
			heightSet = height;
		}

		/** 设置最小大小,值需在范围内. */
		public void setMinSize(int width, int height) {
			// Both values must lie between the class minimum and the screen size, otherwise
			// IndexOutOfBoundsException is thrown; the values become the floor used by zoom and
			// refreshFitWindow.
			if (width < widthMin || width > wScreen || height < heightMin || height > hScreen)
				throw new IndexOutOfBoundsException(
						"width " + width + ",height " + height + " 需在范围[w" + widthMin + "~" + wScreen + ", h" + heightMin
								+ "~" + hScreen + "].");
			widthMinSet = width;
			heightMinSet = height;
		}

		/** 缩放 */
		public boolean zoom(boolean isEnlarge) {
			// Shrinking stops once either side is at or below its floor; growing stops only when
			// both sides reach about twice the screen size. Both stops repaint and return false.
			int w = getWidth(), h = getHeight();
			if (!isEnlarge) {
				if (w <= widthMinSet || h <= heightMinSet) {
					System.out.println("已经缩小到最小 [w " + w + ", h " + h + "],width height MinSet[w "
							+ widthMinSet + ", h " + heightMinSet
							+ "].");
					repaint();
					return false;
				}
			} else if (w >= wScreen * 2 && h >= hScreen * 2 - 90) {
				System.out.println("已经放大到最大 [w " + w + ", h " + h + "].");
				repaint();
				return false;
			}
			// Each step changes the recorded size by 5% of the actual size, rounded: at 400x300
			// the step is 20x15, so widthSet and heightSet grow by those amounts.
			double zoom = isEnlarge ? 0.05 : -0.05;
			int wAdd = (int) (w * zoom + 0.5), hAdd = (int) (h * zoom + 0.5);
			setSizeRecord(widthSet + wAdd, heightSet + hAdd);
			return true;
		}

		/** 全部刷新并显示 */
		public final void reshape() {
			// operation -1 asks the subclass paint to redraw every part before show displays the
			// window.
			operation = -1;
			show();
		}

		/** 刷新,必须在EventQueue调用刷新. */
		protected void refresh(int x, int y, int width, int height, int oper) {
			// While hidden only the bounds are stored and no painting is attempted.
			if (!isVisible()) {
				super.setBounds(x, y, width, height);
				return;
			}
			boolean moved = getX() != x || getY() != y, resized = getWidth() != width || getHeight() != height;
			// The tree lock serialises changes of operation with paint code that reads and clears
			// the mask.
			synchronized (getTreeLock()) {
				operation |= oper;
				// Unchanged bounds: a repaint happens only when some part was requested (oper not
				// 0).
				if (!resized && !moved) {
					if (oper != 0)
						repaint();
					return;
				}
				// A pure move paints at once with the window's current graphics; a resize only
				// sets the new size, plus the location when it also moved.
				if (!resized) {
					setLocation(x, y);
					paint(super.getGraphics());
				} else {
					super.setSize(width, height);
					if (moved)
						super.setLocation(x, y);
				}
			}
		}

		void refresh() {
			// Lets JWindow paint the children on the window's current graphics.
			super.paint(super.getGraphics());
		}

		@Override
		public void paint(Graphics g) {
			// Draws at most once per content change; notifyChanges and the popUp methods clear the
			// flag again.
			if (!isRefresh) { //未刷新,需刷新
				isRefresh = true;
				refresh();
			}
		}

		public final boolean isRefresh() {
			return isRefresh;
		}

		/** 显示在相对invoker的指定位置,在EventQueue中执行. */
		public final void popUp(Component invoker, int Xpos, int Ypos) {
			// The placement runs later on the event thread, as refresh requires.
			EventQueue.invokeLater(() -> {
				int x = Xpos, y = Ypos;
				if (invoker != null && invoker.isShowing()) {
					Point invokerOrigin = invoker.getLocationOnScreen();
					// Offsets are added in long and clamped to the int range, so an offset near
					// Integer.MAX_VALUE cannot wrap to a negative screen position.
					long lx = (long) invokerOrigin.x + x, ly = (long) invokerOrigin.y + y;
					if (lx > Integer.MAX_VALUE)
						lx = Integer.MAX_VALUE;
					if (lx < Integer.MIN_VALUE)
						lx = Integer.MIN_VALUE;
					if (ly > Integer.MAX_VALUE)
						ly = Integer.MAX_VALUE;
					if (ly < Integer.MIN_VALUE)
						ly = Integer.MIN_VALUE;
					x = (int) lx;
					y = (int) ly;
				}
				super.setLocation(x, y);
				// An already visible window is redrawn in place instead of being shown again.
				if (!super.isVisible()) {
					isRefresh = false;
					setVisible(true);
				} else
					refresh();
			});
		}

		@Override
		public final void setVisible(boolean b) {
			super.setVisible(b);
		}

		/** 显示在指定组件旁,在EventQueue中执行. */
		public void popUp(Component invoker) {
			// Queued to the event thread; popUp0 then places the window with no other window to
			// avoid.
			EventQueue.invokeLater(() -> popUp0(invoker));
		}

		/** 显示在指定组件旁. */
		protected final void popUp0(Component invoker) {
			popUp(invoker, null);
		}

		/** 显示在指定组件旁,根据屏幕大小调整窗口位置，使窗口完整。如与window重叠,调整window位置. */
		public void popUp(Component invoker, Component window) {
			// When the owner frame is missing or hidden, an existing frame is made visible and a
			// trace printed; placement continues either way.
			if (jframe == null || !jframe.isVisible()) {
				if (jframe != null)
					jframe.setVisible(true);
				StringUtil.printStackTrace("创建的JWindow没有指定关联jframe,或jframe没有显示. 将不可聚焦. 即输入框类无法输入,不可监听键盘事件。");
			}
			long x, y;
			// Before the first show the actual width can be 0, so the recorded size is used for
			// placement.
			int wc = super.getWidth(), hc = super.getHeight();
			if (wc <= 0) {
				wc = widthSet;
				hc = heightSet;
			}
			// Without invoker and window the popup is simply centred on the screen.
			if (invoker == null && window == null) {
				x = (wScreen - wc) / 2;
				y = (hScreen - hc) / 2;
			} else {
				final long lx, ly;
				final int lw, lh;
				// A hidden or null invoker is treated as a zero-size anchor at the screen-centred
				// position.
				if (invoker != null && invoker.isShowing()) {
					Point invokerOrigin = invoker.getLocationOnScreen();
					lx = invokerOrigin.x;
					ly = invokerOrigin.y;
					lw = invoker.getWidth();
					lh = invoker.getHeight();
				} else {
					lx = (wScreen - wc) / 2;
					ly = (hScreen - hc) / 2;
					lw = 0;
					lh = 0;
				}
				{
					int x0p = 0, y0p = 0, wp = 0, hp = 0;
					boolean isChange = false;
					// wp stays 0 when there is no showing window to avoid, and a zero wp turns off
					// every window adjustment below.
					if (window != null && window.isShowing()) {
						x0p = window.getX();
						y0p = window.getY();
						wp = window.getWidth();
						hp = window.getHeight();
					}
					// The first choice is right of the invoker (x = lx+lw). Only when that
					// overflows the screen and the invoker's left side has more room does the
					// popup go left: invoker at 1800 wide 100 and a 300-wide popup on a 1920
					// screen give x=1900, which overflows, so x becomes 1500.
					if ((x = lx + lw) + wc > wScreen && lx > (wScreen - (lx + wc))) { //无法往右,且往左较宽
						x = lx - wc;
						// If the popup now falls inside the other window's span, that window is
						// pushed left by the overlap; pushed below 0, it goes right of the invoker
						// when it fits there, otherwise to 0.
						if (wp != 0 && x < x0p + wp && x > x0p && x0p > 0) {
							x0p = (int) (x0p - (x0p + wp - x));
							isChange = true;
							if (x0p < 0) {
								if (wp <= wScreen - (lx + lw))
									x0p = (int) (lx + lw);
								else
									x0p = 0;
							}
						}
					} else if (wp != 0 && ((x + wc > x0p && x + wc < x0p + wp) || (x0p < x && x0p + wp > x))
							&& x0p + wp < wScreen) {
						// The popup on the right overlaps the other window: it moves left of the
						// invoker when that fits; otherwise the room left of the invoker is
						// compared with the room right of the window, and either the popup goes
						// left or the window is pushed right to min(wScreen-wp, lx+lw+wc).
						if (lx - wc >= 0)
							x = lx - wc;
						else {
							long wLeft = lx, wRight = wScreen - (lx + lw) - wp;
							if (wLeft > wRight)
								x = lx - wc;
							else if (x0p + wp < wScreen) {
								x0p = min(wScreen - wp, (int) (lx + lw + wc));
								isChange = true;
							}
						}
					}
					// Only the other window is moved here; the popup's own location is set at the
					// end.
					if (isChange)
						window.setLocation(x0p, y0p);
				}
				// The popup's bottom lines up with the invoker's bottom, then is kept at least 5
				// pixels from the top and inside the bottom: invoker bottom 200 and popup height
				// 300 give y=-100, raised to 5.
				y = ly + lh - hc;
				if (y < 5)
					y = 5;
				if (y + hc > hScreen)
					y = hScreen - hc - 5; //超出屏幕底部,上移
			}
			super.setLocation((int) x, (int) y);
			if (!super.isVisible()) {
				isRefresh = false;
				setVisible(true);
			} else
				refresh();
		}

		/**
		 * 根据组件c的位置和大小调整本窗口(x,y)位置, 避免与c重叠. 应在EventQueue调用
		 * @param isSetLocation 是否设置新位置
		 * @param xyResult 新的xy
		 **/
		protected final void adjustLocation(final Component c, int x, int y, final int width, final int height, boolean isSetLocation,
				int[] xyResult) {
			// Returns before writing xyResult, so callers must fill it with the original x,y
			// first, as PopUpWindowInfo.refresh does.
			if (c == null || !c.isShowing())
				return;
			// Uses the bounded lookup; when it yields null, x and y stay unchanged but are still
			// written to xyResult.
			Point p = WindowUtil.tryGetLocationOnScreen(c);
			if (p != null) {
				int x0 = p.x, y0 = p.y; //左上角
				int x1 = x0 + c.getWidth(), y1 = y0 + c.getHeight(); //右下角
				boolean isChange = false, isOverlapX = false, isOverlapY = false;
				// The overlap test takes the wider rectangle as reference and checks whether the
				// narrower one's edges fall inside it; vertical overlap is checked only when
				// horizontal overlap holds.
				if (width >= x1 - x0) { //自己不比对方窄
					if ((x <= x0 && x0 < x + width) || (x < x1 && x1 <= x + width))
						isOverlapX = true;
				} else {
					if ((x0 <= x && x < x1) || (x0 < x + width && x + width <= x1))
						isOverlapX = true;
				}
				if (isOverlapX) {
					if (height >= y1 - y0) { //自己不比对方矮
						if ((y <= y0 && y0 < y + height) || (y < y1 && y1 < y + height))
							isOverlapY = true;
					} else {
						if ((y0 <= y && y < y1) || (y0 < y + height && y + height <= y1))
							isOverlapY = true;
					}
					if (isOverlapY) {
						// On overlap the window goes left of c when it fits, else right of c, and
						// above c when it fits, else below, with a 5-pixel gap where room allows.
						// Both axes move, so the window ends diagonal to c: c from x0=600 and
						// width 400 give x=195.
						if (x0 >= width) {
							x = x0 - width;
							if (x >= 5)
								x -= 5;
							isChange = true;
						} else if (wScreen - x1 >= width) {
							x = x1;
							if (x + 5 <= wScreen)
								x += 5;
							isChange = true;
						}
						if (y0 >= height) {
							y = y0 - height;
							if (y >= 5)
								y -= 5;
							isChange = true;
						} else if (hScreen - y1 >= height) {
							y = y1;
							if (y + 5 <= hScreen)
								y += 5;
							isChange = true;
						}
					}
				}
				// With isSetLocation false the new position is only reported through xyResult.
				if (isChange && isSetLocation)
					setLocation(x, y);
			}
			if (xyResult != null) {
				xyResult[0] = x;
				xyResult[1] = y;
			}
		}

		/** 显示在指定位置,在EventQueue中执行. */
		public final void popUp(int Xpos, int Ypos) {
			EventQueue.invokeLater(() -> {
				// Uses the recorded size and a full-refresh mask; while hidden refresh just sets
				// the bounds, and the window is then shown.
				refresh(Xpos, Ypos, widthSet, heightSet, -1);
				if (!super.isVisible()) {
					isRefresh = false;
					setVisible(true);
				} else
					refresh();
			});
		}

		@Override
		public final void hide() {
			super.hide();
		}

		@Override
		public void close() {
			// Closing disposes the window.
			dispose();
		}

		@Override
		public StringUtil.StringBuilderSimple getSet(StringUtil.StringBuilderSimple sbs) {
			// Trailing newline for one-line-per-window storage.
			return WindowUtil.getSet(this, sbs).append('\n');
		}

		/** 设置PopUpWindow窗口的具体位置大小信息. keywords=value 中的keywords x|y|w|h, 值需16进制. */
		@Override
		public boolean set(String set, InterfacePub.OperationStrSBooleanInterface opi) {
			return WindowUtil.set(this, set, opi);
		}
	}

	/** 弹出框, 显示选中对象的信息 */
	public static class PopUpWindowInfo extends PopUpWindow implements InterfacePub.GetObjectInterface {
		private static final long serialVersionUID = 8467030323445223165L;
		private Object object;
		/**
		 * Subclasses set type; mouseMoved ignores movement while it is 0.
		 */
		volatile int type; //各窗口自行设置对象类型
		/**
		 * Index of the xyA rectangle under the mouse, kept up to date by mouseMoved; -1 when none.
		 */
		volatile int mouseComponents = -1; //当前鼠标所在组件的index, -1无
		/**
		 * 88 ints give 22 rectangles of [x, width, bottom y, height]; a negative x ends the list
		 * early in mouseMoved.
		 */
		final int[] xyA = new int[88]; //组件矩形[x0,w0,y0(底部),h0...]

		public PopUpWindowInfo(JFrame jframe, int width, int height) {
			this(jframe, 0, 0, width, height);
		}

		public PopUpWindowInfo(JFrame jframe, int x, int y, int width, int height) {
			super(jframe, x, y, width, height);
		}

		/** 返回当前对象 */
		@Override
		public final Object getObject() {
			return object;
		}

		/** 设置对象, 并切换对象的监听 */
		final void setObject(Object o) {
			// The same object causes no listener change; for a new one changeObjectListen runs
			// before the field is replaced.
			if (this.object == o)
				return;
			changeObjectListen(o);
			this.object = o;
		}

		/** 显示在指定组件旁, 若组件有对象则设置该对象 */
		@Override
		public final void popUp(Component c) {
			// A component that carries an object makes that object current before the popup is
			// placed next to it.
			if (c instanceof InterfacePub.GetObjectInterface)
				setObject(((InterfacePub.GetObjectInterface) c).getObject());
			super.popUp0(c);
		}

		/** 显示在指定组件旁, 若组件有对象则设置该对象. 如与window重叠,调整window位置 */
		@Override
		public final void popUp(Component c, Component window) {
			if (c instanceof InterfacePub.GetObjectInterface)
				setObject(((InterfacePub.GetObjectInterface) c).getObject());
			super.popUp(c, window);
		}

		/** 根据xyA判断鼠标所在组件, 调用mouseEntered/mouseExited(index...) */
		@Override
		public boolean mouseMoved(MouseEvent e) {
			// Hover tracking is off for type 0 and while the left button is held for dragging.
			if (type == 0 || button == MouseEvent.BUTTON1)
				return true;
			int i = 0, len = xyA.length, x = e.getX(), y = e.getY();
			for (; i != len; i += 4) {
				// Same rectangle test as getComponentIndex. Entering a different rectangle fires
				// mouseExited(old, new) before mouseEntered(new); staying inside the same one
				// fires nothing.
				if (x >= xyA[i] && x <= xyA[i] + xyA[i + 1] && y <= xyA[i + 2] && y >= xyA[i + 2] - xyA[i + 3]) {
					if (i / 4 != mouseComponents) {
						i /= 4;
						if (mouseComponents >= 0)
							mouseExited(mouseComponents, i, e);
						mouseComponents = i;
						mouseEntered(mouseComponents, e);
					}
					break;
				}
				// A negative x marks the end of valid rectangles; setting i to len leads to the
				// no-rectangle branch below.
				if (xyA[i] < 0) {
					i = len;
					break;
				}
			}
			// Outside every rectangle the previous one is exited with indexEntered -1.
			if (i == len) {
				if (mouseComponents >= 0)
					mouseExited(mouseComponents, -1, e);
				mouseComponents = -1;
			}
			return false;
		}

		/** 鼠标进入组件index */
		public void mouseEntered(int index, MouseEvent e) {
		}

		/** 鼠标离开组件index, 进入indexEntered(-1无) */
		public void mouseExited(int index, int indexEntered, MouseEvent e) {
		}

		public final void popUp() {
			// Before the first layout the width is 0 and the overlap adjustment is skipped.
			if (super.getWidth() > 0) {
				if (object != null && object instanceof Component)
					adjustLocation((Component) object, super.getX(), super.getY(), super.getWidth(), super.getHeight(), true, null);
			}
			super.show();
		}

		@Override
		protected final void refresh(int x, int y, int width, int height, int oper) {
			// When the current object is itself a component, the target position is first moved
			// off it and the base refresh then applies that position.
			if (object != null && object instanceof Component) {
				int[] xyResult = new int[] { x, y };
				adjustLocation((Component) object, x, y, width, height, false, xyResult);
				x = xyResult[0];
				y = xyResult[1];
			}
			super.refresh(x, y, width, height, oper);
		}
	}

	/** GoodsCell.py信息弹出框 */
	public static class PopUpWindowPyfInfo extends PopUpWindowInfo {
		private static final long serialVersionUID = 8467030323445223165L;
		/**
		 * Fonts and metrics are cached per size, so getFontB runs only when a size changes.
		 */
		private FontMetrics fontMetrics0, fontMetrics1, fontMetrics2, fontMetrics3;
		private int fontSize0, fontSize1, fontSize2, fontSize3;
		private Font font0, font1, font2, font3;

		public PopUpWindowPyfInfo(JFrame jframe, int width, int height) {
			super(jframe, width, height);
		}

		public static final Color colorArrow = new Color(0x17c739);

		@Override
		protected void refresh() {
			if (!isVisible())
				return;
			Graphics g = super.getGraphics();
			// operation is read and cleared, and every call redraws the whole card.
			int w = getWidth(), h = getHeight(), oper = operation;
			operation = 0;
			g.setColor(JPanelPub.colorBackgroundDefault);
			g.fillRect(0, 0, w, h);
			if (super.object != null) {
				int xs, ys, ye, widthStr;
				ys = 0;
				final int fontHeight1 = 12, fontHeight2 = 14, fontHeight3 = 18;
				// The current object must be a GoodsCell.ProductYifu for the cast to succeed.
				final GoodsCell.ProductYifu py = (GoodsCell.ProductYifu) super.object;

				if (fontSize1 != fontHeight1) {
					fontSize1 = fontHeight1;
					font1 = JPanelPub.getFontB(fontHeight1);
					g.setFont(font1);
					fontMetrics1 = g.getFontMetrics();
				} else
					g.setFont(font1);

				{
					g.setColor(colorArrow);
					// A small triangle at the left edge with its tip at (5,34) and base from
					// (10,20) to (10,46).
					g.fillPolygon(new int[] { 5, 10, 10 }, new int[] { 34, 20, 46 }, 3);
				}

				{
					g.setColor(JPanelPub.colorO0);
					g.drawString(py.name(), 5, 5 + fontHeight1 * 11 + fontHeight1 / 2);

					String s = py.urlSrc();
					if (s != null) { //没有来源商品时不显示链接和货号
						// The source text is right-aligned, but its x never lies more than 14 font
						// heights (168 px) from the right edge.
						g.drawString(s, w - min(fontMetrics1.stringWidth(s) + 3, fontHeight1 * 14), ye = 5 + fontHeight1 * 2 + fontHeight1 / 4);
						g.drawString(py.getSrcGoodsInfo(0).getArticleNo(), 15, ye + fontHeight1 / 4);
					}

					g.drawString("男", xs = 5, ye = 5 + fontHeight1 * 4 + fontHeight1 / 2);
					g.drawString("女", xs, ye += fontHeight1 * 2 - fontHeight1 / 8);
				}

				{
					// Box behind the vertical two-character label: 12*1.8 = 21.6 gives 21 wide,
					// 12*5/2 = 30 high.
					final int wc = (int) (fontHeight1 * 1.8), hc = fontHeight1 * 5 / 2;
					g.setColor(JPanelPub.colorW2);
					g.fillRect(xs / 2, ye + fontHeight1 / 2, wc, hc);

					g.setColor(JPanelPub.colorO0);
					g.drawString("中", xs, ye += fontHeight1 * 3 / 2);
					g.drawString("性", xs, ye += fontHeight1);

					xs += fontHeight1 * 3 / 2;
					ye = 5 + fontHeight1 * 3 + fontHeight1 / 2;
					// Up to four style names listed downward, 16 px apart (12 + 12/3).
					for (int i = 0, len = min(styleA0.length, 4); i < len; ++i)
						g.drawString(styleA0[i], xs, ye += fontHeight1 + fontHeight1 / 3);
				}

				{
					g.drawString("季节: 夏装 秋冬 冬天", xs = 5, ye = 5 + fontHeight1 * 10 + fontHeight1 / 3);
					g.drawString("地区: 南方 中部 东北", w - fontHeight1 * 12 - fontHeight1 / 3, ye);
				}

				final GoodsCell.GoodsInfo gi = py.getSrcGoodsInfo(0);
				// The shop line, rating and the state/price row appear only when the first source
				// goods info has shop info.
				if (gi != null && gi.si != null) {
					String s;
					ys = h - 8;
					g.drawString(s = "改价", xs = w - fontMetrics1.stringWidth(s) - fontHeight1 * 4, ys);

					if (fontSize2 != fontHeight2) {
						fontSize2 = fontHeight2;
						font2 = JPanelPub.getFontB(fontHeight2);
						g.setFont(font2);
						fontMetrics2 = g.getFontMetrics();
					} else
						g.setFont(font2);

					ys = 5 + fontHeight2;
					final int yeb = ys; //尾部
					g.drawString(s = "[店铺] " + gi.si.name(), xs = 5, ys);
					widthStr = fontHeight2 * 2;
					g.drawString(s = "★" + gi.si.evaluate, w - 5 - widthStr, ys);

					{
						xs = 5;
						ys = h - 8;
						if (fontSize3 != fontHeight3) {
							fontSize3 = fontHeight3;
							font3 = JPanelPub.getFontB(fontHeight3);
							g.setFont(font3);
							fontMetrics3 = g.getFontMetrics();
						} else
							g.setFont(font3);
						s = py.isSell() ? "下架" : "上架";
						g.setColor(py.isSell() ? GoodsCell.ProductYifu.colorSale : GoodsCell.ProductYifu.colorSaleOff);
						g.drawString(s, xs, ys);

						g.setColor(GoodsCell.ProductYifu.colorStars);
						xs += fontMetrics3.stringWidth(s);
						// evaluateA has six entries, so the rating is taken modulo 6.
						g.drawString(s = evaluateA[py.getEvaluate() % 6], xs += fontHeight3 * 0.7, ys);

						s = String.valueOf(py.priceSell());
						widthStr = fontMetrics3.stringWidth(s);
						// The price is centred in a slot 4 font heights wide at the right edge:
						// with 48 px and a 30-px price, ws is 18 and x is w-39; a price wider than
						// the slot is right-aligned.
						int ws = fontHeight1 * 4 - widthStr;
						g.drawString(s, w - (ws < 0 ? widthStr : widthStr + ws / 2), ys);
					}
				}
			}
		}

		/**
		 * Star strings indexed by rating 0 to 5.
		 */
		public static final String[] evaluateA = new String[] { "★    ", "★     ", "★★    ", "★★★   ", "★★★★ ", "★★★★★" };
		public static final String[] styleA0 = new String[] { "上衣", "裤子", "内衣", "其他" }, styleA1 = new String[] { "季节: 夏装 秋冬 冬天" };
		public static final String styleSeason = "季节: 夏装 秋冬 冬天";
		public static final ListFast.ArrayListFast<String> style0List = new ListFast.ArrayListFast<>(16, new String[] { "上衣", "裤子", "内衣", "其他" }),
				style1List = new ListFast.ArrayListFast<>(16, new String[] { "上衣", "裤子", "内衣", "其他" }),
				style2List = new ListFast.ArrayListFast<>(16, new String[] { "上衣", "裤子", "内衣", "其他" });
	}

	/** 图片预览弹出框. 显示单张图片, 或GoodsCell.py大图及下部的商品信息和缩略图列表 */
	public static class PopUpWindowImagePreview extends PopUpWindowInfo implements InterfacePub.SetStringInterface {
		private static final long serialVersionUID = 6667711713894972974L;
		private static final boolean isDebug = false;
		/** 缩略图显示最大个数 */
		private static final int previewMaxCount = 5;
		/** 组件index从indexPreviewStart开始是缩略图 */
		private static final int indexPreviewStart = PopUpWindowImagePreview.previewMaxCount;

		/**
		 * imSrc is the source or cover image, imTemp the hovered thumbnail's high-resolution
		 * image, and image the scaled copy that paint draws.
		 */
		private Image imSrc, imTemp, image;
		private final int[] imageWidthHeight = new int[2];
		/**
		 * xCenter and yCenter are the window's screen centre; refitting grows or shrinks the
		 * window around them, and gapY is the strip reserved below the large image.
		 */
		private volatile int xCenter, yCenter, gapY = 0; //gapY: 底部留给text及缩略图的高度
		/**
		 * previewIndex indexes previewVisibleList; -1 means the source image is shown.
		 */
		private int previewIndex; //预览缩略图当前选择, -1无
		private FontMetrics fontMetrics1, fontMetrics2, fontMetrics3;
		private int fontSize1, fontSize2, fontSize3;
		private Font font1, font2, font3;

		public PopUpWindowImagePreview(JFrame jframe, int width, int height) {
			this(jframe, (wScreen - width) / 2, (hScreen - height) / 3, width, height);
		}

		public PopUpWindowImagePreview(JFrame jframe, int x, int y, int width, int height) {
			super(jframe, x, y, width, height);
			// The centre must lie on the screen, otherwise the constructor throws.
			xCenter = x + width / 2;
			yCenter = y + height / 2;
			if (xCenter < 0 || xCenter > wScreen || yCenter < 0 || yCenter > hScreen)
				throw new IndexOutOfBoundsException("设置弹出窗口的 中心点[x " + xCenter + ",y " + yCenter + "]不应该在屏幕之外.[x" + x + ",y" + y + ",w" + width
						+ ",h" + height + "]");
			// With Shift held, wheel up (negative rotation) enlarges and wheel down shrinks;
			// without Shift the wheel does nothing here.
			addMouseWheelListener((e) -> {
				int wheelRotation = e.getWheelRotation();
				if (keyListener != null && keyListener.getPressKey() == JPanelPub.WindowKeyListener.Key_Shift) //按住Shift滚轮缩放
					zoom(wheelRotation < 0);
			});
		}

		/** 设置显示原始图片 */
		public void set(Image im) {
			// type is set before the object; a null image still becomes the current object, but no
			// repaint is requested.
			type = 0;
			setObject(im);
			if (im == null) {
				StringUtil.printStackTrace("im=null.");
				return;
			}
			operation = -1;
			notifyChanges("set");
		}

		/** 设置显示商品图片,使用显示缩略图 */
		public void set(GoodsCell.ProductYifu py) {
			// type 1 means the object is the product itself; a null product is logged and not
			// drawn.
			setObject(py);
			type = 1;
			if (py == null)
				StringUtil.printStackTrace("py=null.");
			else
				notifyChanges("set");
		}

		/** 设置显示画布对应商品的图片 */
		public void set(ImageComponent.MyCanvas mc) {
			// type 2 means the product is taken from the canvas's own object.
			setObject(mc);
			type = 2;
			notifyChanges("set");
		}

		/**
		 * Only meaningful for types 1 and 2; callers check type before using it.
		 */
		private GoodsCell.ProductYifu getProductYifu() {
			GoodsCell.ProductYifu py = null;
			if (type == 1)
				py = (GoodsCell.ProductYifu) getObject();
			else {
				ImageComponent.MyCanvas mc = (ImageComponent.MyCanvas) getObject();
				if (mc != null)
					py = (GoodsCell.ProductYifu) mc.getObject();
			}
			return py;
		}

		/** 在EventQueue线程调用 */
		@Override
		public synchronized void notifyChanges(String source) {
			// Drops any thumbnail preview and selection before the new content is loaded.
			setName(null);
			previewIndex = -1;
			imTemp = null;
			if (previewVisibleList != null)
				previewVisibleList.setSize(0);
			// A null object clears the source image; for types 1 and 2 with a product the
			// 800-pixel cover is read instead.
			if (getObject() == null)
				imSrc = null; //清除
			if (type == 0)
				imSrc = (Image) getObject();
			else if (type <= 2) {
				GoodsCell.ProductYifu py = type == 1 ? (GoodsCell.ProductYifu) getObject()
						: (type == 2 && getObject() != null
								? (GoodsCell.ProductYifu) ((ImageComponent.MyCanvas) getObject())
										.getObject()
								: null);
				if (py != null)
					imSrc = ImageComponent.readImageExc(py.getCoverImg800());
				// The thumbnail lists are created with capacity previewMaxCount on first use and
				// emptied afterwards.
				if (previewVisibleList == null) {
					previewVisibleList = new ListFast.ArrayListFast<>(previewMaxCount);
					previewFileList = new ListFast.ArrayListFast<>(previewMaxCount);
				} else {
					previewVisibleList.setSize(0);
					previewFileList.setSize(0);
				}
				operation = -1;
				// Clearing isReadSmallPreview makes paint read the thumbnail list again.
				isReadSmallPreview = false;
			}
			// gapY must be current before update, which fits the image into heightSet minus gapY.
			updateGapXY(widthSet, heightSet);
			update(imSrc);
		}

		/** 更新图像 */
		protected void update(Image im) {
			if (im != null) {
				// zoom writes the scaled size into imageWidthHeight, which refreshFitWindow then
				// uses as the window's image area.
				image = ImageComponent.zoom(im, widthSet, heightSet - gapY, imageWidthHeight);
				imgSrcSizeStr = im.getWidth(null) + "," + im.getHeight(null);
				// File size shown in whole kilobytes by integer division.
				imgSrcFileLenStr = (ImageComponent.getFileSize(im) / 1024) + "kb";
				if (imageWidthHeight[0] < 0 || imageWidthHeight[1] < 0)
					throw new IndexOutOfBoundsException("显示的图大小<0: width " + imageWidthHeight[0] + ", height " + imageWidthHeight[1] + " .");
			} else
				image = null;
			refreshFitWindow();
		}

		/** 在大图区域左键双击隐藏窗口 */
		public void mouseClicked(int mouseComponents, MouseEvent e) {
			if (mouseComponents == 0 && e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2)
				hide();
		}

		/** 鼠标进入缩略图时显示其高分辨率图 */
		@Override
		public void mouseEntered(int index, MouseEvent e) {
			// Each hover makes the window focusable and prints its focus state.
			setFocusable(true);
			setFocusableWindowState(true);
			setFocusCycleRoot(true);
			System.out.println(getFocusOwner() + "," + isFocusable() + "," + getFocusableWindowState());
			final int i = index * 4;
			// Only thumbnail rectangles (index 5 and up) switch the large image; previewIndex
			// records which thumbnail is shown.
			if (index >= indexPreviewStart) {
				imTemp = previewVisibleList.getF(previewIndex = index - indexPreviewStart).getImageHighResol();
				if (imTemp != null)
					refreshTemp(true, imTemp);
			}
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			final int button = e.getButton(), clickCount = e.getClickCount();
			if (type != 0 && getObject() != null) {
				GoodsCell.ProductYifu py = getProductYifu();
				if (py != null) {
					if (button == MouseEvent.BUTTON1) { //左键: 单击设为主图, 双击恢复原主图
						// Left clicks act only on thumbnails: a single click makes that thumbnail
						// the main image, a double click restores the product's original main
						// image.
						if (mouseComponents >= indexPreviewStart) {
							if (clickCount == 1) {
								setMainPreviewSelect();
							} else {
								py.restoreMainPreview();
								refreshMainPreviewSelect();
							}
						}
					} else if (button == MouseEvent.BUTTON3) { //右键: 有效或无效切换
						if (mouseComponents >= indexPreviewStart) {
							int index = mouseComponents - indexPreviewStart;
							GoodsCell.PreviewFileInfo pfi = previewVisibleList.getF(index);
							// A right click flips isUse, saves it as index=t or index=f (thumbnail
							// 2 turned off gives "2=f"), rebuilds the list from the product so the
							// shown flag follows what was saved, and repaints only that thumbnail.
							pfi.isUse = !pfi.isUse;
							py.setPreviewEnable(index + "=" + (pfi.isUse ? 't' : 'f'));
							getPreviewList(py);
							notifyComponentsChanges(mouseComponents);
						}
					} else if (button == MouseEvent.BUTTON2) { //中键: 切换编辑状态
						// A middle click on the large image or a thumbnail toggles isEditPreview.
						if (mouseComponents == 0) {
							if (!isEditPreview)
								isEditPreview = true;
							else
								isEditPreview = false;
						} else if (mouseComponents >= indexPreviewStart) {
							if (!isEditPreview)
								isEditPreview = true;
							else
								isEditPreview = false;
						}
					}
				}
			}
			// The index-based handler runs after every click, so a double left click on rectangle
			// 0 hides the window.
			mouseClicked(mouseComponents, e);
		}

		/**
		 * 读取缩略图列表
		 */
		private void getPreviewList(GoodsCell.ProductYifu py) {
			// The list is emptied first; a null or empty small-preview list leaves it empty, which
			// paint treats as having no thumbnails.
			previewVisibleList.setSize(0);
			String previewFileArray = py.readSmallPreviewList();
			if (previewFileArray == null || previewFileArray.isEmpty())
				return;
			// High-resolution files are matched to thumbnails by position; a position beyond fileA
			// gets a null file.
			final String[] fileA = py.readPreviewList().split(","), useA = py.preview120FileA();
			int i = 0;
			for (String f : previewFileArray.split(",")) {
				// An entry returned by next() is cleared and refilled; when it returns null a new
				// entry is created and stored with setLast.
				PreviewVisibleFileInfo ifi = previewVisibleList.next();
				if (ifi == null)
					previewVisibleList.setLast(ifi = new PreviewVisibleFileInfo());
				else
					ifi.clear();
				// The high-resolution list is in the same order; in use are the thumbnails that
				// the product's in-use list holds.
				ifi.fileS = f;
				ifi.file = i < fileA.length ? fileA[i] : null;
				// In use only when the product's in-use list contains this thumbnail's file name.
				ifi.isUse = useA != null && java.util.Arrays.asList(useA).contains(f);
				++i;
			}
		}

		@Override
		public boolean mousePressed(MouseEvent e) {
			// Stores the pressed button for mouseMoved and mouseDragged, and returns true only for
			// the left button.
			button = e.getButton();
			if (button == MouseEvent.BUTTON1)
				return true;
			return false;
		}

		@Override
		public boolean mouseMoved(MouseEvent e) {
			boolean b = super.mouseMoved(e);
			if (mouseComponents >= 0) {
			}
			return b;
		}

		@Override
		public boolean mouseDragged(MouseEvent e) {
			if (button == MouseEvent.BUTTON1)
				return true;
			return false;
		}

		@Override
		public void mouseEntered(MouseEvent e) {
		}

		@Override
		public void mouseExited(MouseEvent e) {
		}

		/** 离开缩略图区域时恢复显示原图 */
		@Override
		public void mouseExited(int index, int indexEntered, MouseEvent e) {
			// The source image comes back only when leaving a thumbnail for a non-thumbnail
			// rectangle or nothing (-1) while a preview is shown; moving between thumbnails keeps
			// the preview until mouseEntered replaces it.
			if (index >= indexPreviewStart && previewIndex >= 0 && imSrc != imTemp && indexEntered < indexPreviewStart) {
				previewIndex = -1;
				refreshTemp(false, imSrc);
				imTemp = null;
			}
		}

		void updateGapXY(int widthWindow, int heightWindow) {
			// Type 0 reserves no strip; otherwise about 24.5% of the smaller recorded side:
			// 300x300 gives 60 + 13.5, truncated to 73.
			if (type == 0) {
				gapY = 0;
			} else {
				int wh = min(widthSet, heightSet);
				gapY = (int) (wh / 5 + wh * 0.045); //底部留text及缩略图高度区域
			}
		}

		@Override
		public final void setSizeRecord(final int width, final int height) {
			// An unchanged size reloads nothing; otherwise the shown image is rescaled and the
			// centre taken from the actual size.
			if (widthSet != width || heightSet != height) {
				super.setSizeRecord(width, height);
				update(previewIndex < 0 ? imSrc : imTemp);
				xCenter = super.getX() + super.getWidth() / 2; //实际大小与设置的可能不同
				yCenter = super.getY() + super.getHeight() / 2;
			}
		}

		@Override
		public final void setLocation(int x, int y) {
			// Moves without resizing and recomputes the centre from the current width and height,
			// so later refits grow around the new position.
			super.move(x, y);
			xCenter = x + super.getWidth() / 2;
			yCenter = y + super.getHeight() / 2;
		}

		/** 通知缩略图组件改变, 重绘 */
		public void notifyComponentsChanges(int indexComponents) {
			if (indexComponents >= indexPreviewStart) {
				// '+' binds tighter than '<<', so thumbnail 0 (index 5) gives 8 << 1 = 16 and
				// thumbnail 1 gives 32, the same bits paint tests with visible.
				operation |= (8 << 1 + indexComponents - indexPreviewStart);
				repaint();
				System.err.println("notifyChanges=" + indexComponents);
			}
		}

		/** 把当前选中的缩略图设为主图 */
		public boolean setMainPreviewSelect() {
			int index;
			// The hovered thumbnail takes priority over the keyboard selection; with neither the
			// method returns false.
			if (mouseComponents >= indexPreviewStart)
				index = mouseComponents - indexPreviewStart;
			else if (previewIndex < 0)
				return false;
			else
				index = previewIndex;
			if (index < previewVisibleList.size()) {
				GoodsCell.ProductYifu py = getProductYifu();
				// The main image path is Config.savepath joined with the high-resolution file
				// name; the display reloads only when the product accepts the change.
				if (py != null && py.setMainPreview(Commodity.Config.savepath + previewVisibleList.getF(index).getHighResolPreviewFile())) { //更改成功
					refreshMainPreviewSelect();
					return true;
				}
			}
			return false;
		}

		/** 重新读取主图, 并通知画布 */
		void refreshMainPreviewSelect() {
			GoodsCell.ProductYifu py = getProductYifu();
			if (py != null) {
				imSrc = ImageComponent.readImageExc(py.getCoverImg800());
				// A canvas owner is told to show the new main image.
				if (type == 2) {
					((ImageComponent.MyCanvas) getObject()).receiveNotify("刷新主缩略图的显示", imSrc);
				}
			}
		}

		/** 获取预览选中, -1无 */
		public int getSelectPreviewIndex() {
			return previewIndex;
		}

		/**
		 * 选择前/后一个缩略图, 并显示其高分辨率图.
		 * 在EventQueue线程调用
		 **/
		public void refreshTempNext(boolean isNext) {
			if (previewVisibleList.isEmpty())
				return;
			Graphics g = getGraphics();
			// The old frame is erased by redrawing it in the background colour, then the new frame
			// is drawn in colorE0 directly on the window graphics.
			if (previewIndex >= 0)
				drawRectPreview(previewIndex, g, JPanelPub.colorBackgroundDefault);
			int i = previewVisibleList.size();
			// isNext steps backwards and wraps: with 5 thumbnails index 0 goes to 4; the other
			// direction wraps 4 to 0, and from -1 starts at 0.
			if (isNext) {
				if (--previewIndex < 0)
					previewIndex = i - 1;
			} else if (++previewIndex >= i)
				previewIndex = 0;
			refreshTemp(false, imTemp = previewVisibleList.getF(previewIndex).getImageHighResol());
			drawRectPreview(previewIndex, g, JPanelPub.colorE0);
		}

		/** 绘制预览选中矩形. xyA从20开始为缩略图[x,w,y,h,...] */
		private void drawRectPreview(int index, Graphics g, Color c) {
			// Uses the layout stored by paint: first cell x in xyA[20], cell width in [21], bottom
			// in [22], height in [23]. With x 8, cell 58 and index 2 the frame starts at 124 and
			// is 50 wide.
			int wc = xyA[21], hc = xyA[23];
			g.setColor(c);
			g.drawRect(xyA[20] + wc * index, xyA[22] - hc, wc - gapX, hc);
		}

		/** 在EventQueue线程调用, 显示的大图改变 */
		private void refreshTemp(boolean isMouseEntered, Image im) {
			// A null image empties the large area and repaints.
			if (im == null) {
				image = null;
				repaint();
			} else if (isMouseEntered) { //鼠标进入时在当前窗口大小内显示
				// A hovered thumbnail is scaled to the current window and only bit 1 is repainted,
				// so the window keeps its size while the mouse moves over thumbnails.
				int w0 = super.getWidth(), h0 = super.getHeight() - gapY; //大图矩形区域
				image = ImageComponent.zoom(im, w0, h0, imageWidthHeight);
				imgSrcSizeStr = im.getWidth(null) + "," + im.getHeight(null);
				imgSrcFileLenStr = (ImageComponent.getFileSize(im) / 1024) + "kb";
				operation |= 1;
				repaint();
			} else {
				// Otherwise the image is scaled to the recorded size; if it fits the current
				// window only the large area is repainted, else the window is refitted.
				image = ImageComponent.zoom(im, widthSet, heightSet - gapY, imageWidthHeight);
				imgSrcSizeStr = im.getWidth(null) + "," + im.getHeight(null);
				if (!isRefreshContain())
					refreshFitWindow();
			}
		}

		/**
		 * 当前窗口能包含图片时只重绘大图区域并return true.
		 * 若不能return false
		 */
		private boolean isRefreshContain() {
			int w0 = super.getWidth(), h0 = super.getHeight() - gapY; //大图矩形区域
			// xyA[21] below gapX means no thumbnail layout exists yet, so a full refit is chosen.
			if (xyA[21] < gapX || imageWidthHeight[0] > w0 || imageWidthHeight[1] > h0) {
				return false;
			} else {
				operation |= 1;
				repaint();
				return true;
			}
		}

		private final void refreshFitWindow() {
			// The window size is the scaled image plus the bottom strip.
			int wc = imageWidthHeight[0], hc = imageWidthHeight[1];
			updateGapXY(wc, hc);
			refreshFitWindow(wc, hc + gapY, -1);
		}

		/**
		 * 根据图片调整窗口大小及位置, 保持在屏幕内.
		 * 需在EventQueue线程调用
		 **/
		private final void refreshFitWindow(int width, int height, int oper) {
			// Sizes below the floors set by setMinSize are raised to them.
			if (width < widthMinSet)
				width = widthMinSet;
			if (height < heightMinSet)
				height = heightMinSet;
			// Centred on xCenter, then kept 3 pixels inside the screen: xCenter 1800 and width 400
			// on a 1920 screen give 1600, which overflows, so 1517.
			int xs = xCenter - width / 2; //以中心点水平居中
			if (xs + width > wScreen - 3) { //右超,移动
				if (width + 3 <= wScreen)
					xs = wScreen - 3 - width;
			}
			if (xs < 3 && width < wScreen) {
				xs = min(3, wScreen - width);
			}
			// A window that already has a size keeps its top; only the first fit centres on
			// yCenter. A window taller than the screen goes to 0 unless its bottom already meets
			// the screen bottom.
			int ys = super.getHeight() > 0 ? super.getY() : yCenter - height / 2, ye = ys + height;
			if (height <= hScreen) {
				if (ys < 3) {
					ys = min(3, (hScreen - height) / 2);
				}
				if (ye > hScreen - 3) {
					ys = hScreen - height - 3; //上移
				}
			} else {
				if (ye != hScreen)
					ys = 0;
			}
			refresh(xs, ys, width, height, oper);
		}

		/**
		 * colorMain fills the bands beside or above a large image smaller than its area;
		 * colorSmallImageInfo is used for size text and marks on thumbnails not in use.
		 */
		private static final Color
				colorMain = new Color(0xffcf11),
				colorSecondary = new Color(0x2975e8),
				colorDeactivated = new Color(0xff1170),
				colorSmallImageInfo = new Color(0x9222dd);

		/** 文字,线条距离间隔 */
		private static final int gapX = 8,
				gapLower = gapX + 0;
		/** 缩略图上方文字区的高度 */
		private int gapUpper = gapX + 1;

		/** 图片显示参数 */
		private String imgSrcSizeStr, imgSrcFileLenStr;
		private final StringUtil.DateString sdfYMD = new StringUtil.DateString("yyyy-MM-dd ");
		private boolean isEditPreview,
				isReadSmallPreview; //是否已读取了缩略图列表
		/** 读取的所有缩略图 */
		private ListFast.ArrayListFast<GoodsCell.PreviewFileInfo> previewFileList;
		/** 能在窗口显示的缩略图 */
		private ListFast.ArrayListFast<PreviewVisibleFileInfo> previewVisibleList;

		/** 当前窗口的缩略图信息, 图片在需要时读取 */
		private static final class PreviewVisibleFileInfo extends GoodsCell.PreviewFileInfo {
			/**
			 * Both images are loaded on first request and cached; a failed read prints a trace and
			 * stays null, so the next call tries again.
			 */
			private Image image, imageHighResol;

			void set(GoodsCell.PreviewFileInfo pfi) {
				super.file = pfi.file;
				super.fileS = pfi.fileS;
				super.url = pfi.url;
				super.isUse = pfi.isUse;
			}

			public Image getImageSmall() {
				if (this.image == null) {
					String f = super.getSmallPreviewFile();
					if (f == null)
						return null;
					try {
						this.image = ImageComponent.readImage(f);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				return this.image;
			}

			public Image getImageHighResol() {
				if (this.imageHighResol == null) {
					String f = super.getHighResolPreviewFile();
					if (f == null)
						return null;
					try {
						this.imageHighResol = ImageComponent.readImage(f);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				return this.imageHighResol;
			}

			public int getImageWidth() {
				// Asking for the size loads the high-resolution image if it is not loaded yet.
				Image im = getImageHighResol();
				return im == null ? 0 : im.getWidth(null);
			}

			public int getImageHeight() {
				Image im = getImageHighResol();
				return im == null ? 0 : im.getHeight(null);
			}

			@Override
			public long getImageFileSizeKb() {
				return FileUtil.getFileSizeKb(file);
			}

			@Override
			public String toString() {
				return toString(new StringBuilder(200));
			}

			@Override
			public String toString(StringBuilder sb) {
				sb.append("缩略图");
				StringUtil.appendSize(this.image, sb).append(':').append(fileS).append(", 高分辨率图");
				StringUtil.appendSize(this.imageHighResol, sb).append(':').append(file).append(", isUse=").append(isUse);
				return sb.toString();
			}

			@Override
			public void clear() {
				// Also drops the cached images so a reused entry loads its own files.
				super.clear();
				this.image = null;
				this.imageHighResol = null;
			}
		}

		@Override
		public void paint(Graphics g) { //对象或图改变, 或窗口大小改变时
			// Rectangle indexes: 0 large image, 1 name line, 2 profit, 3 purchase price, 4 sell
			// price, 5 to 9 thumbnails stored at xyA[20..39]; the lock keeps concurrent paints
			// from interleaving these writes.
			synchronized (xyA) {
				if (operation == 0) //系统重绘(如窗口被遮挡后露出)时全部重绘
					operation = -1;
				// The loop runs again when operation gained bits during a pass; each part is drawn
				// only when requested at the start of the pass and not requested again meanwhile,
				// since the next pass redraws it anyway.
				while (operation != 0) { //0:不需要更新; 位1:大图, 位2:名称, 位3:价格, 位4及以上:缩略图
					int oper = operation != 0 ? operation : -1;
					operation = 0;
					int w = getWidth(), h = getHeight(), widthStr;
					// widthSet 300 and gapY 73 give min(11, 9) = 9.
					final int fontHeight1 = min(widthSet / 27, gapY / 8); //主描述
					{
						if (fontSize1 != fontHeight1) {
							fontSize1 = fontHeight1;
							font1 = JPanelPub.getFontB(fontHeight1);
							g.setFont(font1);
							fontMetrics1 = g.getFontMetrics();
						} else
							g.setFont(font1);
					}
					if (type == 0) { //单个图片显示
						if (image != null) {
							// Type 0 centres the image in the whole window, with no bottom strip.
							g.drawImage(image, (w - imageWidthHeight[0]) / 2, (h - imageWidthHeight[1]) / 2, this);
							continue;
						}
						super.paint(g);
						if (getObject() != null) {
							String s;
							g.drawString(s = "无图片", (w - (widthStr = fontMetrics1.stringWidth(s))) / 2, (h - fontHeight1) * 2 / 5);
						}
						continue;
					} else if (type > 2) {
						super.paint(g);
						continue;
					}
					int xs, ye, hc = 0;
					int hArea = h - gapY;
					if ((oper & 1) != 0 && (operation & 1) == 0) {
						if (image != null) {
							int wc = image.getWidth(null);
							hc = image.getHeight(null);
							// Sizes under the class minimum are raised, and the image is
							// bottom-aligned in the area (ys = hArea - hc) with the free bands
							// filled in colorMain.
							if (wc <= widthMin)
								wc = widthMin;
							if (hc <= heightMin)
								hc = heightMin;
							xs = (w - wc) / 2;
							int ys = hArea - hc;
							if (xs != 0 || ys != 0) {
								g.setColor(colorMain);
								if (xs != 0) { //宽留颜色
									g.fillRect(0, 0, xs, hArea);
									g.fillRect(w - xs, 0, xs, hArea);
								}
								if (ys != 0) { //高留颜色
									g.fillRect(0, 0, w, ys);
								}
							}
							g.drawImage(image, xs, ys, this);

							g.setColor(colorSmallImageInfo);
							g.drawString(imgSrcSizeStr, w / 30, h / 30 + fontHeight1);
							g.drawString(imgSrcFileLenStr, w / 30, h / 30 + fontHeight1 * 2);
						} else {
							g.setColor(JPanelPub.colorBackgroundDefault);
							g.fillRect(0, 0, w, hArea);
							if (getObject() != null) {
								g.setColor(JPanelPub.colorO0);
								String s;
								g.drawString(s = "无图片", (w - (widthStr = fontMetrics1.stringWidth(s))) / 2, (h - fontHeight1) * 2 / 5);
							}
						}
					}
					{
						// Rectangle 0 spans the full width and the large-image area height.
						xyA[0] = 0;
						xyA[1] = w;
						xyA[2] = 0;
						xyA[3] = hArea;
					}

					// When only bit 1 was requested, nothing below the large image is redrawn.
					if (((oper & ~1) == 0) && operation == 0)
						break;
					// h 373 and gapY 73 give min(31, 16): 73*0.225 + 0.5 = 16.9, truncated to 16.
					final int fontHeight2 = min(h / 12, (int) (gapY * 0.225 + .5)); //其他描述
					{
						// Rectangle 1 is the name line starting half a font height from the left.
						xyA[4] = xs = fontHeight1 / 2;
						xyA[5] = w;
						xyA[6] = ye = h - gapY + fontHeight1;
						xyA[7] = fontHeight1;
					}

					final GoodsCell.ProductYifu py;
					// Without a product nothing below the large image is drawn.
					if (getObject() == null
							|| (py = getProductYifu()) == null)
						break;
					if ((oper & 2) != 0 && (operation & 2) == 0) {
						g.setColor(JPanelPub.colorBackgroundDefault);
						hc = fontHeight1 + fontHeight2;
						int ys = hArea;
						if (xyA[20] <= gapX) {
							g.fillRect(0, ys, w, hc);
						} else {
							g.fillRect(0, ys, w, hc);
							ys += hc;
							int wc = xyA[20];
							hc = gapUpper / 2;
							g.fillRect(0, ys, wc, hc);
							g.fillRect(w - wc, ys, wc, hc);
						}
						g.setColor(JPanelPub.colorO0);
						String s = py.name();

						// When charLen is below the name's length, the name is split at charLen
						// and the rest goes on a second line.
						final int charLen = JPanelPub.getCharLen(w - xs, s, fontMetrics1), len = s.length();
						if (charLen >= len) {
							g.drawString(py.name(), xs, ye);
						} else {
							g.drawString(py.name().substring(0, charLen), xs, ye);
							g.drawString(py.name().substring(charLen), xs, ye + fontHeight1);
						}
					}

					{
						ye += fontHeight2 - fontHeight1 / 3;
						int yeb = ye; //尾部
						if ((oper & 4) != 0 && (operation & 4) == 0) {
							g.setColor(JPanelPub.colorO0);
							// Drawn right to left: profit at the margin, purchase price to its
							// left, sell price further left, each stored as rectangles 2, 3 and 4
							// for hover tests.
							String s = "+" + String.valueOf(py.priceSell() - py.pricePurchase());
							widthStr = fontMetrics1.stringWidth(s);
							g.drawString(s, xs = w - widthStr - fontHeight1 / 4, ye - fontHeight1 / 8);
							xyA[8] = xs;
							xyA[9] = widthStr;
							xyA[10] = ye;
							xyA[11] = fontHeight1;

							g.setColor(JPanelPub.colorPriceSell);
							if (fontSize2 != fontHeight2) {
								fontSize2 = fontHeight2;
								font2 = JPanelPub.getFontB(fontHeight2);
								g.setFont(font2);
								fontMetrics2 = g.getFontMetrics();
							} else
								g.setFont(font2);
							widthStr = fontMetrics2.stringWidth(s = String.valueOf(py.pricePurchase()));
							g.drawString(s, xs -= widthStr + fontHeight2 / 4, ye);
							xyA[12] = xs;
							xyA[13] = widthStr;
							xyA[14] = ye;
							xyA[15] = fontHeight2;

							g.setColor(JPanelPub.colorE0);
							widthStr = fontMetrics2.stringWidth(s = String.valueOf(py.priceSell()));
							g.drawString(s, xs -= widthStr + fontHeight2 / 3, ye);
							xyA[16] = xs;
							xyA[17] = widthStr;
							xyA[18] = ye;
							xyA[19] = fontHeight2;
						}
						int fontHeight3 = -1; //-1需重新计算
						// Bit 8 redraws the whole strip and recomputes positions into xyA[20..39];
						// bits 16, 32 and up redraw one cell at its stored position, and iXYWH 40
						// means no layout writes.
						if ((oper & 0xfff8) != 0 && (operation & (oper & 0xfff8)) == 0) {
							boolean isRefreshAll = (oper & 8) != 0;
							int iXYWH;
							if (isRefreshAll) { //缩略图区域整体刷新
								iXYWH = 20;
								g.setColor(JPanelPub.colorBackgroundDefault);
								hc = gapY - (fontHeight1 + fontHeight2);
								g.fillRect(0, h - hc, w, hc);
							} else
								iXYWH = 40; //不改变矩形集

							// The thumbnail list is read once per content change.
							if (!isReadSmallPreview) {
								getPreviewList(py);
								isReadSmallPreview = true;
							}
							if (previewVisibleList.isEmpty()) //未读取到预览图
								fontHeight3 = 0;
							else if ((operation & (oper & 0xfff8)) == 0) {
								int wc1;
								if (isRefreshAll) {
									xs = gapX;
									// Full layout: w=300 gives cells of (300-8)/5 = 58, images 50
									// wide after the gap.
									wc1 = (w - xs) / previewMaxCount;
								} else {
									xs = xyA[20];
									wc1 = xyA[21];
								}
								int wc = wc1 - gapX; //需扣除间隔
								// Cells 58 wide and gapY 73 give min(6, 4) = 4, below 9, so no
								// text is shown above the thumbnails.
								fontHeight3 = min((wc1 + 4) / 9, gapY / 15);
								if (fontHeight3 < 9) {
									fontHeight3 = 0; //不显示文字
									gapUpper = gapX;
								} else {
									gapUpper = fontHeight3 + 1;
									if (fontSize3 != fontHeight3) {
										fontSize3 = fontHeight3;
										font3 = JPanelPub.getFontB(fontHeight3);
										g.setFont(font3);
										fontMetrics3 = g.getFontMetrics();
									} else
										g.setFont(font3);
								}
								// Images sit between the text line and gapX above the window
								// bottom.
								int ys = ye + gapUpper;
								ye = h - gapX;
								hc = ye - ys;
								int[] whA = new int[2]; //zoom
								int visible = gapX;
								for (int i = 0, len = min(previewVisibleList.size(), previewMaxCount); i != len; ++i) {
									// visible shifts before the test, so thumbnail 0 checks bit 16
									// and thumbnail 1 bit 32.
									if ((oper & (visible <<= 1)) != 0 && (operation & visible) == 0) { //需重新显示
										if (wc > 10 && hc > 10) {
											if (!isRefreshAll) { //清除原位置
												g.setColor(JPanelPub.colorBackgroundDefault);
												// A single-cell redraw first erases the old cell
												// with a one-pixel margin.
												g.fillRect(xs - 1, ys - 1, wc1 + 2, hc + 3);
											}
											final PreviewVisibleFileInfo ifi = previewVisibleList.getF(i);
											// The thumbnail is scaled into the cell, centred
											// horizontally and bottom-aligned.
											g.drawImage(ImageComponent.zoom(ifi.getImageSmall(), wc, hc, whA),
													xs + (wc - whA[0]) / 2, ys + (hc - whA[1]),
													this);
											g.setColor(colorSmallImageInfo);
											if (fontHeight3 != 0) {
												String s = ifi.getImageWidth()
														+ "," + ifi.getImageHeight()
														+ " " + ifi.getImageFileSizeKb() + "k";
												g.drawString(s, xs, ys - gapUpper + fontHeight3 - (fontHeight3 + 4) / 8);
											}
											// A thumbnail not in use is framed and crossed with a
											// diagonal line.
											if (!ifi.isUse) {
												g.drawRect(xs - 1, ys - 1, wc + 2, hc + 2);
												g.drawLine(xs, ys, xs + wc, ys + hc);
											}
										}
									}
									// Positions are recorded for every listed slot, also for cells
									// too small to draw.
									if (isRefreshAll) {
										xyA[iXYWH++] = xs;
										xyA[iXYWH++] = wc1;
										xyA[iXYWH++] = ye;
										xyA[iXYWH++] = hc;
									}
									xs += wc1;
								}
							}
							if (isRefreshAll) {
								// Remaining thumbnail slots are zeroed up to xyA[40], so entries
								// from a longer list do not remain.
								while (iXYWH != 40)
									xyA[iXYWH++] = 0;
							}
						}
						// fontHeight3 -1 means the thumbnails were not redrawn this pass, 0 means
						// there are none; in the second case the tail text is 1.5 times larger and
						// moved down.
						if (fontHeight3 <= 0) {
							int f3b = fontHeight3;
							fontHeight3 = min((w + 22) / 45, gapY / 15); //尾部描述
							if (f3b == 0) { //无缩略图, 字变大并下移
								fontHeight3 = fontHeight3 * 3 / 2;
								yeb += fontHeight3 / 2;
							}
							if (fontSize3 != fontHeight3) {
								fontSize3 = fontHeight3;
								font3 = JPanelPub.getFontB(fontHeight3);
								g.setFont(font3);
								fontMetrics3 = g.getFontMetrics();
							} else
								g.setFont(font3);
						}
						{
							g.setColor(JPanelPub.colorO0);
							String s;
							// Tail line: listing date, then the product number one font height
							// after it.
							g.drawString(s = "上新时间" + sdfYMD.toString(py.getTimeSell()), xs = fontSize3 / 2,
									ye = yeb - (fontSize3 + 8) / 16);
							xs += fontMetrics3.stringWidth(s) + fontSize3;
							g.drawString(s = "货号" + String.valueOf(py.nP()), xs, ye);
						}
					}
				}
			}
		}

		@Override
		public final void close() {
			dispose();
		}

		@Override
		public StringUtil.StringBuilderSimple getSet(StringUtil.StringBuilderSimple sbs) {
			// Stored as centre plus recorded size so set() can rebuild the window around the same
			// centre.
			if (sbs == null)
				sbs = new StringUtil.StringBuilderSimple(100);
			return sbs.append("xc=").appendHex(xCenter).append(",yc=").appendHex(yCenter)
					.append(",w=").appendHex(widthSet).append(",h=").appendHex(heightSet).append('\n');
		}

		/**
		 * 设置窗口中心点及大小. keywords=value 中的keywords xc|yc|w|h, 值需16进制.
		 * @return true 代表值均合理
		 */
		@Override
		public boolean set(String set, InterfacePub.OperationStrSBooleanInterface opi) {
			// Same parsing and opi rules as WindowUtil.set(Container...), with keys xc, yc, w and
			// h.
			String[][] kvA = StringUtil.getKeywordsValues(set, ',', '=');
			int xc = xCenter, yc = yCenter, w = widthSet, h = heightSet;
			boolean isSet = false, isSetCorrectly = true;
			for (int len = kvA.length, i = 0; i != len; ++i) {
				String[] sa1 = kvA[i];
				int v;
				switch (sa1[0]) {
				case "xc":
					if (xc != (v = StringUtil.hexToInt(sa1[1]))) {
						xc = v;
						isSet |= true;
					}
					continue;
				case "yc":
					if (yc != (v = StringUtil.hexToInt(sa1[1]))) {
						yc = v;
						isSet |= true;
					}
					continue;
				case "w":
					if (w != (v = StringUtil.hexToInt(sa1[1]))) {
						w = v;
						isSet |= true;
					}
					continue;
				case "h":
					if (h != (v = StringUtil.hexToInt(sa1[1]))) {
						h = v;
						isSet |= true;
					}
					continue;
				}
				if (opi == null || opi.process(sa1[0], sa1[1]))
					new IndexOutOfBoundsException("无法识别的内容" + sa1[0] + ":" + sa1[1]).printStackTrace();
			}
			// Size limits are the class minimum (128x90 on a 1920x1080 screen) and the screen
			// size.
			if (w < widthMin) {
				w = widthMin;
				isSet |= true;
				isSetCorrectly = false;
			} else if (w > wScreen) {
				w = wScreen;
				isSet |= true;
				isSetCorrectly = false;
			}
			if (h < heightMin) {
				h = heightMin;
				isSet |= true;
				isSetCorrectly = false;
			} else if (h > hScreen) {
				h = hScreen;
				isSet |= true;
				isSetCorrectly = false;
			}
			// At least 40 pixels stay on screen horizontally: w=400 and xc=-200 give a right edge
			// of 0, so xc becomes -160. The top test keeps the bottom at least 25 from the screen
			// top.
			if (xc + w / 2 < 40) {
				xc = 40 - w / 2;
				isSet |= true;
				isSetCorrectly = false;
			} else if (xc - w / 2 > wScreen - 40) {
				xc = wScreen - 40 - w / 2;
				isSet |= true;
				isSetCorrectly = false;
			}
			if (yc + h / 2 < 25) {
				yc = 25 - h / 2;
				isSet |= true;
				isSetCorrectly = false;
			} else if (yc - h / 2 > hScreen - 40) {
				yc = hScreen - 40 + h / 2;
				isSet |= true;
				isSetCorrectly = false;
			}
			// Centre and recorded size update together, and bounds follow from the centre: xc 960
			// and w 400 give x 760.
			if (isSet) {
				xCenter = xc;
				yCenter = yc;
				widthSet = w;
				heightSet = h;
				setBounds(xc - w / 2, yc - h / 2, w, h);
			}
			return isSetCorrectly;
		}
	}

	/** 进度条对话框. 可用setRange设置范围, 值按百分比显示 */
	public static final class JProcessBarDialog extends JDialog implements Closeable {
		private static final long serialVersionUID = -5640912788199455409L;
		public static final int windowsWidth = 480, windowsHeight = 160;
		private final JLabel lbContent = new JLabel();
		private final JProgressBar progressBar = new JProgressBar();
		private int start, end;
		private final ThreadUtil.MinIntervalTimer mit;
		private String text;

		public JProcessBarDialog(JFrame jframe, String title) {
			this(jframe, title, 0, 0);
		}

		public JProcessBarDialog(JFrame jframe, String title, int start, int end) {
			// TOOLKIT_MODAL dialog; it is shown later through invokeLater, so the constructor
			// returns at once.
			super(jframe, Dialog.ModalityType.TOOLKIT_MODAL);
			this.start = start;
			this.end = end;
			// setText only stores the text; mit runs the label update, which reads the latest
			// stored text when it runs.
			this.mit = new ThreadUtil.MinIntervalTimer(80, () -> lbContent.setText(text));

			final Container container = getContentPane();
			// Null layout: every part is placed with absolute bounds inside 480x160.
			container.setLayout(null);
			JLabel jlb;
			{
				JLabel jbTitle = new JLabel(title, SwingConstants.CENTER);
				jbTitle.setVerticalTextPosition(SwingConstants.CENTER);
				jbTitle.setHorizontalTextPosition(SwingConstants.CENTER);
				jbTitle.setFont(JPanelPub.font20B);
				jbTitle.setForeground(Color.black);
				jbTitle.setBounds(-9, 25, windowsWidth, 24);
				container.add(jbTitle);
			}
			{
				final JLabel lbMinimize = new JLabel("__");
				lbMinimize.setFont(JPanelPub.font16);
				lbMinimize.setBounds(windowsWidth - 40, 7, 40, 24);
				container.add(lbMinimize);
				lbMinimize.addMouseListener(new MouseAdapter() {
					@Override
					public void mousePressed(MouseEvent e) {
						// Pressing the label iconifies the owner when it is a Frame; with no owner
						// nothing is minimised.
						Window owner = getOwner();
						if (owner instanceof Frame)
							((Frame) owner).setState(Frame.ICONIFIED);
						lbMinimize.setBorder(null);
					}

					@Override
					public void mouseEntered(MouseEvent e) {
						lbMinimize.setBorder(BorderFactory.createLineBorder(Color.PINK, 1));
						lbMinimize.setForeground(JPanelPub.colorW2);
					}

					@Override
					public void mouseExited(MouseEvent e) {
						lbMinimize.setBorder(null);
						lbMinimize.setForeground(JPanelPub.colorO0);
					}
				});
			}

			{
				jlb = new JLabel("进度");
				jlb.setFont(JPanelPub.font16B);
				jlb.setBounds(23, 104, 68, 24);
				add(jlb);
			}

			{
				progressBar.setStringPainted(true);
				progressBar.setBackground(Color.PINK);
				progressBar.setBounds(71, 103, windowsWidth - 96, 24);
				container.add(progressBar);
			}

			{
				lbContent.setOpaque(true);
				lbContent.setFont(JPanelPub.font16);
				lbContent.setBounds(73, 78, windowsWidth - 110, 24);
				container.add(lbContent);
			}

			{
				// setUndecorated has to happen before the dialog is displayable, which only occurs
				// in the queued setVisible below.
				JPanelPub.setMouseDrag(this);
				setUndecorated(true);
				getRootPane().setWindowDecorationStyle(JRootPane.NONE);
				setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
				setUndecorated(true); //不显示边框
				setResizable(false); //设置为不可调节大小
				setAlwaysOnTop(true);
			}
			EventQueue.invokeLater(() -> {
				setBounds((wScreen - windowsWidth) / 2, (hScreen - windowsHeight) / 3, windowsWidth, windowsHeight);
				setVisible(true);
			});
		}

		public void setRange(int start, int end) {
			this.start = start;
			this.end = end;
		}

		public void setValue(int v) {
			// With a range, v becomes a percentage rounded with +0.4: start 200, end 400, v 300
			// give 50.4, so 50. With start >= end (the default 0,0) v is used as the percentage
			// itself.
			if (start < end)
				v = (int) ((v - start) * 100.0 / (end - start) + 0.4);
			// The bar and its text change only when the percentage differs.
			if (v != progressBar.getValue()) {
				progressBar.setValue(v);
				progressBar.setString(String.valueOf(v) + " %");
			}
		}

		public void setText(String text) {
			this.text = text;
			mit.task();
		}

		public void setValue(int v, String text) {
			setValue(v);
			setText(text);
		}

		@Override
		public void close() {
			// The timer stops first; super.dispose keeps dispose from calling back into close, so
			// either entry stops the timer.
			mit.close();
			super.dispose();
		}

		@Override
		public void dispose() {
			close();
		}
	}

	/** 鼠标右击创建选择框 */
	public static final JPopupMenu popupMouseMenu(MouseEvent e, String[] itemStr, int selected, ActionListener action) {
		// Shows the menu at the mouse position on the event's component.
		return popupMouseMenu(e.getComponent(), e.getX(), e.getY(), itemStr, selected, action);
	}

	/** 创建选择框, null或空串为分隔线 */
	public static final JPopupMenu popupMouseMenu(Component invoker, int x, int y, String[] itemStr, int selected, ActionListener action) {
		JPopupMenu popupMenu = new JPopupMenu();
		JMenuItem item;
		for (String s : itemStr) {
			if (s == null || s.isEmpty())
				popupMenu.addSeparator();
			else {
				item = popupMenu.add(s);
				// selected counts down only on real items: {"a", null, "b"} with selected 1
				// highlights "b"; a negative value highlights nothing.
				if (selected-- == 0)
					item.setForeground(JPanelPub.colorW2);
				if (action != null)
					item.addActionListener(action);
			}
		}
		// The menu is shown immediately at (x,y) relative to invoker.
		popupMenu.show(invoker, x, y);
		return popupMenu;
	}

	/* 从屏幕右下角弹出的提示窗口 */
	public static final class TipWindow_BottomRight {

		TipWindow tw = null;
		private JPanel headPan = null; // 头部面板
		private JPanel feaPan = null; // 描述面板
		private JPanel btnPan = null; // 按钮面板
		private JLabel title = null; // 标题文字
		private JLabel head = null; // 头部文字
		JLabel close = null; // 关闭按钮
		private JTextArea feature = null; // 描述文本区
		private JScrollPane jfeaPan = null; // 描述文本区的滚动面板
		JButton sure = null; // "确认" 按钮
		private String titleT = null; // 头部文字
		private String word = null; // 描述文字
		private long residenceTime;

		public void init() {
			// Built only once; later calls return here, so head and description texts come from
			// the first show call.
			if (tw != null)
				return;
			tw = new TipWindow(300, 180); //窗体大小
			headPan = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
			feaPan = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
			btnPan = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));

			title = new JLabel("欢迎使用!");
			head = new JLabel(titleT);
			close = new JLabel(" x");
			feature = new JTextArea(word);
			jfeaPan = new JScrollPane(feature);
			sure = new JButton("确认");

			sure.setHorizontalAlignment(SwingConstants.CENTER);

			// One-pixel white border around the window.
			tw.getRootPane().setBorder(BorderFactory.createMatteBorder(1,//
					1, 1, 1, Color.white)); //边框

			//设置标题（小标题“欢迎使用")的大小，字体，颜色等
			title.setPreferredSize(new Dimension(260, 26)); //标题内容和位置
			title.setVerticalTextPosition(SwingConstants.CENTER);
			title.setHorizontalTextPosition(SwingConstants.CENTER);
			title.setFont(new java.awt.Font("宋体", java.awt.Font.PLAIN, 12)); //字体大小
			title.setForeground(Color.black); //字体颜色

			close.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 15));
			close.setPreferredSize(new Dimension(20, 20));
			close.setVerticalTextPosition(SwingConstants.CENTER);
			close.setHorizontalTextPosition(SwingConstants.CENTER);
			close.setCursor(new Cursor(Cursor.HAND_CURSOR));
			close.setToolTipText("关闭");

			head.setPreferredSize(new Dimension(250, 35)); //标题内容和位置
			head.setVerticalTextPosition(SwingConstants.CENTER);
			head.setHorizontalTextPosition(SwingConstants.CENTER);
			head.setFont(new java.awt.Font("宋体", java.awt.Font.PLAIN, 14)); //字体大小
			head.setForeground(Color.black); //字体颜色

			//设置描述文本 
			feature.setEditable(false); // 设置不可编辑
			feature.setForeground(Color.BLACK);
			feature.setFont(new java.awt.Font("宋体", java.awt.Font.PLAIN, 13));
			feature.setBackground(new java.awt.Color(255, 255, 255));
			feature.setLineWrap(true); // 设置自动换行
			//滚动面板的属性 
			jfeaPan.setPreferredSize(new Dimension(260, 100));
			jfeaPan.setBorder(null);
			jfeaPan.setBackground(Color.black);
			tw.setBackground(Color.white); // 和描述文本区的背景色一致

			//用JLabel作为行间距
			JLabel jsp = new JLabel();
			jsp.setPreferredSize(new Dimension(300, 15));

			//"确认"按钮大小，背景，Cursor
			sure.setPreferredSize(new Dimension(60, 30));
			sure.setCursor(new Cursor(Cursor.HAND_CURSOR));
			sure.setContentAreaFilled(false); //不画按钮的背景
			sure.setBorder(BorderFactory.createRaisedBevelBorder());
			sure.setBackground(Color.gray);

			//将控件加入各自面板
			headPan.add(head);
			headPan.add(close);
			feaPan.add(jsp); //添加行间距
			feaPan.add(jfeaPan); //描述
			btnPan.add(sure); //添加"确认"按钮
			headPan.setBackground(new Color(104, 141, 177));
			feaPan.setBackground(Color.white);
			btnPan.setBackground(Color.white);
			//将各面板加入窗体BorderLayout 布局中
			tw.add(headPan, BorderLayout.NORTH);
			tw.add(feaPan, BorderLayout.CENTER);
			tw.add(btnPan, BorderLayout.SOUTH);
			handle();
		}

		/* ----------------------处理函数 ----------------------- */
		private void handle() {
			sure.addMouseListener(new MouseAdapter() { // 处理"确认"按钮
						public void mousePressed(MouseEvent e) {
							sure.setBorder(BorderFactory.createLoweredBevelBorder());
						}

						public void mouseReleased(MouseEvent e) {
							sure.setBorder(BorderFactory.createRaisedBevelBorder());
							// Releasing the confirm button or the x label starts the TipWindow's
							// slide-down close.
							tw.close();
						}
					});

			close.addMouseListener(new MouseAdapter() { // 处理关闭窗口事件
						public void mousePressed(MouseEvent e) {
							close.setBackground(Color.gray);
						}

						public void mouseReleased(MouseEvent e) {
							tw.close();
						}
					});
		}

		public void show(String titleT, String word) {
			this.titleT = titleT;
			this.word = word;
			this.init();
			// run executes on the calling thread, so show returns only after the window has risen,
			// waited and slid down, or been closed sooner.
			tw.setAlwaysOnTop(true);
			tw.setUndecorated(true); // 去掉窗口的装饰 
			tw.setResizable(false); // 取消其缩放功能 
			tw.setVisible(true);
			tw.run();
		}

		public void close() { // 关闭TipWindow_BottomRight
			tw.close();
		}
	}

	/* 从屏幕右下角升起, 停留后下降关闭的窗口 */
	public static class TipWindow extends JDialog {
		private static final long serialVersionUID = 8541659783234673950L;
		private int x, y, width, height;
		/**
		 * screenInsets is static and overwritten by each new TipWindow.
		 */
		private static Insets screenInsets;

		public TipWindow(int width, int height) {
			this.width = width;
			this.height = height;
			screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(this.getGraphicsConfiguration());
			// The window starts with its top 3 pixels below the usable screen bottom, so run can
			// slide it up into view.
			x = (int) (JPanelPub.ScreenSize.getWidth() - width - 3); //3 border width
			y = (int) (JPanelPub.ScreenSize.getHeight() - screenInsets.bottom - 3);
			this.setSize(width, height);
			this.setLocation(x, y);
			this.setBackground(Color.black);
		}

		private volatile Thread runThread; //正在run的线程, run结束后为null

		public void run() {
			runThread = Thread.currentThread();
			try {
				// Rises 10 pixels every 50 ms until it has moved its full height: 180 px takes 19
				// steps, about 0.95 s, then it waits 6 s.
				for (int i = 0; i <= height; i += 10) {
					this.setLocation(x, y - i);
					Thread.sleep(50);
				}
				Thread.sleep(6000);
			} catch (InterruptedException e) { //在事件线程中close: 提前结束上升或停留
			}
			// Interrupted or not, run ends by calling close on this same thread, which slides the
			// window down.
			close();
			runThread = null;
		}

		public void close() {
			// The slide sleeps between steps, which would stall the event thread, so on that
			// thread close only interrupts a running run (which then closes) or starts a new
			// thread that calls close.
			if (EventQueue.isDispatchThread()) { //滑动不在事件线程中进行, 由run的线程或新线程执行
				final Thread t = runThread;
				if (t != null)
					t.interrupt();
				else
					new Thread(this::close).start();
				return;
			}
			// Slides from the current position to the usable screen bottom in 10-pixel steps, then
			// disposes; an interrupt skips the rest of the slide.
			x = getX();
			y = getY();
			int ybottom = (int) JPanelPub.ScreenSize.getHeight()
					- screenInsets.bottom;
			try {
				for (int i = 0; i <= ybottom - y; i += 10) {
					this.setLocation(x, y + i);
					Thread.sleep(50);
				}
			} catch (InterruptedException e2) { //滑动中在事件线程中close: 立即关闭
			}
			this.dispose();
		}
	}

	private static void testJProcessBarDialog() {
		final int[] countA = new int[1];

		// No owner frame, so minimising from the dialog has no effect.
		final JProcessBarDialog jpd = new JProcessBarDialog(null, "保存进度");
		ThreadUtil.CountLatch cl = new ThreadUtil.CountLatch();
		try {
			while (countA[0] < 100) {
				Thread.sleep(50);
				++countA[0];
				cl.increment();
				// Each queued task reads the shared counter when it runs, which can be later than
				// when it was queued; increment before queuing and countDown inside the task pair
				// up for the final await.
				Runnable run = () -> {
					int c = countA[0];
					jpd.setValue(c);
					if (c == 5)
						jpd.setText("loading api-ms-win-core-xstate-l1-1-0.dll");
					else if (c == 10)
						jpd.setText("loading MaxxAudioAPO5064.dll");
					else if (c == 20)
						jpd.setText("loading MetroIntelGenericUIFramework.dll");
					else if (c == 30)
						jpd.setText("loading microsoft-windows-kernel-power-events.dll");
					else if (c == 40)
						jpd.setText("miguiresource.dll");
					else if (c == 80)
						jpd.setText("loading mfvdsp.dll");
					else if (c == 90)
						jpd.setText("loading miguiresource.dll");
					else if (c == 100) {
						jpd.setText("loading end");
						try {
							Thread.sleep(500);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						System.out.println("loading end");
					}
					cl.countDown();
				};
				SwingUtilities.invokeLater(run);
			}
			cl.await();
			Thread.sleep(1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		jpd.close();
		System.exit(0);
	}

	public static final int max(int v, int v1) {
		return v > v1 ? v : v1;
	}

	public static final int min(int v, int v1) {
		return v < v1 ? v : v1;
	}

	private static void testTipWindow_BottomRight() {
		TipWindow_BottomRight test = new TipWindow_BottomRight();
		test.show("弹窗", "这是一个弹窗测试！");
	}

	public static void main(String[] args) {
		// Shows a 300x300 preview at (200,300) without an owner frame, which makes PopUpWindow
		// print its no-owner trace.
		PopUpWindowImagePreview puw = new PopUpWindowImagePreview(null, 200, 300, 300, 300);
		puw.setVisible(true);
	}
}
