package analyzer;

import static org.junit.jupiter.api.Assertions.*;

import analyzer.solr.IKSegmentation;
import analyzer.solr.Lexeme;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class SegmenterTest {
	/** A goods name splits into the dictionary's words, as the search index reads them. */
	@Test
	void goodsNameSplitsIntoDictionaryWords() throws Exception {
		IKSegmentation seg = new IKSegmentation((String) null, true);
		seg.reset("2024新款女装韩版宽松连衣裙2件包邮", false);
		List<String> words = new ArrayList<>();
		for (Lexeme l; (l = seg.next()) != null; ) words.add(l.getLexemeText());
		assertTrue(words.containsAll(List.of("2024", "新款", "女装", "韩版", "宽松", "连衣裙", "2件")), words.toString());
		assertFalse(words.contains("包邮"), words.toString());
	}
}
