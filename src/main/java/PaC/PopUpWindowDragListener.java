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
		window.pw.mouseClicked( e);
	}
	public void mousePressed(MouseEvent e) {
		// The pressed button is kept on the window for pw to read, and reset to -1 on release.
		window.button = e.getButton();
		if(window.pw.mousePressed(e))
			super.mousePressed(e);
	}
	public void mouseReleased(MouseEvent e) {
		window.button = -1;
		if(window.pw.mouseReleased(e))
			super.mouseReleased( e);
		// After a release, focus goes back to the owning frame if there is one.
		if(window.jframe != null){
			window.jframe.requestFocusInWindow();
			window.jframe.requestFocusInWindow();
		}
	}
	public void mouseMoved( MouseEvent e ) {
		if(window.pw.mouseMoved( e ))
			super.mouseMoved(e);
	}
	public void mouseDragged( MouseEvent e ) {
		if(window.pw.mouseDragged( e ))
			super.mouseDragged(e);
	}
	public void mouseEntered(MouseEvent e) {
		window.isMouseActive = true;
		window.pw.mouseEntered(e);
	}
	public void mouseExited(MouseEvent e) {
		window.isMouseActive = false;
		window.pw.mouseExited(e);
	}
}
