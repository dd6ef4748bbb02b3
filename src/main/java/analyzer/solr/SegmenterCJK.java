/*
 * Walks the main dictionary tree from every position, adding each full match as a lexeme, and adds
 * single ideographs that no match reaches.
 */
package analyzer.solr;

import analyzer.Context;
import analyzer.SegmenterInterface;

/**
 * 词典分词器: 每个位置起的所有主词典词 (词里可带字母, 如 T恤), 没被任何词盖住的汉字单独成词.
 */
public class SegmenterCJK implements SegmenterInterface {

	@Override
	public void nextLexeme(char[] input, Context context) {
		final DictSegment dict = Dictionary.getInstance().mainDict;
		for (int i = 0, covered = 0; i < input.length; i++) {
			// 从前缀节点逐字往下匹配
			DictSegment.Hit hit = dict.match(input, i, 1);
			// Each step extends the match by one char from the node of the previous hit, so a word
			// of length n costs n steps.
			for (int len = 1;; hit = hit.getMatchedDictSegment().match(input, i + len++, 1, hit)) {
				if (hit.isMatch()) {
					context.addLexeme(input, i, len);
					covered = Math.max(covered, i + len);
				}
				// Stops when no longer word can start with these chars or the input ends.
				if (!hit.isPrefix() || i + len == input.length)
					break;
			}
			// covered carries forward, so a char inside a longer earlier word is not added alone.
			if (covered <= i && Character.isIdeographic(input[i]))
				context.addLexeme(input, i, 1);
		}
	}

	@Override
	public void reset() {
	}
}
