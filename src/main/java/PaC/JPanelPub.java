/*
 * Supplies Swing building blocks and helpers. These include text fields whose documents filter
 * input (digits only, a capped integer, or a length-limited character range with a change
 * callback), fields with a clear cross or grey placeholder text, clickable selectable labels and a
 * page-number strip, a panel that hides low-priority children when too narrow, colored log panes
 * that trim old text, copy/paste popup menus, a window-wide Shift/Ctrl tracker, drag support, and
 * cached fonts, colors and gradient helpers. The text fields stack: JTextFieldS attaches a
 * PopupMenu_CopyPasteCut whose press handler first asks mousePressedJtf, JTextFieldClick overrides
 * that hook to clear text, and JTextFieldX adds placeholder handling. LogPanel extends
 * PrintColorJScrollPane and can mirror warnings and errors into side areas. Static colors, cursors
 * and font tables at the bottom are shared by the classes above.
 */
package PaC;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;

import PaC.InterfacePub.ForEachIntOInterface;
import PaC.InterfacePub.InputDataPageInterface;
import PaC.InterfacePub.MouseInputListenerInterface;
import PaC.InterfacePub.MouseListenerInterface;
import PaC.InterfacePub.OperationBooleanInterface;
import PaC.InterfacePub.OperationComptInterface;
import PaC.InterfacePub.OperationIntInterface;
import PaC.InterfacePub.OperationStrInterface;
import PaC.InterfacePub.PageViewerInterface;
import PaC.InterfacePub.SelectInterface;
import PaC.ListFast.ListInt;
import PaC.StringUtil.StringBuilderSplit;

@SuppressWarnings("serial")
public class JPanelPub {

	/**
	 * Text field with a copy/paste/cut popup; subclasses decide through mousePressedJtf whether a
	 * mouse press may reach that popup.
	 */
	public static class JTextFieldS extends JTextField {
		private static final long serialVersionUID = -2996587724249190471L;
		/**
		 * The listener that owns the popup; JTextFieldX checks its visibility so that focus moving
		 * to the open menu does not refill an empty field with the placeholder.
		 */
		final PopupMenu_CopyPasteCut popupMenu;
		boolean isPasswordField;

		public JTextFieldS(String text) {
			this(text, 0, 0, null);
		}

		public JTextFieldS(String text, int width, int height) {
			this(text, width, height, null);
		}

		/**
		 * A preferred size is set only when both width and height are positive, and a null font
		 * keeps the look-and-feel font, so the short constructors pass 0, 0, null to get plain
		 * defaults.
		 */
		public JTextFieldS(String text, int width, int height, Font f) {
			super(text);
			if (width > 0 && height > 0)
				super.setPreferredSize(new Dimension(width, height));
			if (f != null)
				super.setFont(f);

			// The anonymous subclass routes every press through mousePressedJtf first, so a
			// subclass can swallow a press before the popup logic sees it; with the default hook
			// every press is passed on.
			popupMenu = new PopupMenu_CopyPasteCut(this) {
				@Override
				public final void mousePressed(MouseEvent e) {
					if (mousePressedJtf(e))
						super.mousePressed(e);
				}
			};
		}

		/**
		 * Hook for subclasses: returning false keeps the press away from the popup menu handler.
		 */
		boolean mousePressedJtf(MouseEvent e) {
			return true;
		}
	};

	/**
	 * Swaps in a document that drops every non-digit from inserted text, so pasting "a1b2" inserts
	 * "12". The old text is read first and set again afterwards because setDocument discards the
	 * previous document's contents; the restored text is filtered like any other insert.
	 */
	public static void setNum(final JTextComponent jtc) {
		final String text = jtc.getText();
		jtc.setDocument(new PlainDocument() {
			@Override
			public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
				if (str == null)
					return;
				
				final int n = str.length();
				// Null or empty insertions return before the document is touched.
				if (n == 0)
					return;
				
				final StringBuffer sb = new StringBuffer(n);
				for (int i = 0; i != n; i++) {
					char c;
					if ((c = str.charAt(i)) >= '0' && c <= '9')
						sb.append(c);
				}
				// When nothing survives the filter, super.insertString is skipped, so no edit
				// event is fired for rejected input.
				if (sb.length() != 0)
					super.insertString(offs, sb.toString(), a);
			}
		});
		jtc.setText(text);
	}

	/**
	 * Swaps in a document that accepts only digits and refuses any insertion that would make the
	 * value exceed max, beeping instead; the text is read before and reapplied after so it passes
	 * through the new rules.
	 */
	public static void setInt(final JTextComponent jtc, final int min, final int max) {
		final String text = jtc.getText();
		jtc.setDocument(new PlainDocument() {
			private static final long serialVersionUID = -7500652489518108055L;

			@Override
			public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
				if (str == null)
					return;
				
				final int n = str.length();
				if (n == 0)
					return;
				
				final StringBuffer sb = new StringBuffer(n);
				// The current value is rebuilt from the whole document, so the document must hold
				// only digits. New digits are checked where they go: the digits before offs and the
				// new ones are v, and the k digits after offs keep their value tail, so the result
				// is v * 10^k + tail.
				int v = super.getLength() == 0 ? 0 : Integer.parseInt(super.getText(0, super.getLength()));

				// A lone "0" is removed before inserting, so typing "7" into "0" yields "7" rather
				// than "07", and offs is reset because the text is now empty. Otherwise a value
				// already at or above max refuses every insertion, e.g. any digit typed into "250"
				// with max 250.
				if (super.getLength() == 1 && v == 0) {
					super.remove(0, 1);
					offs = 0;
				}
				else if (v >= max) {
					Toolkit.getDefaultToolkit().beep();
					return;
				}
				// tail is the numeric value of the digits after the insertion point and scale is
				// ten to the power of their count; for text "125" with offs 1, tail is 25 and
				// scale is 100.
				final int len = super.getLength();
				final long tail = offs == len ? 0 : Long.parseLong(super.getText(offs, len - offs));
				final long scale = (long) Math.pow(10, len - offs);
				// v is rebuilt as the value of the digits before offs only, which is 1 in the
				// "125" example, and new digits are appended to it one at a time.
				v = offs == 0 ? 0 : Integer.parseInt(super.getText(0, offs));

				// Non-digits are skipped without stopping the loop, while the first digit that
				// overflows ends it, so a multi-digit paste keeps the digits accepted before that
				// point.
				for (int i = 0; i != n; i++) {
					char c;
					if ((c = str.charAt(i)) >= '0' && c <= '9') {
						int v1;
						// A digit that would push the value past max ends the insert. At the end of
						// the text the last digit of max takes its place when that still fits. With
						// max 250 and text "25", typing "9" gives 259, so "0" is inserted and the
						// field reads "250".
						if ((v1 = v * 10 + (c - '0')) * scale + tail > max) {
							if (scale == 1 && v * 10 + (max % 10) <= max)
								sb.append((char) ('0' + max % 10));
							Toolkit.getDefaultToolkit().beep();
							break;
						}

						v = v1;
						sb.append(c);
					}
				}
				if (sb.length() != 0)
					super.insertString(offs, sb.toString(), a);
			}

		});
		// Reapplying the saved text runs it through the new document's checks.
		jtc.setText(text);
	}

	/**
	 * Swaps in a document that keeps only characters from 0x1f to 0x7f, limits growth against
	 * maxLen, and after each insertion passes the field's complete text to opi when one is given.
	 */
	public static void listenChange(final JTextComponent jtc, final int maxLen, final OperationStrInterface opi) {
		final String text = jtc.getText();
		jtc.setDocument(new PlainDocument() {
			private static final long serialVersionUID = -75006255258055L;

			@Override
			public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
				if (str == null)
					return;

				final int n = str.length();
				final int len = super.getLength();
				if (n == 0)
					return;
				
				// An insertion of maxLen characters or more is refused whole with a beep, so a
				// long paste is dropped rather than truncated.
				if (n >= maxLen) {
					Toolkit.getDefaultToolkit().beep();
					return;
				}

				final StringBuffer sb = new StringBuffer(n);
				for (int i = 0; i != n; i++) {
					char c;
					if ((c = str.charAt(i)) >= 0x1f && c <= 0x7f) {
						sb.append(c);
						// The limit test uses the source index i plus the old length, counting
						// skipped characters too; the character at which that sum reaches maxLen
						// is still appended before the loop stops.
						if (i + len >= maxLen) {
							Toolkit.getDefaultToolkit().beep();
							break;
						}
					}
				}
				if (sb.length() != 0) {
					super.insertString(offs, sb.toString(), a);
				}
				// The callback runs even when the filter removed every character, as long as the
				// length check above passed, and it receives the text after the insertion.
				if (opi != null) {
					opi.process(jtc.getText());
				}
			}
		});
		jtc.setText(text);
	}

	/**
	 * Text field that draws a small cross at its right edge while editable and non-empty, and
	 * clears its text when the left button is pressed over that strip.
	 */
	public static class JTextFieldClick extends JTextFieldS {
		private static final long serialVersionUID = -2996587732491908471L;

		public JTextFieldClick(String text) {
			this(text, 0, 0, null);
		}

		public JTextFieldClick(String text, int width, int height) {
			this(text, width, height, null);
		}

		public JTextFieldClick(String text, int width, int height, Font f) {
			super(text, width, height, f);
		}

		/**
		 * Non-left buttons go on to the popup. A left press always returns false so the popup
		 * never sees it, and clears the text only when the field is editable and x lies within
		 * three fifths of the height from the right edge: for a field 25 pixels high, x >= width -
		 * 15.
		 */
		@Override
		boolean mousePressedJtf(MouseEvent e) {
			if (e.getButton() != MouseEvent.BUTTON1)
				return true;
			
			if (isEditable() && e.getX() >= getWidth() - getHeight() * 3 / 5)
				setText("");
			return false;
		}

		/**
		 * After normal painting, two crossing lines are drawn starting at width - 3h/5 and h/4
		 * wide, inside the area mousePressedJtf clears on; vertically they run from y 6 to h - 8,
		 * so for h 25 the cross spans x from width-15 to width-9 and y from 6 to 17.
		 */
		@Override
        @Deprecated
		public final void paint(final Graphics g) {
			super.paint(g);
			if (isEditable() && g != null && !getText().isEmpty()) {
				final int h = getHeight();
				int xs = getWidth() - h * 3 / 5;
				int xe = xs + h / 4;
				int yG = 4;
				int ys = yG + yG / 2;
				int ye = h - yG * 2;
				g.drawLine(xs, ys, xe, ye);
				g.drawLine(xs, ye, xe, ys);
			}
		}
	}

	/**
	 * Text field that shows grey placeholder text while empty and unfocused. A foreground of
	 * exactly Color.BLACK marks real content; any other foreground means the placeholder is
	 * showing and getText reports "".
	 */
	public static class JTextFieldX extends JTextFieldClick implements FocusListener {
		private static final long serialVersionUID = -2996587772491908471L;
		private static final Color colorFocusLost = new Color(0x8C8C8C);
		private String defaultStr;

		public JTextFieldX(String defaultStr) {
			this(0, 0, defaultStr);
		}

		public JTextFieldX(int width, int height, String defaultStr) {
			this(width, height, null, defaultStr);
		}

		public JTextFieldX(String defaultStr, int width, int height, Font f) {
			this(width, height, f, defaultStr);
		}

		public JTextFieldX(int width, int height, Font f, String defaultStr) {
			super(defaultStr, width, height, f);
			this.defaultStr = defaultStr;
			// Focus handling is installed only for a non-empty placeholder; removing before adding
			// guarantees the listener is registered once. Without a placeholder the field starts
			// black, so its text counts as content from the start.
			if (defaultStr != null && !defaultStr.isEmpty()) {
				setForeground(colorFocusLost);
				removeFocusListener(this);
				addFocusListener(this);
			} else
				setForeground(Color.BLACK); //没有提示文字: 输入的即是内容
		}

		@Override
		public void focusGained(final FocusEvent e) {
			// The foreground test compares references, so only the Color.BLACK constant itself
			// marks content; an editable field in placeholder state is emptied and switched to
			// black when it gains focus.
			if (isEditable() && getForeground() != Color.BLACK) {
				setText("");
				setForeground(Color.BLACK);
			}
		}

		@Override
		public void focusLost(final FocusEvent e) {
			// The placeholder returns only for an empty field, and not while the popup menu is
			// showing, so right-clicking an empty field to paste does not refill it with grey
			// text.
			if (getText().isEmpty() && !popupMenu.isVisible()) {
				setText(defaultStr);
				setForeground(colorFocusLost);
			}
		}
		
		@Override
		public String getText() {
			// In placeholder state this returns "" whatever is displayed, which is also why
			// focusLost sees the placeholder as empty and simply sets it again.
			return getForeground() != Color.BLACK ? "" : super.getText();
		}
	}

	/**
	 * Button constructors with an optional listener or Action, font and preferred size.
	 */
	public static class JButtonC extends JButton {
		private static final long serialVersionUID = 5813513752930356432L;

		public JButtonC(final String text) {
			// Uses JButton's text-and-icon constructor with no icon.
			super(text, null);
		}

		/**
		 * super(al) takes its text from the Action, so setText afterwards makes the given text
		 * win.
		 */
		public JButtonC(final String text, final Action al) {
			super(al);
			setText(text);
		}

		public JButtonC(final String text, final ActionListener al) {
			super(text);
			if (al != null)
				super.addActionListener(al);
		}

		public JButtonC(final String text, final int width, final int height, final ActionListener al) {
			this(text, null, width, height, al);
		}

		public JButtonC(final String text, final Font font, final int width, final int height, final ActionListener al) {
			this(text, al);
			if (font != null)
				super.setFont(font);
			if (width > 0 && height > 0)
				super.setPreferredSize(new Dimension(width, height));
			// The sized form clears the margins so the text can use the whole preferred size.
			super.setMargin(new Insets(0, 0, 0, 0));
		}

		/**
		 * Changes text and color in one call.
		 */
		public void setText(String text, Color fg) {
			super.setForeground(fg);
			super.setText(text);
		}
	};

	/**
	 * Label constructors with optional font, preferred size, color and alignment; the font-taking
	 * forms make the label opaque so its background is painted.
	 */
	public static class JLabelS extends JLabel {
		private static final long serialVersionUID = -6819735088164088496L;

		public JLabelS(final String s) {
			super(s);
		}

		/**
		 * This form has no text and keeps JLabel's default alignment and transparency.
		 */
		public JLabelS(int width, int height) {
			if (width > 0 && height > 0)
				super.setPreferredSize(new Dimension(width, height));
		}
		
		public JLabelS(final String s, final Font font, int width, int height) {
			// Delegates to the (Font, String) form, so the label is centered and opaque before the
			// size is applied.
			this(font, s);
			if (width > 0 && height > 0)
				super.setPreferredSize(new Dimension(width, height));
		}

		public JLabelS(final int horizontalAlignment, final String s, final Font font, int width, int height) {
			// SwingConstants.CENTER is kept; values below it become LEADING and values above it
			// become TRAILING.
			super(s, horizontalAlignment == SwingConstants.CENTER ? SwingConstants.CENTER
					: (horizontalAlignment < SwingConstants.CENTER ? SwingConstants.LEADING : SwingConstants.TRAILING));
			if (font != null)
				super.setFont(font);
			super.setOpaque(true);
			if (width > 0 && height > 0)
				super.setPreferredSize(new Dimension(width, height));
		}

		public JLabelS(final String s, final Font font, int width, int height, final Color fg) {
			this(s, font, width, height);
			if (fg != null)
				super.setForeground(fg);
		}

		public JLabelS(String s, Font font) {
			this(font, s);
		}

		/**
		 * Centered and opaque, so a later setBackground shows.
		 */
		public JLabelS(Font font, String s) {
			super(s, SwingConstants.CENTER);
			if (font != null)
				super.setFont(font);
			super.setOpaque(true);
		}
	}
	
	/**
	 * Check box that can report its state to a boolean callback.
	 */
	public static class JCheckBoxS extends JCheckBox {
		private static final long serialVersionUID = -8600848467272116303L;
		
		public JCheckBoxS(String lbl, boolean selected) {
			super(lbl, null, selected);
		}

		public JCheckBoxS(String lbl, boolean selected, final OperationBooleanInterface opb) {
			super(lbl, null, selected);
			// The action listener reads isSelected() after the click has toggled it, so opb
			// receives the new state.
			if (opb != null)
				addActionListener((e) -> opb.process(isSelected()));
		}
	}

	/**
	 * Opaque label used as a clickable, selectable item. It keeps a normal color in background and
	 * a selected color in colorSelected, and repaints from them when selection or either color
	 * changes. Given a JLabelInterface, hovering paints colorW0 with a hand cursor, leaving
	 * restores the selected or normal color, and a click calls the callback with this label.
	 */
	public static class JLabelClick extends JLabel implements SelectInterface {

		private static final long serialVersionUID = -6819735088164088496L;
		private static final Color colorSelectedDefault = new Color(0xC4E2F6);
		/**
		 * The normal-state color, written only by the overridden setBackground; hover and
		 * selection paint through super.setBackground so this value survives them.
		 */
		Color background;
		Color colorSelected = colorSelectedDefault;
		/**
		 * Remaining calls to clr() before the text is cleared; 0 means clearing is off.
		 */
		private int clr;

		public JLabelClick(String s) {
			super(s);
			// jbi is final and must be assigned in every constructor; this form has no callback,
			// so no mouse handling is installed.
			jbi = null;
		}

		public JLabelClick(String s, JLabelClick.JLabelInterface mcli) {
			this(null, s, mcli);
		}

		public JLabelClick(Font font, String s) {
			this(font, s, null);
		}

		public JLabelClick(String s, Font font, JLabelClick.JLabelInterface jbi) {
			this(font, s, jbi);
		}

		public JLabelClick(String s, Font font, int width, int height, JLabelClick.JLabelInterface jbi) {
			this(SwingConstants.CENTER, s, font, width, height, jbi);
		}

		public JLabelClick(Font font, String s, JLabelClick.JLabelInterface jbi) {
			this(SwingConstants.CENTER, font, s, jbi);
		}

		public JLabelClick(final int horizontalAlignment, final Font font, final String s, final JLabelClick.JLabelInterface jbi) {
			this(horizontalAlignment, s, font, 0, 0, jbi);
		}

		public JLabelClick(final int horizontalAlignment, final String s, final Font font, final int width, final int height,
				final JLabelClick.JLabelInterface jbi) {
			super(s, horizontalAlignment == SwingConstants.CENTER ? SwingConstants.CENTER
					: (horizontalAlignment < SwingConstants.CENTER ? SwingConstants.LEADING : SwingConstants.TRAILING));

			if (width > 0 && height > 0)
				super.setPreferredSize(new Dimension(width, height));
			if (font != null)
				super.setFont(font);
			super.setOpaque(true);
			this.jbi = jbi;

			// Mouse handling is installed only with a callback; without one, clicked() does
			// nothing.
			if (jbi != null) {
				final JLabel lb = this;
				super.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseClicked(MouseEvent e) {
						// Clicks are forwarded whether or not the label is enabled; only the hover
						// highlight checks isEnabled.
						clicked();
					}

					@Override
					public void mouseEntered(MouseEvent e) {
						if (isEnabled()) {
							// Painting through JLabelClick.super keeps the hover color out of the
							// background field, so mouseExited can restore the real color.
							JLabelClick.super.setBackground(colorW0);
							lb.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));// cursorHand
						}
					}

					@Override
					public void mouseExited(MouseEvent e) {
						// On exit the label returns to its selected or normal color. The condition
						// also repaints a disabled label whose color differs, such as one disabled
						// while highlighted.
						final Color c = isSelected ? colorSelected : background;
						if (isEnabled() || !getBackground().equals(c)) {
							JLabelClick.super.setBackground(c);
							lb.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));// cursorDefault
						}
					}
				});
			}
		}

		final private JLabelInterface jbi;

		/**
		 * Runs the same callback a mouse click would, passing this label, so code can trigger the
		 * action directly.
		 */
		public void clicked() {
			if (jbi != null) {
				jbi.mouseClicked(this);
			}
		}

		/**
		 * Returns this so enabling can be chained onto construction.
		 */
		public JLabelClick setEnabledR(boolean b) {
			super.setEnabled(b);
			return this;
		}

		@Override
		public void setBackground(Color bg) {
			// The color is stored as the normal color and also painted immediately, even while the
			// label is selected, until the next selection change repaints it.
			background = bg;
			super.setBackground(bg);
		}

		/**
		 * Repaints right away with the new selected color if the label is selected, or with the
		 * normal color otherwise.
		 */
		public void setColorSelected(Color bg) {
			colorSelected = bg;
			super.setBackground(isSelected ? colorSelected : background);
		}

		/**
		 * Sets the selected color to colorW0, the same color as the hover highlight, without
		 * repainting; it shows from the next selection change.
		 */
		public void setColorSelectDefault() {
			colorSelected = colorW0;
		}

		boolean isSelected;

		@Override
		public boolean isSelected() {
			return isSelected;
		}

		@Override
		public void setSelected(boolean selected) {
			boolean oldSelected = this.isSelected;

			// firePropertyChange skips equal old and new values, so listeners hear only real
			// changes, and they hear them before isSelected and the background are updated.
			firePropertyChange("selected", oldSelected, selected);
			if (selected != oldSelected) {
				isSelected = selected;
				super.setBackground(isSelected ? colorSelected : background);
			}
		}

		public static interface JLabelInterface {
			public void mouseClicked(final JLabel lb);
		}

		public void setClr(final int clr) {
			// Negative counts become 0, which turns clearing off.
			this.clr = clr >= 0 ? clr : 0;
		}

		/**
		 * Counts down once per call and clears the text on the call that reaches 0; after
		 * setClr(2) the second call clears, and later calls do nothing.
		 */
		public void clr() {
			if (clr != 0) {
				if (--clr <= 0) {
					setText(null);
				}
			}
		}
	}

	/**
	 * Clickable label that remembers its position in a JLabelPageArray.
	 */
	public static class JLabelSelected extends JLabelClick {

		private static final long serialVersionUID = 1252499473392404147L;

		public JLabelSelected(int indexArray, String s, JLabelClick.JLabelInterface mcli) {
			this(indexArray, null, s, mcli);
		}

		public JLabelSelected(int indexArray, Font font, String s, JLabelClick.JLabelInterface mcli) {
			super(font, s, mcli);
			this.indexArray = indexArray;
		}

		final int indexArray;

		public final int getIndexArray() {
			return this.indexArray;
		}
	}

	/**
	 * Fixed row of page-number labels driven by a PageViewerInterface. Clicking a label finds the
	 * selected one and asks pvi to move by the difference of their positions, and update()
	 * renumbers and shows or hides the labels around the current page.
	 */
	public static class JLabelPageArray {
		private final JLabelSelected[] lbaPage;
		private final PageViewerInterface pvi;

		public JLabelPageArray(int size, PageViewerInterface pvi) {
			this(size, null, pvi);
		}

		public JLabelPageArray(int size, Font font, PageViewerInterface pvi) {
			// A size of zero or less gives an empty array, so the other methods do nothing.
			lbaPage = new JLabelSelected[size <= 0 ? 0 : size];
			this.pvi = pvi;

			final int len = lbaPage.length;
			for (int i = 0; i != len; i++) {
				// Labels start as " 1 ", " 2 ", and so on, padded with a space on each side.
				lbaPage[i] = new JLabelSelected(i, font, " " + (i + 1) + " ", lb -> {
					// The step is the clicked position minus the selected position: clicking
					// position 5 while position 2 is selected calls setPreviewNextPage(3). If no
					// label is selected, nothing is called.
					int j = 0;
					for (; j < len; j++) {
						if (lbaPage[j].isSelected()) {
							pvi.setPreviewNextPage(((JLabelSelected) lb).getIndexArray() - lbaPage[j].getIndexArray());
							break;
						}
					}
				});
			}
		}

		/**
		 * Hands every label with its position to the visitor, for example to add them to a panel
		 * in order.
		 */
		public void getJLabeAll(final ForEachIntOInterface<JLabelSelected> feioi) {
			for (int i = 0, len = lbaPage.length; i != len; i++) {
				feioi.get(i, lbaPage[i]);
			}
		}

		/**
		 * previousN is the number of pages before the current start, rounded up, and nextN the
		 * number after the current page. With 10 items per page, start 25 and 100 items: previousN
		 * = (25+9)/10 = 3 and nextN = (100-35+9)/10 = 7. pStart, derived from pidi's start index,
		 * is added to every printed number.
		 */
		public void update(final InputDataPageInterface pidi) {
			final int is = pvi.getIndexStartVisionData(), countMc;
			// With no items per page, the labels are left unchanged.
			if ((countMc = pvi.getCountViewerOnOnePage()) > 0) {
				int previousN = (is + (countMc - 1)) / countMc;
				int nextN = (pvi.getDataCount() - (is + countMc) + (countMc - 1)) / countMc;
				int pStart = (pidi.indexDataStart() + (countMc - 1)) / countMc;

				final int len = lbaPage.length;
				int i = 0;
				// The first label shows a page up to len/2 before the current one, keeping the
				// current page near the middle: with 9 labels and previousN 3 it starts at page 0,
				// and with previousN 10 at page 6.
				int p = StringUtil.max(previousN - len / 2, 0);
				// The label texts share a budget of three characters per label, so wider page
				// numbers such as " 10 " use it up sooner and the loop stops before all labels are
				// filled.
				int strLenMax = 3 * len;

				for (final int endP = previousN + 1 + nextN; i != len && p < endP; i++) {
					JLabelClick lb;
					(lb = lbaPage[i]).setEnabled(true);
					lb.setVisible(true);
					// Only the label for page previousN is selected. Because p is incremented
					// inside the text, each label shows pStart + p + 1, a one-based number.
					lb.setSelected(p == previousN);
					String s;
					lb.setText(s = " " + (String.valueOf(pStart + ++p)) + " ");
					if ((strLenMax -= s.length()) <= 0) {
						break;
					}
				}

				// Labels left over are disabled and hidden but still numbered in sequence.
				for (; i < len; i++) {
					JLabelClick lb;
					(lb = lbaPage[i]).setEnabled(false);
					lb.setVisible(false);
					lb.setText(" " + (String.valueOf(pStart + ++p)) + " ");
				}
			}
		}
	}

	public static class JPanelLineHorizontal extends JPanel {

		private static final long serialVersionUID = -7113153279894150018L;

		public JPanelLineHorizontal() {
			// JPanel's default layout is a FlowLayout, which makes this cast hold; it is changed
			// to leading alignment with no gaps.
			FlowLayout layo = (FlowLayout) super.getLayout();
			layo.setVgap(0);
			layo.setHgap(0);
			layo.setAlignment(FlowLayout.LEADING);
		}

		@Override
		public Component add(final Component comp) {
			addImpl(comp, null, -1);
			return comp;
		}

		int yp = 0;

		public Component add(final int x, final int w, final int h, final Component comp) {
			addImpl(comp, null, -1);
			comp.setBounds(x, yp, 18 * 10, 40);
			return comp;
		}
	}

	/**
	 * Panel that hides children by priority when it is too narrow. add records a (priority,
	 * component index) pair in priorityList, and on resize or show setComponentVisible walks the
	 * pairs in list order, adding widths plus the gap until the width runs out, then hides the
	 * entries from the overflow priority upward. A background change carries over to children that
	 * shared the old background.
	 */
	public static class JPanelLine extends JPanel {
		private static final long serialVersionUID = -2805716184968299666L;

		/**
		 * Flattened pairs: the even slot holds a priority and the odd slot holds the component's
		 * index in this container.
		 */
		final ListInt priorityList = new ListInt(4);
		final int gapH;

		public JPanelLine(LayoutManager layout) {
			this(layout, null);
		}

		public JPanelLine(LayoutManager layout, Color background) {
			super(layout);
			if (background != null)
				setBackground(background);

			// The horizontal gap comes from a GridLayout or FlowLayout, or 5 for any other layout,
			// and is added to every component's width in the fit check.
			this.gapH = layout instanceof GridLayout ? ((GridLayout) layout).getHgap()
					: (layout instanceof FlowLayout ? ((FlowLayout) layout).getHgap() : 5);

			set();
		}

		/**
		 * Called once by the constructor; each further call adds another listener, so the check
		 * would run once more per resize.
		 */
		public void set() {
			addComponentListener(new ComponentListener() {
				@Override
				public void componentResized(final ComponentEvent e) {
					setComponentVisible();
				}

				@Override
				public void componentMoved(final ComponentEvent e) {
				}

				@Override
				public void componentShown(final ComponentEvent e) {
					setComponentVisible();
				}

				@Override
				public void componentHidden(final ComponentEvent e) {
				}
			});
		}

		final void setComponentVisible() {
			// len is the number of pairs, capped by the component count, and the width budget
			// starts at the panel width minus one gap.
			final int len = StringUtil.min(priorityList.size() / 2, getComponentCount()), xGap = gapH;
			// The first pass counts only enabled components, and the priority of the first one
			// that overruns becomes the cut-off p. With width 305 and gap 5, the budget is 300;
			// widths of 100, 100 and 100 cost 105 each, leaving 90 and then -15, so p is the third
			// component's priority.
			int wSum = getWidth() - xGap, p = 0, wAdd = wSum, i = 0;
			for (; i != len; i++) {
				Component c = getComponent(priorityList.getF(i * 2 + 1));
				if (c.isEnabled()) {
					int w = c.getWidth() + xGap;
					if ((wAdd -= w) < 0) {
						p = priorityList.getF(i * 2);
						break;
					}
				}
			}

			// p of 0 means no overrun, so a cut-off at priority 0 cannot be told apart from a fit.
			// The second pass starts again from the whole budget and counts disabled components
			// too. Everything is shown if that fits; otherwise every enabled component is shown
			// and the disabled ones are hidden.
			if (p == 0) {
				wAdd = wSum;
				for (i = 0; i != len; i++) {
					Component c = getComponent(priorityList.getF(i * 2 + 1));
					int w = c.getWidth() + xGap;
					if ((wAdd -= w) < 0) {
						p = priorityList.getF(i * 2);
						break;
					}
				}
				
				if (p == 0) {
					for (i = 0; i != len; i++)
						getComponent(priorityList.getF(i * 2 + 1)).setVisible(true);
					return;
				}
				p = Integer.MAX_VALUE;
			}

			// Enabled components with a priority below p are shown and disabled ones are hidden;
			// with p at Integer.MAX_VALUE every enabled component shows.
			for (i = 0; i != len; i++) {
				Component c = getComponent(priorityList.getF(i * 2 + 1));
				c.setVisible(c.isEnabled() ? (priorityList.getF(i * 2) < p) : false);
			}
		}

		@Override
		public void setBackground(final Color bg) {
			super.repaint();
			// Only non-text children whose color matched the old panel background follow the new
			// color, so a child given its own color keeps it; with no old background, every
			// non-text child is recolored.
			final Color oldBg = getBackground();
			super.setBackground(bg);
			for (int i = super.getComponentCount(); i-- != 0;) {
				final Component c;
				if (!((c = super.getComponent(i)) instanceof JTextComponent)
						&& (oldBg == null || oldBg.equals(c.getBackground())))
					c.setBackground(bg);
			}
			super.repaint();
		}

		@Override
		public Component add(final Component comp) {
			// Without an explicit priority, the value comes from the list's last entry plus one,
			// or -1 when the list is empty.
			return add(priorityList.isEmpty() ? -1 : priorityList.getLastF() + 1, comp);
		}

		/**
		 * 将此组件添加到容器, 并设置加载优先级. 优先级高的先被加载
		 * 
		 * @param indexPriority 优先级, 越小越高
		 * @param comp
		 * @return comp
		 */
		public Component add(final int indexPriority, final Component comp) {
			// The pair stores the current component count, which is the index addImpl gives the
			// component when appending at -1. Non-text components take the panel background so
			// that setBackground later treats them as following the panel.
			priorityList.addAscendKeyvalueIndex(indexPriority, getComponentCount());
			addImpl(comp, null, -1);
			if (!(comp instanceof JTextComponent))
				comp.setBackground(getBackground());
			return comp;
		}
	}

	/**
	 * Read-only JTextPane inside a scroll pane with "normal", "red" and "green" styles. Appended
	 * text is styled by name, and the document is kept bounded by dropping its first 6666
	 * characters whenever it grows past 20000.
	 */
	public static class PrintColorJScrollPane extends JScrollPane {
		private static final long serialVersionUID = 786968642266699123L;
		protected final JTextPane textPane = new JTextPane();
		protected final Document doc = textPane.getDocument();
		protected static final int LimitMaxLen = 20000;

		public PrintColorJScrollPane() {
			// An unnamed base style sets the font; "normal" derives from it and the colored styles
			// from "normal", so changing the base font changes all of them. The styles are added
			// to the pane under names that getStyle looks up in append.
			Style def = textPane.getStyledDocument().addStyle(null, null);
			StyleConstants.setFontFamily(def, "verdana");
			StyleConstants.setFontSize(def, 12);
			Style normal = textPane.addStyle("normal", def);

			StyleConstants.setForeground(textPane.addStyle("red", normal), Color.RED);
			StyleConstants.setForeground(textPane.addStyle("green", normal), new Color(0, 205, 0));
			textPane.setParagraphAttributes(normal, true);
			textPane.setEditable(false);
			super.setViewportView(textPane);
		}

		/**
		 * Synchronized so that concurrent appends do not interleave their insert and trim steps.
		 * No newline is added here. A document of 20100 characters drops to 13434, and the caret
		 * then moves to the end so the view follows the newest text.
		 */
		public synchronized void append(String str, String color) {
			try {
				doc.insertString(doc.getLength(), str, textPane.getStyle(color));
				if (doc.getLength() > LimitMaxLen) {
					doc.remove(0, 6666);
				}
				textPane.setCaretPosition(doc.getLength());
			} catch (BadLocationException e) {
				e.printStackTrace();
			}
		}

		public void clear() {
			textPane.setText("");
		}
	}

	/**
	 * Leveled log view. out, warn and err always write, while their numbered forms 1 to 3 write
	 * only when the matching level is above 0, 1 or 2; the default of 4 allows all of them. Each
	 * message can get a prefix and goes to the main pane in its own style, optionally to the
	 * console, and warnings and errors are also copied without a prefix into side areas once
	 * getWarnTextArea or getErrTextArea has created them.
	 */
	public static class LogPanel extends PrintColorJScrollPane implements Closeable {

		private static final long serialVersionUID = 3103098661746694830L;
		private StringBuilderSplit sbs;
		private File saveFile;
		SimpleDateFormat sdf;
		/**
		 * A level of 0 silences every numbered method of that kind, and 3 or more allows all
		 * three.
		 */
		int levelOut = 4;
		int levelErr = 4;
		int levelWarn = 4;
		private JTextArea jtaWarn;
		private JTextArea jtaErr;
		protected JScrollPane jspWarn;
		protected JScrollPane jspErr;
		protected Document docWarn;
		protected Document docErr;
		private boolean isVisibleWarn;
		private boolean isVisibleErr;
		/**
		 * When set, out messages are also printed to System.out, and warn and err messages to
		 * System.err.
		 */
		public boolean isSystemOut = false;
		/**
		 * When set, messages get "Out:\t", "War:\t" or "Err:\t" in front before going to the main
		 * pane and the console.
		 */
		public boolean isPrtHead = true;
		/**
		 * Shared buffer for building prefixed strings; every use resets it inside
		 * synchronized(inBuf) so concurrent callers cannot mix their text.
		 */
		private final StringBuilder inBuf = new StringBuilder(200);

		public LogPanel() {
			this(null);
		}
		
		/**
		 * With a path, the file is passed to FileUtil.checkAndCreateFile when the panel is built,
		 * and a date format is prepared.
		 */
		public LogPanel(String saveFileStr) {
			if (saveFileStr != null) {
				saveFile = new File(saveFileStr);
				FileUtil.checkAndCreateFile(saveFile);
				sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			}

			// The superclass constructor has already registered "normal", so every level style
			// derives from it and shares its font.
			final Style normal = textPane.getStyle("normal");

			StyleConstants.setForeground(textPane.addStyle("out1", normal), new Color(0x6F6F6F));
			StyleConstants.setForeground(textPane.addStyle("out2", normal), new Color(0x999999));
			StyleConstants.setForeground(textPane.addStyle("out3", normal), new Color(0xAAAAAA));

			StyleConstants.setForeground(textPane.addStyle("warn", normal), new Color(0x9AA22));
			StyleConstants.setForeground(textPane.addStyle("warn1", normal), new Color(0x5AA329));
			StyleConstants.setForeground(textPane.addStyle("warn2", normal), new Color(0x4B8822));
			StyleConstants.setForeground(textPane.addStyle("warn3", normal), new Color(0x2D5214));

			StyleConstants.setForeground(textPane.addStyle("err", normal), new Color(0xFF0000));
			StyleConstants.setForeground(textPane.addStyle("err1", normal), new Color(0xD54D2B));
			StyleConstants.setForeground(textPane.addStyle("err2", normal), new Color(0xAA3E22));
			StyleConstants.setForeground(textPane.addStyle("err3", normal), new Color(0x802E1A));
		}

		/**
		 * Created on first call and returned unchanged after that. The first call also sets
		 * isVisibleWarn, which is what lets warn methods write here; before that, docWarn and
		 * jtaWarn are null and only the main pane receives warnings.
		 */
		public final JScrollPane getWarnTextArea() {
			if (jtaWarn == null) {
				jtaWarn = new JTextArea();
				jtaWarn.setForeground(new Color(0xDDB822));
				addPopupMenu_Copy(jtaWarn);// 复制
				docWarn = jtaWarn.getDocument();
				isVisibleWarn = true;
				jspWarn = new JScrollPane(jtaWarn);
			}
			return jspWarn;
		}

		public final JScrollPane getErrTextArea() {
			if (jtaErr == null) {
				jtaErr = new JTextArea();
				jtaErr.setForeground(new Color(0xFF0000));
				addPopupMenu_Copy(jtaErr);// 复制
				docErr = jtaErr.getDocument();
				isVisibleErr = true;
				jspErr = new JScrollPane(jtaErr);
			}
			return jspErr;
		}

		public void setOutLevel(int level) {
			levelOut = level;
		}

		public void setWarnLevel(int level) {
			levelWarn = level;
		}

		public void setErrLevel(int level) {
			levelErr = level;
		}

		@Override
		public final synchronized void append(String str, String color) {
			// Nothing is written while the panel is hidden, although the callers' console printing
			// still happens.
			if (!super.isVisible())
				return;

			try {
				final JScrollBar scrollbar = super.getVerticalScrollBar();
				// Measured before inserting: the view follows new lines only if it was within the
				// last tenth. With a maximum of 1000 and 200 visible, a value of 750 gives 950 >
				// 900 and the view follows, while 600 gives 800 and the view stays where the user
				// scrolled.
				final boolean isAtBottom = scrollbar.getValue() + scrollbar.getVisibleAmount() > scrollbar.getMaximum() * 0.9;

				doc.insertString(doc.getLength(), str, textPane.getStyle(color));
				doc.insertString(doc.getLength(), "\n", null);
				if (doc.getLength() > LimitMaxLen) {
					doc.remove(0, 6666);
				}

				if (isAtBottom)
					textPane.setCaretPosition(doc.getLength());
			} catch (BadLocationException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Unlike the main pane, the side area always scrolls to its end; it is trimmed by the same
		 * 20000/6666 rule.
		 */
		private synchronized void appendWarn(String str) {
			try {
				docWarn.insertString(docWarn.getLength(), str, null);
				docWarn.insertString(docWarn.getLength(), "\n", null);
				if (docWarn.getLength() > LimitMaxLen) {
					docWarn.remove(0, 6666);
				}
				jtaWarn.setCaretPosition(docWarn.getLength());

			} catch (BadLocationException e) {
				e.printStackTrace();
			}
		}

		private synchronized void appendErr(String str) {
			try {
				docErr.insertString(docErr.getLength(), str, null);
				docErr.insertString(docErr.getLength(), "\n", null);
				if (docErr.getLength() > LimitMaxLen) {
					docErr.remove(0, 6666);
				}
				jtaErr.setCaretPosition(docErr.getLength());

			} catch (BadLocationException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Joins the arguments with no separator, so ("a", 1, null) gives "a1null"; a null array
		 * gives "null" and an empty one "[]".
		 */
		private String toString(final Object... sa) {
			if (sa == null)
				return "null";
			if (sa.length == 0)
				return "[]";
			synchronized (inBuf) {
				inBuf.setLength(0);
				for (Object s : sa)
					inBuf.append(s);
				return inBuf.toString();
			}
		}

		/**
		 * s must not be null because toString() is called on it; the console copy is printed
		 * before the pane copy.
		 */
		public void out(final Object s) {
			String str = s.toString();
			if (isPrtHead) {
				synchronized (inBuf) {
					inBuf.setLength(0);
					str = inBuf.append("Out:\t").append(str).toString();
				}
			}
			if (isSystemOut)
				System.out.println(str);
			append(str, "normal");
		}

		/**
		 * A call with one argument resolves to out(Object), because non-varargs overloads are
		 * chosen first, so this form serves zero or several arguments; out() logs "[]".
		 */
		public void out(final Object... sa) {
			out(toString(sa));
		}

		public void out1(Object s) {
			if (levelOut > 0) {
				String str = s.toString();
				if (isPrtHead) {
					synchronized (inBuf) {
						inBuf.setLength(0);
						str = inBuf.append("Out:\t").append(str).toString();
					}
				}
				append(str, "out1");
				if (isSystemOut)
					System.out.println(str);
			}
		}

		public void out2(Object s) {
			if (levelOut > 1) {
				String str = s.toString();
				if (isPrtHead) {
					synchronized (inBuf) {
						inBuf.setLength(0);
						str = inBuf.append("Out:\t").append(str).toString();
					}
				}
				append(str, "out2");
				if (isSystemOut)
					System.out.println(str);
			}
		}

		public void out3(Object s) {
			if (levelOut > 2) {
				String str = s.toString();
				if (isPrtHead) {
					synchronized (inBuf) {
						inBuf.setLength(0);
						str = inBuf.append("Out:\t").append(str).toString();
					}
				}
				append(str, "out3");
				if (isSystemOut)
					System.out.println(str);
			}
		}

		public void warn(Object s) {
			String str = s.toString();
			// The side area receives the text before the prefix is added, so it holds bare
			// messages.
			if (isVisibleWarn) {
				appendWarn(str);
			}
			if (isPrtHead) {
				synchronized (inBuf) {
					inBuf.setLength(0);
					str = inBuf.append("War:\t").append(str).toString();
				}
			}
			append(str, "warn");
			if (isSystemOut)
				System.err.println(str);
		}

		public void warn(final Object... sa) {
			warn(toString(sa));
		}

		public void warn1(Object o) {
			if (levelWarn > 0) {
				String str = o.toString();
				if (isVisibleWarn) {
					appendWarn(str);
				}
				if (isPrtHead) {
					synchronized (inBuf) {
						inBuf.setLength(0);
						str = inBuf.append("War:\t").append(str).toString();
					}
				}
				append(str, "warn1");
				if (isSystemOut)
					System.err.println(str);
			}
		}

		public void warn2(Object o) {
			if (levelWarn > 1) {
				String str = o.toString();
				if (isVisibleWarn) {
					appendWarn(str);
				}
				if (isPrtHead) {
					synchronized (inBuf) {
						inBuf.setLength(0);
						str = inBuf.append("War:\t").append(str).toString();
					}
				}
				append(str, "warn2");
				if (isSystemOut)
					System.err.println(str);
			}
		}

		public void warn3(Object o) {
			if (levelWarn > 2) {
				String str = o.toString();
				if (isVisibleWarn) {
					appendWarn(str);
				}
				if (isPrtHead) {
					synchronized (inBuf) {
						inBuf.setLength(0);
						str = inBuf.append("War:\t").append(str).toString();
					}
				}
				append(str, "warn3");
				if (isSystemOut)
					System.err.println(str);
			}
		}

		public void err(Object s) {
			String str = s.toString();
			if (isVisibleErr) {
				appendErr(str);
			}
			if (isPrtHead) {
				synchronized (inBuf) {
					inBuf.setLength(0);
					str = inBuf.append("Err:\t").append(str).toString();
				}
			}
			append(str, "err");
			if (isSystemOut)
				System.err.println(str);
		}

		public void err(final Object... sa) {
			err(toString(sa));
		}

		public void err1(Object o) {
			if (levelErr > 0) {
				String str = o.toString();
				if (isVisibleErr) {
					appendErr(str);
				}
				if (isPrtHead) {
					synchronized (inBuf) {
						inBuf.setLength(0);
						str = inBuf.append("Err:\t").append(str).toString();
					}
				}
				append(str, "err1");
				if (isSystemOut)
					System.err.println(str);
			}
		}

		public void err2(Object o) {
			if (levelErr > 1) {
				String str = o.toString();
				if (isVisibleErr) {
					appendErr(str);
				}
				if (isPrtHead) {
					synchronized (inBuf) {
						inBuf.setLength(0);
						str = inBuf.append("Err:\t").append(str).toString();
					}
				}
				append(str, "err2");
				if (isSystemOut)
					System.err.println(str);
			}
		}

		public void err3(Object o) {
			if (levelErr > 2) {
				String str = o.toString();
				if (isVisibleErr) {
					appendErr(str);
				}
				if (isPrtHead) {
					synchronized (inBuf) {
						inBuf.setLength(0);
						str = inBuf.append("Err:\t").append(str).toString();
					}
				}
				append(str, "err3");
				if (isSystemOut)
					System.err.println(str);
			}
		}

		@Override
		public void clear() {
			// Side areas are cleared only if they have been created.
			textPane.setText("");
			if (jtaWarn != null)
				jtaWarn.setText("");
			if (jtaErr != null)
				jtaErr.setText("");
		}

		@Override
		public void close() throws IOException {
			if (doc.getLength() > 0) {
			}
		}
	}

	/**
	 * Split pane whose setDividerLocation(double) override only records the proportion and uses it
	 * as the resize weight, without calling JSplitPane's own proportional setter. Space gained or
	 * lost on resize is then shared in that proportion, and the proportion is applied again on the
	 * first paint and on each resize of the given parent.
	 */
	public static class ResizableSplitPane extends JSplitPane {
		private static final long serialVersionUID = 4326105249473301336L;

		/**
		 * The default proportion 1.0 gives all extra space to the first component.
		 */
		public ResizableSplitPane(final int splitType, final Component first, final Component second, final Component parent) {
			this(splitType, first, second, parent, 1.0d);
		}

		private boolean painted;
		private double defaultDividerLocation;

		public ResizableSplitPane(final int splitType, final Component first, final Component second, final Component parent, final double defaultDividerLocation) {
			super(splitType, first, second);
			setDividerLocation(defaultDividerLocation);

			// The parent is optional; with one, each parent resize reapplies the stored
			// proportion.
			if (parent != null) {
				parent.addComponentListener(new ComponentAdapter() {
					@Override
					public void componentResized(final ComponentEvent e) {
						setDividerLocation(currentDividerLocation);
					}
				});
			}

			first.addComponentListener(new ComponentAdapter() {
				@Override
				public void componentResized(ComponentEvent e) {
					if (dividerPositionCaptured == false) {
						dividerPositionCaptured = true;
					}
				}
			});
		}

		@Override
		public void setLeftComponent(Component comp) {
			super.setLeftComponent(comp);
			// The current pixel location is passed back through JSplitPane's int overload, which
			// this class does not override.
			super.setDividerLocation(super.getDividerLocation());
		}

		@Override
		public void setRightComponent(Component comp) {
			super.setRightComponent(comp);
			super.setDividerLocation(super.getDividerLocation());
		}

		@Override
		public void setDividerLocation(double proportionalLocation) {
			// Both the default and the current proportion are overwritten, so
			// getDefaultDividerLocation reports the latest value set here.
			defaultDividerLocation = proportionalLocation;
			currentDividerLocation = proportionalLocation;
			setResizeWeight(proportionalLocation);

		}

		public double getDefaultDividerLocation() {
			return defaultDividerLocation;
		}

		public void setDefaultDividerLocation(double defaultDividerLocation) {
			this.defaultDividerLocation = defaultDividerLocation;
		}

		double currentDividerLocation;
		boolean dividerPositionCaptured = false;

		@Override
		public void paint(final Graphics g) {
			super.paint(g);

			// The proportion is applied once more after the first paint, when the pane has its
			// real size.
			if (painted == false) {
				painted = true;
				setDividerLocation(currentDividerLocation);
			}
			dividerPositionCaptured = false;
		}

		/**
		 * No border is painted for this pane.
		 */
		@Override
		protected final void paintBorder(final Graphics g) {
		}
	}

	/**
	 * Right-button presses on the text component show a menu with a copy item, built on first use
	 * and enabled only while text is selected.
	 */
	public static class PopupMenu_Copy implements MouseListenerInterface {
		protected final JTextComponent jtc;
		protected JPopupMenu pop = null;
		protected JMenuItem copy = null;

		public PopupMenu_Copy(final JTextComponent jtc) {
			this.jtc = jtc;
			// Removing before adding keeps this listener from being registered twice on the same
			// component.
			jtc.removeMouseListener(this);
			jtc.addMouseListener(this);
		}

		public boolean isVisible() {
			if (pop != null && pop.isVisible())
				return true;
			return false;
		}

		/**
		 * Builds the menu once; later calls return at the pop check.
		 */
		private void init() {
			if (pop != null)
				return;
			pop = new JPopupMenu();

			pop.add(copy = new JMenuItem("复制"));
			copy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK));
			// The item calls jtc.copy(), which copies the current selection to the system
			// clipboard.
			copy.addActionListener((e) -> {
				jtc.copy();
			});
			jtc.add(pop);
		}

		protected final boolean isCanCopy() {
			final int start = jtc.getSelectionStart();
			final int end = jtc.getSelectionEnd();
			if (start != end) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		public void mousePressed(final MouseEvent e) {
			if (e.getButton() == MouseEvent.BUTTON3) {
				if (pop == null)
					init();

				copy.setEnabled(isCanCopy());
				pop.show(jtc, e.getX(), e.getY());
			}
		}
	}

	public static final void addPopupMenu_Copy(JTextComponent jtc) {
		new PopupMenu_Copy(jtc);
	}

	/**
	 * Adds paste and cut. Each right press recomputes the items: copy needs a selection, paste
	 * needs an editable component and string data on the clipboard, and cut needs an editable
	 * component and a selection.
	 */
	public static class PopupMenu_CopyPasteCut extends PopupMenu_Copy {
		public PopupMenu_CopyPasteCut(final JTextComponent jtc) {
			super(jtc);
		}

		private JMenuItem paste = null;
		private JMenuItem cut = null;

		/**
		 * Private, so it does not override the parent's init; this class's mousePressed calls this
		 * version, and the pop check still builds the menu only once.
		 */
		private void init() {
			if (pop != null)
				return;
			pop = new JPopupMenu();

			pop.add(copy = new JMenuItem("复制"));
			pop.add(paste = new JMenuItem("粘贴"));
			pop.add(cut = new JMenuItem("剪切"));

			copy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK));
			paste.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK));
			cut.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_MASK));

			copy.addActionListener((e) -> {
				jtc.copy();
			});
			paste.addActionListener((e) -> {
				jtc.paste();
			});
			cut.addActionListener((e) -> {
				jtc.cut();
			});
			jtc.add(pop);
		}

		private boolean isClipboardString() {
			boolean b = false;
			Toolkit toolkit = jtc.getToolkit();
			Clipboard clipboard = toolkit.getSystemClipboard();
			Transferable content = clipboard.getContents(jtc);

			try {
				// Any exception while reading the data, including from a null transferable, leaves
				// the result false, so paste is disabled instead of failing.
				if (content.getTransferData(DataFlavor.stringFlavor) instanceof String) {
					b = true;
				}
			} catch (Exception e) {
			}

			return b;
		}

		@Override
		public void mousePressed(final MouseEvent e) {
			if (e.getButton() == MouseEvent.BUTTON3) {
				if (pop == null)
					init();

				copy.setEnabled(isCanCopy());
				paste.setEnabled(jtc.isEditable() && isClipboardString());
				cut.setEnabled(jtc.isEditable() && isCanCopy());
				pop.show(jtc, e.getX(), e.getY());
			}
		}
	}

	public static final void addPopupMenu_CopyPasteCut(JTextComponent jtc) {
		new PopupMenu_CopyPasteCut(jtc);
	}

	/**
	 * Applies the flag to the whole subtree. When it is false, the root is made focusable again
	 * afterwards, so only the root can keep focus: a panel called with false stays focusable while
	 * all its children do not.
	 */
	public static final void setFocusable(final Component component, final boolean isFocusable) {
		setFocusable0(component, isFocusable);
		if (!isFocusable)// 设置焦点
			component.setFocusable(true);
	}

	/**
	 * Depth-first over every descendant, children from last index to first.
	 */
	static final void setFocusable0(final Component component, final boolean isFocusable) {
		component.setFocusable(isFocusable);
		if (component instanceof Container) {
			final Container container = (Container) component;
			for (int i = container.getComponentCount(); i-- != 0;) {
				setFocusable0(container.getComponent(i), isFocusable);
			}
		}
	}

	/**
	 * Same walk as forEach but without the root itself.
	 */
	public static final void forEachContent(final Component component, final OperationComptInterface op) {
		if (component instanceof Container) {
			final Container container = (Container) component;
			for (int i = container.getComponentCount(); i-- != 0;) {
				forEach(container.getComponent(i), op);
			}
		}
	}

	/**
	 * Pre-order: op sees each container before its children, which are visited from last index to
	 * first.
	 */
	public static final void forEach(final Component component, final OperationComptInterface op) {
		op.process(component);
		if (component instanceof Container) {
			final Container container = (Container) component;
			for (int i = container.getComponentCount(); i-- != 0;) {
				forEach(container.getComponent(i), op);
			}
		}
	}

	/**
	 * Tracks Shift and Ctrl for a whole window and reports a packed state to op. pressKey keeps
	 * the key code in its low byte, flag bits for Shift, Ctrl and typed events, and the sign bit
	 * for a release. The listener must be created while the window is visible and only once per
	 * window; text components get the listener and all other components are made unfocusable so
	 * the window keeps key focus.
	 */
	public static class WindowKeyListener implements KeyListener {
		/**
		 * Bit flags ORed into the packed state next to the key code; the low byte holds the code
		 * itself.
		 */
		public final static int Shift = 0x400;
		public final static int Ctrl = 0x800;
		public final static int TYPED = 0x200;
		public final static int Key_Shift = KeyEvent.VK_SHIFT;
		public final static int Key_Ctrl = KeyEvent.VK_CONTROL;

		final Window window;
		private int keyID;
		int pressKey;

		private OperationIntInterface op;

		boolean isKeepFocus;

		public WindowKeyListener(final Window window, final OperationIntInterface op) {
			// Throws IndexOutOfBoundsException when the window is not showing.
			if (!window.isVisible()) {
				throw new IndexOutOfBoundsException("需在window是显示时创建,才能从其他组件转移 而获得焦点.");
			}

			// A second WindowKeyListener on the same window throws instead of being added.
			for (java.awt.event.KeyListener kl : window.getKeyListeners()) {
				if (kl instanceof WindowKeyListener) {
					throw new IndexOutOfBoundsException("重复添加按键监听.");
				}
			}

			this.window = window;
			this.op = op;
			// Losing focus while a key is recorded as down goes through windowDeactivated, which
			// reports a release so the state does not stay on a key whose release will not arrive.
			window.addFocusListener(new FocusListener() {
				@Override
				public void focusGained(FocusEvent e) {}
				@Override
				public void focusLost(FocusEvent e) {
					if (pressKey != 0)
						windowDeactivated();
				}
			});
			window.requestFocusInWindow();
			window.requestFocusInWindow();
			window.addWindowListener(new WindowAdapter() {
				@Override
				public void windowActivated(final WindowEvent e) {
					System.out.println("恢复显示");
					window.requestFocusInWindow();
					window.requestFocusInWindow();
				}

				@Override
				public void windowDeactivated(WindowEvent e) {
					System.out.println("隐藏显示");
					if (pressKey != 0)
						WindowKeyListener.this.windowDeactivated();
				}

				@Override
				public void windowGainedFocus(WindowEvent e) {
					System.out.println("windowGainedFocus");
				}

				@Override
				public void windowLostFocus(WindowEvent e) {
					System.out.println("windowLostFocus");
				}

				@Override
				public void windowStateChanged(WindowEvent e) {
					System.out.println("windowStateChanged");
				}
			});

			// Walks only the window's contents; the window receives the listener separately at the
			// end.
			forEachContent(window, (c) -> {
				if (c instanceof JTextComponent) {
					c.addKeyListener(this);
				} else {
					c.setFocusable(false);
				}
			});

			window.addKeyListener(this);
		}

		/**
		 * setKeepFocus(true) exempts exactly one deactivation, which only clears the flag.
		 * Otherwise a recorded key gets a release, reported with the id of the last event.
		 */
		public void windowDeactivated() {
			if (isKeepFocus)
				isKeepFocus = false;
			else if (pressKey != 0) {
				keyReleased(keyID, pressKey);
				pressKey = 0;
			}
		}

		/**
		 * Keeps the low byte and the release bit and drops the flags: a Shift press stored as
		 * 0x410 reads back as 0x10.
		 */
		public int getPressKey() {
			return pressKey & (0x8000_00FF);
		}

		/**
		 * Replaces the key code and keeps the flags; a key above 0xFF would also set flag bits.
		 */
		public int setPressKey(int key) {
			pressKey &= ~0xff;
			pressKey |= key;
			return pressKey;
		}

		public void setKeepFocus(final boolean isKeepFocus) {
			this.isKeepFocus = isKeepFocus;
		}

		@Override
		public void keyTyped(KeyEvent e) {
		}

		@Override
		public void keyPressed(final KeyEvent e) {
			final int id = e.getID();
			final int key = e.getKeyCode();

			boolean isCombinationKey = false;
			// Presses are recorded only when they come from the window itself or are Shift or
			// Ctrl, so ordinary typing in a text field does not change the state.
			if (e.getComponent() == window) {
				isCombinationKey = true;
			}

			if (id != KeyEvent.KEY_TYPED) {
				if (key == Key_Shift)
					isCombinationKey = true;
				else if (key == Key_Ctrl)
					isCombinationKey = true;
			}

			if (isCombinationKey) {
				setKey(id, key);
			}
		}

		@Override
		public void keyReleased(final KeyEvent e) {
			final int id = e.getID();
			final int key = e.getKeyCode();

			// A keyReleased event carries KEY_RELEASED, so the second test always holds and
			// releases from text components are recorded as well.
			if (e.getComponent() == window || id != KeyEvent.KEY_TYPED) {
				keyReleased(id, key);
			}
		}

		/**
		 * A release is marked by the sign bit, which makes the value negative; setKey tests for
		 * that with key < 0.
		 */
		private void keyReleased(final int id, final int keyReleased) {
			setKey(id, keyReleased | 0x800000_00);
		}

		private void setKey(final int id, final int key) {
			keyID = id;
			// Clearing only the low byte and the sign bit keeps the flags from earlier keys, so a
			// key pressed while Shift is down carries Shift: Shift gives 0x410, then A gives
			// 0x441, and releasing A gives 0x80000441.
			pressKey &= 0x7FFF_FF00;
			pressKey |= key;

			// 过滤 非组合键 非(点击、释放) 的事件
			if (id == KeyEvent.KEY_TYPED) {
				// Typed events only set the TYPED flag and are not reported to op.
				pressKey |= TYPED;
			} else {
				pressKey &= ~TYPED;
				if ((key & ~0x800000_00) == Key_Shift) {
					System.out.println((key < 0 ? "释放" : "按下") + " Shift键");
					// A Shift or Ctrl press replaces the whole state with the key and its modifier
					// flag; its release replaces it with the released key alone.
					pressKey = key < 0 ? key : key | Shift;
				} else if ((key & ~0x800000_00) == Key_Ctrl) {
					System.out.println((key < 0 ? "释放" : "按下") + " Ctrl键");
					pressKey = key < 0 ? key : key | Ctrl;
				}

				// Every non-typed change, press or release, is reported with the full packed
				// value.
				if (op != null) {
					op.process(pressKey);
				}
			}
		}
	}

	/**
	 * Placeholder behaviour for a plain JTextField. The constructor shows the placeholder but does
	 * not register this listener, so the caller must add it with addFocusListener. field.getText()
	 * returns the placeholder while it shows, so callers tell it apart by the foreground.
	 */
	public static class FieldFocusListener extends FocusAdapter {
		private final JTextField field;
		static final Color colorFocusLost = new Color(0x8C8C8C);
		String defaultStr;

		public FieldFocusListener(final JTextField field, String defaultStr) {
			this.field = field;
			field.setForeground(colorFocusLost);
			this.defaultStr = defaultStr;
			field.setText(defaultStr);
		}

		@Override
		public void focusGained(final FocusEvent e) {
			// Same reference test against Color.BLACK as JTextFieldX, but it applies whether or
			// not the field is editable.
			if (field.getForeground() != Color.BLACK) {
				field.setText("");
				field.setForeground(Color.BLACK);
			}
		}

		@Override
		public void focusLost(final FocusEvent e) {
			if (field.getText().isEmpty()) {
				field.setText(defaultStr);
				field.setForeground(colorFocusLost);
			}
		}
	}

	/**
	 * Lets the component be dragged by its own surface.
	 */
	public static void setMouseDrag(final Component c) {
		new DragComponents(c);
	}

	/**
	 * A press records the pointer position inside mouseCp, and each drag moves upperCp by the
	 * pointer's offset from that point. When mouseCp moves with upperCp, a press at (10,5)
	 * followed by a drag event at (14,7) shifts the component by (4,2), which puts the pointer
	 * back at (10,5) in its coordinates.
	 */
	public static class DragComponents implements MouseInputListenerInterface {
		private int x;
		private int y;
		private final Point pComponent = new Point();
		private final Component component;

		/**
		 * mouseCp 和 upperCp 是同一个
		 * 
		 * @param mouseCp
		 */
		public DragComponents(Component mouseCp) {
			this(mouseCp, mouseCp);
		}

		/**
		 * 鼠标mouse可以拖动commponent组件.
		 * 
		 * @param mouseCp 能控制的部分
		 * @param upperCp 被拖动的组件
		 */
		public DragComponents(Component mouseCp, Component upperCp) {
			this.component = upperCp;
			mouseCp.addMouseListener(this);
			mouseCp.addMouseMotionListener(this);
		}

		@Override
		public void mousePressed(final MouseEvent e) {
			// The press point is kept in mouseCp's coordinates, and the move cursor is set on the
			// dragged component.
			x = e.getX();
			y = e.getY();
			component.setCursor(cursorMove);// Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR)
		}

		@Override
		public void mouseReleased(final MouseEvent e) {
			component.setCursor(cursorDefault);
		}

		@Override
		public void mouseDragged(final MouseEvent e) {
			// The current location is read into a reused Point, so no object is created per drag
			// event.
			component.getLocation(pComponent);
			component.setLocation(pComponent.x + (e.getX() - x), pComponent.y + (e.getY() - y));
		}
	}

	/**
	 * Read once when the class loads; later screen changes are not reflected.
	 */
	public static final Dimension ScreenSize = Toolkit.getDefaultToolkit().getScreenSize();

	static final String fontName = "Serif";

	public static final Font font6 = new Font(fontName, Font.PLAIN, 6);
	public static final Font font7 = new Font(fontName, Font.PLAIN, 7);
	public static final Font font8 = new Font(fontName, Font.PLAIN, 8);
	public static final Font font9 = new Font(fontName, Font.PLAIN, 9);
	public static final Font font10 = new Font(fontName, Font.PLAIN, 10);
	public static final Font font12 = new Font(fontName, Font.PLAIN, 12);
	public static final Font font13 = new Font(fontName, Font.PLAIN, 13);
	public static final Font font14 = new Font(fontName, Font.PLAIN, 14);
	public static final Font font16 = new Font(fontName, Font.PLAIN, 16);
	public static final Font font18 = new Font(fontName, Font.PLAIN, 18);
	public static final Font font20 = new Font(fontName, Font.PLAIN, 20);

	public static final Font font6B = new Font(fontName, Font.BOLD, 6);
	public static final Font font7B = new Font(fontName, Font.BOLD, 7);
	public static final Font font8B = new Font(fontName, Font.BOLD, 8);
	public static final Font font9B = new Font(fontName, Font.BOLD, 9);
	public static final Font font10B = new Font(fontName, Font.BOLD, 10);
	public static final Font font12B = new Font(fontName, Font.BOLD, 12);
	public static final Font font13B = new Font(fontName, Font.BOLD, 13);
	public static final Font font14B = new Font(fontName, Font.BOLD, 14);
	public static final Font font16B = new Font(fontName, Font.BOLD, 16);
	public static final Font font18B = new Font(fontName, Font.BOLD, 18);
	public static final Font font20B = new Font(fontName, Font.BOLD, 20);

	/**
	 * Indexed by point size: sizes 6 to 20 at their own index, with null in the gaps that getFont
	 * and getFontB fill on first request.
	 */
	public static final Font[] fontArray = new Font[] { //
			null, null, null, null, null, null, //
			font6, //
			font7, //
			font8, //
			font9, //
			font10, //
			null, // 11
			font12, //
			font13, //
			font14, //
			null, // 15
			font16, //
			null, // 17
			font18, //
			null, // 19
			font20, //
	};

	public static final Font[] fontBArray = new Font[] { //
			null, null, null, null, null, null, //
			font6B, //
			font7B, //
			font8B, //
			font9B, //
			font10B, //
			null, // 11
			font12B, //
			font13B, //
			font14B, //
			null, // 15
			font16B, //
			null, // 17
			font18B, //
			null, // 19
			font20B, //
	};

	private static final UIDefaults defaults = UIManager.getDefaults();
	/**
	 * Taken from the look and feel's list selection colors when the class loads.
	 */
	public static final Color backgroundDefault = defaults.getColor("List.selectionBackground");
	public static final Color foregroundDefault = defaults.getColor("List.selectionForeground");
	/**
	 * The hover highlight JLabelClick paints on mouse entry.
	 */
	public static final Color colorW0 = new Color(0xFFA722);
	public static final Color colorW2 = new Color(0xDD6D22);
	public static final Color colorO0 = new Color(0x3C3C3C);
	public static final Color colorE0 = new Color(0xF70909);
	public static final Color colorWhite = new Color(0xFFFFFF);
	public static final Color colorPrice = new Color(0xEE113D);
	public static final Color colorPriceSell = new Color(0x3E22AA);

	public static final Color colorBackgroundDefault = new Color(225, 225, 225);
	public static final Cursor cursorDefault = new Cursor(Cursor.DEFAULT_CURSOR);
	public static final Cursor cursorWait = new Cursor(Cursor.WAIT_CURSOR);
	public static final Cursor cursorMove = new Cursor(Cursor.MOVE_CURSOR);
	public static final Cursor cursorHand = new Cursor(Cursor.HAND_CURSOR);
	static JLabelClick lbc = null;
	 
	/**
	 * Sizes below the array length are cached and the same Font object is returned each time;
	 * larger sizes get a new Font on every call. A negative size passes the bounds test and makes
	 * the array access throw.
	 */
	public static final Font getFont(final int fontSize) {
		Font font = fontSize < fontArray.length ? fontArray[fontSize] : null;
		if (font == null) {
			font = new Font(fontName, Font.PLAIN, fontSize);
			if (fontSize < fontArray.length) {
				fontArray[fontSize] = font;
			}
		}
		return font;
	}

	public static final Font getFontB(final int fontSize) {
		Font font = fontSize < fontBArray.length ? fontBArray[fontSize] : null;
		if (font == null) {
			font = new Font(fontName, Font.BOLD, fontSize);
			if (fontSize < fontBArray.length) {
				fontBArray[fontSize] = font;
			}
		}
		return font;
	}

	/**
	 * Measures with an identity transform and antialiasing and fractional metrics on, so the
	 * result does not depend on any screen or component.
	 */
	public static final Rectangle2D getStringBounds(final Font font, final String s) {
		AffineTransform affinetransform = new AffineTransform();
		FontRenderContext frc = new FontRenderContext(affinetransform, true, true);
		return font.getStringBounds(s, frc);
	}

	/**
	 * Averages each channel, dropping alpha: red (255,0,0) and blue (0,0,255) give (127,0,127).
	 */
	public static final Color add(final Color c1, final Color c2) {
		return new Color((c1.getRed() + c2.getRed()) / 2, //
				(c1.getGreen() + c2.getGreen()) / 2, //
				(c1.getBlue() + c2.getBlue()) / 2);
	}

	/**
	 * weight1 applies to c1 and the rest to c2: red at 0.25 with blue gives (63,0,191). Weights
	 * outside 0 to 1 can produce channels outside 0 to 255, which the Color constructor rejects
	 * with an exception.
	 */
	public static final Color add(final Color c1, final double weight1, final Color c2) {
		final double weightR = 1 - weight1;
		return new Color((int) (c1.getRed() * weight1 + c2.getRed() * weightR), //
				(int) (c1.getGreen() * weight1 + c2.getGreen() * weightR), //
				(int) (c1.getBlue() * weight1 + c2.getBlue() * weightR));
	}

	/**
	 * 按比例改变颜色的红绿蓝分量, 每个分量最大为255, 透明度不变.
	 */
	public static final Color change(final Color c, final double range) {
		// (100,200,50) with range 1.5 becomes (150,255,75). A negative range gives negative
		// channels, which the Color constructor rejects.
		final int r = c.getRed(), g = c.getGreen(), b = c.getBlue(), alpha = c.getAlpha();
		return new Color(Math.min((int) (r * range), 255), //
				Math.min((int) (g * range), 255), //
				Math.min((int) (b * range), 255),//
				alpha);
	}

	/**
	 * 色环分成六段, 返回某一段中第 index 个点的颜色.
	 * 
	 * @param colorSize 该段的点数
	 * @param index     点的序号 从0开始
	 * @param part      所在段 0:红到黄 1:黄到绿 2:绿到青 3:青到蓝 4:蓝到紫 else 紫到红
	 * @return
	 */
	public static final Color getColor(final int colorSize, final int index, final int part) {
		if (colorSize <= 0 || index >= colorSize || index < 0)
			StringUtil.excIndexO("输入的colorSize " + colorSize + ", index " + index);

		/** 当前渐变色 */
		int d = (colorSize - 1) == 0 ? 0 : (int) (index * 255.0D / (colorSize - 1));
		// d spreads the index evenly over 0 to 255: with colorSize 5, index 2 gives 2*255/4 = 127.
		// A single-point segment uses d 0. Invalid arguments are handed to StringUtil.excIndexO
		// before this point.
		if (part == 0) {
			return new Color(255, d, 0);
		} else if (part == 1) {
			return new Color(255 - d, 255, 0);
		} else if (part == 2) {
			return new Color(0, 255, d);
		} else if (part == 3) {
			return new Color(0, 255 - d, 255);
		} else if (part == 4) {
			return new Color(d, 0, 255);
		} else {
			return new Color(255, 1, 255 - d);
		}
	}
	
	/**
	 * 从 黄 经 红 到 紫
	 * @param size
	 * @return
	 */
	public static final Color[] getColorRiseArray(final int size) {
		// The first size - size/3 colors walk segment 0 from the high index down, from (255,255,0)
		// toward (255,0,0). The rest take the top indexes of segment 5: for size 16 that is 11
		// colors at indexes 10 to 0, then getColor(12, 11..7, 5).
		Color[] result = new Color[size];
		final int part2 = size / 3;
		int j = 0;
		for (int i = size - part2; i-- != 0;) {
			result[j++] = getColor(size - part2, i, 0);
		}

		for (int i = part2; i-- != 0;) {
			result[j++] = getColor((int) (part2 * 2.5), (int) (part2 * 1.5) + i, 5);
		}
		return result;
	}

	/**
	 * 从 黄绿 经 绿 到 蓝
	 * @param size
	 * @return
	 */
	public static final Color[] getColorFallArray(final int size) {
		// The first half takes segment 1 at indexes rising toward its end: for size 32,
		// getColor(24, 8..23, 1). The second half blends a segment-1 color with a segment-3 color,
		// with the first color's weight shrinking 0.8, 0.64, 0.512 and so on, so the blend shifts
		// toward segment 3.
		Color[] result = new Color[size];
		final int part2 = size / 2;
		int j = 0;
		int len = size - part2;
		for (int i = len; i-- != 0;) {
			result[j++] = getColor((int) (len * 1.5), (int) (len * 1.5) - 1 - i, 1);
		}

		int i;
		double w = 0.8;
		for (i = part2; i-- != 0;) {
			result[j++] = //
					add(//
							getColor((int) (part2 * 1.5), (int) (part2 * 0.5) - 1 + i, 1), w, //
							getColor(part2 * 2, part2 * 1 - i, 3));
			w *= 0.8;
		}
		return result;
	}

	/**
	 * 演示颜色数组的渐变
	 * 
	 * @param ca
	 */
	public static void visible(final Color[] ca) {
		// Each color gets a vertical stripe of width/length pixels, rounded (38 for 16 colors, so
		// the last stripe runs past 600), labelled with its index in XOR mode so the number shows
		// on any color.
		final int height = 350, width = 600;
		final BufferedImage bufImg = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
		final Graphics g = bufImg.getGraphics();
		final int w = (int) ((double) width / ca.length + 0.5);

		for (int i = 0, x = 0; i < ca.length; i++) {
			g.setPaintMode();
			g.setColor(ca[i]);
			g.fillRect(x, 0, w, height);

			g.setXORMode(backgroundDefault);
			g.drawString(String.valueOf(i), x + w / 4, 20);
			x += w;
		}
		visible(bufImg);
	}

	/**
	 * Draws all six segments side by side, each 100 pixels wide with one vertical line per point.
	 */
	@SuppressWarnings("unused")
	private static void testColorGradient() {
		final int height = 350, width = 600;
		final BufferedImage bufImg = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
		final Graphics g = bufImg.getGraphics();
		final int w = width / 6, partTotal = w;

		for (int i = 0; i < w; i++) {
			for (int n = 0, x = 0; n < 6; n++) {
				g.setColor(getColor(partTotal, i, n));
				g.drawLine(i + w * x, 0, i + w * x++, height);
			}
		}
		visible(bufImg);
	}

	public static final void visible(final Image img) {
		final JPanel jpanel = new JPanel() {
			@Override
			public void paint(Graphics g) {
				g.drawImage(img, 0, 0, null);
			}
		};
		// A BufferedImage reports its size immediately, so passing null as observer gives the real
		// dimensions for the preferred size.
		jpanel.setPreferredSize(new Dimension(img.getWidth(null), img.getHeight(null)));
		visible(jpanel);
	}

	public static final void visible(final Component container) {
		final JFrame f = new JFrame("颜色渐变效果");
		// Closing this frame ends the whole JVM.
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		f.getContentPane().add(container);// 在框架里加容器jpanel
		f.pack();// 布置容器与框架
		f.setLocationRelativeTo(null);// 设置居中
		f.setVisible(true);// 设置可见
		container.repaint();
	}

	public final static class VisibleStringData {
		/** 字符串. */
		public String s;
		/** 颜色. */
		public Color color;
	}

	public static final int stringWidth(final FontMetrics fontMetrics, final String str) {
		// Adds up the per-character advance widths of the string.
		final int length = str.length();
		int width = 0;
		for (int i = 0; i != length; i++) {
			width += fontMetrics.charWidth(str.charAt(i));
		}
		return width;
	}

	/**
	 * 获得所在 长度 宽度内的 最大字符数.
	 * 
	 * @param width       所在长度
	 * @param s           当前字符串
	 * @param fontMetrics 该字体的长度信息
	 * @return 最大字符数
	 */
	public static final int getCharLen(final int width, final String s, final FontMetrics fontMetrics) {
		// Counts the leading characters whose running width stays within the limit: with 6-pixel
		// characters and width 20, it returns 3, since 18 fits and 24 does not. An empty string
		// gives 0.
		final int length = s.length();
		int i = 0, w = 0;
		for (; i != length && (w += fontMetrics.charWidth(s.charAt(i))) <= width; i++)
			;
		return i;
	}

	/**
	 * Of 1000 lines, the ones with i % 5 equal to 3 or 4 are skipped, so 600 reach append, using
	 * style names defined by both this class and its parent.
	 */
	private static void testLogPanel() {
		final JPanelPub.LogPanel log = new JPanelPub.LogPanel();

		for (int i = 0; i < 1000; i++) {
			if (i % 5 == 0)
				log.append(i + "是偶数7777777777777777777777777777777777777\n", "err3");
			else if (i % 5 == 1)
				log.append(i + "是奇数\n", "green");
			else if (i % 5 == 2)
				log.append(i + "是奇数\n", "warn");
		}
	}

	/**
	 * Opens two frames showing the rising and falling gradients; closing either one ends the
	 * program.
	 */
	public static void main(String[] args) {
		visible(getColorRiseArray(16));
		visible(getColorFallArray(32));
	}
}
