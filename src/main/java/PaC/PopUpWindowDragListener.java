/*
 * Routes mouse clicks, presses, releases, moves, drags, enters and exits on a pop-up window's
 * component through two-argument hooks that by default forward to window.pw. Before the hook runs,
 * presses and releases store the button in window.button (-1 after release), and enter and exit
 * set window.isMouseActive. For press, release, move and drag, the inherited DragComponents
 * handling runs only when the hook returns true; clicks, enters and exits never reach it.
 */
package PaC;

import java.awt.Component;
import java.awt.event.MouseEvent;

@SuppressWarnings("serial")
class PopUpWindowDragListener extends JPanelPub.DragComponents{
	final WindowUtil.PopUpWindow window;
	PopUpWindowDragListener(WindowUtil.PopUpWindow w,Component jf) {
		super(jf);
		window = w;
	}
	public void mouseClicked(MouseEvent e) {
		mouseClicked(e.getComponent(), e);
	}
	public void mousePressed(MouseEvent e) {
		window.button = e.getButton();
		if(mousePressed(e.getComponent(), e))
			super.mousePressed(e);
	}
	public void mouseReleased(MouseEvent e) {
		window.button = -1;
		if(mouseReleased(e.getComponent(), e))
			super.mouseReleased( e);
		// After every release, focus is requested for window.jframe when it is set, whether or not
		// the hook allowed the inherited handling.
		if(window.jframe != null){
			window.jframe.requestFocusInWindow();
			window.jframe.requestFocusInWindow();
		}
	}
	public void mouseMoved( MouseEvent e ) {
		if(mouseMoved(e.getComponent(), e ))
			super.mouseMoved(e);
	}
	public void mouseDragged( MouseEvent e ) {
		if(mouseDragged(e.getComponent(), e ))
			super.mouseDragged(e);
	}
	public void mouseEntered(MouseEvent e) {
		window.isMouseActive = true;
		mouseEntered(e.getComponent(), e);
	}
	public void mouseExited(MouseEvent e) {
		window.isMouseActive = false;
		mouseExited(e.getComponent(), e);
	}
	/** 以下由子类改写: c 是收到事件的组件. 返回true时继续拖动的处理 */
	public void mouseClicked(Component c, MouseEvent e) {window.pw.mouseClicked(e);}
	public boolean mousePressed(Component c, MouseEvent e) {return window.pw.mousePressed(e);}
	public boolean mouseReleased(Component c, MouseEvent e) {return window.pw.mouseReleased(e);}
	public boolean mouseMoved(Component c, MouseEvent e) {return window.pw.mouseMoved(e);}
	public boolean mouseDragged(Component c, MouseEvent e) {return window.pw.mouseDragged(e);}
	public void mouseEntered(Component c, MouseEvent e) {window.pw.mouseEntered(e);}
	public void mouseExited(Component c, MouseEvent e) {window.pw.mouseExited(e);}
}
