/*
 * Groups each run of letters and digits that are not ideographs into one lexeme.
 */
package analyzer.solr;

import analyzer.Context;
import analyzer.SegmenterInterface;

/**
 * 字母数字分词器: 连续的字母和数字 (非汉字) 成一个词, 如 2024, XL, 2XL.
 */
public class SegmenterLetter implements SegmenterInterface {

	@Override
	public void nextLexeme(char[] input, Context context) {
		// Running to i == input.length flushes a run that reaches the end of the input.
		for (int i = 0, begin = -1; i <= input.length; i++) {
			if (i < input.length && Character.isLetterOrDigit(input[i]) && !Character.isIdeographic(input[i])) {
				if (begin < 0)
					begin = i;
			}
			else if (begin >= 0) {
				context.addLexeme(input, begin, i - begin);
				begin = -1;
			}
		}
	}

	@Override
	public void reset() {
	}
}
