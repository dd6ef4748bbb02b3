/*
 * Same click action as TipWindowCloseListener, calling close on tipWindow.tw, but the gray hover
 * border is drawn on tipWindow.sure and cleared when the pointer leaves.
 */
package PaC;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;

class TipWindowSureListener extends MouseAdapter {
	final WindowUtil.TipWindow_BottomRight  tipWindow;
	TipWindowSureListener(WindowUtil.TipWindow_BottomRight  tipWindow) {
		this.tipWindow = tipWindow;
	}
	public void mouseClicked(MouseEvent e) {
		tipWindow.tw.close();
	}
	public void mouseEntered(MouseEvent e) {
		tipWindow.sure.setBorder(BorderFactory.createLineBorder(Color.gray));
	}
	public void mouseExited(MouseEvent e) {
		tipWindow.sure.setBorder(null);
	}
}
