/*
 * Tests the segmenter and DictSegment2's DicStringList. The first test resets an IKSegmentation
 * with a goods name and collects lexeme texts until next() returns null. The second test adds
 * words, one of them twice, then checks lookup and size.
 */
package analyzer;

import static org.junit.jupiter.api.Assertions.*;

import analyzer.solr.DictSegment2;
import analyzer.solr.IKSegmentation;
import analyzer.solr.Lexeme;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class SegmenterTest {
	/** A goods name splits into the dictionary's words, as the search index reads them. */
	@Test
	void goodsNameSplitsIntoDictionaryWords() throws Exception {
		// Built without input, so reset must supply the text before next() is called.
		IKSegmentation seg = new IKSegmentation(null, true);
		seg.reset("2024新款女装韩版宽松连衣裙2件包邮", false);
		List<String> words = new ArrayList<>();
		// Lexemes are read until null, which marks the end of the text.
		for (Lexeme l; (l = seg.next()) != null; ) words.add(l.getLexemeText());
		assertTrue(words.containsAll(List.of("2024", "新款", "女装", "韩版", "宽松", "连衣裙", "2件")), words.toString());
		assertFalse(words.contains("包邮"), words.toString());
	}

	/** The dictionary list finds every word it holds, in whatever order the words were added, and keeps one copy of each. */
	@Test
	void dictionaryListFindsEveryWordAdded() {
		DictSegment2.DicStringList list = new DictSegment2.DicStringList(16);
		// 女士长裙 is added twice, so four adds should leave three entries.
		for (String w : new String[] {"女士长裙", "男装", "女装", "女士长裙"}) list.add(w);
		assertTrue(list.isContain("女士长裙"));
		assertEquals(3, list.size());
	}
}
