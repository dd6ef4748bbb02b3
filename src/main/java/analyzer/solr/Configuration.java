/*
 * Keeps static lists of extension-dictionary and stop-word dictionary paths. The static block
 * seeds them, the add methods append more, and the getters return trimmed copies. loadSegmenter
 * loads the dictionary and then returns the quantifier, CJK and letter segmenters in that order.
 */
package analyzer.solr;

import Commodity.Config;

import PaC.JPanelPub;

import analyzer.SegmenterInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * 配置类，设置自定义扩展词典
 * 读取自定义扩展词典路径列表
 * 读取加载的子分析器
 */
public class Configuration {

	/**
	 * 默认日志类
	 */
	public static final JPanelPub.LogPanel log = Config.log;
	
	private static final String FILE_NAME = "/IKAnalyzer.cfg.xml";

	//配置属性——扩展字典
	static final String EXT_DICT = "/resources/AnalyzerDic/自定义词典.dic";
	//配置属性——停止词典
	static final String EXT_STOP = "/resources/AnalyzerDic/自定义屏蔽词典.dic";
	static final String EXT_DICT_yifu = "/resources/AnalyzerDic/自定义衣服常用词典.dic";
	
	//用户定义的词典
	private static final List<String> extDictionarysList = new ArrayList<String>(4);
	//用户自定义的停止词典
	private static final List<String> extStopWordDictionarys = new ArrayList<String>(4);

	static {
		// Runs on first use of the class, so these built-in dictionaries come before any that
		// callers add.
		addExtDictionarys(EXT_DICT, EXT_DICT_yifu);
		addExtStopWordDictionarys(EXT_STOP);
	}
	
	public static void addExtDictionarys(String... fileName) {
		addDictionarys(extDictionarysList, fileName);
	}
	public static void addExtStopWordDictionarys(String... fileName) {
		addDictionarys(extStopWordDictionarys, fileName);
	}
	/**
	 * Null arrays, null names and names that are blank after trimming are skipped; duplicates are
	 * kept.
	 */
	private static void addDictionarys(List<String> dictList, String... fString) {
		if (fString != null) {
			for (String fileName : fString)if (fileName != null) {
				fileName = fileName.trim();
				if (!fileName.isEmpty())
					dictList.add(fileName);
			}
		}
	}
	public static List<String> getExtDictionarys() {
		// Returns a new list, so changes made by callers do not reach the stored list.
		List<String> extDictFiles = new ArrayList<String>(Configuration.extDictionarysList.size());
		for(String fileName : Configuration.extDictionarysList)if(fileName != null) {
			fileName = fileName.trim();
			if(!fileName.isEmpty()) {
				extDictFiles.add(fileName);
			}
		}
		return extDictFiles;
	}
	public static List<String> getExtStopWordDictionarys() {
		List<String> extStopWordDictFiles = new ArrayList<String>(Configuration.extStopWordDictionarys.size());
		for(String fileName : Configuration.extStopWordDictionarys)if(fileName != null) {
			fileName = fileName.trim();
			if(!fileName.isEmpty()) {
				extStopWordDictFiles.add(fileName);
			}
			}
		
		return extStopWordDictFiles;
	}
	
	/*
	 * 加载子分词器
	 */
	public static List<SegmenterInterface> loadSegmenter() {
		// The dictionary is loaded before any segmenter is built.
		Dictionary.getInstance();//加载词典
		List<SegmenterInterface> segmenters = new ArrayList<SegmenterInterface>(4);
		segmenters.add(new SegmenterQuantifier());//加载量词分析器
		segmenters.add(new SegmenterCJK());//加载CJK字符分析器
		segmenters.add(new SegmenterLetter());//加载英文字母分析器
		return segmenters;
	}
}
