/*
 * Tests two analyzer pieces: the coord factor of IKSimilarity, and what the segmenter demo writes
 * into the shared Config.log component's text pane. The demo test makes the log visible and
 * empties it before running DictSegment.main. Afterwards it disposes the frames holding the log
 * and restores the log's visibility, so later tests find the log as it was.
 */
package analyzer;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.util.List;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

import Commodity.Config;
import analyzer.solr.DictSegment;

class AnalyzerDemoTest {
	/** coord is 2^(matched - all). */
	@Test
	void coordHalvesPerMissingWord() {
		IKSimilarity s = new IKSimilarity();
		// With 2 of 4 words matched, 2^(2-4) = 0.25; with all 4 matched, 2^0 = 1.
		assertEquals(0.25f, s.coord(2, 4));
		assertEquals(1f, s.coord(4, 4));
	}

	/** The segmenter demo shows each word of its text on a log line (stop words left out), then the clothing words that hold 束. */
	@Test
	void segmenterDemoShowsItsWords() throws Exception {
		// Keeps the earlier visibility so the finally block can restore it.
		boolean visible = Config.log.isVisible();
		Config.log.setVisible(true);
		// Emptied first so the assertions only see this run's lines.
		Config.log.clear();
		try {
			DictSegment.main(new String[0]);
			List<String> lines = List.of(((JTextPane) Config.log.getViewport().getView()).getText().split("\n"));
			assertTrue(lines.containsAll(List.of("Out:\t18岁 ", "Out:\t18 ", "Out:\t一个 ", "Out:\t算 ", "Out:\t束脚裤,束腰,")), lines.toString());
			assertFalse(lines.contains("Out:\t的 "));
		} finally {
			// Runs on the event thread and waits, so the frames are gone before visibility is
			// restored.
			SwingUtilities.invokeAndWait(() -> {
				for (Frame f : Frame.getFrames())
					if (SwingUtilities.isDescendingFrom(Config.log, f)) f.dispose();
			});
			Config.log.setVisible(visible);
		}
	}
}
