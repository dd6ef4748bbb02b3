package TuV1;

import Commodity.GoodsCell;

import PaC.FileUtil;
import PaC.JPanelPub;
import PaC.ListFast;
import PaC.WindowUtil;

import java.awt.Component;
import java.awt.FileDialog;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;

import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.Timer;

/**
 * 浏览图片
 */
public class PictureViewer {
	
	/**
	 * Static, so every viewer in the process shares one window-settings file path.
	 */
	private static String windowSetFile;
	private static final int popUpWaitTime = 300;
	/**
	 * Static and protected, so all instances and subclasses write to the same log panel.
	 */
	protected static JPanelPub.LogPanel log;
	
	private WindowUtil.JFrameClosing jframe;//主窗口
	private JPanelPub.JLabelPageArray lbaPage;//显示多页的状态显示
	
	
	private FileDialog fd_load;
	private String fpath;
	private String fname;
	private MyFilter filter;
	private JLabel lbPreviousPag;//上一页的按钮，显示是否翻页
	private JLabel lbNextPage;//下一页的按钮
	private JLabel lbNumber;//显示选择范围
	private ImageComponent.ImageGridJPanel jpTuArray;//显示图片的
	private Timer enteredTimer;
	private Timer exitTimer;
	/**
	 * Static, so one instance guard is shared by every viewer.
	 */
	private static FileUtil.OneInstanceOnly oio;
	private int indexStartPreviewFile;
	private int indexVMc;
	int c;
	JPopupMenu popupMenuMouse;
	private WindowUtil.PopUpWindowPyfInfo popUpWindow;//显示产品信息
	private WindowUtil.PopUpWindowImagePreview popUpWindowPreview;//预览图片
	private JPanelPub.WindowKeyListener keyListener;//键盘快捷键
	
	
	private ImageComponent.MyCanvas mouseEnteredMc;//鼠标停留的组件
	/**
	 * Kept apart from mouseEnteredMc so the component under the cursor and the component a menu
	 * was opened for can differ.
	 */
	private ImageComponent.MyCanvas mouseVisibleMc;//鼠标弹出菜单时的组件
	private int mouseChoiceState;
	private MouseListener mouseListener;
	private MouseMotionListener mouseMotionListener;
	private MouseWheelListener mouseWheelListener;
	private ListFast.SearchResultObjectList<GoodsCell.ProductYifu> searchResultList;//查询结果存放处
	
	public PictureViewer() {
		throw new Error("Unresolved compilation problems: \n\tThe method search(ListFast.SearchResultObjectList<GoodsCell.ProductYifu>, String) is undefined for the type GoodsUtil.AllGoodsManager\n\tThe method updateFromSrc() is undefined for the type GoodsCell.ProductYifu\n\tThe method isClassRun() is undefined for the type UrlYiffu\n\tThe method isClassRun() is undefined for the type UrlYiffu\n\tThe method getProductStr(int, int, ListFast.SearchResultObjectList<GoodsCell.ProductYifu>) is undefined for the type GoodsUtil.AllGoodsManager\n");
	}
	void popupMouseMenu(Component component, int x, int y) {
		throw new Error("Unresolved compilation problem: \n");
	}
	Component popupMenu(String[] menuItems, int ignoreIndex, ActionListener actionLis) {
		throw new Error("Unresolved compilation problem: \n");
	}
	private void setTitleDefault() {
		throw new Error("Unresolved compilation problem: \n");
	}
	/** 
	 * 根据情况设置状态
	 */
	private final void enabledButton() {
		throw new Error("Unresolved compilation problem: \n");
	}
	private final void visibleRefreshEndInfo() {
		throw new Error("Unresolved compilation problem: \n");
	}
	/**
	 * 初始化信息弹窗：产品的具体信息、大的预览图片
	 */
	
	private void initPopUpWindow() {
		throw new Error("Unresolved compilation problem: \n");
	}
	
	/**
	 * @param mc 显示的预览图
	 * @param index vis中的下标
	 */
	private void popUpWindowPreview(ImageComponent.MyCanvas mc,final int index) {
		throw new Error("Unresolved compilation problem: \n");
	}
	private void hidePopUpWindowPreview() {
		throw new Error("Unresolved compilation problem: \n");
	}
	/**
	 * @param mc 显示信息的组件
	 * @param index vis中的下标
	 */
	private void popUpPopUpWindow(ImageComponent.MyCanvas mc, int index) {
		throw new Error("Unresolved compilation problem: \n");
	}
	private void hidePopUpWindow(int index) {
		throw new Error("Unresolved compilation problem: \n");
	}
	/**
	 * 预览文件夹
	 */
	public void preview(String headpart_of_path, String name) {
		// Only public preview overload; the private ones take search results or an index filter
		// instead of a folder path.
		throw new Error("Unresolved compilation problem: \n");
	}
	/**
	 * 查询得到的
	 */
	private void preview(ListFast.SearchResultList res) {
		throw new Error("Unresolved compilation problem: \n");
	}
	/**
	 * @param filterIndex 显示选择的范围，所有或者部分
	 */
	private void preview(ListFast.ListInt filterIndex) {
		throw new Error("Unresolved compilation problem: \n");
	}
	private void saveWindowSet() {
		throw new Error("Unresolved compilation problem: \n");
	}
	/**
	 * 选择图片后保存更改
	 */
	private void saveChanges() {
		throw new Error("Unresolved compilation problems: \n\tThe method isClassRun() is undefined for the type UrlYiffu\n\tThe method isClassRun() is undefined for the type UrlYiffu\n");
	}
	public static void main(String[] args) throws Exception {
		throw new Error("Unresolved compilation problem: \n\tThe method getProductStr(int, int, ListFast.SearchResultObjectList<GoodsCell.ProductYifu>) is undefined for the type GoodsUtil.AllGoodsManager\n");
	}
	/** 打开文件的对话框只显示文件夹和图片 */
	static class MyFilter implements java.io.FilenameFilter {
		@Override
		public boolean accept(java.io.File dir, String name) {
			return new java.io.File(dir, name).isDirectory() || name.toLowerCase().matches(".*\\.(jpg|jpeg|png|gif|bmp)");
		}
	}

}
