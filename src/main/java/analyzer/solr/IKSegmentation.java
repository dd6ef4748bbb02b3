/*
 * Splits text into lexemes lazily: the first next() runs every segmenter over the whole input into
 * the shared Context, sorts the results, and later calls walk that sorted list with an index.
 * reset() clears the list and sets index to -1, so the next call segments again. Filtering happens
 * while walking, with end and prev tracking what has already been output, and stop words are
 * dropped last.
 */
package analyzer.solr;

import analyzer.Context;
import analyzer.SegmenterInterface;

import java.io.IOException;
import java.util.List;

/**
 * 中文分词器. 由各子分词器 (量词, 词典, 字母数字) 找出词元, 按位置先后输出, 屏蔽词不输出.
 * <br>useSmart=false 细粒度: 输出所有找到的词, 包括长词里的短词 (连衣裙, 裙), 用于建索引和搜索.
 * <br>useSmart=true 智能: 只输出最长的词, 被更长的词盖住的词不输出 (连衣裙).
 */
public class IKSegmentation {
	/** 首次分词时才载入, 因 Configuration 的初始化会先初始化 Config, 而 Config 初始化时就创建本类. */
	private List<SegmenterInterface> segmenters;
	private final Context context = new Context();
	private char[] input;
	private boolean useSmart;
	/** 下个要输出的词元序号, -1 未分词. */
	private int index;
	/** 已输出的词元盖到的位置, 和上个输出的词元. */
	private int end;
	private Lexeme prev;

	public IKSegmentation(String text, boolean useSmart) {
		reset(text, useSmart);
	}

	public void reset(String text, boolean useSmart) {
		this.useSmart = useSmart;
		reset(text);
	}

	/** 换新的文本, 模式不变. */
	public void reset(String text) {
		input = text == null ? null : text.toCharArray();
		context.lexemes.clear();
		index = -1;
	}

	/** 下一个词元, 没有了返回 null. */
	public Lexeme next() throws IOException {
		if (input == null)
			return null;
		final List<Lexeme> li = context.lexemes;
		// Segmenting on the first call rather than in reset keeps reset cheap and loads the
		// segmenters only when something is actually segmented.
		if (index < 0) {
			if (segmenters == null)
				segmenters = Configuration.loadSegmenter();
			for (SegmenterInterface s : segmenters) {
				s.reset();
				s.nextLexeme(input, context);
			}
			// 按起始位置, 同位置长的在前
			li.sort((a, b) -> a.begin != b.begin ? a.begin - b.begin : b.length - a.length);
			index = end = 0;
			prev = null;
		}
		while (index < li.size()) {
			final Lexeme l = li.get(index++);
			// 智能模式跳过被盖住的词, 细粒度跳过重复的词
			if (useSmart ? l.begin + l.length <= end : prev != null && prev.begin == l.begin && prev.length == l.length)
				continue;
			prev = l;
			// end and prev advance even when the word turns out to be a stop word, so a stop word
			// still covers the shorter words inside it.
			end = Math.max(end, l.begin + l.length);
			if (!Dictionary.getInstance().isStopWord(input, l.begin, l.length))
				return l;
		}
		return null;
	}
}
