/*
 * Mouse listener for a tip window's close component: a click calls close on tipWindow.tw, and
 * hovering shows a gray line border on tipWindow.close until the pointer leaves.
 */
package PaC;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;

class TipWindowCloseListener extends MouseAdapter {
	final WindowUtil.TipWindow_BottomRight tipWindow;
	TipWindowCloseListener(WindowUtil.TipWindow_BottomRight  tipWindow) {
		this.tipWindow = tipWindow;
	}
	public void mouseClicked(MouseEvent e) {
		tipWindow.tw.close();
	}
	public void mouseEntered(MouseEvent e) {
		tipWindow.close.setBorder(BorderFactory.createLineBorder(Color.gray));
	}
	public void mouseExited(MouseEvent e) {
		tipWindow.close.setBorder(null);
	}
}
