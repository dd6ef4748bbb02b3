/*
 * Finds a run of numerals (digits or the Chinese numerals in CN_NUM) and the longest
 * quantifier-dictionary word right after it, adding the two as one lexeme.
 */
package analyzer.solr;

import analyzer.Context;
import analyzer.SegmenterInterface;

/**
 * 量词分词器: 连续的数字 (阿拉伯数字或中文数字) 加其后最长的量词词典词成一个词, 如 2件, 两件套.
 */
public class SegmenterQuantifier implements SegmenterInterface {
	private static final String CN_NUM = "零〇一二两三四五六七八九十百千万几半";

	private static boolean isNum(char c) {
		return Character.isDigit(c) || CN_NUM.indexOf(c) >= 0;
	}

	@Override
	public void nextLexeme(char[] input, Context context) {
		final DictSegment dict = Dictionary.getInstance().quantifierDict;
		for (int i = 0, begin = -1; i < input.length; i++) {
			// Numerals extend the current run; the first char that is not a numeral ends the run
			// and is where the quantifier is looked for.
			if (isNum(input[i])) {
				if (begin < 0)
					begin = i;
				continue;
			}
			if (begin >= 0) {// 数字后面紧跟的最长量词
				int longest = 0;
				DictSegment.Hit hit = dict.match(input, i, 1);
				// For "2件套" with both "件" and "件套" in the dictionary, longest goes 1 then 2,
				// giving a lexeme from 0 of length 3.
				for (int len = 1;; hit = hit.getMatchedDictSegment().match(input, i + len++, 1, hit)) {
					if (hit.isMatch())
						longest = len;
					if (!hit.isPrefix() || i + len == input.length)
						break;
				}
				// A run with no quantifier after it, including one at the very end of the input,
				// adds nothing here.
				if (longest > 0)
					context.addLexeme(input, begin, i + longest - begin);
				begin = -1;
			}
		}
	}

	@Override
	public void reset() {
	}
}
