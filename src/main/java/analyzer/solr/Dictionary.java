/*
 * Loads word lists from classpath resources into three DictSegment trees, built once through the
 * synchronized getInstance. Stop words are added to the main tree as well, so that the CJK
 * segmenter finds them as words and IKSegmentation can then drop them through isStopWord.
 */
package analyzer.solr;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 词典: 载入 Configuration 列出的扩展词典和屏蔽词典, 以及量词词典, 各存为一棵词典树.
 */
public class Dictionary {
	/** 量词词典. */
	static final String QUANTIFIER_DICT = "/resources/AnalyzerDic/量词词典.dic";

	/**
	 * Created lazily and guarded by the synchronized getInstance, so the dictionaries are loaded
	 * at most once.
	 */
	private static Dictionary singleton;

	/** 主词典: 扩展词典和屏蔽词典的词, 屏蔽词也要先认出来. */
	final DictSegment mainDict = new DictSegment('\0');
	/** 屏蔽词, 不输出. */
	final DictSegment stopDict = new DictSegment('\0');
	/** 量词. */
	final DictSegment quantifierDict = new DictSegment('\0');

	private Dictionary() {
		for (String file : Configuration.getExtDictionarys())
			load(mainDict, file);
		// Each stop-word file is loaded twice, once for the filter and once so the main tree
		// recognises the word.
		for (String file : Configuration.getExtStopWordDictionarys()) {
			load(stopDict, file);
			load(mainDict, file);
		}
		load(quantifierDict, QUANTIFIER_DICT);
	}

	/** 首次调用时载入词典. */
	public static synchronized Dictionary getInstance() {
		if (singleton == null)
			singleton = new Dictionary();
		return singleton;
	}

	/** input 里从 begin 起长 length 的词是否屏蔽词. */
	boolean isStopWord(char[] input, int begin, int length) {
		return stopDict.match(input, begin, length).isMatch();
	}

	/** 一行一个词, UTF-8, 去掉前后空白, 跳过空行. */
	private static void load(DictSegment ds, String file) {
		try (InputStream is = Dictionary.class.getResourceAsStream(file)) {
			// A missing resource is logged and skipped, leaving that dictionary without those
			// words instead of failing.
			if (is == null) {
				Configuration.log.err("file not found!!! " + file);
				return;
			}
			BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"), 512);
			String theWord;
			// Whitespace is trimmed before adding, and blank lines are skipped so no empty word is
			// inserted.
			while ((theWord = br.readLine()) != null)
				if (!(theWord = theWord.trim()).isEmpty())
					ds.addSegment(theWord);
		}
		catch (IOException ioe) {
			Configuration.log.err(" loading exception. " + file);
			ioe.printStackTrace();
		}
	}
}
