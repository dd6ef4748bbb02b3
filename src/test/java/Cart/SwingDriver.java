/*
 * Lets window tests find components and run code on the Swing event thread. find walks the
 * component tree depth first and returns the first match. edt runs a step on that thread, blocks
 * until it ends, and rethrows its exception in the caller's thread.
 */
package Cart;

import java.awt.Component;
import java.awt.Container;
import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/** What the window tests use to reach the real windows' components on the Swing thread. */
final class SwingDriver {
	/** The first component of type under root, with that label or button text (any when null). */
	static <T extends Component> T find(Container root, Class<T> type, String text) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && (text == null || text.equals(c instanceof JLabel ? ((JLabel) c).getText()
					: c instanceof AbstractButton ? ((AbstractButton) c).getText() : null)))
				return type.cast(c);
			if (c instanceof Container) {
				T t = find((Container) c, type, text);
				if (t != null) return t;
			}
		}
		return null;
	}
	interface Step {void run() throws Exception;}
	/** Runs s on the Swing thread and waits for it. */
	static void edt(Step s) throws Exception {
		Exception[] e = new Exception[1];
		// The exception is caught inside the task and carried out through the one-slot array,
		// because invokeAndWait takes only a Runnable, which cannot throw checked exceptions.
		SwingUtilities.invokeAndWait(() -> {try {s.run();} catch (Exception x) {e[0] = x;}});
		if (e[0] != null) throw e[0];
	}
}
