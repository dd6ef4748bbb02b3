/*
 * Mouse listener for a minimize label: a click hides the JProcessBarDialog, and hovering draws a
 * gray line border around the label that is removed again when the pointer leaves.
 */
package PaC;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

class MinimizeLabelListener extends MouseAdapter{
	final WindowUtil.JProcessBarDialog dialog;
	private final JLabel lbMinimize;
	MinimizeLabelListener(WindowUtil.JProcessBarDialog dia,JLabel label) {
		dialog = dia;
		lbMinimize = label;
	}
	public void mouseClicked(MouseEvent e) {
		// The dialog is only made invisible, not disposed, so it can be shown again later.
		dialog.setVisible(false);
	}
	public void mouseEntered(MouseEvent e) {
		lbMinimize.setBorder(BorderFactory.createLineBorder(Color.gray));
	}
	public void mouseExited(MouseEvent e) {
		lbMinimize.setBorder(null);
	}
}
