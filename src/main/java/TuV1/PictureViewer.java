/*
 * Shows a grid of images one page at a time: either the sorted image files of a folder or the
 * products found by a search. The constructor builds the frame, search bar, page labels and grid,
 * then attaches one shared set of mouse, wheel and key listeners to every grid cell. All paging
 * goes through the anonymous pvi object, which moves indexStartPreviewFile and calls preview.
 * preview(ListInt) fills each cell from the folder listing when fpath is set, or from the product
 * store otherwise, then refreshes the buttons and the count label. Hovering a filled cell starts a
 * timer that pops up an info window and a large preview; leaving starts another timer that hides
 * them. main creates the viewer before Config.init so that the single-instance lock is taken
 * first.
 */
package TuV1;

import Commodity.Config;
import Commodity.GoodsCell;
import Commodity.UrlYiffu;

import PaC.FileUtil;
import PaC.InterfacePub;
import PaC.JPanelPub;
import PaC.ListFast;
import PaC.WindowUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.io.File;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.Timer;

/**
 * 浏览图片
 */
public class PictureViewer {
	
	/**
	 * Text file holding the window settings; each line is passed to jframe.set at startup, and the
	 * file is rewritten from jframe.getSet on close.
	 */
	private static String windowSetFile;
	/**
	 * Delay in milliseconds shared by both hover timers: the pointer must rest this long before
	 * popups show, and be gone this long before they hide.
	 */
	private static final int popUpWaitTime = 300;
	protected static JPanelPub.LogPanel log;
	
	private WindowUtil.JFrameClosing jframe;//主窗口
	/**
	 * Nine clickable page labels that page through pvi and are refreshed by enabledButton.
	 */
	private JPanelPub.JLabelPageArray lbaPage;//显示多页的状态显示
	
	
	private FileDialog fd_load;
	/**
	 * Folder being shown; null means the grid shows products, which decides both the branch taken
	 * in preview(ListInt) and the title prefix.
	 */
	private String fpath;
	private String fname;
	private MyFilter filter;
	private JLabel lbPreviousPag;//上一页的按钮，显示是否翻页
	private JLabel lbNextPage;//下一页的按钮
	private JLabel lbNumber;//显示选择范围
	private ImageComponent.ImageGridJPanel jpTuArray;//显示图片的
	private Timer enteredTimer;
	private Timer exitTimer;
	private static FileUtil.OneInstanceOnly oio;
	/**
	 * Position in the result list shown by the first grid cell; paging moves it by whole pages and
	 * clamps it at 0.
	 */
	private int indexStartPreviewFile;
	/**
	 * Grid position of the hovered cell, taken from its z-order in jpTuArray.
	 */
	private int indexVMc;
	/**
	 * Page size, read once from the number of cells the grid created.
	 */
	int countOnOnePage;
	JPopupMenu popupMenuMouse;
	private WindowUtil.PopUpWindowPyfInfo popUpWindow;//显示产品信息
	private WindowUtil.PopUpWindowImagePreview popUpWindowPreview;//预览图片
	private JPanelPub.WindowKeyListener keyListener;//键盘快捷键
	
	
	private ImageComponent.MyCanvas mouseEnteredMc;//鼠标停留的组件
	private ImageComponent.MyCanvas mouseVisibleMc;//鼠标弹出菜单时的组件
	/**
	 * 0 while waiting for the pointer to stop, 1 once the popups are shown; while it is 1, mouse
	 * moves no longer restart enteredTimer. Reset by mouseEntered and hidePopUpWindowPreview.
	 */
	private int mouseChoiceState;
	private MouseListener mouseListener;
	private MouseMotionListener mouseMotionListener;
	private MouseWheelListener mouseWheelListener;
	/**
	 * Holds the id list the grid pages through (idenList) and a start index; it is shared by
	 * folder browsing and product search.
	 */
	private ListFast.SearchResultObjectList<GoodsCell.ProductYifu> searchResultList;//查询结果存放处
	
	public PictureViewer() {
		// 只运行一个实例. 需在Config.init之前取得: Config.init会让已运行的程序退出
		if (oio == null)
			oio = new FileUtil.OneInstanceOnly(Config.savepath + "PictureViewer.lock");
		windowSetFile = Config.savepath + "PictureViewer.txt";
		log = Config.log;
		searchResultList = new ListFast.SearchResultObjectList<>(150);
		// Settings are saved on every close. Returning false leaves the exit to the download
		// instance; returning true follows the local save of product edits.
		jframe = new WindowUtil.JFrameClosing("浏览图片", () -> {
			saveWindowSet();
			// 有下载实例时由它暂停下载、保存并退出程序
			if (Config.yf() != null) {
				Config.yf().close();
				return false;
			}
			saveChanges();
			return true;
		});
		jframe.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		// Paging contract shared by the page labels, the previous/next labels, the mouse wheel and
		// the arrow keys.
		final InterfacePub.PageViewerInterface pvi = new InterfacePub.PageViewerInterface() {
			@Override
			public int getIndexStartVisionData() {
				return indexStartPreviewFile;
			}

			@Override
			public int getCountViewerOnOnePage() {
				return countOnOnePage;
			}

			@Override
			public int getDataCount() {
				return searchResultList.size;
			}

			/** 翻steep页, 超出开头时到第一页, 超出结尾时不动 */
			@Override
			public void setPreviewNextPage(int steep) {
				// With 24 cells per page: a start of 10 and steep -1 gives -14, which clamps to 0;
				// a start of 0 and steep -1 returns; a start of 24 with 40 items and steep 1 gives
				// 48, which is not below 40, so it returns.
				final int i = indexStartPreviewFile + steep * countOnOnePage;
				if (steep == 0 || i >= searchResultList.size || (i < 0 && indexStartPreviewFile == 0))
					return;
				indexStartPreviewFile = Math.max(i, 0);
				// Calls the ListInt overload directly, so fpath is kept and folder browsing stays
				// in folder mode.
				preview(searchResultList.idenList);
			}
		};
		final JPanel jpTop = new JPanel(new FlowLayout(FlowLayout.LEADING, 4, 2));
		final JTextField tfSearch = new JPanelPub.JTextFieldS("", 160, 24);
		// 空的关键字显示所有商品
		final ActionListener searchLis = e -> {
			final String key = tfSearch.getText().trim();
			// searchResultList is passed in for the full range 0..Integer.MAX_VALUE, and the
			// returned text goes to the log.
			if (key.isEmpty())
				log.out(Config.agm.getProductStr(0, Integer.MAX_VALUE, searchResultList));
			else
				Config.agm.search(searchResultList, key);
			// The SearchResultList overload clears fpath, so the results are shown as products,
			// starting at res.indexStart.
			preview(searchResultList);
		};
		tfSearch.addActionListener(searchLis);
		jpTop.add(tfSearch);
		jpTop.add(new JPanelPub.JButtonC("搜索", searchLis));
		filter = new MyFilter();
		fd_load = new FileDialog(jframe, "打开图片", FileDialog.LOAD);
		fd_load.setFilenameFilter(filter);
		jpTop.add(new JPanelPub.JButtonC("打开图片", e -> {
			fd_load.setVisible(true);
			// getFile returns null when the dialog is cancelled.
			if (fd_load.getFile() != null)
				preview(fd_load.getDirectory(), fd_load.getFile());
		}));
		jpTop.add(lbPreviousPag = new JPanelPub.JLabelClick("上一页", lb -> pvi.setPreviewNextPage(-1)));
		lbaPage = new JPanelPub.JLabelPageArray(9, pvi);
		// Each page label is inserted between the previous and next labels.
		lbaPage.getJLabeAll((i, lb) -> jpTop.add(lb));
		jpTop.add(lbNextPage = new JPanelPub.JLabelClick("下一页", lb -> pvi.setPreviewNextPage(1)));
		jpTop.add(lbNumber = new JLabel());
		jframe.add(jpTop, BorderLayout.NORTH);
		jframe.add(jpTuArray = new ImageComponent.ImageGridJPanel(4, 6), BorderLayout.CENTER);
		// Taking the count from the grid keeps paging in step with the grid's dimensions.
		countOnOnePage = jpTuArray.getComponentCount();

		// 鼠标停留popUpWaitTime后弹出信息和预览, 离开popUpWaitTime后隐藏(鼠标在弹窗内时不隐藏)
		enteredTimer = new Timer(popUpWaitTime, e -> {
			// Empty cells hold a null object and never open popups.
			if (mouseEnteredMc != null && mouseEnteredMc.getObject() != null) {
				mouseChoiceState = 1;
				popUpWindowPreview(mouseEnteredMc, indexVMc);
				popUpPopUpWindow(mouseEnteredMc, indexVMc);
			}
		});
		enteredTimer.setRepeats(false);
		exitTimer = new Timer(popUpWaitTime, e -> {
			// The pointer is already on another filled cell, so the popups stay and follow that
			// cell.
			if (mouseEnteredMc != null && mouseEnteredMc.getObject() != null)
				return;
			// While the pointer is inside either popup, the check is repeated after another delay
			// instead of hiding.
			if (popUpWindow.isMouseActive() || popUpWindowPreview.isMouseActive())
				exitTimer.restart();
			else {
				hidePopUpWindow(indexVMc);
				hidePopUpWindowPreview();
			}
		});
		exitTimer.setRepeats(false);
		mouseListener = new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				// The cast holds because these listeners are only attached to grid cells in the
				// loop below.
				mouseEnteredMc = (ImageComponent.MyCanvas) e.getComponent();
				indexVMc = jpTuArray.getComponentZOrder(mouseEnteredMc);
				// Entering a filled cell cancels a pending hide, so the popups switch cells
				// without closing. Entering an empty cell lets the hide go ahead.
				if (mouseEnteredMc.getObject() != null)
					exitTimer.stop();
				mouseChoiceState = 0;
				enteredTimer.restart();
			}

			@Override
			public void mouseExited(MouseEvent e) {
				mouseEnteredMc = null;
				enteredTimer.stop();
				exitTimer.restart();
			}

			@Override
			public void mousePressed(MouseEvent e) {
				// 点击图片后按键由窗口的keyListener处理, 不再输入到搜索框
				KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner();
				// BUTTON3 is the right mouse button.
				if (e.getButton() == MouseEvent.BUTTON3)
					popupMouseMenu(e.getComponent(), e.getX(), e.getY());
			}
		};
		mouseMotionListener = new MouseMotionAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				if (mouseChoiceState == 0) //鼠标停下后才弹出
					enteredTimer.restart();
			}
		};
		// A positive rotation pages forward one page; zero or negative pages back.
		mouseWheelListener = e -> pvi.setPreviewNextPage(e.getWheelRotation() > 0 ? 1 : -1);
		for (Component mc : jpTuArray.getComponents()) {
			mc.addMouseListener(mouseListener);
			mc.addMouseMotionListener(mouseMotionListener);
			mc.addMouseWheelListener(mouseWheelListener);
		}

		// Default bounds, which the saved settings lines read next can override.
		jframe.setBounds(100, 60, 1000, 720);
		if (new File(windowSetFile).exists())
			FileUtil.readLineFile(windowSetFile, (InterfacePub.OperationIStrBooleanInterface) (i, line) -> !jframe.set(line, null));
		// Run before the frame is shown so the empty list starts with both page labels disabled
		// and "没有图片" in the label.
		enabledButton();
		visibleRefreshEndInfo();
		jframe.setVisible(true);
		// 左右键或上下翻页键翻页
		keyListener = new JPanelPub.WindowKeyListener(jframe, k -> {
			if (k < 0) //释放
				return;
			// Negative codes are key releases; only the low 8 bits are compared with the key
			// codes.
			switch (k & 0xff) {
			case KeyEvent.VK_LEFT:
			case KeyEvent.VK_PAGE_UP:
				pvi.setPreviewNextPage(-1);
				break;
			case KeyEvent.VK_RIGHT:
			case KeyEvent.VK_PAGE_DOWN:
				pvi.setPreviewNextPage(1);
				break;
			}
		});
		initPopUpWindow();
	}
	/**
	 * Right-click menu for a product cell; file cells from a folder get no menu. With two preview
	 * files the items are: set main 1, 2; toggle 1, 2; reload; separator (the null slot at n*2+1);
	 * save. Save is disabled when Config.isSave() returns true.
	 */
	void popupMouseMenu(Component component, int x, int y) {
		mouseVisibleMc = (ImageComponent.MyCanvas) component;
		if (!(mouseVisibleMc.getObject() instanceof GoodsCell.ProductYifu))
			return;
		final GoodsCell.ProductYifu py = (GoodsCell.ProductYifu) mouseVisibleMc.getObject();
		final String s = py.readPreviewList();
		final String[] useA = py.previewFileA();
		// The stored preview list is comma-separated; null or empty yields no per-image items.
		final String[] fa = s == null || s.isEmpty() ? new String[0] : s.split(",");
		final int n = fa.length;
		// 每个预览图: 设为主预览图, 停用或启用; 然后是重新读取, 分隔线, 保存更改(没有更改时不可用)
		final String[] items = new String[n * 2 + 3];
		for (int i = 0; i != n; ++i) {
			items[i] = "设为主预览图 " + (i + 1);
			items[n + i] = (useA != null && Arrays.asList(useA).contains(fa[i]) ? "停用预览图 " : "启用预览图 ") + (i + 1);
		}
		items[n * 2] = "从来源重新读取";
		items[n * 2 + 2] = "保存更改";
		popupMenuMouse = (JPopupMenu) popupMenu(items, Config.isSave() ? n * 2 + 2 : -1, e -> {
			final String cmd = e.getActionCommand();
			// The number after the space, made 0-based: "停用预览图 2" gives 1. The reload and save
			// items have no space and give -1.
			final int i = cmd.indexOf(' ') < 0 ? -1 : Integer.parseInt(cmd.substring(cmd.indexOf(' ') + 1)) - 1;
			if (cmd.startsWith("设为主预览图"))
				py.setMainPreview(Config.savepath + fa[i]);
			else if (cmd.startsWith("停用预览图"))
				py.setPreviewEnable(i + "=f");
			else if (cmd.startsWith("启用预览图"))
				py.setPreviewEnable(i + "=t");
			else if (cmd.equals("从来源重新读取"))
				py.updateFromSrc();
			else
				saveChanges();
			// After any action the cell is redrawn from the product's cover image, so a new main
			// preview shows at once.
			mouseVisibleMc.set(py, ImageComponent.readImageExc(py.getCoverImg240()));
		});
		popupMenuMouse.show(component, x, y);
	}
	/**
	 * Every item shares actionLis, which tells items apart by their action command, the item text.
	 */
	Component popupMenu(String[] menuItems, int ignoreIndex, ActionListener actionLis) {
		// null为分隔线, ignoreIndex的项不可用
		final JPopupMenu pm = new JPopupMenu();
		for (int i = 0; i != menuItems.length; ++i) {
			if (menuItems[i] == null) {
				pm.addSeparator();
				continue;
			}
			final JMenuItem item = pm.add(menuItems[i]);
			item.setEnabled(i != ignoreIndex);
			item.addActionListener(actionLis);
		}
		return pm;
	}
	private void setTitleDefault() {
		jframe.setTitle((fpath == null ? "浏览商品图片 " : "浏览图片 " + fpath + "  ") + lbNumber.getText());
	}
	/** 
	 * 根据情况设置状态
	 */
	private final void enabledButton() {
		// Example with 24 per page, start 24 and 40 items: previous is enabled, and next is
		// disabled because 48 is not below 40.
		lbPreviousPag.setEnabled(indexStartPreviewFile > 0);
		lbNextPage.setEnabled(indexStartPreviewFile + countOnOnePage < searchResultList.size);
		lbaPage.update(new InterfacePub.InputDataPageInterface() {
			@Override
			public int indexDataStart() {
				return 0;
			}

			@Override
			public int getDataSize() {
				return searchResultList.size;
			}

			@Override
			public int getCountOnOnePage() {
				return countOnOnePage;
			}
		});
	}
	private final void visibleRefreshEndInfo() {
		final int n = searchResultList.size;
		// Same example: start 24, 24 per page and 40 items gives "25-40 / 40".
		lbNumber.setText(n == 0 ? "没有图片" : (indexStartPreviewFile + 1) + "-" + Math.min(indexStartPreviewFile + countOnOnePage, n) + " / " + n);
		setTitleDefault();
	}
	/**
	 * 初始化信息弹窗：产品的具体信息、大的预览图片
	 */
	
	private void initPopUpWindow() {
		popUpWindow = new WindowUtil.PopUpWindowPyfInfo(jframe, 300, 200);
		popUpWindowPreview = new WindowUtil.PopUpWindowImagePreview(jframe, 420, 520);
	}
	
	/**
	 * @param mc 显示的预览图
	 * @param index vis中的下标
	 */
	private void popUpWindowPreview(ImageComponent.MyCanvas mc,final int index) {
		// A product cell hands over the canvas itself; a file cell stores its absolute path, which
		// is read as an image here.
		if (mc.getObject() instanceof GoodsCell.ProductYifu)
			popUpWindowPreview.set(mc);
		else
			popUpWindowPreview.set(ImageComponent.readImageExc((String) mc.getObject()));
		popUpWindowPreview.popUp();
	}
	private void hidePopUpWindowPreview() {
		mouseChoiceState = 0;
		popUpWindowPreview.hide();
	}
	/**
	 * @param mc 显示信息的组件
	 * @param index vis中的下标
	 */
	private void popUpPopUpWindow(ImageComponent.MyCanvas mc, int index) {
		if (mc.getObject() instanceof GoodsCell.ProductYifu)
			popUpWindow.popUp(mc, popUpWindowPreview);
	}
	private void hidePopUpWindow(int index) {
		popUpWindow.hide();
	}
	/**
	 * 预览文件夹
	 */
	public void preview(String headpart_of_path, String name) {
		fpath = headpart_of_path;
		fname = name;
		// Directories pass the filter but are dropped by isFile; sorting by name gives the order
		// that preview(ListInt) uses when it lists the folder again.
		final String[] fa = new File(fpath).list((d, f) -> filter.accept(d, f) && new File(d, f).isFile());
		Arrays.sort(fa);
		// 结果存放文件的序号, 从打开的图片所在的页开始显示
		searchResultList.clear();
		// The ids are file positions 0..n-1 in that sorted listing.
		for (int i = 0; i != fa.length; ++i)
			searchResultList.idenList.add(i);
		searchResultList.set(countOnOnePage, 0, fa.length);
		// Opens on the page holding the chosen file: position 30 with 24 per page gives 30/24*24 =
		// 24. If the name is not found, indexOf returns -1 and the first page is shown.
		indexStartPreviewFile = Math.max(Arrays.asList(fa).indexOf(name), 0) / countOnOnePage * countOnOnePage;
		preview(searchResultList.idenList);
	}
	/**
	 * 查询得到的
	 */
	private void preview(ListFast.SearchResultList res) {
		// Clearing fpath makes preview(ListInt) read the ids as product numbers.
		fpath = fname = null;
		indexStartPreviewFile = res.indexStart;
		preview(res.idenList);
	}
	/**
	 * @param filterIndex 显示选择的范围，所有或者部分
	 */
	private void preview(ListFast.ListInt filterIndex) {
		// 文件夹时filterIndex是文件的序号, 否则是商品编号
		final String[] fa = fpath == null ? null : new File(fpath).list((d, f) -> filter.accept(d, f) && new File(d, f).isFile());
		if (fa != null)
			Arrays.sort(fa);
		for (int i = 0; i != countOnOnePage; ++i) {
			final ImageComponent.MyCanvas mc = (ImageComponent.MyCanvas) jpTuArray.getComponent(i);
			final int k = indexStartPreviewFile + i;
			// Cells past the end of the list are cleared, which also disables their hover popups.
			if (k >= filterIndex.size())
				mc.set(null, null);
			else if (fa != null) {
				final String f = new File(fpath, fa[filterIndex.getF(k)]).getAbsolutePath();
				mc.set(f, ImageComponent.readImageExc(f));
			} else {
				final GoodsCell.ProductYifu py = Config.agm.get(filterIndex.getF(k));
				// An unknown product number leaves the cell with a null object and no image.
				mc.set(py, py == null ? null : ImageComponent.readImageExc(py.getCoverImg240()));
			}
		}
		enabledButton();
		visibleRefreshEndInfo();
	}
	private void saveWindowSet() {
		FileUtil.writeFile(windowSetFile, jframe.getSet(null).toString());
	}
	/**
	 * 选择图片后保存更改
	 */
	private void saveChanges() {
		// 下载运行中: 等所有下载线程空闲后保存, 再继续下载
		if (UrlYiffu.isClassRun())
			Config.yf().saveThread(UrlYiffu.state_run);
		else
			Config.agm.save();
	}
	public static void main(String[] args) throws Exception {
		final PictureViewer pv = new PictureViewer(); //先取得单实例锁, 再初始化
		Config.init();
		// Loads every product, as an empty search does, before the first page is drawn.
		log.out(Config.agm.getProductStr(0, Integer.MAX_VALUE, pv.searchResultList));
		pv.preview(pv.searchResultList);
	}
	/** 打开文件的对话框只显示文件夹和图片 */
	static class MyFilter implements java.io.FilenameFilter {
		@Override
		public boolean accept(java.io.File dir, String name) {
			// Directories are accepted so the file dialog can navigate; the extension check is
			// case-insensitive.
			return new java.io.File(dir, name).isDirectory() || name.toLowerCase().matches(".*\\.(jpg|jpeg|png|gif|bmp)");
		}
	}

}
